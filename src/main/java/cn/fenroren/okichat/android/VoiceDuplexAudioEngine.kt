/*
 * Runs a full-duplex voice session: start() saves the current audio mode and speakerphone state,
 * routes output to a headset or the built-in speaker, and takes transient exclusive focus. It then
 * builds a 16 kHz mono PCM16 recorder and a 24 kHz mono PCM16 stream player that share one audio
 * session. Two audio-priority threads follow: the capture loop hands timestamped, sequenced copies
 * of each read to onCapturedFrame, and the playback loop drains the bounded queue that playPcm16
 * fills. Muting, clearPlayback and stop bump a playback epoch so a chunk being written is cut
 * short. stop() snapshots and nulls every resource under the lock, then releases them and restores
 * the saved state, but only if no later session has started.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Build
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The callbacks run inline on the engine's own threads: onCapturedFrame on the capture thread,
 * onPlayedBytes and onPlaybackSettled on the playback thread, so a slow callback delays the next
 * read or write.
 */
class VoiceDuplexAudioEngine(
    context: Context,
    private val onCapturedFrame: (VoiceCapturedAudioFrame) -> Unit,
    private val onPlayedBytes: (Int) -> Unit = {},
    private val onPlaybackSettled: () -> Unit = {},
) {
    private val appContext = context.applicationContext
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Both loops poll this flag; stop() clears it with getAndSet, so only one stop() call sees it
    // true.
    private val running = AtomicBoolean(false)
    private var recorder: AudioRecord? = null
    private var player: AudioTrack? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var captureThread: Thread? = null
    private var playbackThread: Thread? = null
    // Saved by start() for stop() to restore; null means the read failed or no session is open,
    // and stop() then skips that restore.
    private var previousAudioMode: Int? = null
    private var previousSpeakerphoneOn: Boolean? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    // Numbers captured frames from 0 in each session; only the capture thread advances it once the
    // session is running.
    private var sequence = 0L
    // Holds at most 512 chunks; when it is full, playPcm16 drops the oldest chunk rather than
    // blocking.
    private val playbackQueue = LinkedBlockingQueue<ByteArray>(512)

    @Volatile
    var isPlayingAudio = false
        private set
    // Bumped by setOutputMuted(true), clearPlayback and stop; the playback loop compares it with
    // its own copy to abandon a chunk queued before the bump.
    @Volatile
    private var playbackEpoch = 0L
    @Volatile
    private var outputMuted = false
    /** 当前会话的声学回波消除是否已启用。 */
    @Volatile
    var acousticEchoCancelerEnabled = false
        private set
    // Copy of the process-wide generation taken in start(); stop() hands it to its cleanup so that
    // only the newest session restores system audio state.
    private var currentSessionGeneration = 0L

    @Synchronized
    fun start() {
        // A repeated start() while running returns without touching routing or focus.
        if (running.get()) return
        // A negative result means the format is unsupported; this check and the permission check
        // both throw before any system audio state is changed, so there is nothing to undo.
        val minRecordBuffer = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        require(minRecordBuffer > 0) { "AudioRecord does not support the Voice PCM contract" }
        val minPlayBuffer = AudioTrack.getMinBufferSize(
            24000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        require(minPlayBuffer > 0) { "AudioTrack does not support the Voice PCM contract" }
        check(
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED,
        ) { "需要麦克风权限才能启动实时语音通话" }

        // A main-thread stop() hands its restore to stopExecutor; waiting for it here keeps that
        // restore ahead of the save below, so the saved mode is never the last call's own.
        stopExecutor.submit {}.get()
        // Any cleanup that runs after a later start() sees a different value and skips the
        // AudioManager restore. Example: this session takes 3, a later start raises it to 4, and a
        // cleanup holding 3 leaves routing alone.
        currentSessionGeneration = globalAudioSessionGeneration.incrementAndGet()
        // A failed read becomes null, and stop() then skips restoring that value.
        previousAudioMode = runCatching { audioManager.mode }.getOrNull()
        previousSpeakerphoneOn = runCatching { audioManager.isSpeakerphoneOn }.getOrNull()
        applyCommunicationRouting()
        requestVoiceAudioFocus()

        recorder = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(16000)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minRecordBuffer * 2, 2560))
            .build()

        // The player takes the recorder's session id, so both streams share the session the echo
        // canceler is created on below.
        var sessionId = 0
        if (recorder != null) {
            sessionId = recorder!!.audioSessionId
        }
        player = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(24000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(
                maxOf(
                    minPlayBuffer * 2,
                    4096,
                ),
            )
            .setSessionId(sessionId)
            .build()

        // Routing and focus are already changed at this point; because the saved fields are set, a
        // later stop() still runs its cleanup even though running is false.
        require(recorder?.state == AudioRecord.STATE_INITIALIZED) { "AudioRecord initialization failed" }
        require(player?.state == AudioTrack.STATE_INITIALIZED) { "AudioTrack initialization failed" }

        // A failed or null create() leaves echoCanceler null; the session still starts and
        // acousticEchoCancelerEnabled reports false.
        echoCanceler = if (AcousticEchoCanceler.isAvailable()) {
            runCatching {
                val recorder = requireNotNull(recorder)
                AcousticEchoCanceler.create(recorder.audioSessionId)?.apply { setEnabled(true) }
            }.getOrNull()
        } else {
            null
        }
        acousticEchoCancelerEnabled = echoCanceler?.enabled == true
        Log.d("OKI_VOICE", "AcousticEchoCanceler available=${AcousticEchoCanceler.isAvailable()}, enabled=${acousticEchoCancelerEnabled}, sessionId=$sessionId")

        // Reset before the threads start so the first frame has sequence 0 and no chunk from an
        // earlier session is played.
        sequence = 0L
        playbackEpoch = 0L
        isPlayingAudio = false
        playbackQueue.clear()
        val startedRecorder = requireNotNull(recorder)
        val startedPlayer = requireNotNull(player)
        // If either start call throws, stop() releases everything and restores state, then the
        // error is rethrown wrapped.
        runCatching {
            startedRecorder.startRecording()
            startedPlayer.play()
        }.onSuccess {
            // Set after both devices start and before the threads exist, because each loop exits
            // at once when it reads false.
            running.set(true)
            Log.d("OKI_VOICE", "VoiceDuplexAudioEngine: recorder and player started")
            captureThread = Thread({ captureLoop() }, "oki-voice-capture").apply { start() }
            playbackThread = Thread({ playbackLoop() }, "oki-voice-playback").apply { start() }
        }.onFailure { error ->
            runCatching { stop() }
            throw IllegalStateException("Audio engine start failed: ${error.message}", error)
        }
    }

    /**
     * 播放下行 PCM16。返回 true 代表数据已成功入队（或被主动丢弃），返回 false 代表引擎未运行或入队失败。
     */
    fun playPcm16(pcm: ByteArray, sampleRate: Int = 24000): Boolean {
        // Only 24 kHz is accepted, matching the player; any other rate throws instead of being
        // resampled.
        require(sampleRate == 24000) { "Voice downlink must be 24 kHz PCM16" }
        // Empty or odd-length arrays throw, since PCM16 needs whole two-byte samples.
        require(pcm.isNotEmpty() && pcm.size % 2 == 0) { "Voice downlink PCM is invalid" }
        // 静音时仅丢弃下行，不计为失败；若引擎已停止则返回 false。
        if (outputMuted) return running.get()
        // 引擎已停止则不再缓存
        if (!running.get()) return false
        // Set before enqueueing so callers see playback as active straight away.
        isPlayingAudio = true
        // 入队前复制一份，避免调用方之后改写原数组。
        val copy = pcm.copyOf()
        if (playbackQueue.offer(copy)) return true
        // 队列满：丢弃最旧帧并重试一次。
        playbackQueue.poll()
        return if (running.get() && playbackQueue.offer(copy)) true else false
    }

    /** 同步软静音：立即更新 AudioTrack 音量并清空待播队列。 */
    fun setOutputMuted(muted: Boolean) {
        // Unmuting only restores volume 1; audio discarded while muted is not replayed.
        outputMuted = muted
        if (muted) {
            // The bump makes the playback loop stop writing its current chunk at the next write
            // boundary.
            playbackEpoch += 1
            playbackQueue.clear()
            isPlayingAudio = false
        }
        // AudioTrack 可能正处于停止过程中，异常直接忽略。
        runCatching { player?.setVolume(if (muted) 0f else 1f) }
    }

    // pause then flush discards audio already inside the AudioTrack buffer; play() resumes it only
    // while running, so a stopped engine is not restarted.
    fun clearPlayback() {
        playbackEpoch += 1
        playbackQueue.clear()
        isPlayingAudio = false
        // AudioTrack 单个调用失败不应影响引擎可用性。
        runCatching { player?.pause() }
        runCatching { player?.flush() }
        if (running.get()) {
            runCatching { player?.play() }
        }
    }

    // Wired, USB, Bluetooth A2DP or SCO and, on API 31+, BLE headsets count as external; any error
    // from getDevices counts as no headset.
    private fun hasExternalHeadsetConnected(): Boolean {
        return runCatching {
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            devices.any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && it.type == AudioDeviceInfo.TYPE_BLE_HEADSET)
            }
        }.getOrDefault(false)
    }

    // Each AudioManager call is guarded on its own, so one failure does not skip the remaining
    // routing steps.
    private fun applyCommunicationRouting() {
        // setMode/setSpeakerphoneOn 失败时不应打断后续路由分支。
        runCatching { audioManager.mode = AudioManager.MODE_IN_COMMUNICATION }
        val isHeadsetConnected = hasExternalHeadsetConnected()

        if (isHeadsetConnected) {
            runCatching { audioManager.isSpeakerphoneOn = false }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // availableCommunicationDevices 可能抛异常；换成空列表兜底
                val devices = runCatching { audioManager.availableCommunicationDevices }.getOrDefault(emptyList())
                // A2DP is detected above but is not in this list, so with only an A2DP output no
                // communication device is chosen here and the choice stays with the system.
                val headset = devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                }
                if (headset != null) {
                    runCatching { audioManager.setCommunicationDevice(headset) }
                }
            }
        } else {
            runCatching { audioManager.isSpeakerphoneOn = true }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // availableCommunicationDevices 可能抛异常；换成空列表兜底
                val devices = runCatching { audioManager.availableCommunicationDevices }.getOrDefault(emptyList())
                val builtinSpeaker = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                if (builtinSpeaker != null) {
                    runCatching { audioManager.setCommunicationDevice(builtinSpeaker) }
                }
            }
        }
    }

    // The request is built once and cached, so repeated calls reuse it and stop() abandons that
    // same object; a denied request does not stop the session.
    private fun requestVoiceAudioFocus() {
        // 音频焦点请求失败属于非致命错误。
        runCatching {
            val request = audioFocusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setWillPauseWhenDucked(false)
                .build()
                .also { audioFocusRequest = it }
            audioManager.requestAudioFocus(request)
        }
    }

    @Synchronized
    fun ensureAudioRoutingAndFocus() {
        // Does nothing while stopped; otherwise it repeats the routing and focus steps of start().
        if (!running.get()) return
        applyCommunicationRouting()
        requestVoiceAudioFocus()
    }

    @Synchronized
    fun stop() {
        // Returns early only when nothing is left from any session, so a start that failed after
        // saving state but before running was set still gets cleaned up.
        if (!running.getAndSet(false) && recorder == null && player == null && echoCanceler == null && previousAudioMode == null && previousSpeakerphoneOn == null && audioFocusRequest == null) return

        // Fields are snapshotted and nulled under the lock; a following start() builds new objects
        // once this session's cleanup has run.
        val targetGeneration = currentSessionGeneration
        val rec = recorder
        val trk = player
        val aec = echoCanceler
        val capThread = captureThread
        val playThread = playbackThread
        val prevMode = previousAudioMode
        val prevSpeaker = previousSpeakerphoneOn
        val focusReq = audioFocusRequest

        recorder = null
        player = null
        echoCanceler = null
        captureThread = null
        playbackThread = null
        previousAudioMode = null
        previousSpeakerphoneOn = null
        audioFocusRequest = null

        // 同步重置瞬态状态，避免与 playPcm16/clearPlayback 竞态。
        // 重置静音状态，避免影响下次会话。
        playbackEpoch += 1
        playbackQueue.clear()
        outputMuted = false
        isPlayingAudio = false
        acousticEchoCancelerEnabled = false
        // The interrupt wakes the playback loop's poll, which exits on InterruptedException; the
        // capture loop leaves once its pending read returns and it sees running false.
        capThread?.interrupt()
        playThread?.interrupt()

        // 释放资源、等待线程退出并恢复 AudioManager 状态；每一步失败都单独忽略。
        // 在主线程调用时交给单线程清理执行器，否则直接执行。
        val cleanupTask = Runnable {
            // Stopping the devices first lets blocking reads and writes return; release comes
            // after up to 500 ms of waiting for each thread, so the loops normally finish with the
            // objects first.
            runCatching { rec?.stop() }
            runCatching { trk?.stop() }
            runCatching { capThread?.join(500) }
            runCatching { playThread?.join(500) }

            runCatching { aec?.release() }
            runCatching { rec?.release() }
            runCatching { trk?.release() }

            // 只有当前会话仍然是这批资源的主人时，才去恢复系统级 audio 状态。
            // 若已被新会话抢占，说明新会话正在获取音频焦点，此时不应该拆掉它的 communicationDevice。
            if (globalAudioSessionGeneration.get() == targetGeneration) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    runCatching { audioManager.clearCommunicationDevice() }
                }
                if (prevMode != null) {
                    runCatching { audioManager.mode = prevMode }
                }
                if (prevSpeaker != null) {
                    runCatching { audioManager.isSpeakerphoneOn = prevSpeaker }
                }
                runCatching {
                    if (focusReq != null) {
                        audioManager.abandonAudioFocusRequest(focusReq)
                    } else {
                        // Without a saved request object, the deprecated listener-based abandon is
                        // called with null instead.
                        @Suppress("DEPRECATION")
                        audioManager.abandonAudioFocus(null)
                    }
                }
            }
        }

        // On the main thread the cleanup, with its joins, goes to the shared executor, and start()
        // waits for that executor before saving state; on any other thread stop() returns only
        // after cleanup has finished.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stopExecutor.execute(cleanupTask)
        } else {
            cleanupTask.run()
        }
    }

    private fun captureLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        // 640 bytes is 320 samples, or 20 ms at 16 kHz mono; the buffer is reused, so each frame
        // gets its own copy.
        val buffer = ByteArray(640)
        Log.d("OKI_VOICE", "VoiceDuplexAudioEngine.captureLoop started, target frame size=${buffer.size}")
        var cycleStartMicros = 0L
        var frameCount = 0L
        while (running.get()) {
            // A nulled recorder ends the loop; a zero or negative read is skipped and the loop
            // reads again.
            val read = recorder?.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING) ?: break
            
            if (read > 0) {
                val frames = read / 2
                // Example: 640 bytes read gives 320 frames and 320 × 1,000,000 / 16000 = 20,000
                // µs.
                val durationMicros = frames * 1_000_000L / 16000L
                val nowMicros = SystemClock.elapsedRealtimeNanos() / 1_000L
                // Each frame starts where the last one ended, so timestamps are contiguous; the
                // chain re-anchors to the clock on the first frame or once it is 100 ms or more
                // off. Example: chain at 1,000,000 µs, clock at 1,120,000 µs, so the next frame
                // starts at 1,120,000.
                if (cycleStartMicros <= 0L || abs(nowMicros - cycleStartMicros) >= 100_000L) {
                    cycleStartMicros = nowMicros
                }
                val startMicros = cycleStartMicros
                val endMicros = startMicros + durationMicros
                cycleStartMicros = endMicros

                // 每 50 次读取（从第一次开始）输出一次电平统计
                if (frameCount++ % 50L == 0L) {
                    var sumSq = 0.0
                    var maxPeak = 0
                    for (i in 0 until read step 2) {
                        // Rebuilds a little-endian sample: the low byte is masked to unsigned, the
                        // high byte keeps its sign. Example: bytes 0x00 and 0x80 give -32768.
                        val l = (buffer[i].toInt() and 0xFF)
                        val h = buffer[i + 1].toInt()
                        val s = (h shl 8) or l
                        val sample = s.toShort()
                        // Dividing by 32768 keeps values in [-1, 1), so rms falls between 0 and 1.
                        val normalized = sample.toDouble() / 32768.0
                        sumSq += normalized * normalized
                        if (maxPeak < abs(sample.toInt())) { maxPeak = abs(sample.toInt()) }
                    }
                    val sampleCount = read / 2
                    val rms = sqrt(sumSq / sampleCount)
                    Log.d("OKI_VOICE", "captureLoop read #$frameCount: bytesRead=$read, rms=${String.format("%.5f", rms)}, maxPeak=$maxPeak")
                }

                onCapturedFrame(
                    VoiceCapturedAudioFrame(
                        pcm = buffer.copyOf(read),
                        sequence = sequence++,
                        captureStartUs = startMicros,
                        captureEndUs = endMicros,
                    ),
                )
            }
        }
        Log.d("OKI_VOICE", "VoiceDuplexAudioEngine.captureLoop exited, running=${running.get()}")
    }

    private fun playbackLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        // The epoch copy is refreshed at each dequeued chunk; once the field moves past it, the
        // rest of that chunk is dropped.
        var activeEpoch = playbackEpoch
        var lastWriteElapsedMs = 0L
        var hadAnyChunk = false

        while (running.get()) {
            val first = try {
                // The 40 ms timeout lets the loop recheck running and the settle timer while the
                // queue stays empty.
                playbackQueue.poll(40, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                break
            }

            if (first != null) {
                activeEpoch = playbackEpoch
                hadAnyChunk = true
                isPlayingAudio = true

                var offset = 0
                while (running.get() && offset < first.size && activeEpoch == playbackEpoch) {
                    // A zero or negative result, or a nulled player, abandons the rest of the
                    // chunk.
                    val written = player?.write(first, offset, first.size - offset, AudioTrack.WRITE_BLOCKING) ?: -1
                    if (written <= 0) break
                    offset += written
                    // 通知调用方本次写入 AudioTrack 的字节数
                    onPlayedBytes(written)
                }
                lastWriteElapsedMs = SystemClock.elapsedRealtime()
            } else {
                if (hadAnyChunk) {
                    // 播放代次变化，或最后一次写入后 200ms 内队列仍为空，视为本轮播放结束
                    if (activeEpoch != playbackEpoch) {
                        isPlayingAudio = false
                        hadAnyChunk = false
                        continue
                    }
                    // Example: last write at 1000 ms; the first empty poll at or after 1200 ms
                    // calls onPlaybackSettled once, and hadAnyChunk stops it repeating until new
                    // audio arrives.
                    if (SystemClock.elapsedRealtime() - lastWriteElapsedMs >= 200L && playbackQueue.isEmpty()) {
                        isPlayingAudio = false
                        Log.d("OKI_VOICE", "VoiceDuplexAudioEngine: playback settled (drained)")
                        onPlaybackSettled()
                        hadAnyChunk = false
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Shared by every engine instance in the process, so any instance's start() makes older
         * pending cleanups skip their restore.
         */
        private val globalAudioSessionGeneration = AtomicLong(0)
        /**
         * One daemon thread runs cleanups one at a time in the order they were submitted.
         */
        private val stopExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "oki-voice-audio-stop").apply { isDaemon = true }
        }
    }
}
