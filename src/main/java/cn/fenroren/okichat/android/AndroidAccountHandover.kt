package cn.fenroren.okichat.android

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The old device's side of a handover: it uploads its Okis for the new device, checks that it is
// still the account's active source, approves, and can retry whichever step failed.

/**
 * Builds this device's handover source from the latest published account and the local edits:
 * profile overrides, voice settings, chat profile patches and emotion states. Null when the
 * account cannot be handed over.
 */
internal fun buildCurrentHandoverSource(
    account: AndroidPublishedAccount,
    clientSettings: AndroidClientSettings,
    publishedStore: AndroidPublishedAccountStore,
    profileOverrides: Map<String, AndroidProfileOverride>,
    voiceSettingsStore: AndroidVoiceSettingsStore,
    accountId: String,
    context: Context,
    chatProfilePatchStore: AndroidChatProfilePatchStore?,
    emotionStore: AndroidOkiEmotionStore?,
): AndroidHandoverSource? {
    // The stored account may be newer than the one captured by the screen.
    val current = publishedStore.load(accountId) ?: account
    val snapshots = current.snapshotBundle.profileSnapshots
    val voiceSettings = snapshots.mapNotNull { snapshot ->
        val role = AndroidRoleCatalog.option(snapshot.roleId) ?: return@mapNotNull null
        snapshot.profileId to voiceSettingsStore.load(accountId, snapshot.profileId, AndroidVoiceSettingsContract.defaults(role, snapshot))
    }.toMap()
    return AndroidHandoverSourceContract.build(
        account = current,
        profileOverrides = profileOverrides,
        clientSettings = clientSettings,
        voiceSettings = voiceSettings,
        profilePatches = chatProfilePatchStore?.let { store ->
            snapshots.associate { it.profileId to store.load(accountId, it.profileId) }
        }.orEmpty(),
        emotionStates = emotionStore?.let { store ->
            snapshots.mapNotNull { snapshot -> store.snapshot(accountId, snapshot.profileId)?.let { snapshot.profileId to it } }.toMap()
        }.orEmpty(),
    )
}

/** Ends a handover step with the message shown to the user and the step a retry repeats. */
internal fun failHandover(
    busy: MutableState<Boolean>,
    retryAction: MutableState<AndroidHandoverRetryAction?>,
    phase: MutableState<AndroidHandoverUiPhase>,
    userMessage: String,
    diagnostic: String,
    retryActionValue: AndroidHandoverRetryAction,
) {
    busy.value = false
    retryAction.value = retryActionValue
    phase.value = AndroidHandoverUiPhase.Failed(userMessage, diagnostic)
}

/**
 * The new device has what it needs: the prompts close, the pending request is dropped and this
 * account's upload cursor is cleared, so a later sync starts from the server's revisions.
 */
internal fun finishHandoverSucceeded(
    handoverCursorStore: AndroidHandoverUploadCursorStore,
    accountId: String,
    accountScope: CoroutineScope,
    handoverBusy: MutableState<Boolean>,
    handoverRetryAction: MutableState<AndroidHandoverRetryAction?>,
    handoverPhase: MutableState<AndroidHandoverUiPhase>,
    pendingHandover: MutableState<AndroidPendingHandover?>,
    handoverSourceVerified: MutableState<Boolean>,
    showHandoverIdentity: MutableState<Boolean>,
    showHandoverUploadConsent: MutableState<Boolean>,
) {
    accountScope.launch(Dispatchers.IO) { handoverCursorStore.clear(accountId) }
    handoverBusy.value = false
    handoverRetryAction.value = null
    handoverPhase.value = AndroidHandoverUiPhase.Succeeded
    pendingHandover.value = null
    handoverSourceVerified.value = false
    showHandoverIdentity.value = false
    showHandoverUploadConsent.value = false
}

/**
 * After an upload, reads the overview again: only a device that is still the account's active
 * session approves (when asked to) and finishes. A terminal failure ends the session.
 */
internal fun verifySourceThenFinish(
    accountManagement: AndroidAccountManagementRepository,
    deviceName: String,
    accountScope: CoroutineScope,
    onSessionInvalidated: () -> Unit,
    accountId: String,
    handoverBusy: MutableState<Boolean>,
    handoverRetryAction: MutableState<AndroidHandoverRetryAction?>,
    handoverPhase: MutableState<AndroidHandoverUiPhase>,
    handoverSourceVerified: MutableState<Boolean>,
    handoverCursorStore: AndroidHandoverUploadCursorStore,
    pendingHandover: MutableState<AndroidPendingHandover?>,
    showHandoverIdentity: MutableState<Boolean>,
    showHandoverUploadConsent: MutableState<Boolean>,
    bindingId: String,
    shouldApprove: Boolean,
) {
    accountManagement.loadOverview(deviceName) { outcome ->
        accountScope.launch {
            when (outcome) {
                is AndroidAccountOverviewOutcome.Failure ->
                    if (AndroidAccountEntryUiContract.isTerminalAuth(outcome.value.code)) {
                        onSessionInvalidated()
                    } else {
                        failHandover(
                            handoverBusy,
                            handoverRetryAction,
                            handoverPhase,
                            "资料已上传，但没能确认本机仍是账号的当前设备。请重试。",
                            outcome.value.diagnostic("确认原设备失败"),
                            if (shouldApprove) AndroidHandoverRetryAction.APPROVE else AndroidHandoverRetryAction.POLL,
                        )
                    }
                is AndroidAccountOverviewOutcome.Success -> {
                    val verified = outcome.overview.accountId == accountId &&
                        AndroidAccountHandoverContract.canUploadSource(outcome.overview)
                    handoverSourceVerified.value = verified
                    when {
                        !verified -> failHandover(
                            handoverBusy,
                            handoverRetryAction,
                            handoverPhase,
                            "本机已不是账号的当前设备，无法继续接力。",
                            "ACCOUNT_SOURCE_NOT_ACTIVE",
                            AndroidHandoverRetryAction.POLL,
                        )
                        shouldApprove -> accountManagement.approveHandover(bindingId, deviceName) { approval ->
                            accountScope.launch {
                                approveHandoverOutcome(
                                    approval,
                                    onSessionInvalidated,
                                    handoverCursorStore,
                                    accountId,
                                    accountScope,
                                    handoverBusy,
                                    handoverRetryAction,
                                    handoverPhase,
                                    pendingHandover,
                                    handoverSourceVerified,
                                    showHandoverIdentity,
                                    showHandoverUploadConsent,
                                )
                            }
                        }
                        else -> finishHandoverSucceeded(
                            handoverCursorStore,
                            accountId,
                            accountScope,
                            handoverBusy,
                            handoverRetryAction,
                            handoverPhase,
                            pendingHandover,
                            handoverSourceVerified,
                            showHandoverIdentity,
                            showHandoverUploadConsent,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Uploads this device's Okis for the pending new device; success goes on to verification (and
 * approval when [shouldApprove]), failure leaves a retry of the same upload.
 */
internal fun uploadHandoverSource(
    publishedStore: AndroidPublishedAccountStore,
    accountId: String,
    handoverUploader: AndroidHandoverSourceUploader,
    deviceName: String,
    handoverBusy: MutableState<Boolean>,
    handoverSourceVerified: MutableState<Boolean>,
    handoverRetryAction: MutableState<AndroidHandoverRetryAction?>,
    handoverPhase: MutableState<AndroidHandoverUiPhase>,
    account: AndroidPublishedAccount,
    clientSettings: AndroidClientSettings,
    profileOverrides: Map<String, AndroidProfileOverride>,
    voiceSettingsStore: AndroidVoiceSettingsStore,
    context: Context,
    chatProfilePatchStore: AndroidChatProfilePatchStore?,
    emotionStore: AndroidOkiEmotionStore?,
    pendingHandover: MutableState<AndroidPendingHandover?>,
    showHandoverUploadConsent: MutableState<Boolean>,
    accountScope: CoroutineScope,
    accountManagement: AndroidAccountManagementRepository,
    onSessionInvalidated: () -> Unit,
    handoverCursorStore: AndroidHandoverUploadCursorStore,
    showHandoverIdentity: MutableState<Boolean>,
    shouldApprove: Boolean,
) {
    val bindingId = pendingHandover.value?.deviceBindingId ?: return
    if (handoverBusy.value) return
    handoverBusy.value = true
    handoverRetryAction.value = null
    showHandoverUploadConsent.value = false
    handoverPhase.value = AndroidHandoverUiPhase.Uploading(AndroidHandoverUploadProgress("read_local", "正在读取本机角色资料", 0.02))
    accountScope.launch {
        val source = withContext(Dispatchers.IO) {
            buildCurrentHandoverSource(
                account, clientSettings, publishedStore, profileOverrides, voiceSettingsStore, accountId, context,
                chatProfilePatchStore, emotionStore,
            )
        }
        if (source == null) {
            failHandover(
                handoverBusy,
                handoverRetryAction,
                handoverPhase,
                "本机角色资料读取失败，请重试。",
                "HANDOVER_SOURCE_INVALID",
                if (shouldApprove) AndroidHandoverRetryAction.UPLOAD_AND_APPROVE else AndroidHandoverRetryAction.UPLOAD_ONLY,
            )
            return@launch
        }
        handoverUploader.upload(
            source = source,
            deviceName = deviceName,
            onProgress = { progress -> accountScope.launch { handoverPhase.value = AndroidHandoverUiPhase.Uploading(progress) } },
            onComplete = { outcome ->
                accountScope.launch {
                    handleHandoverUploadOutcome(
                        outcome, bindingId, shouldApprove, accountManagement, deviceName, accountScope, onSessionInvalidated,
                        accountId, handoverBusy, handoverRetryAction, handoverPhase, handoverSourceVerified,
                        handoverCursorStore, pendingHandover, showHandoverIdentity, showHandoverUploadConsent,
                    )
                }
            },
        )
    }
}

/** Repeats the step that failed last, unless another account task is still running. */
internal fun retryHandover(
    handoverPhase: MutableState<AndroidHandoverUiPhase>,
    handoverRetryAction: MutableState<AndroidHandoverRetryAction?>,
    publishedStore: AndroidPublishedAccountStore,
    accountId: String,
    handoverUploader: AndroidHandoverSourceUploader,
    deviceName: String,
    handoverBusy: MutableState<Boolean>,
    handoverSourceVerified: MutableState<Boolean>,
    account: AndroidPublishedAccount,
    clientSettings: AndroidClientSettings,
    profileOverrides: Map<String, AndroidProfileOverride>,
    voiceSettingsStore: AndroidVoiceSettingsStore,
    context: Context,
    chatProfilePatchStore: AndroidChatProfilePatchStore,
    emotionStore: AndroidOkiEmotionStore,
    pendingHandover: MutableState<AndroidPendingHandover?>,
    showHandoverUploadConsent: MutableState<Boolean>,
    accountScope: CoroutineScope,
    accountManagement: AndroidAccountManagementRepository,
    onSessionInvalidated: () -> Unit,
    handoverCursorStore: AndroidHandoverUploadCursorStore,
    showHandoverIdentity: MutableState<Boolean>,
    handoverPollInFlight: AtomicBoolean,
    deletionRecoveryPending: MutableState<Boolean>,
    continuitySyncBusy: MutableState<Boolean>,
    pendingHandoverRestoreSource: MutableState<String>,
) {
    if (handoverBusy.value || deletionRecoveryPending.value || continuitySyncBusy.value) return
    val action = handoverRetryAction.value ?: return
    handoverPhase.value = AndroidHandoverUiPhase.Idle
    val upload = { shouldApprove: Boolean ->
        uploadHandoverSource(
            publishedStore, accountId, handoverUploader, deviceName, handoverBusy, handoverSourceVerified, handoverRetryAction,
            handoverPhase, account, clientSettings, profileOverrides, voiceSettingsStore, context, chatProfilePatchStore,
            emotionStore, pendingHandover, showHandoverUploadConsent, accountScope, accountManagement, onSessionInvalidated,
            handoverCursorStore, showHandoverIdentity, shouldApprove,
        )
    }
    when (action) {
        AndroidHandoverRetryAction.UPLOAD_AND_APPROVE -> upload(true)
        AndroidHandoverRetryAction.UPLOAD_ONLY -> upload(false)
        AndroidHandoverRetryAction.APPROVE -> {
            val bindingId = pendingHandover.value?.deviceBindingId ?: return
            handoverBusy.value = true
            accountManagement.approveHandover(bindingId, deviceName) { outcome ->
                accountScope.launch {
                    approveHandoverOutcome(
                        outcome, onSessionInvalidated, handoverCursorStore, accountId, accountScope, handoverBusy,
                        handoverRetryAction, handoverPhase, pendingHandover, handoverSourceVerified, showHandoverIdentity,
                        showHandoverUploadConsent,
                    )
                }
            }
        }
        AndroidHandoverRetryAction.DECLINE -> {
            val bindingId = pendingHandover.value?.deviceBindingId ?: return
            handoverBusy.value = true
            accountManagement.declineHandover(bindingId, deviceName) { outcome ->
                accountScope.launch {
                    declineHandoverOutcome(outcome, onSessionInvalidated, handoverBusy, pendingHandover, handoverPhase, handoverRetryAction)
                }
            }
        }
        AndroidHandoverRetryAction.POLL -> {
            if (!handoverPollInFlight.compareAndSet(false, true)) return
            handoverRetryAction.value = null
            accountManagement.loadOverview(deviceName) { outcome ->
                accountScope.launch {
                    pollPendingHandover(
                        handoverPollInFlight, outcome, onSessionInvalidated, accountId, handoverSourceVerified, pendingHandover,
                        pendingHandoverRestoreSource, showHandoverIdentity, publishedStore, handoverUploader, deviceName,
                        handoverBusy, handoverRetryAction, handoverPhase, account, clientSettings, profileOverrides,
                        voiceSettingsStore, context, chatProfilePatchStore, emotionStore, showHandoverUploadConsent,
                        accountScope, accountManagement, handoverCursorStore,
                    )
                }
            }
        }
    }
}

/**
 * Reloads the device list for the settings screen. After a removal, the message names the
 * removed device.
 */
internal fun loadAccountOverview(
    accountManagement: AndroidAccountManagementServing,
    deviceName: String,
    accountOverviewLoading: MutableState<Boolean>,
    accountOverviewMessage: MutableState<String?>,
    scope: CoroutineScope,
    accountDevices: MutableState<List<AndroidAccountDevice>>,
    removedDeviceName: String? = null,
) {
    accountOverviewLoading.value = true
    accountManagement.loadOverview(deviceName) { outcome ->
        scope.launch {
            accountOverviewLoading.value = false
            when (outcome) {
                is AndroidAccountOverviewOutcome.Success -> {
                    accountDevices.value = outcome.overview.devices
                    accountOverviewMessage.value = removedDeviceName?.let { "已移除「$it」" }
                }
                is AndroidAccountOverviewOutcome.Failure ->
                    accountOverviewMessage.value = outcome.value.diagnostic("读取设备列表失败")
            }
        }
    }
}

/**
 * The old phone's handover prompts, for the home screen of a signed-in account: it polls the
 * account for a new phone, asks whether that is the person, asks to upload this phone's Okis,
 * shows the upload and lets a failed step be retried. While nothing is pending it keeps the
 * server's copy in step with local edits.
 */
@Composable
internal fun AndroidAccountHandoverHost(
    context: Context,
    accountId: String,
    account: AndroidPublishedAccount,
    authRepository: DeviceAuthRepository,
    publishedStore: AndroidPublishedAccountStore,
    emotionStore: AndroidOkiEmotionStore,
    onSessionInvalidated: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val encrypted = { alias: String, directory: String -> AndroidEncryptedFileStore(context, alias, directory) }
    val accountManagement = remember(authRepository) { AndroidAccountManagementRepository(AuthenticatedHttpExecutor(authRepository)) }
    val cursorStore = remember(context) {
        AndroidHandoverUploadCursorStore(encrypted("cn.fenroren.okichat.android.handover-cursor.aes-v1", "okichat_handover_cursors_v1"))
    }
    val uploader = remember(authRepository) { AndroidHandoverSourceUploader(AuthenticatedHttpExecutor(authRepository), cursorStore) }
    val voiceSettingsStore = remember(context) {
        AndroidVoiceSettingsStore(encrypted("cn.fenroren.okichat.android.voice-settings.aes-v1", "okichat_voice_settings_v1"))
    }
    val patchStore = remember(context) {
        AndroidChatProfilePatchStore(encrypted("cn.fenroren.okichat.android.chat-profile-patches.aes-v1", "okichat_chat_profile_patches_v1"))
    }
    val clientSettings = remember(accountId) {
        AndroidClientSettingsStore(encrypted("cn.fenroren.okichat.android.client-settings.aes-v1", "okichat_client_settings_v1"))
            .load(accountId, AndroidClientSettings())
    }
    val profileOverrides = remember(account) {
        val store = AndroidProfileOverrideStore(encrypted("cn.fenroren.okichat.android.profile-overrides.aes-v1", "okichat_profile_overrides_v1"))
        account.snapshotBundle.profileSnapshots.mapNotNull { snapshot -> store.load(accountId, snapshot.profileId)?.let { snapshot.profileId to it } }.toMap()
    }
    val pendingHandover = remember { mutableStateOf<AndroidPendingHandover?>(null) }
    val pendingRestoreSource = remember { mutableStateOf("incomplete") }
    val showIdentity = remember { mutableStateOf(false) }
    val showUploadConsent = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val retryAction = remember { mutableStateOf<AndroidHandoverRetryAction?>(null) }
    val phase = remember { mutableStateOf<AndroidHandoverUiPhase>(AndroidHandoverUiPhase.Idle) }
    val sourceVerified = remember { mutableStateOf(false) }
    val pollInFlight = remember { AtomicBoolean(false) }
    val deletionRecoveryPending = remember { mutableStateOf(false) }
    val continuitySyncBusy = remember { mutableStateOf(false) }
    val syncedDigest = remember { mutableStateOf<String?>(null) }
    val retry = AndroidPublishedAccountRetryHandover(
        phase, retryAction, publishedStore, accountId, uploader, Build.MODEL, busy, sourceVerified, account, clientSettings,
        profileOverrides, voiceSettingsStore, context, patchStore, emotionStore, pendingHandover, showUploadConsent, scope,
        accountManagement, onSessionInvalidated, cursorStore, showIdentity, pollInFlight, deletionRecoveryPending, continuitySyncBusy,
        pendingRestoreSource,
    )

    LaunchedEffect(accountId) {
        while (true) {
            if (!busy.value && pollInFlight.compareAndSet(false, true)) {
                accountManagement.loadOverview(Build.MODEL) { outcome ->
                    scope.launch {
                        pollPendingHandover(
                            pollInFlight, outcome, onSessionInvalidated, accountId, sourceVerified, pendingHandover, pendingRestoreSource,
                            showIdentity, publishedStore, uploader, Build.MODEL, busy, retryAction, phase, account, clientSettings,
                            profileOverrides, voiceSettingsStore, context, patchStore, emotionStore, showUploadConsent, scope,
                            accountManagement, cursorStore,
                        )
                    }
                }
            }
            // An idle verified source keeps the server's copy in step with the local edits.
            if (sourceVerified.value && !busy.value && pendingHandover.value == null && !continuitySyncBusy.value) {
                continuitySyncBusy.value = true
                ContinuitySyncTask(
                    account, clientSettings, publishedStore, profileOverrides, voiceSettingsStore, accountId, context, patchStore,
                    emotionStore, syncedDigest, uploader, Build.MODEL, scope,
                )()
                continuitySyncBusy.value = false
            }
            delay(HANDOVER_POLL_MILLIS)
        }
    }

    val pending = pendingHandover.value
    if (showIdentity.value && pending != null) {
        AlertDialog(
            onDismissRequest = {},
            title = newDeviceLoginTitle,
            text = { Text("「${pending.deviceLabel}」正在登录你的账号，是你本人在操作吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showIdentity.value = false
                        showUploadConsent.value = true
                    },
                    content = newDeviceConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showIdentity.value = false
                        busy.value = true
                        accountManagement.declineHandover(pending.deviceBindingId, Build.MODEL) { outcome ->
                            scope.launch { declineHandoverOutcome(outcome, onSessionInvalidated, busy, pendingHandover, phase, retryAction) }
                        }
                    },
                    content = newDeviceDenyLabel,
                )
            },
        )
    }
    if (showUploadConsent.value) {
        AlertDialog(
            onDismissRequest = { showUploadConsent.value = false },
            title = uploadConsentTitle,
            text = uploadConsentMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        uploadHandoverSource(
                            publishedStore, accountId, uploader, Build.MODEL, busy, sourceVerified, retryAction, phase, account,
                            clientSettings, profileOverrides, voiceSettingsStore, context, patchStore, emotionStore, pendingHandover,
                            showUploadConsent, scope, accountManagement, onSessionInvalidated, cursorStore, showIdentity, shouldApprove = true,
                        )
                    },
                    content = uploadConsentConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showUploadConsent.value = false }, content = uploadConsentCancelLabel) },
        )
    }
    when (val current = phase.value) {
        AndroidHandoverUiPhase.Idle -> Unit
        is AndroidHandoverUiPhase.Uploading -> AlertDialog(
            onDismissRequest = {},
            title = { Text("正在接力到新设备") },
            text = {
                Column {
                    Text(current.progress.status)
                    LinearProgressIndicator(progress = { current.progress.fraction.toFloat() })
                }
            },
            confirmButton = {},
        )
        AndroidHandoverUiPhase.Succeeded -> AlertDialog(
            onDismissRequest = { phase.value = AndroidHandoverUiPhase.Idle },
            title = { Text("资料已同步") },
            text = { Text("新设备确认后即可恢复你的角色，本机将退出登录。") },
            confirmButton = {
                TextButton(onClick = { phase.value = AndroidHandoverUiPhase.Idle }, content = uploadResultCloseLabel)
            },
        )
        is AndroidHandoverUiPhase.Failed -> AlertDialog(
            onDismissRequest = { phase.value = AndroidHandoverUiPhase.Idle },
            title = { Text(current.message) },
            text = { Text(current.detail) },
            confirmButton = {
                val upload = retryAction.value == AndroidHandoverRetryAction.UPLOAD_AND_APPROVE || retryAction.value == AndroidHandoverRetryAction.UPLOAD_ONLY
                TextButton(onClick = retry, content = if (upload) reuploadButtonLabel else retryButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = { phase.value = AndroidHandoverUiPhase.Idle }, content = uploadResultCloseLabel)
            },
        )
    }
}

/** How often the old phone asks the account whether a new phone is waiting. */
private const val HANDOVER_POLL_MILLIS = 5_000L
