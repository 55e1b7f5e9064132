/*
 * Runs a full-screen voice call with the companion. One call controller is built for each profile,
 * scenario and preview choice, and its callbacks write into Compose state holders that the layout
 * reads. A disposable effect starts the camera, a broadcast receiver, the sheet host, the renderer
 * behaviour listener, background music and the controller, and hands them to
 * VoiceCallDisposeEffect to release. Other effects turn phase changes, quota version bumps,
 * captions and shakes into controller calls, usage reports and renderer commands numbered from one
 * shared counter. The helpers below build the live session, play finished music tracks over the
 * call, and draw fireflies, captions, the mic meter and the buttons.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.MusicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Broadcast action that web pages and the notification use to steer an open call sheet. */
internal const val VOICE_CALL_COMMAND_ACTION = "cn.fenroren.okichat.android.VOICE_CALL_COMMAND"

/**
 * The real-time call with the companion, over the whole screen: the avatar (or a theater stage
 * when [scenario] is given), the phase line, both captions, the mic level, the three mute
 * toggles, the world camera, retry, the quota pause and hang-up. It hosts one
 * AndroidVoiceCallSession ([preview] runs the scripted FixtureAndroidVoiceCallController instead)
 * and carries out the server's capability actions through an AndroidVoiceCapabilityExecutor.
 * [onBack] runs once the call has ended and the sheet should close.
 */
@Composable
internal fun AndroidVoiceCallSheet(
    accountId: String,
    profile: AndroidChatProfile,
    role: AndroidRoleOption,
    voiceSettings: AndroidVoiceSettings,
    authRepository: DeviceAuthRepository,
    deviceName: String,
    transcriptStore: ChatMessageStore,
    notebook: AndroidChatNotebookDependencies,
    preparedComponents: AndroidPreparedRoleComponents? = null,
    scenario: AndroidTheaterScenario? = null,
    preview: Boolean = false,
    onSessionInvalidated: () -> Unit = {},
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Falls back from the profile's name to the role's, then to a fixed default, trimming each;
    // for example a profile name of "  " and a role name of "Oki" give "Oki".
    val displayName = profile.displayName.trim().ifBlank { role.displayName.trim() }.ifBlank { "小奥" }
    // The phase and last error also get holders of their own, so the lifecycle observer, the meter
    // settlement and the quota effects can read the latest values outside this composition.
    val callState = remember { mutableStateOf(AndroidVoiceCallUiState()) }
    val currentCallPhaseState = remember { mutableStateOf(AndroidVoiceCallPhase.CONNECTING) }
    // Only set when a state carries an error, so the last error is kept after a later state clears
    // it.
    val lastCallErrorState = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val capabilityEvent = remember { mutableStateOf<AndroidVoiceCapabilityEvent?>(null) }
    // The meter as one IntArray changed in place: [0] is the epoch second metering started (0
    // means not started), [1] is the slot length in seconds, and [2] is the index of the next slot
    // to report.
    val meterState = remember { mutableStateOf(intArrayOf(0, METER_SLOT_SECONDS, 0)) }
    // These two counters are handed to the lifecycle observer and used as keys of the metering and
    // quota-resume effects, so any change to either reruns that effect.
    val resumeMeterState = remember { mutableStateOf(0) }
    val resumeQuotaState = remember { mutableStateOf(0) }
    val worldOnState = remember { mutableStateOf(false) }
    val skillCardOpen = remember { mutableStateOf(false) }
    val activeVoiceWebSheetItem = remember { mutableStateOf<AndroidWebSubPackageLaunchItem?>(null) }
    // Keyed on the scenario, so a new scenario resets the stage. The value is typed Any? and cast
    // where it is read, so only an AndroidTheaterStageVisual drives the gradient and lighting.
    val stageVisual = remember(scenario) {
        mutableStateOf<Any?>(scenario?.let(AndroidTheaterStageDirector::visualForScenario) ?: AndroidTheaterStageDirector.initialStage())
    }
    val theaterBackdropAttachment = remember { mutableStateOf<Any?>(null) }
    val clearTheaterLightingRequested = remember { mutableStateOf(false) }
    // Counts on from the seed's sequence, so the first command sent is newer than the seed.
    val commandSequence = remember { mutableIntStateOf(1) }
    // The seed command holds sequence 1, the same value the counter above starts from.
    val rendererCommand = remember { mutableStateOf(RendererCommand(sequence = 1L)) }
    val physicalExpression = remember { mutableStateOf<AndroidVoiceCallPhysicalExpression?>(null) }
    val inCallMusicReleased = remember { mutableStateOf(false) }
    val inCallMusicPlaying = remember { mutableStateOf(false) }
    // One player lasts for the whole sheet and is reused for each track; the released flag keeps
    // playInCallMusic from using it once it has been given back.
    val inCallMusicPlayer = remember { MediaPlayer() }
    val bgm = remember { AndroidCallBgmController(context) }
    val previewView = remember { PreviewView(context) }
    val sessionEventsSubscriber = remember { AndroidLittleWorldSessionEventsSubscriber() }
    val effectiveConversationId = profile.conversationId

    // The counter is raised before the command is built, so every command sent is newer than the
    // one before; the first call gives sequence 2 over the seed's 1.
    fun sendRendererCommand(command: (Long) -> RendererCommand) {
        commandSequence.intValue += 1
        rendererCommand.value = command(commandSequence.intValue.toLong())
    }

    // A change of profile, scenario or preview builds a new controller, and the disposable effect
    // keyed on it releases the old one's resources.
    val callController: AndroidVoiceCallControlling = remember(profile.profileId, scenario, preview) {
        val onState: (AndroidVoiceCallUiState) -> Unit = { state ->
            callState.value = state
            currentCallPhaseState.value = state.phase
            if (state.errorMessage != null) lastCallErrorState.value = state.errorMessage
        }
        // The fixture gets no capability or session-invalidation callbacks, so in preview no
        // capability caption or in-call music can appear.
        if (preview) {
            FixtureAndroidVoiceCallController(transcriptStore, onState, onNotice = { notice.value = it })
        } else {
            newVoiceCallSession(
                context, profile, role, voiceSettings, authRepository, deviceName, transcriptStore, notebook, scenario,
                onState = onState,
                onNotice = { notice.value = it },
                onCapabilityEvent = { event ->
                    capabilityEvent.value = event
                    playInCallMusic(event, inCallMusicPlayer, inCallMusicReleased, inCallMusicPlaying, bgm)
                },
                onSessionInvalidated = onSessionInvalidated,
            )
        }
    }
    // Remembered per controller, so camera readiness is reported to the controller that is
    // current.
    val cameraController = remember(callController) {
        AndroidWorldCameraController(context, lifecycleOwner, previewView) { camera ->
            // Frames are captured only for the generation the call was told about.
            callController.updateWorldCamera(camera.active && camera.ready, camera.generation, camera.lens)
        }
    }

    // Everything the call holds is started here and given back by VoiceCallDisposeEffect.
    DisposableEffect(callController, lifecycleOwner) {
        // The observer is given the shared state holders, so it reads and writes the same values
        // the effects below use.
        val observer = AndroidVoiceCallLifecycleObserver(
            callController,
            preview,
            context,
            cameraController,
            meterState,
            resumeMeterState,
            resumeQuotaState,
            currentCallPhaseState,
            lastCallErrorState,
            worldOnState,
        )
        lifecycleOwner.lifecycle.addObserver(observer)
        val receiver = AndroidVoiceCallReceiver(
            context.applicationContext,
            callController,
            cameraController,
            scope,
            activeVoiceWebSheetItem,
            onBack,
        )
        // Not exported, so only broadcasts sent from within this app reach the receiver.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(VOICE_CALL_COMMAND_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        // attach returns the function that detaches it. A close request from the host drops any
        // open web sheet, hangs up, and closes the sheet 160ms later.
        val detachHost = AndroidVoiceCallSheetHost.attach {
            activeVoiceWebSheetItem.value = null
            callController.hangUp()
            scope.launch {
                delay(160L)
                onBack()
            }
        }
        // A behaviour without a face clip keeps the current face (PRESERVE); one with a clip sets
        // that clip explicitly.
        val behaviorRegToken = WebRtcDualTrackTransport.registerBehaviorIntentListener(profile.profileId) { _, bodyIntent, faceClip, _ ->
            sendRendererCommand { sequence ->
                RendererCommand(
                    sequence = sequence,
                    bodyIntent = bodyIntent,
                    faceMode = if (faceClip == null) RendererFaceMode.PRESERVE else RendererFaceMode.EXPLICIT,
                    faceClip = faceClip,
                )
            }
        }
        Android3DBackgroundPrefetchScheduler.shared(context).setVoiceCallActive(true)
        sessionEventsSubscriber.startSubscribing(context, effectiveConversationId, null)
        // The controller is started last, after the receiver, host, behaviour listener and music
        // are in place to catch its first events.
        bgm.start()
        callController.start()
        // `this` is the DisposableEffectScope. Everything started above is passed in so that
        // result.dispose() can release it in one place.
        val result = VoiceCallDisposeEffect(
            behaviorRegToken,
            context,
            sessionEventsSubscriber,
            profile,
            effectiveConversationId,
            lifecycleOwner,
            observer,
            callController,
            cameraController,
            this,
            bgm,
            clearTheaterLightingRequested,
            theaterBackdropAttachment,
            stageVisual,
            inCallMusicPlayer,
            inCallMusicReleased,
            inCallMusicPlaying,
        )
        onDispose {
            // unregisterReceiver throws if the receiver is not registered, so a failure here must
            // not stop the host detach and the rest of the disposal.
            runCatching { context.unregisterReceiver(receiver) }
            detachHost()
            result.dispose()
        }
    }

    // The quota store's voice airbag belongs to this sheet while it is shown; coming back to the
    // foreground refreshes the balance.
    DisposableEffect(lifecycleOwner) {
        // A return to the foreground forces a quota refresh, except in preview, which has no
        // server account.
        val quotaObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !preview) {
                AndroidCompanionQuotaStore.refreshFromServerIfAuthenticated(accountId, deviceName, authRepository, force = true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(quotaObserver)
        val result = VoiceCallObserverDisposable(lifecycleOwner, quotaObserver, AndroidCompanionQuotaStore)
        onDispose { result.dispose() }
    }

    val state = callState.value
    // Only listening, thinking and speaking count as live; connecting, preparing, reconnecting,
    // quota pause, failure and end are neither metered nor open to shake reactions.
    val live = state.phase in LIVE_PHASES

    // Usage is reported in whole slots while the call is live; MeterSettlementDisposable settles
    // the last part when the sheet goes.
    DisposableEffect(Unit) {
        // Built once, with the same IntArray that the metering loop changes in place, so disposal
        // settles from the latest start second and slot.
        val settlement = MeterSettlementDisposable(meterState.value, preview, accountId, deviceName, authRepository, currentCallPhaseState)
        onDispose { settlement.dispose() }
    }
    // Rerun when the call becomes live or stops being live, and when the resume counter changes;
    // each rerun cancels the running loop.
    LaunchedEffect(live, resumeMeterState.value) {
        val meter = meterState.value
        // Time spent paused for quota is not charged: the meter starts afresh on resume.
        if (state.phase == AndroidVoiceCallPhase.QUOTA_PAUSED) meter[0] = 0
        if (!live || preview) return@LaunchedEffect
        val now = (System.currentTimeMillis() / 1000L).toInt()
        // The first slot is the one holding the start second; with a start at 1000 and 30-second
        // slots, the next slot to report is 33, which covers 990 to 1020.
        if (meter[0] == 0) {
            meter[0] = now
            meter[2] = now / meter[1]
        }
        while (true) {
            delay(1_000L)
            val wallNow = (System.currentTimeMillis() / 1000L).toInt()
            // Reports every slot that has fully passed, catching up on several if the loop was
            // held up. With a start at 1000, slot 33 is reported at 1020 for 1020 − max(1000, 990)
            // = 20 seconds; slot 34 then follows at 1050 for a full 30 seconds. A start reset to 0
            // stops the reports.
            while (meter[0] > 0 && (meter[2] + 1) * meter[1] <= wallNow) {
                val slot = meter[2]
                meter[2] = slot + 1
                val seconds = (slot + 1) * meter[1] - maxOf(meter[0], slot * meter[1])
                // A slot that ends exactly on the start second yields 0 seconds and is skipped.
                if (seconds >= 1) {
                    // Each report carries its slot index as the idempotency key, so a given slot
                    // is always sent under the same key.
                    AndroidCompanionQuotaStore.reportVoiceUsageSeconds(
                        accountId = accountId,
                        deviceName = deviceName,
                        authRepository = authRepository,
                        seconds = seconds,
                        idempotencyKey = "voice_slot_$slot",
                        slotIndex = slot,
                    )
                    // The same seconds count toward teen mode's day and the rest reminder.
                    AndroidTeenModeStore.recordActiveCallSeconds(context, seconds)
                    // When the usage crosses the rest-reminder threshold, its reply is shown as
                    // the notice.
                    val rest = AndroidComplianceSafetyCenter.recordActiveUsage(context, profile.profileId, displayName, seconds.toLong())
                    if (rest.triggered) notice.value = rest.reply
                }
            }
            // The sheet closes as the call ends, so the refusal outlasts it as a toast.
            AndroidTeenModeStore.checkSendAllowed(context)?.let { refusal ->
                Toast.makeText(context, refusal, Toast.LENGTH_LONG).show()
                callController.hangUp()
                return@LaunchedEffect
            }
        }
    }

    // The quota store asks for the cut-off when a usage report finds the minutes spent, and for
    // the resume once a refresh finds them back.
    val cutoffVersion = AndroidCompanionQuotaStore.voiceCutoffVersion
    // The version is captured at first composition, so the effect does nothing on its first run
    // and pauses only when the store raises the version later.
    val initialCutoffVersion = remember { cutoffVersion }
    LaunchedEffect(cutoffVersion) {
        if (cutoffVersion != initialCutoffVersion) callController.pauseForQuotaExhausted()
    }
    // The two counters are summed, so a bump of either one changes the key; for example 3 + 1 = 4
    // becomes 5 after an activation.
    val restoredVersion = AndroidCompanionQuotaStore.quotaRestoredVersion + AndroidCompanionQuotaStore.activationVersion
    val initialRestoredVersion = remember { restoredVersion }
    LaunchedEffect(restoredVersion, resumeQuotaState.value) {
        // The call resumes only if it is still paused. The resume counter lets the observer ask
        // for this check again without a version change.
        if (restoredVersion != initialRestoredVersion && currentCallPhaseState.value == AndroidVoiceCallPhase.QUOTA_PAUSED) {
            callController.resumeAfterQuotaRestored()
        }
    }

    // A call that has ended closes the sheet; one cut off by the network lets its line be read.
    LaunchedEffect(state.phase) {
        if (state.phase == AndroidVoiceCallPhase.ENDED) {
            // The cut-off case waits 1.8s so its line can be read; a normal end closes after 0.4s.
            delay(if (state.autoCloseAfterCutoff) 1_800L else 400L)
            onBack()
        }
    }

    LaunchedEffect(state.backgroundMuted) { bgm.setMuted(state.backgroundMuted) }
    // Keyed on the boolean, not the phase, so ducking is set again only on entering or leaving
    // SPEAKING and not on every phase change.
    LaunchedEffect(state.phase == AndroidVoiceCallPhase.SPEAKING) {
        bgm.setVoiceDucking(state.phase == AndroidVoiceCallPhase.SPEAKING)
    }
    // Each new notice restarts the 3-second timer. Setting the same text again leaves the key
    // unchanged and does not extend it.
    LaunchedEffect(notice.value) {
        if (notice.value != null) {
            delay(3_000L)
            notice.value = null
        }
    }

    // The theater follows the story: a scene word in Oki's lines moves the stage to that mood.
    LaunchedEffect(state.okiCaption) {
        val current = stageVisual.value as? AndroidTheaterStageVisual ?: return@LaunchedEffect
        if (scenario == null || state.okiCaption.isBlank()) return@LaunchedEffect
        // The current mood is excluded, so a line that repeats the present scene word leaves the
        // stage as it is.
        val mood = AndroidTheaterStageDirector.detectMoodKeyword(state.okiCaption, excludeMood = current.moodKey) ?: return@LaunchedEffect
        stageVisual.value = AndroidTheaterStageDirector.visualForMood(mood)
    }
    val visual = stageVisual.value as? AndroidTheaterStageVisual
    // Each new visual sends its theater lighting, with the visual's face clip, as a fresh command.
    // The disposable gets the shared counter and command holder for when this visual is replaced
    // or the sheet goes.
    DisposableEffect(visual) {
        val active = AtomicBoolean(true)
        val lighting = visual?.theaterLighting
        if (lighting != null) {
            sendRendererCommand { sequence ->
                RendererCommand.setTheaterLighting(sequence, lighting, faceClip = visual.faceClip)
            }
        }
        val result = AndroidVoiceCallCharacterDisposable(active, lighting, visual?.envLighting, commandSequence, rendererCommand)
        onDispose { result.dispose() }
    }
    LaunchedEffect(clearTheaterLightingRequested.value) {
        if (clearTheaterLightingRequested.value) {
            // The flag is cleared before the command is sent, so one request gives exactly one
            // clear command.
            clearTheaterLightingRequested.value = false
            sendRendererCommand { sequence -> RendererCommand.clearTheaterLighting(sequence) }
        }
    }

    // Shaking the phone makes Oki dizzy for a moment, and Oki says so.
    val shakeCount = remember { mutableIntStateOf(0) }
    AndroidDeviceShakeEffect { event ->
        if (!live) return@AndroidDeviceShakeEffect
        val generation = ++shakeCount.intValue
        physicalExpression.value = AndroidVoiceCallPhysicalExpression("react_awkward", generation)
        callController.announce(AndroidShakeCallContract.line(generation - 1))
        sendRendererCommand { sequence ->
            RendererCommand(sequence = sequence, faceMode = RendererFaceMode.EXPLICIT, faceClip = "react_awkward")
        }
        // The clear is tied to this shake's generation, so a clear from an earlier shake leaves a
        // newer face in place.
        scope.launch { clearPhysicalExpressionAfterVertigo(event, generation, physicalExpression) }
    }

    val fireflies = remember { voiceCallFireflies() }
    // The stage gradient is used only when there is a scenario and its visual is a stage visual;
    // otherwise the fixed dark purple gradient is drawn.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    if (scenario != null && visual != null) listOf(visual.gradientStart, visual.gradientEnd)
                    else listOf(Color(0xFF16131F), Color(0xFF2A2233)),
                ),
            ),
    ) {
        // Back fireflies are drawn behind the content; the front ones are drawn last, over it.
        VoiceCallFireflies(fireflies.filterNot { it.isFront })
        Column(
            modifier = Modifier.fillMaxSize().padding(top = 48.dp, bottom = 28.dp, start = 18.dp, end = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(displayName, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(state.statusText(displayName), color = Color.White.copy(alpha = 0.78f), fontSize = 14.sp, textAlign = TextAlign.Center)
            if (scenario != null) {
                Spacer(Modifier.height(10.dp))
                Text("《${scenario.name}》", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(scenario.formattedRolePairLine(displayName), color = Color.White.copy(alpha = 0.72f), fontSize = 12.sp)
                visual?.badgeLabel?.let { Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp) }
                // The turn line shows only while the call is live, and names the user's turn while
                // the call is listening.
                if (live) {
                    Text(
                        scenario.turnStatusText(displayName, isUserTurn = state.phase == AndroidVoiceCallPhase.LISTENING),
                        color = BrandOrange,
                        fontSize = 12.sp,
                    )
                }
            }
            // Takes all the height the text above and the controls below leave free.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                val components = preparedComponents
                // With prepared components the 3D renderer shows the avatar and follows the latest
                // command. Without them a circle shows the name's first letter, turning purple
                // while a shake face is up.
                if (components != null) {
                    RendererWebView(
                        modelFile = components.model.modelFile,
                        faceRoot = components.face.root,
                        command = rendererCommand.value,
                        modifier = Modifier.fillMaxSize(),
                        onEvent = {},
                    )
                } else {
                    Box(
                        modifier = Modifier.align(Alignment.Center).size(112.dp).clip(CircleShape)
                            .background(if (physicalExpression.value != null) Color(0xFF8E6AD8) else BrandOrange),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(displayName.take(1), color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // While the world camera is on, its preview sits as a small card in the top end
                // corner over the avatar.
                if (worldOnState.value) {
                    AndroidView(
                        factory = { previewView },
                        modifier = Modifier.align(Alignment.TopEnd).size(width = 84.dp, height = 112.dp).clip(RoundedCornerShape(14.dp)),
                    )
                }
            }
            if (state.okiCaption.isNotEmpty()) VoiceCallCaption(state.okiCaption, fromOki = true)
            if (state.userCaption.isNotEmpty()) VoiceCallCaption(state.userCaption, fromOki = false)
            // The capability caption joins the action text and its result with " · ", leaving out
            // whichever is null.
            capabilityEvent.value?.let { event ->
                VoiceCallCaption(listOfNotNull(event.text, event.resultText).joinToString(" · "), fromOki = true)
            }
            // A life skill the user's words called up in this call; hang-up clears it.
            AndroidLifeSkillCoordinator.shared.activeVoiceCallCard?.let { card ->
                AndroidLifeSkillCardView(card, messageId = "voice_call", profileId = profile.profileId, onOpen = { skillCardOpen.value = true })
                if (skillCardOpen.value) {
                    AndroidLifeSkillDetailSheet(card, profile.profileId, onDismiss = { skillCardOpen.value = false }) { action ->
                        skillCardOpen.value = false
                        // The chosen action's draft goes into the call as if the user had said it.
                        callController.sendUserText(action.draftText)
                    }
                }
            }
            notice.value?.let { Text(it, color = Color(0xFFFFD59E), fontSize = 12.sp, modifier = Modifier.padding(6.dp)) }
            Spacer(Modifier.height(10.dp))
            // A muted mic shows an empty meter whatever level the controller reports.
            VoiceCallMicMeter(if (state.micMuted) 0f else state.micLevel)
            when (state.phase) {
                AndroidVoiceCallPhase.FAILED -> VoiceCallTextButton("重新连接", BrandOrange) { callController.retry() }
                // "Continue" forces a quota refresh first, then resumes if voice minutes are
                // available again, and opens the upgrade sheet if they are not.
                AndroidVoiceCallPhase.QUOTA_PAUSED -> VoiceCallTextButton("继续聊", BrandOrange) {
                    AndroidCompanionQuotaStore.refreshFromServerIfAuthenticated(accountId, deviceName, authRepository, force = true) {
                        if (!AndroidCompanionQuotaStore.isVoiceQuotaCurrentlyExhausted()) callController.resumeAfterQuotaRestored()
                        else AndroidCompanionQuotaStore.openUpgradeSheet()
                    }
                }
                else -> Unit
            }
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each toggle asks the controller for the opposite of the state shown; the icon
                // changes only once the controller reports the new state through onState.
                VoiceCallToggle(if (state.micMuted) Icons.Filled.MicOff else Icons.Filled.Mic, if (state.micMuted) "已静音" else "麦克风", state.micMuted) {
                    callController.setMicMuted(!state.micMuted)
                }
                VoiceCallToggle(if (state.backgroundMuted) Icons.Filled.MusicOff else Icons.Filled.MusicNote, if (state.backgroundMuted) "背景音关" else "背景音", state.backgroundMuted) {
                    callController.setBackgroundMuted(!state.backgroundMuted)
                }
                VoiceCallToggle(if (state.outputMuted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp, if (state.outputMuted) "听筒关" else "扬声器", state.outputMuted) {
                    callController.setOutputMuted(!state.outputMuted)
                }
                // The world toggle is kept here, not in the controller state. On, the frame
                // provider is set before the camera starts; off, the camera stops before the
                // provider is cleared.
                VoiceCallToggle(if (worldOnState.value) Icons.Filled.VideocamOff else Icons.Filled.Videocam, "看世界", worldOnState.value) {
                    worldOnState.value = !worldOnState.value
                    if (worldOnState.value) {
                        callController.setWorldFrameProvider(cameraController)
                        cameraController.start()
                    } else {
                        cameraController.stop()
                        callController.setWorldFrameProvider(null)
                    }
                }
                // Hang-up passes active = true with a red tint, so it always shows as a filled red
                // button.
                VoiceCallToggle(Icons.Filled.CallEnd, "挂断", active = true, tint = ExperienceRed) {
                    callController.hangUp()
                }
            }
        }
        VoiceCallFireflies(fireflies.filter { it.isFront })
    }

    // A web page opened from the call is shown as a dialog over the sheet until it is dismissed or
    // the host closes it.
    activeVoiceWebSheetItem.value?.let { item ->
        AndroidWebAssetSlaveSheetDialog(
            item = item,
            requestedId = item.itemId,
            profileId = profile.profileId,
            onDismiss = { activeVoiceWebSheetItem.value = null },
            accountId = accountId,
            conversationId = effectiveConversationId,
            okiName = displayName,
        )
    }
}

/**
 * The live call as the sheet hosts it: an AndroidVoiceCallSession whose capability actions are
 * carried out by an AndroidVoiceCapabilityExecutor of this profile's chat and notebook.
 */
internal fun newVoiceCallSession(
    context: Context,
    profile: AndroidChatProfile,
    role: AndroidRoleOption,
    voiceSettings: AndroidVoiceSettings,
    authRepository: DeviceAuthRepository,
    deviceName: String,
    transcriptStore: ChatMessageStore,
    notebook: AndroidChatNotebookDependencies,
    scenario: AndroidTheaterScenario?,
    onState: (AndroidVoiceCallUiState) -> Unit,
    onNotice: (String) -> Unit,
    onCapabilityEvent: (AndroidVoiceCapabilityEvent) -> Unit,
    onSessionInvalidated: () -> Unit,
): AndroidVoiceCallSession {
    // The image, document and music workers all share one authenticated executor.
    val http = AuthenticatedHttpExecutor(authRepository)
    val executor = AndroidVoiceCapabilityExecutor(
        profile = profile,
        conversationStore = transcriptStore,
        notebook = notebook,
        imageWorker = AndroidImageWorkerRepository(http),
        documentWriter = AndroidDocumentWriteRepository(http),
        deviceName = deviceName,
        onSessionInvalidated = onSessionInvalidated,
        onContinuityChanged = notebook.onContinuityChanged,
        musicWorker = AndroidMusicJobRepository(http),
    )
    // Capability actions from the session are carried out by the executor under the "voice_call"
    // source, and each event is passed on to onCapabilityEvent.
    return AndroidVoiceCallSession(
        context = context,
        profile = profile,
        role = role,
        voiceSettings = voiceSettings,
        tokenProvider = authRepository,
        deviceName = deviceName,
        transcriptStore = transcriptStore,
        onState = onState,
        onNotice = onNotice,
        onCapabilityActions = { actions -> executor.execute(actions, "voice_call", onCapabilityEvent) },
        onSessionInvalidated = onSessionInvalidated,
        scenario = scenario,
    )
}

/**
 * The phases in which the call is metered, shakes are answered and the turn line is shown.
 */
private val LIVE_PHASES = setOf(AndroidVoiceCallPhase.LISTENING, AndroidVoiceCallPhase.THINKING, AndroidVoiceCallPhase.SPEAKING)

/** Usage is charged in slots of this many seconds. */
private const val METER_SLOT_SECONDS = 30

/** A finished track from a music action plays over the call, with the background music held. */
private fun playInCallMusic(
    event: AndroidVoiceCapabilityEvent,
    player: MediaPlayer,
    released: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    bgm: AndroidCallBgmController,
) {
    // Only a completed audio result is played, and not after the player has been released; a local
    // file is preferred over the remote URL.
    val attachment = event.resultAttachment ?: return
    if (event.stage != AndroidVoiceCapabilityStage.COMPLETED || attachment.kind != AndroidAttachmentKind.AUDIO || released.value) return
    val source = attachment.localPath ?: attachment.remoteUrl ?: return
    // Any failure here is swallowed. Since the flag and music isolation are set after start(), a
    // failed track leaves them as they were.
    runCatching {
        // reset() lets the same player take a new track, even while a previous one is still
        // playing.
        player.reset()
        player.setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
        )
        player.setDataSource(source)
        // At the end of the track the background music is restored.
        player.setOnCompletionListener {
            playing.value = false
            bgm.setMusicIsolated(false)
        }
        player.prepare()
        player.start()
        playing.value = true
        bgm.setMusicIsolated(true)
    }
}

/** A fixed flock, so the atmosphere looks the same on every call. */
private fun voiceCallFireflies(): List<VoiceCallFireflySpec> {
    // The fixed seed gives the same positions, sizes and motion on every call.
    val random = Random(7)
    return List(14) { index ->
        val front = index % 4 == 0
        VoiceCallFireflySpec(
            xNorm = random.nextFloat(),
            yNorm = random.nextFloat(),
            radiusDp = if (front) 3.2f else 1.8f + random.nextFloat(),
            freqX = 0.05f + random.nextFloat() * 0.08f,
            freqY = 0.04f + random.nextFloat() * 0.07f,
            freqZ = 0.2f + random.nextFloat() * 0.3f,
            ampXNorm = 0.02f + random.nextFloat() * 0.04f,
            ampYNorm = 0.02f + random.nextFloat() * 0.05f,
            phaseX = random.nextFloat() * 2f * PI.toFloat(),
            phaseY = random.nextFloat() * 2f * PI.toFloat(),
            phaseZ = random.nextFloat() * 2f * PI.toFloat(),
            isFront = front,
            coreColor = Color(0xFFFFF1C9),
            glowColor = Color(0x55FFB45C),
        )
    }
}

/**
 * Draws the given fireflies as drifting, pulsing dots over the whole box. Positions come from each
 * spec's normalized point plus two sine waves, so motion depends only on time and the spec.
 */
@Composable
private fun BoxScope.VoiceCallFireflies(specs: List<VoiceCallFireflySpec>) {
    // The value runs from 0 to 600 over 600,000ms, so t counts seconds and the spec frequencies
    // are cycles per second; after ten minutes it starts again at 0.
    val time = rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 600f,
        animationSpec = infiniteRepeatable(tween(600_000, easing = LinearEasing)),
    )
    Canvas(modifier = Modifier.matchParentSize()) {
        val t = time.value
        specs.forEach { spec ->
            val x = (spec.xNorm + spec.ampXNorm * sin(2 * PI.toFloat() * spec.freqX * t + spec.phaseX)) * size.width
            val y = (spec.yNorm + spec.ampYNorm * sin(2 * PI.toFloat() * spec.freqY * t + spec.phaseY)) * size.height
            // The pulse swings between 0.2 and 1.0 of full size.
            val pulse = 0.6f + 0.4f * sin(2 * PI.toFloat() * spec.freqZ * t + spec.phaseZ)
            val radius = spec.radiusDp * density
            // The glow is three times the core radius and is drawn first, so the core sits on top
            // of it.
            drawCircle(spec.glowColor, radius * 3f * pulse, Offset(x, y))
            drawCircle(spec.coreColor, radius * pulse, Offset(x, y))
        }
    }
}

@Composable
private fun VoiceCallCaption(text: String, fromOki: Boolean) {
    // Oki's captions sit at the start edge on a faint white fill, the user's at the end edge on
    // orange.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 15.sp,
            modifier = Modifier
                .align(if (fromOki) Alignment.CenterStart else Alignment.CenterEnd)
                .clip(RoundedCornerShape(16.dp))
                .background(if (fromOki) Color.White.copy(alpha = 0.14f) else BrandOrange.copy(alpha = 0.55f))
                .padding(horizontal = 14.dp, vertical = 9.dp),
        )
    }
}

@Composable
private fun VoiceCallMicMeter(level: Float) {
    // Exposed to accessibility as a progress bar from 0 to 1, clamped like the fill.
    Box(
        modifier = Modifier.width(160.dp).height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color.White.copy(alpha = 0.16f))
            .semantics {
                contentDescription = "麦克风音量"
                progressBarRangeInfo = ProgressBarRangeInfo(level.coerceIn(0f, 1f), 0f..1f)
            },
    ) {
        // The fill's width is the clamped level as a fraction of the 160dp track; for example 0.5
        // fills 80dp.
        Box(modifier = Modifier.fillMaxWidth(level.coerceIn(0f, 1f)).height(6.dp).background(BrandOrange))
    }
}

@Composable
private fun VoiceCallTextButton(label: String, color: Color, onClick: () -> Unit) {
    Text(
        text = label,
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(22.dp)).background(color).clickable(onClick = onClick)
            .padding(horizontal = 26.dp, vertical = 11.dp),
    )
}

@Composable
private fun VoiceCallToggle(
    icon: ImageVector,
    label: String,
    active: Boolean,
    tint: Color = Color.White.copy(alpha = 0.18f),
    onClick: () -> Unit,
) {
    // The whole column, icon and label together, takes the tap.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onClick)) {
        // When active, the tint is drawn at 90% alpha, so the default 18% white tint becomes
        // near-solid white; when inactive, the circle is a faint white.
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape).background(if (active) tint.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = label, tint = Color.White)
        }
        Spacer(Modifier.height(4.dp))
        Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp, maxLines = 1)
    }
}
