/*
 * Turns the offscreen renderer callback into an object that holds every value needed to react to a
 * renderer event. Each call forwards all of these values, with the event, to
 * handleOffscreenRendererEvent. The MutableState fields carry the restore UI's Compose state:
 * phase, fast-bootstrap role data, activation readiness, progress, failure, retry target, stage
 * and prepared resources. Any write the callee makes to them is therefore seen by Compose.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements (RendererEvent) -> Unit, so an instance can be passed wherever a plain event lambda
 * is expected, while its captured values stay as named fields.
 */
internal class AndroidRestoreFlowRendererEventHandler(
    private val mainHandler: Handler,
    private val active: AtomicBoolean,
    private val context: Context,
    private val accountId: String,
    private val authRepository: DeviceAuthRepository,
    private val publishedStore: AndroidPublishedAccountStore,
    private val onPublished: () -> Unit,
    private val gate: AndroidRestoreFirstFrameGate?,
    private val stageStore: AndroidRestoreStageStore,
    private val uiPhaseDelegate: MutableState<AndroidRecoveryUiPhase>,
    private val fastBootstrapRoleIdDelegate: MutableState<String?>,
    private val fastBootstrapFirstFrameCompletedDelegate: MutableState<Boolean>,
    private val fastBootstrapRankedRoleIdsDelegate: MutableState<List<String>>,
    private val activationReadyDelegate: MutableState<AndroidRestoreActivationReady?>,
    private val onReturnToLogin: () -> Unit,
    private val phaseDetailDelegate: MutableState<String?>,
    private val resourceProgressDelegate: MutableState<Float?>,
    private val failureDelegate: MutableState<AndroidRecoveryFailure?>,
    private val retryTargetDelegate: MutableState<AndroidRestoreRetryTarget?>,
    private val stageDelegate: MutableState<AndroidDurableRestoreStage?>,
    private val activationCoordinator: AndroidRestoreActivationCoordinator,
    private val resourcesDelegate: MutableState<AndroidPreparedRestoreResources?>,
) : (RendererEvent) -> Unit {
    override fun invoke(event: RendererEvent) {
        // Arguments go in constructor order with the event last. Many have the same type, such as
        // the MutableState and callback ones, so reordering either side can still compile but
        // mismatch the arguments.
        handleOffscreenRendererEvent(
            mainHandler,
            active,
            context,
            accountId,
            authRepository,
            publishedStore,
            onPublished,
            gate,
            stageStore,
            uiPhaseDelegate,
            fastBootstrapRoleIdDelegate,
            fastBootstrapFirstFrameCompletedDelegate,
            fastBootstrapRankedRoleIdsDelegate,
            activationReadyDelegate,
            onReturnToLogin,
            phaseDetailDelegate,
            resourceProgressDelegate,
            failureDelegate,
            retryTargetDelegate,
            stageDelegate,
            activationCoordinator,
            resourcesDelegate,
            event,
        )
    }
}
