/*
 * Runs one audio-only WebRTC call on Android. The constructor switches the device into
 * communication audio mode, picks a route, takes audio focus, and builds the audio device module,
 * the factory, the peer connection and one send-receive microphone transceiver; close() tears all
 * of that down and restores the earlier audio mode. Signaling goes through createAudioOffer,
 * applyRemoteAnswer and addRemoteIceCandidate, while the PeerConnection observer reports local ICE
 * candidates, connection and drop events through the three callback properties. One daemon
 * scheduled thread delays the connected report, the disconnect report and the playback re-enable
 * after a flush. lifecycleLock keeps public calls and close() from overlapping on the native
 * objects, and the volatile closed flag makes callbacks that arrive after close do nothing.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The constructor changes the audio mode, speakerphone state, communication device and audio
 * focus, and only close() undoes those changes, so an instance that is never closed leaves them in
 * place.
 */
class NativeAndroidWebRtcMediaSession(context: Context) : OkiAndroidWebRtcMediaSession {
    private val appContext = context.applicationContext
    /**
     * Nullable, and every routing and focus helper returns early when it is null, so audio routing
     * is skipped silently on such a device.
     */
    private val audioManager: AudioManager? = appContext.getSystemService(AudioManager::class.java)
    /**
     * Held by the public operations and by close() while they touch peerConnection, the tracks and
     * the device module, so a call cannot reach an object that close() has already disposed.
     */
    private val lifecycleLock = Any()
    /**
     * Runs the 120 ms connected report, the 2500 ms disconnect grace task and the 180 ms flush
     * re-enable. It is a daemon thread, so it does not keep the process alive. After close() shuts
     * it down, schedule throws, which is why every schedule call is wrapped in runCatching.
     */
    private val flushExecutor =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "oki-webrtc-flush").apply { isDaemon = true }
        }
    /**
     * Flipped once by the first CONNECTED state, so onConnected is scheduled at most once per
     * instance. It also stops onConnectionChange from reporting a later FAILED state.
     */
    private val connectedReported = AtomicBoolean(false)
    /**
     * Lets close() run its teardown only once, even when it is called from two threads at the same
     * time.
     */
    private val disposed = AtomicBoolean(false)
    /**
     * Bumped by every flush, resume and close. A pending re-enable task compares the value it
     * captured, so only the most recent flush can turn playback back on.
     */
    private val flushGeneration = AtomicLong(0L)

    /**
     * Read before the mode is switched to MODE_IN_COMMUNICATION so that close() can put it back.
     * It stays null if there is no manager or the read throws, and then close() leaves the mode as
     * it is.
     */
    private var previousAudioMode: Int? = null
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Read without the lock by WebRTC observer threads and by executor tasks, so it must be
     * volatile to be seen as soon as close() sets it.
     */
    @Volatile
    private var closed = false
    /**
     * Filled by onAddStream or onAddTrack, or recovered lazily from the receivers by
     * resolvedRemoteAudioTrack.
     */
    @Volatile
    private var remoteAudioTrack: AudioTrack? = null
    /**
     * Holds the pending delayed drop report. It is cancelled when ICE recovers or fails, when the
     * connection reaches CONNECTED, and on close.
     */
    private var disconnectGraceFuture: ScheduledFuture<*>? = null

    /**
     * Receives each local candidate as JSON with the keys candidate, sdpMLineIndex and an optional
     * sdpMid. These are the same keys that addRemoteIceCandidate reads on the other side.
     */
    override var onIceCandidate: ((JSONObject) -> Unit)? = null
    override var onConnected: (() -> Unit)? = null
    /**
     * Called either directly on the observer's callback thread (on FAILED) or on the flush thread
     * (after the disconnect grace period ends).
     */
    override var onDisconnectedOrFailed: (() -> Unit)? = null

    /**
     * Order matters here. The process-wide factory initialization must happen before any builder
     * is used, and the audio mode must be read before applyBluetoothPreservingRouting overwrites
     * it.
     */
    init {
        ensureFactoryInitialized(appContext)
        previousAudioMode = runCatching { audioManager?.mode }.getOrNull()
        applyBluetoothPreservingRouting()
        requestVoiceAudioFocus()

        // If a capability query throws, the effect is treated as unsupported. The same two flags
        // go to both the device module and buildAudioSourceConstraintPairs, so the module and the
        // source constraints agree.
        val hardwareAec = runCatching { JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported() }.getOrDefault(false)
        val hardwareNs = runCatching { JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported() }.getOrDefault(false)
        val audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
            .setUseHardwareAcousticEchoCanceler(hardwareAec)
            .setUseHardwareNoiseSuppressor(hardwareNs)
            .createAudioDeviceModule()
        this.audioDeviceModule = audioDeviceModule

        // The factory is bound to this device module, so close() disposes the factory before it
        // releases the module.
        val factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .createPeerConnectionFactory()
        this.peerConnectionFactory = factory

        val config = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // With continual gathering, onIceCandidate can keep firing after the first gathering
            // pass, for example when the network changes during the call.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                // Every observer callback that acts on state starts with this check, so a callback
                // that arrives after close() does nothing.
                if (closed) return
                android.util.Log.d(
                    "OKI_VOICE",
                    "[OKI_RTC_ANDROID] onIceConnectionChange: $state",
                )
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED,
                    -> {
                        // ICE is up again, so any pending drop report is cancelled. Connected is
                        // reported only once the overall connection state is also CONNECTED; if it
                        // is not yet, onConnectionChange will report it when it gets there.
                        disconnectGraceFuture?.cancel(false)
                        disconnectGraceFuture = null
                        if (peerConnection?.connectionState() ==
                            PeerConnection.PeerConnectionState.CONNECTED
                        ) {
                            notifyConnectedAfterDtlsSettle()
                        }
                    }

                    // A DISCONNECTED state may recover, so the drop is reported only after 2500
                    // ms. For example, if ICE disconnects at t=0 and returns to CONNECTED at
                    // t=1000, the task is cancelled and no callback fires. If the executor is
                    // already shut down, getOrNull yields null and no report is scheduled.
                    PeerConnection.IceConnectionState.DISCONNECTED -> {
                        disconnectGraceFuture?.cancel(false)
                        // Give the connection a grace period to recover before reporting the drop.
                        disconnectGraceFuture = runCatching {
                            flushExecutor.schedule(
                                {
                                    if (!closed) {
                                        onDisconnectedOrFailed?.invoke()
                                    }
                                },
                                2500L,
                                java.util.concurrent.TimeUnit.MILLISECONDS,
                            )
                        }.getOrNull()
                    }

                    // Unlike the overall connection FAILED branch, this branch reports even after
                    // connected was reported. So an ICE failure in mid-call always reaches
                    // onDisconnectedOrFailed unless the session is closed.
                    PeerConnection.IceConnectionState.FAILED -> {
                        disconnectGraceFuture?.cancel(false)
                        disconnectGraceFuture = null
                        onDisconnectedOrFailed?.invoke()
                    }

                    else -> Unit
                }
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit

            override fun onIceCandidate(candidate: IceCandidate) {
                if (closed) return
                // sdpMid is added only when it is non-null, so the receiver's optString gets an
                // empty string for it and turns it into null.
                onIceCandidate?.invoke(
                    JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                        .apply { candidate.sdpMid?.let { put("sdpMid", it) } },
                )
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

            override fun onAddStream(stream: MediaStream) {
                if (closed) return
                // Only the first audio track of the stream is used. The current outputMuted value
                // is applied at once, so a track that arrives while output is muted stays silent.
                val track = stream.audioTracks.firstOrNull()
                if (track != null) {
                    android.util.Log.d(
                        "OKI_VOICE",
                        "[OKI_RTC_ANDROID] onAddStream remote audio track attached",
                    )
                    remoteAudioTrack = track
                    runCatching { track.setEnabled(!outputMuted) }
                }
            }

            override fun onRemoveStream(stream: MediaStream) = Unit

            override fun onDataChannel(channel: DataChannel) = Unit

            override fun onRenegotiationNeeded() = Unit

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                if (closed) return
                android.util.Log.d(
                    "OKI_VOICE",
                    "[OKI_RTC_ANDROID] onConnectionChange: $newState",
                )
                when (newState) {
                    // PeerConnectionState CONNECTED covers both ICE and DTLS. Either this path or
                    // the ICE path may be the first to call notifyConnectedAfterDtlsSettle, and
                    // connectedReported keeps the report single.
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        disconnectGraceFuture?.cancel(false)
                        disconnectGraceFuture = null
                        notifyConnectedAfterDtlsSettle()
                    }

                    // Only reported before connected has been reported. After that, drops are left
                    // to the ICE state handler.
                    PeerConnection.PeerConnectionState.FAILED ->
                        if (!connectedReported.get()) {
                            disconnectGraceFuture?.cancel(false)
                            disconnectGraceFuture = null
                            onDisconnectedOrFailed?.invoke()
                        }

                    else -> Unit
                }
            }

            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                if (closed) return
                // Video or other non-audio tracks fall out here without touching remoteAudioTrack.
                val track = receiver.track() as? AudioTrack ?: return
                android.util.Log.d(
                    "OKI_VOICE",
                    "[OKI_RTC_ANDROID] onAddTrack remote audio track attached",
                )
                remoteAudioTrack = track
                runCatching { track.setEnabled(!outputMuted) }
            }
        }
        // createPeerConnection can return null. In that case no transceiver is added, and every
        // signaling call fails or no-ops through its peerConnection null check.
        val connection = factory.createPeerConnection(config, observer)
        this.peerConnection = connection
        // Each pair is added as a mandatory constraint on the microphone source.
        val constraints = WebRtcDualTrackTransport.buildAudioSourceConstraintPairs(hardwareAec, hardwareNs)
        val audioConstraints = MediaConstraints().apply {
            constraints.forEach { (key, value) ->
                mandatory.add(MediaConstraints.KeyValuePair(key, value))
            }
        }
        val source = factory.createAudioSource(audioConstraints)
        this.audioSource = source
        val localTrack = factory.createAudioTrack("oki-mic-0", source)
        this.localAudioTrack = localTrack

        // One SEND_RECV transceiver both sends the microphone track and receives the remote audio.
        // The remote audio then surfaces through onAddTrack.
        connection?.addTransceiver(
            localTrack,
            RtpTransceiver.RtpTransceiverInit(
                RtpTransceiver.RtpTransceiverDirection.SEND_RECV,
            ),
        )
    }

    /**
     * compareAndSet makes a second call a no-op, whether it comes from the ICE handler or the
     * connection handler. The report is delayed by 120 ms on the flush thread. If scheduling
     * throws because the executor has been shut down, the callback is invoked directly, but only
     * when the session is not closed.
     */
    private fun notifyConnectedAfterDtlsSettle() {
        if (!connectedReported.compareAndSet(false, true)) return
        val dispatched =
            runCatching {
                flushExecutor.schedule(
                    {
                        if (!closed) {
                            onConnected?.invoke()
                        }
                    },
                    120L,
                    java.util.concurrent.TimeUnit.MILLISECONDS,
                )
            }
        if (dispatched.isFailure && !closed) {
            onConnected?.invoke()
        }
    }

    /**
     * Flow: createOffer, then the SDP is passed through WebRTC Dual Track Transport's
     * injectOpusHighQualityFmtp, then setLocalDescription is called with the result, and onResult
     * receives that same string. Each failure path (closed at the start, create failure, closed
     * before setting, set failure) reports once through onResult, and no other call reports
     * through it.
     */
    override fun createAudioOffer(onResult: (Result<String>) -> Unit) {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        }
        // The lock covers only the closed check and the start of createOffer. The SDP callbacks
        // arrive later on WebRTC's thread, outside the lock.
        synchronized(lifecycleLock) {
            val pc = peerConnection
            if (pc == null || closed) {
                onResult(Result.failure(IllegalStateException("PeerConnection closed")))
                return@synchronized
            }
            pc.createOffer(
                object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription) {
                        // Re-checked here because close() may run between createOffer and this
                        // callback. The lock is not taken: close() holds it while waiting on this
                        // signaling thread.
                        run {
                            val active = peerConnection
                            if (active == null || closed) {
                                onResult(Result.failure(IllegalStateException("PeerConnection closed")))
                                return
                            }
                            // The string sent to onResult is the same one that was set as the
                            // local description, so the peer receives exactly what this side
                            // applied.
                            val munged = WebRtcDualTrackTransport.injectOpusHighQualityFmtp(sdp.description)
                            val mungedDescription = SessionDescription(sdp.type, munged)
                            active.setLocalDescription(
                                object : SdpObserver {
                                    override fun onCreateSuccess(sdp: SessionDescription) = Unit
                                    override fun onSetSuccess() {
                                        android.util.Log.d(
                                            "OKI_VOICE",
                                            "[OKI_RTC_ANDROID] createAudioOffer OK sdpBytes=" + munged.length,
                                        )
                                        onResult(Result.success(munged))
                                    }

                                    override fun onCreateFailure(error: String) {
                                        android.util.Log.w(
                                            "OKI_VOICE",
                                            "[OKI_RTC_ANDROID] setLocalDescription onCreateFailure: $error",
                                        )
                                        onResult(
                                            Result.failure(
                                                IllegalStateException(error),
                                            ),
                                        )
                                    }

                                    override fun onSetFailure(error: String) {
                                        android.util.Log.w(
                                            "OKI_VOICE",
                                            "[OKI_RTC_ANDROID] setLocalDescription FAILED: $error",
                                        )
                                        onResult(
                                            Result.failure(
                                                IllegalStateException(error),
                                            ),
                                        )
                                    }
                                },
                                mungedDescription,
                            )
                        }
                    }

                    override fun onSetSuccess() = Unit

                    override fun onCreateFailure(error: String) {
                        android.util.Log.w(
                            "OKI_VOICE",
                            "[OKI_RTC_ANDROID] createOffer FAILED: $error",
                        )
                        onResult(Result.failure(IllegalStateException(error)))
                    }

                    override fun onSetFailure(error: String) = Unit
                },
                constraints,
            )
        }
    }

    /**
     * The given SDP is always applied as an ANSWER, so it only succeeds after createAudioOffer has
     * set a local offer. onDone receives null on success and an IllegalStateException carrying
     * WebRTC's error text on failure.
     */
    override fun applyRemoteAnswer(sdp: String, onDone: (Throwable?) -> Unit) {
        // Only the first 220 characters are kept, with CRLF turned into " | ", so the failure logs
        // stay on one line.
        val sdpHead = sdp.take(220).replace("\r\n", " | ")
        synchronized(lifecycleLock) {
            val pc = peerConnection
            if (pc == null || closed) {
                onDone(IllegalStateException("PeerConnection closed"))
                return@synchronized
            }
            pc.setRemoteDescription(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription) = Unit
                    override fun onSetSuccess() {
                        android.util.Log.d(
                            "OKI_VOICE",
                            "[OKI_RTC_ANDROID] setRemoteDescription OK sdpBytes=" + sdp.length,
                        )
                        onDone(null)
                    }

                    override fun onCreateFailure(error: String) {
                        android.util.Log.w(
                            "OKI_VOICE",
                            "[OKI_RTC_ANDROID] setRemoteDescription onCreateFailure: $error | sdp=$sdpHead",
                        )
                        onDone(IllegalStateException(error))
                    }

                    override fun onSetFailure(error: String) {
                        android.util.Log.w(
                            "OKI_VOICE",
                            "[OKI_RTC_ANDROID] setRemoteDescription FAILED: $error | sdp=$sdpHead",
                        )
                        onDone(IllegalStateException(error))
                    }
                },
                SessionDescription(SessionDescription.Type.ANSWER, sdp),
            )
        }
    }

    /**
     * A blank candidate string is ignored. A missing sdpMLineIndex becomes 0, and a missing or
     * blank sdpMid becomes null. The first closed check avoids taking the lock for nothing. The
     * second one covers a close() that runs while this call waits for the lock.
     */
    override fun addRemoteIceCandidate(candidate: JSONObject) {
        val sdp = candidate.optString("candidate").trim()
        if (sdp.isEmpty()) return
        if (closed) return
        val mLineIndex = candidate.optInt("sdpMLineIndex", 0)
        val mid = candidate.optString("sdpMid").takeIf { it.isNotBlank() }
        synchronized(lifecycleLock) {
            if (closed) return
            peerConnection?.addIceCandidate(IceCandidate(mid, mLineIndex, sdp))
        }
    }

    /**
     * Only disables the local track; the transceiver and negotiation are left untouched, so
     * unmuting needs no new offer.
     */
    override fun setMicMuted(muted: Boolean) {
        synchronized(lifecycleLock) {
            if (closed) return
            localAudioTrack?.setEnabled(!muted)
        }
    }

    /**
     * Mutes the remote track and the module's speaker at once, then re-enables both after 180 ms.
     * For example, a flush at t=0 captures generation 5 and a second flush at t=100 captures 6. At
     * t=180 the first task sees 6≠5 and skips, and at t=280 the second task re-enables. If
     * setOutputMuted(true) is called in between, playback stays off.
     */
    override fun flushPlaybackAudio() {
        val generation = flushGeneration.incrementAndGet()
        synchronized(lifecycleLock) {
            if (closed) return
            val track = resolvedRemoteAudioTrack()
            track?.setEnabled(false)
            runCatching { audioDeviceModule?.setSpeakerMute(true) }
        }
        // Re-enable playback shortly after, unless a newer flush/resume superseded this one.
        runCatching {
            flushExecutor.schedule(
                {
                    synchronized(lifecycleLock) {
                        if (closed || flushGeneration.get() != generation || outputMuted) return@schedule
                        val track = resolvedRemoteAudioTrack()
                        track?.setEnabled(true)
                        runCatching { audioDeviceModule?.setSpeakerMute(false) }
                    }
                },
                180L,
                java.util.concurrent.TimeUnit.MILLISECONDS,
            )
        }
    }

    /**
     * Bumping the generation makes any pending flush task skip, and playback is re-enabled right
     * away unless output is muted.
     */
    override fun resumePlaybackAudio() {
        flushGeneration.incrementAndGet()
        synchronized(lifecycleLock) {
            if (closed || outputMuted) return
            val track = resolvedRemoteAudioTrack()
            track?.setEnabled(true)
            runCatching { audioDeviceModule?.setSpeakerMute(false) }
        }
    }

    override fun setOutputMuted(muted: Boolean) {
        // Written before taking the lock so that pending flush tasks and tracks that attach later
        // see the new value. The flag is updated even after close.
        outputMuted = muted
        synchronized(lifecycleLock) {
            if (closed) return
            val track = resolvedRemoteAudioTrack()
            track?.setEnabled(!muted)
            runCatching { audioDeviceModule?.setSpeakerMute(muted) }
        }
    }

    /**
     * Returns the cached track. If there is none, it takes the first audio track among the current
     * receivers and caches it. Callers hold lifecycleLock, and null means no remote audio has
     * arrived yet.
     */
    private fun resolvedRemoteAudioTrack(): AudioTrack? {
        remoteAudioTrack?.let { return it }
        if (closed) return null
        val recovered =
            peerConnection?.receivers
                ?.firstNotNullOfOrNull { receiver -> receiver.track() as? AudioTrack }
        if (recovered != null) {
            remoteAudioTrack = recovered
        }
        return recovered
    }

    /**
     * Sums packetsLost and packetsReceived over all inbound-rtp entries and reports
     * lost/(lost+received). For example, 5 lost and 95 received give 0.05. Negative or missing
     * counts count as 0, no packets gives 0.0, and a closed session answers 0.0 at once. The stats
     * callback runs later, outside the lock.
     */
    override fun currentPacketLossRatio(onResult: (Double) -> Unit) {
        synchronized(lifecycleLock) {
            val pc = peerConnection
            if (pc == null || closed) {
                onResult(0.0)
                return@synchronized
            }
            pc.getStats { report ->
                var lost = 0.0
                var received = 0.0
                report.statsMap.values.forEach { stat ->
                    if (stat.type != "inbound-rtp") return@forEach
                    lost += (stat.members["packetsLost"] as? Number)?.toDouble()?.coerceAtLeast(0.0) ?: 0.0
                    received += (stat.members["packetsReceived"] as? Number)?.toDouble()?.coerceAtLeast(0.0) ?: 0.0
                }
                val total = lost + received
                val ratio = if (total > 0.0) lost / total else 0.0
                onResult(ratio)
            }
        }
    }

    /**
     * Any throw while listing devices counts as no headset. A BLE headset counts only from API 31
     * (S) on, the level at which that device type constant exists.
     */
    private fun hasExternalHeadsetConnected(): Boolean {
        val manager = audioManager ?: return false
        return runCatching {
            manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { device ->
                when (device.type) {
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                    -> true
                    AudioDeviceInfo.TYPE_BLE_HEADSET ->
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    else -> false
                }
            }
        }.getOrDefault(false)
    }

    /**
     * Always sets communication mode. With an external headset, the speakerphone is turned off
     * and, from API 31, the first BLE, SCO, USB or wired headset is chosen as the communication
     * device. A2DP makes the headset check true but is not in that list, so with only A2DP present
     * no communication device is set. Without a headset, the built-in speaker is used.
     */
    private fun applyBluetoothPreservingRouting() {
        val manager = audioManager ?: return
        runCatching { manager.mode = AudioManager.MODE_IN_COMMUNICATION }
        if (hasExternalHeadsetConnected()) {
            runCatching { manager.isSpeakerphoneOn = false }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching {
                    manager.availableCommunicationDevices.firstOrNull { device ->
                        when (device.type) {
                            AudioDeviceInfo.TYPE_BLE_HEADSET,
                            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                            AudioDeviceInfo.TYPE_USB_HEADSET,
                            AudioDeviceInfo.TYPE_WIRED_HEADSET,
                            -> true
                            else -> false
                        }
                    }?.let { manager.setCommunicationDevice(it) }
                }
            }
        } else {
            runCatching { manager.isSpeakerphoneOn = true }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching {
                    manager.availableCommunicationDevices.firstOrNull { device ->
                        device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    }?.let { manager.setCommunicationDevice(it) }
                }
            }
        }
    }

    /**
     * The request is built once and stored in audioFocusRequest so that close() abandons the same
     * object. The grant result is not checked, and any throw is swallowed.
     */
    private fun requestVoiceAudioFocus() {
        val manager = audioManager ?: return
        runCatching {
            val request = audioFocusRequest
                ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setWillPauseWhenDucked(false)
                    .build()
                    .also { audioFocusRequest = it }
            manager.requestAudioFocus(request)
        }
    }

    @Volatile
    private var outputMuted = false

    /**
     * Order: set closed so callbacks go quiet, cancel the drop report, invalidate flush tasks,
     * stop the executor, then under the lock disable the tracks and dispose the connection, track,
     * source, factory and module in that order. Audio focus, communication device and mode are
     * restored last. Each step sits in its own runCatching, so one failure does not skip the rest.
     */
    override fun close() {
        if (!disposed.compareAndSet(false, true)) return
        closed = true
        disconnectGraceFuture?.cancel(false)
        disconnectGraceFuture = null
        flushGeneration.incrementAndGet()
        // shutdownNow drops the queued delayed tasks, so pending connected, drop or re-enable work
        // never runs after close.
        runCatching { flushExecutor.shutdownNow() }
        synchronized(lifecycleLock) {
            runCatching { localAudioTrack?.setEnabled(false) }
            runCatching { remoteAudioTrack?.setEnabled(false) }
            remoteAudioTrack = null
            runCatching { peerConnection?.close() }
            runCatching { peerConnection?.dispose() }
            peerConnection = null
            runCatching { localAudioTrack?.dispose() }
            localAudioTrack = null
            runCatching { audioSource?.dispose() }
            audioSource = null
            runCatching { peerConnectionFactory?.dispose() }
            peerConnectionFactory = null
            runCatching { audioDeviceModule?.release() }
            audioDeviceModule = null
        }
        // The audio system restore runs outside the lock because it touches none of the WebRTC
        // objects.
        audioManager?.let { manager ->
            audioFocusRequest?.let { request -> runCatching { manager.abandonAudioFocusRequest(request) } }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { manager.clearCommunicationDevice() }
            }
            previousAudioMode?.let { previous -> runCatching { manager.mode = previous } }
        }
        audioFocusRequest = null
    }

    private companion object {
        @Volatile
        private var factoryInitialized = false

        @Synchronized
        fun ensureFactoryInitialized(appContext: Context) {
            if (factoryInitialized) return
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext)
                    .createInitializationOptions(),
            )
            factoryInitialized = true
        }
    }
}
