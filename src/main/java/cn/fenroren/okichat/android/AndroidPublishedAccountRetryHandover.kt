/*
 * Wraps a handover retry as a no-argument callback. The constructor captures the Compose state
 * holders, stores, scope and session callback, and invoke passes them all to retryHandover. The
 * state values are MutableState objects held by reference, so anything retryHandover writes to
 * them reaches the UI that owns the same holders. handoverPollInFlight is an AtomicBoolean, so its
 * flag is shared with every other holder of that same instance.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * An instance can be passed wherever () -> Unit is expected. Each call runs retryHandover again
 * with the same captured references, so it sees the current values in the holders rather than
 * values taken at construction.
 */
internal class AndroidPublishedAccountRetryHandover(
    private val handoverPhase: MutableState<AndroidHandoverUiPhase>,
    private val handoverRetryAction: MutableState<AndroidHandoverRetryAction?>,
    private val publishedStore: AndroidPublishedAccountStore,
    private val accountId: String,
    private val handoverUploader: AndroidHandoverSourceUploader,
    private val deviceName: String,
    private val handoverBusy: MutableState<Boolean>,
    private val handoverSourceVerified: MutableState<Boolean>,
    private val account: AndroidPublishedAccount,
    private val clientSettings: AndroidClientSettings,
    private val profileOverrides: Map<String, AndroidProfileOverride>,
    private val voiceSettingsStore: AndroidVoiceSettingsStore,
    private val context: Context,
    private val chatProfilePatchStore: AndroidChatProfilePatchStore,
    private val emotionStore: AndroidOkiEmotionStore,
    private val pendingHandover: MutableState<AndroidPendingHandover?>,
    private val showHandoverUploadConsent: MutableState<Boolean>,
    private val accountScope: CoroutineScope,
    private val accountManagement: AndroidAccountManagementRepository,
    private val onSessionInvalidated: () -> Unit,
    private val handoverCursorStore: AndroidHandoverUploadCursorStore,
    private val showHandoverIdentity: MutableState<Boolean>,
    private val handoverPollInFlight: AtomicBoolean,
    private val deletionRecoveryPending: MutableState<Boolean>,
    private val continuitySyncBusy: MutableState<Boolean>,
    private val pendingHandoverRestoreSource: MutableState<String>
) : () -> Unit {
    // Arguments are positional and must follow retryHandover's parameter order. Six of them are
    // MutableState<Boolean>, so swapping two of those still compiles but sends busy, consent or
    // visibility flags to the wrong holder.
    override fun invoke() = retryHandover(
        handoverPhase,
        handoverRetryAction,
        publishedStore,
        accountId,
        handoverUploader,
        deviceName,
        handoverBusy,
        handoverSourceVerified,
        account,
        clientSettings,
        profileOverrides,
        voiceSettingsStore,
        context,
        chatProfilePatchStore,
        emotionStore,
        pendingHandover,
        showHandoverUploadConsent,
        accountScope,
        accountManagement,
        onSessionInvalidated,
        handoverCursorStore,
        showHandoverIdentity,
        handoverPollInFlight,
        deletionRecoveryPending,
        continuitySyncBusy,
        pendingHandoverRestoreSource
    )
}
