/*
 * The old device's side of a handover, driven by Compose MutableState objects that the caller owns
 * and passes into every step. handoverBusy stops steps from overlapping, handoverPhase drives what
 * the user sees, and handoverRetryAction records which step retryHandover repeats. An upload
 * builds the source on the IO dispatcher and sends it with progress updates, then passes the
 * result to handleHandoverUploadOutcome. verifySourceThenFinish reloads the overview, checks the
 * account and source, approves when asked, and resets state through finishHandoverSucceeded, while
 * any failure goes through failHandover. Callbacks relaunch on accountScope before changing state,
 * and loadAccountOverview separately refreshes the settings device list.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
    // Every later step works from the reloaded account's snapshots, not from the one the screen
    // passed in.
    val snapshots = current.snapshotBundle.profileSnapshots
    // Only snapshots whose role is in AndroidRoleCatalog get voice settings; the rest are left out
    // of the map. A missing stored value falls back to the defaults built from the role and
    // snapshot.
    val voiceSettings = snapshots.mapNotNull { snapshot ->
        val role = AndroidRoleCatalog.option(snapshot.roleId) ?: return@mapNotNull null
        snapshot.profileId to voiceSettingsStore.load(accountId, snapshot.profileId, AndroidVoiceSettingsContract.defaults(role, snapshot))
    }.toMap()
    // When the patch store is null the map is empty; otherwise every snapshot gets an entry.
    // Emotion states keep only the snapshots whose store returns a non-null value.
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
    // The Failed phase carries both texts, and the stored retry action is what retryHandover
    // dispatches on next.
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
    // The cursor is cleared in a separate IO job that is not awaited, while the UI state is reset
    // at once.
    accountScope.launch(Dispatchers.IO) { handoverCursorStore.clear(accountId) }
    handoverBusy.value = false
    handoverRetryAction.value = null
    handoverPhase.value = AndroidHandoverUiPhase.Succeeded
    pendingHandover.value = null
    // Reset so that a later handover has to verify the source again.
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
    // The overview is read again after the upload, so the check reflects the server's state at
    // that moment.
    accountManagement.loadOverview(deviceName) { outcome ->
        accountScope.launch {
            when (outcome) {
                is AndroidAccountOverviewOutcome.Failure ->
                    if (AndroidAccountEntryUiContract.isTerminalAuth(outcome.value.code)) {
                        // A terminal auth code invalidates the session instead of recording a
                        // retry, and busy is not cleared in this branch.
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
                    // Both conditions must hold. For example, an overview for a different account
                    // id fails with POLL as the retry, even if canUploadSource is true.
                    val verified = outcome.overview.accountId == accountId &&
                        AndroidAccountHandoverContract.canUploadSource(outcome.overview)
                    // The result is stored before branching, so a failed check also leaves the
                    // flag false.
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
                        // The approval's outcome is handled by approveHandoverOutcome, which
                        // receives the same state objects that finishing needs.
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
    // Without a pending request, or while another step is busy, this returns without changing any
    // state.
    val bindingId = pendingHandover.value?.deviceBindingId ?: return
    if (handoverBusy.value) return
    handoverBusy.value = true
    handoverRetryAction.value = null
    showHandoverUploadConsent.value = false
    // The Uploading phase is shown before any local reading starts, at a fixed 0.02 progress.
    handoverPhase.value = AndroidHandoverUiPhase.Uploading(AndroidHandoverUploadProgress("read_local", "正在读取本机角色资料", 0.02))
    accountScope.launch {
        // The source is built on the IO dispatcher because it loads stores, and the result is
        // handled back on accountScope.
        val source = withContext(Dispatchers.IO) {
            buildCurrentHandoverSource(
                account, clientSettings, publishedStore, profileOverrides, voiceSettingsStore, accountId, context,
                chatProfilePatchStore, emotionStore,
            )
        }
        // The retry keeps the caller's choice: UPLOAD_AND_APPROVE when shouldApprove, otherwise
        // UPLOAD_ONLY.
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
                    // This receives every value that verifySourceThenFinish needs, so a successful
                    // upload can continue into verification.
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
    // Nothing runs while a handover step, a deletion recovery or a continuity sync is busy, or
    // when no retry action is stored.
    if (handoverBusy.value || deletionRecoveryPending.value || continuitySyncBusy.value) return
    val action = handoverRetryAction.value ?: return
    // The phase returns to Idle first, so the previous failure text is gone while the step runs.
    handoverPhase.value = AndroidHandoverUiPhase.Idle
    // The upload closure shares all the parameters and varies only shouldApprove between the two
    // upload retries.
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
        // APPROVE and DECLINE repeat only the server call for the pending binding, and return
        // early if that binding is gone.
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
            // compareAndSet lets only one poll run at a time; a second POLL retry returns while
            // the flag is still set. The flag itself is passed on to pollPendingHandover.
            if (!handoverPollInFlight.compareAndSet(false, true)) return
            // Cleared before the request, so the same poll cannot be retried twice.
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
            // Loading ends on both outcomes; a failure keeps the previous device list and shows
            // only the diagnostic.
            accountOverviewLoading.value = false
            when (outcome) {
                is AndroidAccountOverviewOutcome.Success -> {
                    accountDevices.value = outcome.overview.devices
                    // With no removed device name the message becomes null, so a successful reload
                    // clears any earlier message.
                    accountOverviewMessage.value = removedDeviceName?.let { "已移除「$it」" }
                }
                is AndroidAccountOverviewOutcome.Failure ->
                    accountOverviewMessage.value = outcome.value.diagnostic("读取设备列表失败")
            }
        }
    }
}
