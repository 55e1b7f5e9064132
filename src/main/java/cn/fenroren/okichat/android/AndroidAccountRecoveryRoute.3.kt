package cn.fenroren.okichat.android

import android.content.Context
import android.os.Build
import android.os.Handler
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.concurrent.atomic.AtomicBoolean

private fun readPhase(
    state: MutableState<AndroidRecoveryUiPhase>
): AndroidRecoveryUiPhase = state.value

private fun readStatusMessage(
    state: MutableState<String?>
): String? = state.value

private fun readProgress(
    state: MutableState<Float?>
): Float? = state.value

private fun readFailure(
    state: MutableState<AndroidRecoveryFailure?>
): AndroidRecoveryFailure? = state.value

private fun readRetryTarget(
    state: MutableState<AndroidRestoreRetryTarget?>
): AndroidRestoreRetryTarget? = state.value

private fun readDurableStage(
    state: MutableState<AndroidDurableRestoreStage?>
): AndroidDurableRestoreStage? = state.value

private fun readPreparedResources(
    state: MutableState<AndroidPreparedRestoreResources?>
): AndroidPreparedRestoreResources? = state.value

private fun readPendingKey(
    state: MutableState<String?>
): String? = state.value

private fun readRoleIds(
    state: MutableState<List<String>>
): List<String> = state.value

private fun readWarnings(
    state: MutableState<List<String>>
): List<String> = state.value

private fun readNotes(
    state: MutableState<List<String>>
): List<String> = state.value

private fun readRoleComponents(
    state: MutableState<AndroidPreparedRoleComponents>
): AndroidPreparedRoleComponents = state.value

private fun readFirstFrameSeen(
    state: MutableState<Boolean>
): Boolean = state.value

private fun writeFirstFrameSeen(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readActivationReady(
    state: MutableState<AndroidRestoreActivationReady?>
): AndroidRestoreActivationReady? = state.value

private fun readPublishAttempts(state: MutableIntState): Int = state.intValue

private fun readRefreshAttempts(state: MutableIntState): Int = state.intValue

private fun readResumeAttempts(state: MutableIntState): Int = state.intValue

private fun postIfActive(
    handler: Handler,
    active: AtomicBoolean,
    delayMillis: Long,
    action: () -> Unit
) {
    // active is read when the delayed action runs, not when it is posted, so actions queued before
    // disposal are skipped.
    handler.postDelayed({ runIfActive(active, action) }, delayMillis)
}

private fun runIfActive(
    active: AtomicBoolean,
    action: () -> Unit
) {
    if (active.get()) action()
}

private fun failRestore(
    onTerminalAuth: () -> Unit,
    phase: MutableState<AndroidRecoveryUiPhase>,
    failure: MutableState<AndroidRecoveryFailure?>,
    retryTarget: MutableState<AndroidRestoreRetryTarget?>,
    statusMessage: MutableState<String?>,
    progress: MutableState<Float?>,
    code: String,
    stage: String,
    message: String,
    target: AndroidRestoreRetryTarget?
) {
    // A terminal auth code hands off to onTerminalAuth and returns early. Phase, failure, retry
    // target, status and progress stay as they were.
    if (AndroidAccountEntryUiContract.isTerminalAuth(code)) {
        onTerminalAuth()
        return
    }
    statusMessage.value = null
    progress.value = null
    phase.value = AndroidRecoveryUiPhase.FAILED
    failure.value = AndroidRecoveryFailure(code, stage, message)
    retryTarget.value = target
}

private fun activateRestore(
    coordinator: AndroidRestoreActivationCoordinator,
    active: AtomicBoolean,
    handler: Handler,
    stageStore: AndroidRestoreStageStore,
    restoreIntentId: String,
    activationReady: MutableState<AndroidRestoreActivationReady?>,
    durableStage: MutableState<AndroidDurableRestoreStage?>,
    preparedResources: MutableState<AndroidPreparedRestoreResources?>,
    onTerminalAuth: () -> Unit
    ,
    phase: MutableState<AndroidRecoveryUiPhase>,
    failure: MutableState<AndroidRecoveryFailure?>,
    retryTarget: MutableState<AndroidRestoreRetryTarget?>,
    statusMessage: MutableState<String?>,
    progress: MutableState<Float?>,
    ready: AndroidRestoreActivationReady
) {
    // A previous failure and its retry target are cleared before the call, so the UI never shows
    // ACTIVATING with an old error.
    failure.value = null
    retryTarget.value = null
    statusMessage.value = null
    progress.value = null
    phase.value = AndroidRecoveryUiPhase.ACTIVATING
    // The result is checked against active twice: before posting, so nothing is queued once the
    // screen is disposed, and again inside the post, because disposal can happen between posting
    // and running.
    coordinator.activate(ready, Build.MODEL) { activationOutcome ->
        if (active.get()) {
            handler.post {
                // State is only touched on the handler's thread, after this second check.
                if (!active.get()) return@post
                when (activationOutcome) {
                    is AndroidRestoreFinalizationOutcome.Failure -> {
                        // Only some failure codes discard the saved stage. When one does, the
                        // stored entry and the in-memory ready, stage and resources are cleared
                        // together, so a retry cannot reuse a stale activationReady.
                        val resetStage = shouldResetRestoreStageOnActivationFailure(activationOutcome.code)
                        if (resetStage) {
                            stageStore.remove(restoreIntentId)
                            activationReady.value = null
                            durableStage.value = null
                            preparedResources.value = null
                        }
                        failRestore(
                            onTerminalAuth = onTerminalAuth,
                            phase = phase,
                            failure = failure,
                            retryTarget = retryTarget,
                            statusMessage = statusMessage,
                            progress = progress,
                            code = activationOutcome.code,
                            stage = "activate_restore",
                            message = "设备接管未完成",
                            target = if (resetStage) {
                                AndroidRestoreRetryTarget.STAGE
                            } else {
                                AndroidRestoreRetryTarget.ACTIVATION
                            }
                        )
                    }
                    // The device accepted activation, but the local marker was not written.
                    // activationReady is kept, so an ACTIVATION retry calls activate again with
                    // the same ready value.
                    AndroidRestoreFinalizationOutcome.ActivationAcceptedMarkerPending -> {
                        failRestore(
                            onTerminalAuth = onTerminalAuth,
                            phase = phase,
                            failure = failure,
                            retryTarget = retryTarget,
                            statusMessage = statusMessage,
                            progress = progress,
                            code = "RESTORE_ACTIVATION_MARKER_PENDING",
                            stage = "persist_activation",
                            message = "设备已接管，本地恢复标记尚未完成",
                            target = AndroidRestoreRetryTarget.ACTIVATION
                        )
                    }
                    is AndroidRestoreFinalizationOutcome.ActivationAccepted -> {
                        // The stage returned by a successful activation replaces the one written
                        // by markActivationReady.
                        durableStage.value = activationOutcome.stage
                        phase.value = AndroidRecoveryUiPhase.PUBLISHING
                    }
                }
            }
        }
    }
}

private fun DisposableEffectScope.restoreDisposableEffect(
    active: AtomicBoolean,
    context: Context
): DisposableEffectResult {
    // active stays true only while this effect is in composition. Callbacks posted to the handler
    // check it before touching state.
    active.set(true)
    val prewarmLease = Android3DBackgroundPrefetchScheduler.shared(context)
        .beginForegroundActivity(
        "account-recovery"
    )
    // The lease taken on entry is ended with the same shared scheduler when the effect leaves
    // composition.
    return onDispose {
        active.set(false)
        Android3DBackgroundPrefetchScheduler.shared(context).endForegroundActivity(prewarmLease)
    }
}

private fun readTicketLabel(state: MutableState<String>): String = state.value

private fun handleOffscreenRendererEvent(
    handler: Handler,
    active: AtomicBoolean,
    context: Context,
    restoreIntentId: String,
    client: DeviceAuthRepository,
    accountStore: AndroidPublishedAccountStore,
    onFirstFrameRestored: () -> Unit,
    firstFrameGate: AndroidRestoreFirstFrameGate?,
    stageStore: AndroidRestoreStageStore,
    phase: MutableState<AndroidRecoveryUiPhase>,
    pendingKey: MutableState<String?>,
    firstFrameSeen: MutableState<Boolean>,
    roleIds: MutableState<List<String>>,
    activationReady: MutableState<AndroidRestoreActivationReady?>,
    onTerminalAuth: () -> Unit,
    statusMessage: MutableState<String?>,
    progress: MutableState<Float?>,
    failure: MutableState<AndroidRecoveryFailure?>,
    retryTarget: MutableState<AndroidRestoreRetryTarget?>,
    durableStage: MutableState<AndroidDurableRestoreStage?>,
    coordinator: AndroidRestoreActivationCoordinator,
    preparedResources: MutableState<AndroidPreparedRestoreResources?>,
    event: RendererEvent
) {
    handler.post {
        if (!active.get()) return@post
        // Renderer events are ignored in every phase except WAITING_FIRST_FRAME, including after
        // activation moves the phase to ACTIVATING.
        if (phase.value != AndroidRecoveryUiPhase.WAITING_FIRST_FRAME) return@post
        // A renderer error is treated as an idle first frame so the restore can go on.
        val preflightEvent = when (event.type) {
            "error" -> RendererEvent("firstFrame", 1, "idle", null)
            else -> event
        }
        // When pendingKey is set, this event never leads to activation. Only the first firstFrame,
        // stabilized or motionTick event resumes hydration and calls onFirstFrameRestored.
        // firstFrameSeen makes that happen once, and every other event is dropped.
        if (pendingKey.value != null) {
            if (!firstFrameSeen.value &&
                (preflightEvent.type == "firstFrame" ||
                    preflightEvent.type == "stabilized" ||
                    preflightEvent.type == "motionTick")
            ) {
                firstFrameSeen.value = true
                AndroidFastBootstrapBackgroundHydrator.resumeIfNeeded(
                    context = context,
                    restoreIntentId = restoreIntentId,
                    client = client,
                    accountStore = accountStore,
                    roleIds = roleIds.value
                )
                onFirstFrameRestored()
                return@post
            }
            return@post
        }
        // A non-null activationReady means markActivationReady and activation have already been
        // started for this screen, so later frames must not write the marker again.
        if (activationReady.value != null) return@post
        // With no gate, or a gate that does not accept this event yet, the screen keeps waiting
        // for the next event.
        val readyForActivation = firstFrameGate?.accept(preflightEvent) ?: return@post
        // The marker is written to the stage store before any in-memory state changes. If the
        // write returns null, nothing is activated, and the retry goes back to RESOURCES.
        val stage = stageStore.markActivationReady(
            readyForActivation.accountId,
            readyForActivation.restoreIntentId,
            readyForActivation.restoreTicket
        ) ?: run {
            failRestore(
                onTerminalAuth = onTerminalAuth,
                phase = phase,
                failure = failure,
                retryTarget = retryTarget,
                statusMessage = statusMessage,
                progress = progress,
                code = "RESTORE_ACTIVATION_READY_WRITE_FAILED",
                stage = "persist_activation_ready",
                message = "主角色已出现，但恢复标记无法安全保存",
                target = AndroidRestoreRetryTarget.RESOURCES
            )
            return@post
        }
        // Set before activateRestore, because an ACTIVATION retry reads activationReady to repeat
        // the call.
        activationReady.value = readyForActivation
        durableStage.value = stage
        activateRestore(
            coordinator = coordinator,
            active = active,
            handler = handler,
            stageStore = stageStore,
            restoreIntentId = restoreIntentId,
            activationReady = activationReady,
            durableStage = durableStage,
            preparedResources = preparedResources,
            onTerminalAuth = onTerminalAuth,
            phase = phase,
            failure = failure,
            retryTarget = retryTarget,
            statusMessage = statusMessage,
            progress = progress,
            ready = readyForActivation
        )
    }
}

/**
 * Forwards every argument unchanged, in the same order as handleOffscreenRendererEvent's
 * parameters.
 */
private fun onOffscreenRendererEvent(
    handler: Handler,
    active: AtomicBoolean,
    context: Context,
    restoreIntentId: String,
    client: DeviceAuthRepository,
    accountStore: AndroidPublishedAccountStore,
    onFirstFrameRestored: () -> Unit,
    firstFrameGate: AndroidRestoreFirstFrameGate?,
    stageStore: AndroidRestoreStageStore,
    phase: MutableState<AndroidRecoveryUiPhase>,
    pendingKey: MutableState<String?>,
    firstFrameSeen: MutableState<Boolean>,
    roleIds: MutableState<List<String>>,
    activationReady: MutableState<AndroidRestoreActivationReady?>,
    onTerminalAuth: () -> Unit,
    statusMessage: MutableState<String?>,
    progress: MutableState<Float?>,
    failure: MutableState<AndroidRecoveryFailure?>,
    retryTarget: MutableState<AndroidRestoreRetryTarget?>,
    durableStage: MutableState<AndroidDurableRestoreStage?>,
    coordinator: AndroidRestoreActivationCoordinator,
    preparedResources: MutableState<AndroidPreparedRestoreResources?>,
    event: RendererEvent
) {
    handleOffscreenRendererEvent(
        handler, active, context, restoreIntentId, client, accountStore, onFirstFrameRestored,
        firstFrameGate, stageStore, phase, pendingKey, firstFrameSeen, roleIds, activationReady,
        onTerminalAuth, statusMessage, progress, failure, retryTarget, durableStage,
        coordinator, preparedResources, event
    )
}

/**
 * Returns the value unchanged. No clamping is applied here.
 */
private fun restoreProgressFraction(value: Float): Float = value

// Empty draw block for the linear progress indicator.
private fun DrawScope.drawNoStopIndicator() = Unit

@Composable
private fun RowScope.logoutLabel(
    palette: AndroidRecoveryPalette
) {
    Text(
        text = "退出登录",
        color = palette.secondaryText,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

private fun runRetryTarget(
    retryTarget: MutableState<AndroidRestoreRetryTarget?>,
    publishAttempts: MutableIntState
    ,
    refreshAttempts: MutableIntState,
    activationReady: MutableState<AndroidRestoreActivationReady?>,
    coordinator: AndroidRestoreActivationCoordinator,
    failure: MutableState<AndroidRecoveryFailure?>,
    statusMessage: MutableState<String?>,
    progress: MutableState<Float?>,
    phase: MutableState<AndroidRecoveryUiPhase>,
    active: AtomicBoolean,
    handler: Handler,
    stageStore: AndroidRestoreStageStore,
    restoreIntentId: String,
    durableStage: MutableState<AndroidDurableRestoreStage?>,
    preparedResources: MutableState<AndroidPreparedRestoreResources?>,
    onTerminalAuth: () -> Unit
    ,
    resumeAttempts: MutableIntState
) {
    when (retryTarget.value) {
        // RESOURCES only increments publishAttempts and starts no work here.
        AndroidRestoreRetryTarget.RESOURCES -> publishAttempts.intValue += 1
        // An ACTIVATION retry with no saved ready value falls back to incrementing
        // refreshAttempts, the same as STAGE.
        AndroidRestoreRetryTarget.ACTIVATION -> activationReady.value?.let { ready ->
            activateRestore(
                coordinator = coordinator,
                active = active,
                handler = handler,
                stageStore = stageStore,
                restoreIntentId = restoreIntentId,
                activationReady = activationReady,
                durableStage = durableStage,
                preparedResources = preparedResources,
                onTerminalAuth = onTerminalAuth,
                phase = phase,
                failure = failure,
                retryTarget = retryTarget,
                statusMessage = statusMessage,
                progress = progress,
                ready = ready
            )
        } ?: run { refreshAttempts.intValue += 1 }
        AndroidRestoreRetryTarget.STAGE -> refreshAttempts.intValue += 1
        // With no retry target, a retry does nothing.
        null -> Unit
        else -> resumeAttempts.intValue += 1
    }
}
