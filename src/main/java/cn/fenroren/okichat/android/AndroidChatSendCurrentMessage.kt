/*
 * Sends one chat turn from the composer and lands its reply. sendCurrentMessage checks the draft,
 * clears the composer and appends the user message. While a stream is already running, the new
 * text either replaces that stream as a merged turn or waits as a queued catch-up; otherwise the
 * turn's attachments are uploaded and the turn is sent through ChatTurn. ChatTurn's callbacks from
 * the uploader, stream and workers are posted to mainHandler before they touch the shared Compose
 * state. complete lands the reply or records the failure, then sends any queued catch-up. The
 * top-level helpers run reminder, image and music actions, and flush breathing bubbles that are
 * still waiting.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sends the composer's text and pending attachments, or textOverride when another entry point (an
 * intent, a quick reply, a retry) supplies the words. While a reply is still streaming, plain text
 * either merges into the running turn (when its first bubble has not shown yet) or waits as the
 * catch-up sent right after it.
 */
internal fun sendCurrentMessage(
    draftController: AndroidChatDraftController,
    creationSelection: AndroidCreationCapabilitySelection,
    context: Context,
    store: ChatMessageStore,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    onUserInteractionCommitted: (String, Boolean) -> Unit,
    profile: AndroidChatProfile,
    speechController: AndroidChatSpeechController,
    notebookDependencies: AndroidChatNotebookDependencies,
    uiLifecycleOwner: LifecycleOwner,
    mediaUploader: AndroidMediaUploading,
    pendingBreathingBubbles: MutableList<Pair<AndroidChatMessage, String>>,
    activeBreathingJobState: MutableState<Job?>,
    messagesState: MutableState<List<AndroidChatMessage>>,
    creationFormState: MutableState<AndroidCreationFormState?>,
    composerStatusState: MutableState<String?>,
    activeLifeSkillIdState: MutableState<String?>,
    pendingAttachmentsState: MutableState<List<AndroidPendingChatAttachment>>,
    pendingState: MutableState<Boolean>,
    activeCreationCapabilityState: MutableState<AndroidCreationCapability?>,
    queuedCatchUpLifeSkillIdState: MutableState<String?>,
    activeStreamSentAtMsState: MutableLongState,
    activeStreamCancellableState: MutableState<AuthenticatedHttpCancellable?>,
    activeStreamUserMessageState: MutableState<AndroidChatMessage?>,
    activeStreamFirstBubblePresentedState: MutableState<Boolean>,
    activeStreamHasSideEffectsState: MutableState<Boolean>,
    noticeState: MutableState<AndroidChatNotice?>,
    userMessageRevisionState: MutableLongState,
    pendingRecallRequestState: MutableState<AndroidPendingRecallRequest?>,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    profilePatchDependencies: AndroidChatProfilePatchDependencies,
    runtimeProfileState: MutableState<AndroidChatProfile>,
    mainHandler: Handler,
    onSessionInvalidated: (() -> Unit)?,
    activeAvoidPhrasesState: MutableState<List<String>>,
    queuedCatchUpMergedTextState: MutableState<String>,
    activeStreamEffectiveTextState: MutableState<String>,
    queuedCatchUpMergedIdsState: MutableState<List<String>>,
    activeStreamMergedIdsState: MutableState<List<String>>,
    activeStreamCancelledForMergeState: MutableState<Boolean>,
    queuedCatchUpState: MutableState<AndroidChatMessage?>,
    hasNonBlankDraftState: MutableState<Boolean>,
    completedTextChatRoundsInSessionState: MutableIntState,
    attachmentStatusState: MutableState<String>,
    attachmentMenuPresentedState: MutableState<Boolean>,
    failedSendRetryState: MutableState<Pair<String, String>?>,
    quotaDeferredAttachmentMessageIdState: MutableState<String?>,
    failedSendRetryUserMessageIdState: MutableState<String?>,
    pendingForegroundAutoRetryState: MutableState<Boolean>,
    activeSendExperiencedBackgroundState: MutableState<Boolean>,
    documentExtractor: AndroidDocumentExtracting,
    service: AndroidChatServing,
    onOkiReplyCommitted: () -> Unit,
    documentWriter: AndroidDocumentWriting,
    breathingScope: CoroutineScope,
    chatQuotaStore: AndroidCompanionQuotaStore,
    chatQuotaAccountId: String,
    chatQuotaDeviceName: String,
    authRepository: DeviceAuthRepository,
    executedImageActionIds: MutableSet<String>,
    imageWorker: AndroidImageWorkerServing,
    executedMusicActionIds: MutableSet<String>,
    musicWorker: AndroidMusicJobServing,
    voicePlayer: AndroidVoiceMessagePlayer,
    failedMusicRetryMapState: MutableState<Map<String, Pair<AndroidServerCapabilityAction, String>>>,
    textOverride: String? = null,
    retryUserMessageId: String? = null,
    creationSubmission: AndroidCreationFormSubmission? = null,
) {
    // An override replaces the draft text entirely, even when the override is blank, and either
    // source is trimmed before any check.
    val typed = (textOverride ?: draftController.latestValue.text).trim()
    // Pending attachments belong to the composer, so a send with textOverride carries none and
    // leaves them in the composer. The clearing step below is gated the same way.
    val pendingAttachments = if (textOverride == null) pendingAttachmentsState.value else emptyList()
    // A creation capability with a form checks the form first, so its hints show on an empty draft
    // too; its fields ride on this request and its display text is what is sent. A submission the
    // creation card made is sent as it is, and a retry sends its words again.
    val form = creationFormState.value?.takeIf { retryUserMessageId == null && creationSubmission == null }
    // A validation message stops the send before anything is cleared, so the draft and attachments
    // stay as typed.
    form?.validationMessage(typed)?.let { message ->
        composerStatusState.value = message
        return
    }
    // An explicit submission wins over one built from the form. With neither, submission is null
    // and the trimmed text is sent as it is.
    val submission = creationSubmission ?: form?.submission(typed)
    val text = submission?.displayText ?: typed
    // Nothing has changed yet when this gate returns, so a refused send leaves the composer
    // untouched.
    if (!AndroidChatUiContract.canSend(text, pendingAttachments.size, pendingState.value)) return
    // Teen mode's daily time and night pause hold the turn back, with the store's own words.
    AndroidTeenModeStore.checkSendAllowed(context)?.let { refusal ->
        composerStatusState.value = refusal
        return
    }
    // Fields are staged before dispatch, which reads the selection through takeRequestContext when
    // it builds the request.
    submission?.let { creationSelection.stageCreationFields(it.fields) }

    // Only a composer send empties the draft, the blank-draft flag and the pending attachments. An
    // override send leaves whatever the user is typing in place.
    if (textOverride == null) {
        draftController.setExternal(TextFieldValue())
        hasNonBlankDraftState.value = false
        pendingAttachmentsState.value = emptyList()
    }
    // The menu, the status line, dictation, focus and the keyboard are folded away for every send
    // that gets past the checks above.
    attachmentMenuPresentedState.value = false
    composerStatusState.value = null
    if (speechController.isActive()) speechController.stop(null)
    focusManager.clearFocus()
    keyboardController?.hide()

    // A retry reuses the stored message with its id and attachments, so its already-uploaded
    // attachments are skipped by the upload filter further down. Any other send builds a new user
    // message.
    val userMessage = retryUserMessageId?.let { id -> messagesState.value.firstOrNull { it.id == id } }
        ?: AndroidChatMessage(
            text = text,
            sender = AndroidChatSender.USER,
            // The bytes are kept on the device first, so the thread can show them and a failed
            // upload can be sent again.
            attachments = pendingAttachments.map {
                // Each attachment gets the local path the file store returns for its bytes and
                // starts as PENDING_UPLOAD until the uploader replaces it.
                it.attachment.copy(
                    localPath = notebookDependencies.fileStore.persist(it.attachment, it.data),
                    uploadStatus = AndroidAttachmentUploadStatus.PENDING_UPLOAD,
                )
            },
        )
    // Only a new message is appended, saved and counted. A retry skips memory, rest and life-skill
    // handling, so those run once per message.
    if (retryUserMessageId == null) {
        messagesState.value = messagesState.value + userMessage
        store.save(messagesState.value)
        // This revision counter is what landReply records in a pending recall request, so each new
        // user message moves it on by one.
        userMessageRevisionState.longValue += 1
        onUserInteractionCommitted(userMessage.id, userMessage.attachments.isNotEmpty())
        AndroidTeenModeStore.recordActiveInteractionTurn(context)
        // A long stretch of chat brings the rest prompt; crisis words end a rest pause instead.
        val rest = AndroidComplianceSafetyCenter.recordUserInteractionAndCheckRest(profile.profileId, profile.displayName, text, context = context)
        // The notice shows only when the rest check both triggered and produced reply text.
        rest.reply?.takeIf { rest.triggered }?.let { reply ->
            val title = AndroidComplianceSafetyCenter.activeRestAlertState?.title ?: profile.displayName
            noticeState.value = AndroidChatNotice(title, reply) { AndroidComplianceSafetyCenter.dismissRestAlert(snoozeFiveMinutes = false) }
        }
        // This runs before the turn is dispatched, so avoid phrases updated here are already in
        // state when landReply sanitizes the reply.
        rememberFromUserText(text, userMessage, profile, notebookDependencies, profilePatchDependencies, runtimeProfileState, activeAvoidPhrasesState)
        // A turn that calls for a life skill stages its card; the reply to this message carries it.
        AndroidLifeSkillCoordinator.shared.evaluateTurnWithCapabilityId(
            context, text, explicitSkill = activeLifeSkillIdState.value?.let(AndroidLifeSkillCapability::fromRaw),
            explicitCapabilityId = activeLifeSkillIdState.value, profileId = profile.profileId,
        )?.let { AndroidLifeSkillCoordinator.shared.stageCardForUserTurn(userMessage.id, it.card, it.promptAugmentation) }
    }
    // A new send supersedes any earlier failed-send retry offer.
    failedSendRetryState.value = null
    failedSendRetryUserMessageIdState.value = null

    // The turn object is built before branching, because both the merge path and the direct path
    // send through its dispatch.
    val turn = ChatTurn(
        context, store, profile, notebookDependencies, uiLifecycleOwner, mediaUploader, pendingBreathingBubbles,
        activeBreathingJobState, messagesState, composerStatusState, activeLifeSkillIdState, pendingState,
        activeCreationCapabilityState, queuedCatchUpLifeSkillIdState, activeStreamSentAtMsState,
        activeStreamCancellableState, activeStreamUserMessageState, activeStreamFirstBubblePresentedState,
        activeStreamHasSideEffectsState, noticeState, userMessageRevisionState, pendingRecallRequestState,
        notificationPermissionLauncher, runtimeProfileState, mainHandler, onSessionInvalidated,
        activeAvoidPhrasesState, queuedCatchUpMergedTextState, activeStreamEffectiveTextState,
        queuedCatchUpMergedIdsState, activeStreamMergedIdsState, activeStreamCancelledForMergeState,
        queuedCatchUpState, completedTextChatRoundsInSessionState, attachmentStatusState, failedSendRetryState,
        quotaDeferredAttachmentMessageIdState, failedSendRetryUserMessageIdState, pendingForegroundAutoRetryState,
        activeSendExperiencedBackgroundState, documentExtractor, service, onOkiReplyCommitted, documentWriter,
        breathingScope, chatQuotaStore, chatQuotaAccountId, chatQuotaDeviceName, authRepository,
        executedImageActionIds, imageWorker, executedMusicActionIds, musicWorker, voicePlayer,
        failedMusicRetryMapState, creationSelection,
    )

    // pendingState is true from the start of an upload or stream until complete, or a failed
    // upload, clears it.
    if (pendingState.value) {
        val active = activeStreamUserMessageState.value
        // elapsedRealtime matches the stamp dispatch sets, so the gap is measured on the same
        // monotonic clock and is not moved by wall-clock changes.
        val elapsed = SystemClock.elapsedRealtime() - activeStreamSentAtMsState.longValue
        // The merge decision weighs time since the running send, whether its first bubble has
        // shown, and whether it carried attachments or side effects.
        if (active != null && AndroidChatReplyIntegrity.shouldCancelAndMergeRapidFollowup(
                elapsedMillis = elapsed,
                firstBubblePresented = activeStreamFirstBubblePresentedState.value,
                firstHasAttachmentsOrSideEffects = active.attachments.isNotEmpty() || activeStreamHasSideEffectsState.value,
                secondHasAttachmentsOrSideEffects = false,
            )
        ) {
            // The running turn has shown nothing yet: it is dropped and both texts go as one turn.
            activeStreamCancelledForMergeState.value = true
            // Cancelling makes the old stream finish as a failure. Because the dispatch below
            // first makes the new message the active one, complete sees a different id and drops
            // that old outcome.
            activeStreamCancellableState.value?.cancel()
            activeStreamCancellableState.value = null
            // The running turn's effective text may already be a merge, so rapid texts pile up. If
            // A is running and B merges, B goes with merge(A,B) and ids [A]. If C then merges, C
            // goes with merge(merge(A,B),C) and ids [A,B].
            val merged = AndroidChatReplyIntegrity.mergeUserTexts(activeStreamEffectiveTextState.value, text)
            // The new dispatch also sets the cancelled-for-merge flag back to false.
            turn.dispatch(userMessage, merged, activeStreamMergedIdsState.value + active.id)
        } else {
            // Otherwise the text waits and goes once the running reply has landed.
            queuedCatchUpState.value?.let { earlier ->
                queuedCatchUpMergedIdsState.value = queuedCatchUpMergedIdsState.value + earlier.id
            }
            // The text accumulates across queued messages. sendQueuedCatchUp falls back to the
            // queued message's own text if this ends up blank.
            queuedCatchUpMergedTextState.value =
                AndroidChatReplyIntegrity.mergeUserTexts(queuedCatchUpMergedTextState.value, text)
            // The user message was already appended to the thread above. Here it is only
            // remembered, not uploaded or sent.
            queuedCatchUpState.value = userMessage
            // The life skill that is active now is kept and restored just before the catch-up is
            // dispatched.
            queuedCatchUpLifeSkillIdState.value = activeLifeSkillIdState.value
        }
        // A queued or merged send ends here. The direct path below runs only when nothing was in
        // flight.
        return
    }

    // Only attachments that are not yet uploaded references are sent for upload. Any whose owned
    // bytes can no longer be read are dropped from the upload list and keep their current status.
    val uploads = userMessage.attachments.filterNot { it.isUploadedReference }.mapNotNull { attachment ->
        notebookDependencies.fileStore.readOwned(attachment.localPath)?.let { AndroidPendingChatAttachment(attachment, it) }
    }
    // With nothing to upload the turn goes at once; otherwise dispatch waits for every upload
    // callback.
    if (uploads.isEmpty()) {
        turn.dispatch(userMessage, text, emptyList())
    } else {
        turn.uploadThenDispatch(userMessage, text, uploads)
    }
}

/**
 * The hand-entered notebook lines ("记住…") and the light profile memories the user's own words
 * carry; both are kept locally before the turn leaves the device.
 */
private fun rememberFromUserText(
    text: String,
    userMessage: AndroidChatMessage,
    profile: AndroidChatProfile,
    notebookDependencies: AndroidChatNotebookDependencies,
    profilePatchDependencies: AndroidChatProfilePatchDependencies,
    runtimeProfileState: MutableState<AndroidChatProfile>,
    activeAvoidPhrasesState: MutableState<List<String>>,
) {
    // A detected notebook event is saved locally first, with the message id and raw text kept for
    // tracing back to the chat.
    AndroidChatNotebookIntentContract.event(text)?.let { detected ->
        val saved = notebookDependencies.store.add(
            AndroidNotebookItem(
                profileId = profile.profileId,
                kind = AndroidNotebookKind.EVENT,
                title = detected.normalizedText,
                body = detected.normalizedText,
                source = AndroidNotebookSource.USER_EXPLICIT,
                messageId = userMessage.id,
                rawText = detected.rawText,
            ),
        )
        // Only a Saved outcome goes on to the event buffer, the remote copy and the continuity
        // callback. Any other outcome stops here.
        if (saved is AndroidNotebookMutationOutcome.Saved) {
            notebookDependencies.eventBuffer.record(profile.profileId, detected.normalizedText)
            // The remote add runs asynchronously. When it succeeds, the local item is upserted
            // with the remote id so the two copies are linked.
            notebookDependencies.remoteService.addEvent(
                profile.profileId, profile.conversationId, detected.normalizedText, notebookDependencies.deviceName,
            ) { outcome ->
                if (outcome is AndroidNotebookRemoteOutcome.Saved) {
                    notebookDependencies.store.upsert(saved.item.copy(remoteId = outcome.value.id))
                }
            }
            // Listeners are told right after the local save and do not wait for the remote result.
            notebookDependencies.onContinuityChanged()
        }
    }
    // Patches are appended from the user's own words under the account id.
    val mutation = profilePatchDependencies.store.appendFromUserText(profilePatchDependencies.accountId, profile, text)
    // Runtime state is rebuilt only when something was saved. An outcome with no patches leaves
    // the profile and avoid phrases as they were.
    if (mutation is AndroidChatProfilePatchMutation.Saved && mutation.patches.isNotEmpty()) {
        // The runtime profile is rebuilt by applying the stored patches to the base profile that
        // was passed in.
        runtimeProfileState.value = profilePatchDependencies.store.apply(profilePatchDependencies.accountId, profile)
        // These phrases are what landReply's sanitize step receives for every later reply.
        activeAvoidPhrasesState.value = profilePatchDependencies.store.avoidPhrases(profilePatchDependencies.accountId, profile.profileId)
        profilePatchDependencies.onChanged()
    }
}

/** One chat turn's collaborators, gathered so the upload, send and reply steps can share them. */
private class ChatTurn(
    val context: Context,
    val store: ChatMessageStore,
    val profile: AndroidChatProfile,
    val notebookDependencies: AndroidChatNotebookDependencies,
    val uiLifecycleOwner: LifecycleOwner,
    val mediaUploader: AndroidMediaUploading,
    val pendingBreathingBubbles: MutableList<Pair<AndroidChatMessage, String>>,
    val activeBreathingJobState: MutableState<Job?>,
    val messagesState: MutableState<List<AndroidChatMessage>>,
    val composerStatusState: MutableState<String?>,
    val activeLifeSkillIdState: MutableState<String?>,
    val pendingState: MutableState<Boolean>,
    val activeCreationCapabilityState: MutableState<AndroidCreationCapability?>,
    val queuedCatchUpLifeSkillIdState: MutableState<String?>,
    val activeStreamSentAtMsState: MutableLongState,
    val activeStreamCancellableState: MutableState<AuthenticatedHttpCancellable?>,
    val activeStreamUserMessageState: MutableState<AndroidChatMessage?>,
    val activeStreamFirstBubblePresentedState: MutableState<Boolean>,
    val activeStreamHasSideEffectsState: MutableState<Boolean>,
    val noticeState: MutableState<AndroidChatNotice?>,
    val userMessageRevisionState: MutableLongState,
    val pendingRecallRequestState: MutableState<AndroidPendingRecallRequest?>,
    val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val runtimeProfileState: MutableState<AndroidChatProfile>,
    val mainHandler: Handler,
    val onSessionInvalidated: (() -> Unit)?,
    val activeAvoidPhrasesState: MutableState<List<String>>,
    val queuedCatchUpMergedTextState: MutableState<String>,
    val activeStreamEffectiveTextState: MutableState<String>,
    val queuedCatchUpMergedIdsState: MutableState<List<String>>,
    val activeStreamMergedIdsState: MutableState<List<String>>,
    val activeStreamCancelledForMergeState: MutableState<Boolean>,
    val queuedCatchUpState: MutableState<AndroidChatMessage?>,
    val completedTextChatRoundsInSessionState: MutableIntState,
    val attachmentStatusState: MutableState<String>,
    val failedSendRetryState: MutableState<Pair<String, String>?>,
    val quotaDeferredAttachmentMessageIdState: MutableState<String?>,
    val failedSendRetryUserMessageIdState: MutableState<String?>,
    val pendingForegroundAutoRetryState: MutableState<Boolean>,
    val activeSendExperiencedBackgroundState: MutableState<Boolean>,
    val documentExtractor: AndroidDocumentExtracting,
    val service: AndroidChatServing,
    val onOkiReplyCommitted: () -> Unit,
    val documentWriter: AndroidDocumentWriting,
    val breathingScope: CoroutineScope,
    val chatQuotaStore: AndroidCompanionQuotaStore,
    val chatQuotaAccountId: String,
    val chatQuotaDeviceName: String,
    val authRepository: DeviceAuthRepository,
    val executedImageActionIds: MutableSet<String>,
    val imageWorker: AndroidImageWorkerServing,
    val executedMusicActionIds: MutableSet<String>,
    val musicWorker: AndroidMusicJobServing,
    val voicePlayer: AndroidVoiceMessagePlayer,
    val failedMusicRetryMapState: MutableState<Map<String, Pair<AndroidServerCapabilityAction, String>>>,
    val creationSelection: AndroidCreationCapabilitySelection,
) {
    /**
     * Uploads the photos and files first; the turn leaves only with uploaded references. A failed
     * upload keeps the message with its attachment marked failed and offers the retry.
     */
    fun uploadThenDispatch(userMessage: AndroidChatMessage, text: String, pending: List<AndroidPendingChatAttachment>) {
        // Setting pending before the first upload means a text sent meanwhile takes the pending
        // branch. This message is not yet the active stream, so that text is not merged into it.
        pendingState.value = true
        attachmentStatusState.value = "正在上传 ${pending.size} 个附件…"
        // Results are stored by their position in pending, so callbacks that arrive out of order
        // still fill the right slot.
        val uploaded = arrayOfNulls<AndroidChatAttachment>(pending.size)
        // Each callback counts down once, and only the one that reaches zero goes on. With 3
        // uploads the counts run 3→2→1→0, and only the third callback to arrive finishes the turn.
        val remaining = java.util.concurrent.atomic.AtomicInteger(pending.size)
        val failed = AtomicBoolean(false)
        pending.forEachIndexed { index, item ->
            mediaUploader.upload(profile.conversationId, item.attachment, item.data, chatQuotaDeviceName) { outcome ->
                mainHandler.post {
                    // A success fills its slot. A failure leaves the slot null and raises the
                    // shared flag.
                    when (outcome) {
                        is AndroidMediaUploadOutcome.Uploaded -> uploaded[index] = outcome.attachment
                        is AndroidMediaUploadOutcome.Failure -> failed.set(true)
                    }
                    // Earlier callbacks stop here after recording their result.
                    if (remaining.decrementAndGet() > 0) return@post
                    attachmentStatusState.value = ""
                    // Attachments are matched by assetId. Ones that were not in the upload list
                    // stay as they were, and an upload slot still null is marked FAILED.
                    val attachments = userMessage.attachments.map { attachment ->
                        val index = pending.indexOfFirst { it.attachment.assetId == attachment.assetId }
                        if (index < 0) attachment
                        else uploaded[index] ?: attachment.copy(uploadStatus = AndroidAttachmentUploadStatus.FAILED)
                    }
                    // The updated attachments are saved even on failure, so a retry finds the
                    // uploaded references and uploads only the failed ones again.
                    replaceMessage(userMessage.copy(attachments = attachments))
                    // One failed attachment holds back the whole turn. The message stays in the
                    // thread with the retry offer.
                    if (failed.get()) {
                        // Pending is cleared before the catch-up check, so a queued follow-up can
                        // still go out after a failed upload.
                        pendingState.value = false
                        markFailed(userMessage.id, text)
                        noticeState.value = AndroidChatNotice("附件上传失败", "有附件没有上传成功，点消息下方的重试再发一次。")
                        sendQueuedCatchUp()
                        return@post
                    }
                    // The turn is sent with the copy that carries uploaded references, because
                    // dispatch forwards only those as input attachments.
                    dispatch(userMessage.copy(attachments = attachments), text, emptyList())
                }
            }
        }
    }

    /** Sends one turn over the stream and lands its reply as breathing bubbles. */
    fun dispatch(userMessage: AndroidChatMessage, text: String, mergedIds: List<String>) {
        // The user message id serves as the request id, the client message id and the suffix of
        // the live bubble's id.
        val requestId = userMessage.id
        pendingState.value = true
        // These fields describe the stream now running. sendCurrentMessage reads them to choose
        // between merging and queueing, and the delta and complete callbacks compare against the
        // active message id.
        activeStreamUserMessageState.value = userMessage
        activeStreamEffectiveTextState.value = text
        activeStreamMergedIdsState.value = mergedIds
        activeStreamSentAtMsState.longValue = SystemClock.elapsedRealtime()
        activeStreamFirstBubblePresentedState.value = false
        // A turn with attachments counts as having side effects from the start, which rules out
        // merging a later follow-up into it.
        activeStreamHasSideEffectsState.value = userMessage.attachments.isNotEmpty()
        activeStreamCancelledForMergeState.value = false
        // A send that starts while the screen is not resumed is remembered, so fail can schedule
        // the foreground auto-retry.
        activeSendExperiencedBackgroundState.value = !uiLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val streamingId = "streaming-$requestId"
        // The history leaves out the message being sent and its live bubble, so neither is sent
        // twice.
        val history = messagesState.value.filter { it.id != userMessage.id && it.id != streamingId }
        val turnContext = AndroidClientTurnContext(activeCapsuleId = activeLifeSkillIdState.value)
        // The creation context is taken once per dispatch, after sendCurrentMessage staged any
        // form fields.
        val creationContext = creationSelection.takeRequestContext()
        // The cancellable is kept so a rapid follow-up can cancel this stream for a merge.
        activeStreamCancellableState.value = service.sendStream(
            text = text,
            history = history,
            profile = runtimeProfileState.value,
            clientMessageId = userMessage.id,
            inputAttachments = userMessage.attachments.filter { it.isUploadedReference },
            deviceName = chatQuotaDeviceName,
            creationContext = creationContext,
            enabledCapabilities = activeCreationCapabilityState.value?.let { setOf(it.wireValue) },
            clientTurnContext = turnContext,
            mergedClientMessageIds = mergedIds,
            onSentenceDelta = { partial ->
                mainHandler.post {
                    // Deltas from a stream that is no longer active, such as one cancelled for a
                    // merge, are ignored.
                    if (activeStreamUserMessageState.value?.id != requestId) return@post
                    // The words so far show in one live bubble, which the landed reply replaces.
                    activeStreamFirstBubblePresentedState.value = true
                    val live = AndroidChatMessage(id = streamingId, text = partial, sender = AndroidChatSender.OKI)
                    // The first delta inserts the live bubble after the user message; later deltas
                    // replace it in place under the same id.
                    messagesState.value = if (messagesState.value.any { it.id == streamingId }) {
                        messagesState.value.map { if (it.id == streamingId) live else it }
                    } else {
                        AndroidChatReplyIntegrity.insertingCausalReply(live, messagesState.value, requestId)
                    }
                }
            },
        ) { outcome ->
            mainHandler.post { complete(userMessage, text, streamingId, outcome) }
        }
    }

    // Runs on the main thread for every stream outcome, including the failure of a stream
    // cancelled for a merge.
    private fun complete(userMessage: AndroidChatMessage, text: String, streamingId: String, outcome: AndroidChatOutcome) {
        // The live bubble is removed first in every case; a landed reply goes in as its own
        // bubbles.
        messagesState.value = messagesState.value.filter { it.id != streamingId }
        // A turn dropped for a merge answers nothing; the merged turn that replaced it does.
        if (outcome is AndroidChatOutcome.Failure && outcome.code == "CHAT_CANCELLED" && activeStreamUserMessageState.value?.id != userMessage.id) {
            return
        }
        // The stream state is cleared before the outcome is handled, so a catch-up dispatched at
        // the end starts from a clean state.
        activeStreamCancellableState.value = null
        activeStreamUserMessageState.value = null
        pendingState.value = false
        when (outcome) {
            is AndroidChatOutcome.Success -> landReply(userMessage, text, outcome)
            is AndroidChatOutcome.Failure -> fail(userMessage, text, outcome)
        }
        // The thread is saved after landing or failing. Only then is the queued catch-up sent, so
        // it always follows the reply it waited for.
        store.save(messagesState.value)
        sendQueuedCatchUp()
    }

    private fun landReply(userMessage: AndroidChatMessage, text: String, outcome: AndroidChatOutcome.Success) {
        // A reply without a source of its own records its server message id as a pulled message's
        // source, so the cloud sync does not add it again.
        val reply = AndroidVisibleReplyPolicy.sanitize(
            outcome.message, text, outcome.capabilityActions, activeAvoidPhrasesState.value,
        ).let { sanitized ->
            outcome.serverMessageId?.takeIf { sanitized.source == null }?.let { sanitized.copy(source = "canonical_message:$it") } ?: sanitized
        }
        // A duplicate reply adds no bubbles and no card. The round count, rest state, recall
        // request and actions below still run.
        if (!AndroidChatReplyIntegrity.shouldSuppressDuplicate(messagesState.value, reply, userMessage.id)) {
            // If splitting yields no segments, the whole text becomes one bubble.
            val segments = AndroidChatReplyIntegrity.splitIntoBubbleSegments(reply.text).ifEmpty { listOf(reply.text) }
            segments.forEachIndexed { index, segment ->
                val bubble = reply.copy(
                    id = AndroidChatReplyIntegrity.deterministicSegmentMessageId(reply.id, index),
                    text = segment,
                    attachments = if (index == segments.lastIndex) reply.attachments else emptyList(),
                )
                // The first bubble shows at once after the user message. Later ones wait in the
                // breathing queue, anchored to the user message.
                if (index == 0) {
                    messagesState.value = AndroidChatReplyIntegrity.insertingCausalReply(bubble, messagesState.value, userMessage.id)
                } else {
                    pendingBreathingBubbles += bubble to userMessage.id
                }
            }
            startBreathing()
            // The card staged for this turn goes under the reply's last bubble.
            AndroidLifeSkillCoordinator.shared.attachStagedOrDetectedCardIfNeeded(
                userMessage.id, text, reply.copy(id = AndroidChatReplyIntegrity.deterministicSegmentMessageId(reply.id, segments.lastIndex)), profile.profileId,
            )
        }
        // This counts every successful round, duplicates included.
        completedTextChatRoundsInSessionState.intValue += 1
        // The server's rest decision shows its alert as the on-device rest check does.
        val restAlert = AndroidComplianceSafetyCenter.activeRestAlertState
        AndroidComplianceSafetyCenter.applyServerRestStateIfNeeded(outcome.restState, profile.displayName)
        AndroidComplianceSafetyCenter.activeRestAlertState?.takeIf { it != restAlert }?.let { alert ->
            noticeState.value = AndroidChatNotice(alert.title, alert.body) { AndroidComplianceSafetyCenter.dismissRestAlert(snoozeFiveMinutes = false) }
        }
        // A recall request is kept only when the server asks for one and gives its message id. It
        // records the user-message revision at this moment.
        outcome.serverMessageId?.takeIf { outcome.recallPending }?.let { serverId ->
            pendingRecallRequestState.value = AndroidPendingRecallRequest(serverId, userMessageRevisionState.longValue)
        }
        onOkiReplyCommitted()
        // Actions run after the bubbles are in place, so placeholders and documents can anchor to
        // the reply.
        runActions(userMessage, text, reply, outcome.capabilityActions)
    }

    /** Shows the queued bubbles one by one with the breathing pauses between them. */
    private fun startBreathing() {
        // A running loop takes later bubbles too, because it checks the shared list again before
        // each bubble, so a second job is never started alongside it.
        if (pendingBreathingBubbles.isEmpty() || activeBreathingJobState.value?.isActive == true) return
        activeBreathingJobState.value = breathingScope.launch {
            var index = 1
            while (pendingBreathingBubbles.isNotEmpty()) {
                // The pause for the n-th queued bubble uses breathingDelayMillis(n-1). With two
                // queued bubbles the loop waits delay(0's value), inserts one, waits delay(1's
                // value), then inserts the other.
                delay(AndroidChatReplyIntegrity.breathingDelayMillis(index - 1))
                val (bubble, anchor) = pendingBreathingBubbles.removeAt(0)
                // Each bubble is anchored to the latest OKI message not newer than itself, so
                // segments follow one another. The first falls back to the queued anchor when no
                // such message exists.
                val previous = messagesState.value.lastOrNull { it.sender == AndroidChatSender.OKI && it.timestampEpochMillis <= bubble.timestampEpochMillis }
                messagesState.value = AndroidChatReplyIntegrity.insertingCausalReply(bubble, messagesState.value, previous?.id ?: anchor)
                // The thread is saved after every bubble, so a cancel part-way keeps what has
                // shown. flushPendingBreathingBubblesImmediately handles the rest.
                store.save(messagesState.value)
                index += 1
            }
            // The job clears its own slot when the queue is empty, so the next startBreathing can
            // launch again.
            activeBreathingJobState.value = null
        }
    }

    private fun runActions(
        userMessage: AndroidChatMessage,
        text: String,
        reply: AndroidChatMessage,
        actions: List<AndroidServerCapabilityAction>,
    ) {
        // Reminder handling gets a success built from the sanitized reply and the same actions.
        // The reply's id is the fallback action id there.
        executeReminderActions(
            notebookDependencies = notebookDependencies,
            notificationPermissionLauncher = notificationPermissionLauncher,
            profile = profile,
            store = store,
            messages = messagesState,
            runtimeProfile = runtimeProfileState,
            outcome = AndroidChatOutcome.Success(message = reply, capabilityActions = actions),
        )
        // Every image action except the save-frame type runs with the reply id as its source id
        // and the user message as its anchor.
        actions.filter { it.isImageAction && it.type != "look_world.save_frame" }.forEach { action ->
            executeImageAction(
                executedImageActionIds = executedImageActionIds,
                context = context,
                profile = profile,
                store = store,
                imageWorker = imageWorker,
                messages = messagesState,
                notice = noticeState,
                notebookDependencies = notebookDependencies,
                runtimeProfile = runtimeProfileState,
                mainHandler = mainHandler,
                chatQuotaStore = chatQuotaStore,
                chatQuotaAccountId = chatQuotaAccountId,
                chatQuotaDeviceName = chatQuotaDeviceName,
                authRepository = authRepository,
                onSessionInvalidated = onSessionInvalidated ?: {},
                action = action,
                sourceMessageId = reply.id,
                originalUserRequest = text,
                relatedMessageId = userMessage.id,
            )
        }
        // Both music action types go to the same worker path, with the user's text as the trigger.
        actions.filter { it.type == "music.generate" || it.type == "create_music.generate" }.forEach { action ->
            executeMusicAction(
                executedMusicActionIds, musicWorker, runtimeProfileState.value, store, messagesState, mainHandler,
                voicePlayer, failedMusicRetryMapState, chatQuotaDeviceName, action, text,
            )
        }
        // Only the first lyrics review is shown. Its id is a name-based UUID from the profile and
        // action id, so the same action always gives the same id. complete saves the thread after
        // landReply returns.
        actions.firstOrNull { it.type == "music.lyrics_review" }?.let { action ->
            val review = AndroidChatMessage(
                id = UUID.nameUUIDFromBytes("lyrics:${profile.profileId}:${action.resolvedActionId(reply.id)}".toByteArray()).toString(),
                text = action.title ?: "歌词草稿",
                sender = AndroidChatSender.OKI,
                lyricsReview = AndroidLyricsReviewPayload(
                    draftText = action.brief.orEmpty(),
                    theme = action.title ?: text,
                    gender = action.okiGender,
                ),
            )
            messagesState.value = messagesState.value + review
        }
        // A document is written when an action asks for it or the user's text alone qualifies.
        // Without an action, the text is the instruction and the user message id is the action id.
        val writeAction = actions.firstOrNull { it.isDocumentWriteAction }
        if (writeAction != null || AndroidDocumentWriteContract.shouldExecuteDocumentWrite(text)) {
            writeDocument(userMessage, writeAction?.instruction ?: text, writeAction?.resolvedActionId(userMessage.id) ?: userMessage.id)
        }
        // Each uploaded long-text attachment gets its own extract request. Answers are appended
        // and saved in whatever order they arrive.
        userMessage.attachments.filter { it.kind == AndroidAttachmentKind.LONG_TEXT && it.isUploadedReference }.forEach { attachment ->
            documentExtractor.extract(attachment, text, runtimeProfileState.value, chatQuotaDeviceName) { outcome ->
                mainHandler.post {
                    val answer = when (outcome) {
                        is AndroidDocumentExtractOutcome.Success -> AndroidChatMessage(
                            text = outcome.answer, sender = AndroidChatSender.OKI, source = "backend_document_extract",
                        )
                        is AndroidDocumentExtractOutcome.Failure -> AndroidChatMessage(
                            text = "这个文件我暂时没读出来（${outcome.code}），你可以换个格式再发我。",
                            sender = AndroidChatSender.OKI,
                            source = "backend_document_extract_failed",
                        )
                    }
                    messagesState.value = messagesState.value + answer
                    store.save(messagesState.value)
                }
            }
        }
    }

    /** Writes the requested document on the server and keeps it as a .md attachment. */
    private fun writeDocument(userMessage: AndroidChatMessage, instruction: String, actionId: String) {
        // dispatch resets this flag for every new stream.
        activeStreamHasSideEffectsState.value = true
        // The source context is built from recent messages around the user message and the
        // instruction.
        val source = AndroidDocumentWriteContract.recentSourceContext(messagesState.value, userMessage.id, instruction)
        documentWriter.write(instruction, source, runtimeProfileState.value, chatQuotaDeviceName) { outcome ->
            mainHandler.post {
                // A server success must also persist locally. Either a server failure or a persist
                // failure becomes a failure message carrying its code.
                val message = when (outcome) {
                    is AndroidDocumentWriteOutcome.Success -> when (
                        val artifact = AndroidDocumentWriteContract.persist(
                            actionId, profile.profileId, outcome.title, outcome.content, notebookDependencies.fileStore,
                        )
                    ) {
                        is AndroidDocumentWriteArtifactOutcome.Success -> {
                            // Only the first notebook item built for the document's attachment is
                            // added.
                            notebookDependencies.store.add(
                                AndroidNotebookContract.attachmentItems(
                                    profile.profileId, artifact.message, listOf(artifact.attachment), AndroidNotebookSource.OKI_GENERATED,
                                ).first(),
                            )
                            artifact.message
                        }
                        is AndroidDocumentWriteArtifactOutcome.Failure -> AndroidDocumentWriteContract.failureMessage(artifact.code)
                    }
                    is AndroidDocumentWriteOutcome.Failure -> AndroidDocumentWriteContract.failureMessage(outcome.code)
                }
                // The result is appended at the end of the thread and saved when the write
                // returns, independent of the reply's bubbles.
                messagesState.value = messagesState.value + message
                store.save(messagesState.value)
            }
        }
    }

    private fun fail(userMessage: AndroidChatMessage, text: String, outcome: AndroidChatOutcome.Failure) {
        // A terminal auth code tells the auth repository and ends the session through the
        // callback, if one was given.
        if (outcome.code in DeviceAuthRepository.TERMINAL_AUTH_CODES) {
            authRepository.handleAuthenticatedRejection(outcome.code)
            onSessionInvalidated?.invoke()
        }
        // A quota code updates the quota store. A message with attachments is remembered as
        // deferred by quota.
        AndroidCompanionQuotaPolicy.chatQuotaKind(outcome.code)?.let { kind ->
            chatQuotaStore.handleBackendQuotaExceeded(AndroidCompanionAirbagContext.CHAT, kind)
            if (userMessage.attachments.isNotEmpty()) quotaDeferredAttachmentMessageIdState.value = userMessage.id
        }
        AndroidChatSendDiagnosticStore.captureFinalFailure(outcome.code, userMessage.id, profile.profileId, profile.conversationId)
        // The error text depends on the code and on whether the message held an image or a file.
        composerStatusState.value = AndroidChatSendDiagnosticStore.userFacingErrorMessage(
            outcome.code,
            userMessage.id,
            hasImage = userMessage.attachments.any { it.kind == AndroidAttachmentKind.IMAGE },
            hasFile = userMessage.attachments.any { it.kind == AndroidAttachmentKind.LONG_TEXT },
        )
        markFailed(userMessage.id, text)
        // A send that went out while the app was in the background is tried again on return.
        if (outcome.retryable && activeSendExperiencedBackgroundState.value) pendingForegroundAutoRetryState.value = true
    }

    // The stored text is the text actually sent, which for a merged turn is the merged text, not
    // the message's own words.
    private fun markFailed(userMessageId: String, text: String) {
        failedSendRetryState.value = userMessageId to text
        failedSendRetryUserMessageIdState.value = userMessageId
    }

    // Does nothing unless a message was queued while the previous turn ran.
    private fun sendQueuedCatchUp() {
        val queued = queuedCatchUpState.value ?: return
        // An empty merged text falls back to the queued message's own text.
        val mergedText = queuedCatchUpMergedTextState.value.ifBlank { queued.text }
        val mergedIds = queuedCatchUpMergedIdsState.value
        // The queue is emptied before dispatch, so a follow-up typed during the catch-up starts a
        // fresh queue.
        queuedCatchUpState.value = null
        queuedCatchUpMergedTextState.value = ""
        queuedCatchUpMergedIdsState.value = emptyList()
        // The life skill is restored before dispatch, because dispatch reads
        // activeLifeSkillIdState into the turn context.
        activeLifeSkillIdState.value = queuedCatchUpLifeSkillIdState.value
        queuedCatchUpLifeSkillIdState.value = null
        dispatch(queued, mergedText, mergedIds)
    }

    private fun replaceMessage(message: AndroidChatMessage) {
        // Replacement is by id; a message that is no longer in the thread is not added back.
        messagesState.value = messagesState.value.map { if (it.id == message.id) message else it }
        store.save(messagesState.value)
    }
}

/**
 * Shows every bubble still waiting for its breathing pause at once, so nothing queued is lost when
 * the screen goes away.
 */
internal fun flushPendingBreathingBubblesImmediately(
    pendingBreathingBubbles: MutableList<Pair<AndroidChatMessage, String>>,
    store: ChatMessageStore,
    activeBreathingJob: MutableState<Job?>,
    messages: MutableState<List<AndroidChatMessage>>,
) {
    // The loop is cancelled first so it cannot insert the same bubbles while they are flushed.
    activeBreathingJob.value?.cancel()
    activeBreathingJob.value = null
    if (pendingBreathingBubbles.isEmpty()) return
    // Each bubble is inserted against its queued anchor, not against the previous OKI bubble as
    // the breathing loop does.
    pendingBreathingBubbles.forEach { (bubble, anchor) ->
        messages.value = AndroidChatReplyIntegrity.insertingCausalReply(bubble, messages.value, anchor)
    }
    pendingBreathingBubbles.clear()
    // The queue is cleared and the thread saved once for the whole batch.
    store.save(messages.value)
}

/**
 * Runs the reminder actions of a landed reply: each becomes a notebook task, an alarm and a chat
 * message at its time. When notifications are not yet allowed, the permission is asked for.
 */
internal fun executeReminderActions(
    notebookDependencies: AndroidChatNotebookDependencies?,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    profile: AndroidChatProfile,
    store: ChatMessageStore,
    messages: MutableState<List<AndroidChatMessage>>,
    runtimeProfile: MutableState<AndroidChatProfile>,
    outcome: AndroidChatOutcome.Success,
) {
    // Without notebook dependencies, reminders are skipped entirely.
    val notebook = notebookDependencies ?: return
    val reminders = outcome.capabilityActions.filter { it.isReminderAction }
    // Only reminder actions count; a reply without them leaves the thread and store untouched.
    if (reminders.isEmpty()) return
    // The contract writes the reminder's own chat message into the store, so the thread is saved
    // first and read back after.
    store.save(messages.value)
    // Each reminder runs in turn; a failure for one does not stop the others.
    reminders.forEach { action ->
        when (
            val result = AndroidServerReminderActionContract.execute(
                action = action,
                fallbackActionId = outcome.message.id,
                accountId = notebook.accountId,
                profile = runtimeProfile.value,
                store = notebook.store,
                scheduler = notebook.reminderScheduler,
                conversationStore = store,
            )
        ) {
            is AndroidServerReminderOutcome.Scheduled -> {
                notebook.onContinuityChanged()
                // The runtime notification permission exists only from API 33, so older devices
                // are never asked.
                if (result.notificationPermissionRequired && Build.VERSION.SDK_INT >= 33) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            is AndroidServerReminderOutcome.Failure -> {
                // The failure line is written into the store, not into state, to stay consistent
                // with the reload below.
                store.save(store.load() + AndroidChatMessage(
                    text = "提醒没有成功创建 · ${result.code}",
                    sender = AndroidChatSender.SYSTEM,
                ))
            }
        }
    }
    // State is replaced with the store's contents, picking up the reminder messages and failure
    // lines written there.
    messages.value = store.load()
}

/**
 * Runs one image action: a placeholder shows while the image worker draws, then the picture (or
 * why it failed) takes its place. Each action id runs once per screen.
 */
internal fun executeImageAction(
    executedImageActionIds: MutableSet<String>,
    context: Context,
    profile: AndroidChatProfile,
    store: ChatMessageStore,
    imageWorker: AndroidImageWorkerServing,
    messages: MutableState<List<AndroidChatMessage>>,
    notice: MutableState<AndroidChatNotice?>,
    notebookDependencies: AndroidChatNotebookDependencies?,
    runtimeProfile: MutableState<AndroidChatProfile>,
    mainHandler: Handler,
    chatQuotaStore: AndroidCompanionQuotaStore,
    chatQuotaAccountId: String,
    chatQuotaDeviceName: String,
    authRepository: DeviceAuthRepository?,
    onSessionInvalidated: () -> Unit,
    action: AndroidServerCapabilityAction,
    sourceMessageId: String,
    originalUserRequest: String,
    relatedMessageId: String?,
) {
    // The action id is resolved with the source message id as its fallback, and it keys both the
    // dedupe set and the placeholder id.
    val actionId = action.resolvedActionId(sourceMessageId)
    // A repeat id on this screen returns before any placeholder or request.
    if (!executedImageActionIds.add(actionId)) return
    // The coordinator must grant the claim for this action id, profile and conversation, or
    // nothing runs.
    if (!AndroidImageCapabilityCoordinator.claim(context, actionId, profile.profileId, profile.conversationId)) return
    // With the image quota used up, only a notice shows. The id is already in the set, so this
    // action is not run again on this screen.
    if (chatQuotaStore.isChatQuotaExhausted(AndroidCompanionExhaustedKind.IMAGE)) {
        notice.value = AndroidChatNotice("图片额度已用完", "今天的图片额度用完啦，明天再来让我画吧。")
        return
    }
    // The placeholder id is a name-based UUID from the profile and action id, so the same action
    // always maps to the same row.
    val placeholderId = UUID.nameUUIDFromBytes("image:${profile.profileId}:$actionId".toByteArray()).toString()
    val placeholder = AndroidChatMessage(
        id = placeholderId,
        text = AndroidImageCapabilityCoordinator.placeholderTitle(action, originalUserRequest),
        sender = AndroidChatSender.OKI,
        source = "image_processing",
    )
    // The placeholder is anchored to the related message and saved before the worker is called.
    messages.value = AndroidChatReplyIntegrity.insertingCausalReply(placeholder, messages.value, relatedMessageId)
    store.save(messages.value)
    // The history sent to the worker already contains the placeholder.
    val history = messages.value
    imageWorker.execute(action, actionId, originalUserRequest, runtimeProfile.value, history, chatQuotaDeviceName) { outcome ->
        mainHandler.post {
            val result = when (outcome) {
                is AndroidImageWorkerOutcome.Success -> {
                    // A success is marked done. Its notebook items are built from the message
                    // under the placeholder id so they point at the row in the thread.
                    AndroidImageCapabilityCoordinator.mark(context, actionId, profile.profileId, profile.conversationId, "done")
                    notebookDependencies?.let { notebook ->
                        AndroidNotebookContract.attachmentItems(profile.profileId, outcome.message.copy(id = placeholderId), outcome.message.attachments, AndroidNotebookSource.OKI_GENERATED)
                            .forEach { notebook.store.upsert(it) }
                    }
                    // The picture keeps the placeholder id, so the map below replaces the row in
                    // place.
                    outcome.message.copy(id = placeholderId, source = "image_worker")
                }
                is AndroidImageWorkerOutcome.Failure -> {
                    // A failure is marked failed and gets the same auth and quota handling as a
                    // chat failure.
                    AndroidImageCapabilityCoordinator.mark(context, actionId, profile.profileId, profile.conversationId, "failed")
                    if (outcome.code in DeviceAuthRepository.TERMINAL_AUTH_CODES) {
                        authRepository?.handleAuthenticatedRejection(outcome.code)
                        onSessionInvalidated()
                    }
                    AndroidCompanionQuotaPolicy.chatQuotaKind(outcome.code)?.let {
                        chatQuotaStore.handleBackendQuotaExceeded(AndroidCompanionAirbagContext.CHAT, it)
                    }
                    AndroidChatMessage(id = placeholderId, text = "图片暂未完成 · ${outcome.code}", sender = AndroidChatSender.SYSTEM)
                }
            }
            // The result replaces the placeholder by id. If that row is gone, nothing is added.
            messages.value = messages.value.map { if (it.id == placeholderId) result else it }
            store.save(messages.value)
            // A drawn picture is also kept on the device, so it opens without the network later.
            if (outcome is AndroidImageWorkerOutcome.Success && notebookDependencies != null) {
                // When archiving finishes, the archived copy replaces the message with the same
                // id.
                AndroidAttachmentArchiveQueue.archive(result, notebookDependencies.fileStore) { archived ->
                    mainHandler.post {
                        messages.value = messages.value.map { if (it.id == archived.id) archived else it }
                        store.save(messages.value)
                    }
                }
            }
            // The image count changed on the server; the quota line reads it again.
            chatQuotaStore.refreshFromServerIfAuthenticated(chatQuotaAccountId, chatQuotaDeviceName, authRepository, force = true)
        }
    }
}

/**
 * Runs one music action: a progress line counts the seconds while the job is made, then the song
 * and its announcement replace it. A failed job leaves a retry on its row.
 */
internal fun executeMusicAction(
    executedMusicActionIds: MutableSet<String>,
    musicWorker: AndroidMusicJobServing,
    profile: AndroidChatProfile,
    store: ChatMessageStore,
    messages: MutableState<List<AndroidChatMessage>>,
    mainHandler: Handler,
    voicePlayer: AndroidVoiceMessagePlayer,
    failedMusicRetryMapState: MutableState<Map<String, Pair<AndroidServerCapabilityAction, String>>>,
    deviceName: String,
    action: AndroidServerCapabilityAction,
    triggerText: String,
) {
    // The argument is a fresh random UUID. Whenever resolvedActionId falls back to it, the id
    // differs on each call and the dedupe set cannot match it.
    val actionId = action.resolvedActionId(UUID.randomUUID().toString())
    // An action id already run on this screen is skipped.
    if (!executedMusicActionIds.add(actionId)) return
    val placeholderId = UUID.nameUUIDFromBytes("music:${profile.profileId}:$actionId".toByteArray()).toString()
    // The two sound-effect pipelines get their own progress and failure wording.
    val isSfx = action.pipeline in setOf("environment_sfx", "animal_sfx")
    // Any row with the same placeholder id is removed before the new one is appended, so running
    // the action again leaves one row at the end of the thread.
    messages.value = messages.value.filter { it.id != placeholderId } + AndroidChatMessage(
        id = placeholderId,
        text = if (isSfx) "正在为你合成音效…" else "正在为你编曲…",
        sender = AndroidChatSender.OKI,
        source = "tool_small_music",
    )
    store.save(messages.value)
    // The row's old retry entry is removed now that it is running again.
    failedMusicRetryMapState.value = failedMusicRetryMapState.value - placeholderId
    // The flag is shared with the ticker so it can tell the job has finished.
    val finished = AtomicBoolean(false)
    val ticker = MusicProgressTicker(finished, SystemClock.elapsedRealtime(), isSfx, action, store, mainHandler, messages, placeholderId)
    // The first progress tick is posted one second after start.
    mainHandler.postDelayed(ticker, 1_000L)
    musicWorker.execute(action, actionId, triggerText, profile, deviceName) { outcome ->
        mainHandler.post {
            // The flag is set and the pending tick removed before the row is replaced, so the
            // progress text cannot overwrite the result.
            finished.set(true)
            mainHandler.removeCallbacks(ticker)
            when (outcome) {
                is AndroidMusicJobOutcome.Success -> {
                    val song = outcome.message.copy(id = placeholderId)
                    // The song takes the placeholder's id and place. An announcement, when
                    // present, is appended after it.
                    messages.value = messages.value.map { if (it.id == placeholderId) song else it } + listOfNotNull(outcome.announcement)
                    // Only the first attachment is checked, and it is played only under the
                    // autoplay-after-announcement policy.
                    if (song.attachments.firstOrNull()?.autoplayPolicy == "autoplay_after_announcement") {
                        song.attachments.firstOrNull()?.let(voicePlayer::toggle)
                    }
                }
                is AndroidMusicJobOutcome.Failure -> {
                    // The row keeps its id and becomes the failure text, showing the worker's
                    // message or else its code.
                    messages.value = messages.value.map {
                        if (it.id != placeholderId) it else it.copy(
                            text = "这段${if (isSfx) "音效" else "音乐"}没有做成：${outcome.message ?: outcome.code}",
                            source = "tool_small_music_failed",
                        )
                    }
                    // The retry entry is keyed by the row id and holds the action and trigger text
                    // needed to run it again.
                    failedMusicRetryMapState.value = failedMusicRetryMapState.value + (placeholderId to (action to triggerText))
                }
            }
            // The thread is saved once for either outcome.
            store.save(messages.value)
        }
    }
}

/**
 * The composer's send button. An image picked from the gallery with "让小奥改" turns the typed
 * words into an edit of that image; every other send goes through callback (the screen's
 * sendCurrentMessage) once the composer chrome is folded away. offsets are the composer's measured
 * insets; a non-empty list means the thread must follow the newest message after the send.
 */
internal fun androidChatScreenSendCurrentMessage445(
    handler: Handler,
    message: AndroidChatMessage,
    store: ChatMessageStore,
    callback: (String, String) -> Unit,
    dependencies: AndroidChatNotebookDependencies,
    extracting: AndroidDocumentExtracting,
    draft: String,
    profile: AndroidChatProfile?,
    creationContext: AndroidCreationRequestContext,
    context: Context,
    lifecycleOwner: LifecycleOwner,
    speechController: AndroidChatSpeechController,
    sessionId: String,
    modelName: String,
    chatServing: AndroidChatServing,
    sendingState: MutableState<Boolean>,
    recordingState: MutableState<Boolean>,
    inputState: MutableState<String>,
    onDismiss: () -> Unit,
    pageState: MutableIntState,
    menuState: MutableState<Boolean>,
    lastTimeState: MutableLongState,
    expandedState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    scrollState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    pendingState: MutableState<List<AndroidChatVisibleImageSeed>>,
    editingState: MutableState<AndroidEditableUserImage?>,
    messageId: String,
    attachments: List<AndroidChatAttachment>,
    draftController: AndroidChatDraftController,
    onRetry: () -> Unit,
    title: String,
    selectedState: MutableState<Set<String>>,
    documentWriting: AndroidDocumentWriting,
    mediaLauncher: ManagedActivityResultLauncher<Array<String>, List<android.net.Uri>>,
    uploadState: MutableState<Boolean>,
    pendingUploads: MutableList<AndroidPendingUpload>,
    coroutineScope: CoroutineScope,
    quotaState: MutableState<AndroidEntitlementQuotaState?>,
    quotaStore: AndroidCompanionQuotaStore,
    token: String?,
    deviceId: String?,
    authRepository: DeviceAuthRepository,
    blockedIds: Set<String>,
    imageServing: AndroidImageWorkerServing,
    musicIds: Set<String>,
    musicServing: AndroidMusicJobServing,
    voicePlayer: AndroidVoiceMessagePlayer,
    playingState: MutableState<String?>,
    progressState: MutableLongState,
    uiState51: MutableState<Long>,
    uiState52: MutableState<Boolean>,
    uiState53: MutableState<android.graphics.Bitmap?>,
    uiState54: MutableState<Boolean>,
    uiState55: MutableState<Boolean>,
    uiState56: MutableState<String?>,
    uiState57: MutableState<Float>,
    uiState58: MutableState<Float>,
    uiState59: MutableState<Float>,
    creationSelection: AndroidCreationCapabilitySelection,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    mediaUploading: AndroidMediaUploading,
    uiState64: MutableState<String?>,
    uiState65: MutableState<Boolean>,
    uiState66: MutableState<Boolean>,
    uiState67: MutableState<Boolean>,
    profilePatchDependencies: AndroidChatProfilePatchDependencies,
    uiState69: MutableState<Boolean>,
    uiState70: MutableState<Boolean>,
    uiState71: MutableState<Boolean>,
    uiState72: MutableState<Long>,
    uiState73: MutableState<String?>,
    offsets: List<Dp>,
) {
    // A held voice press or a running dictation finishes before anything is sent.
    if (recordingState.value || sendingState.value && attachments.isNotEmpty()) return
    // Dictation is stopped before the composer's menus and expansion are folded.
    if (speechController.isActive()) speechController.stop(null)
    menuState.value = false
    expandedState.value = false
    errorState.value = null
    // The send time is stamped on the monotonic clock.
    lastTimeState.longValue = SystemClock.elapsedRealtime()
    // Any measured inset asks the thread to scroll to the newest message after the send.
    if (offsets.isNotEmpty()) scrollState.value = true
    val editing = editingState.value
    // The image edit path applies only when an editable image is chosen and the draft has words; a
    // blank draft falls through to the ordinary send.
    if (editing != null && draft.isNotBlank()) {
        // The typed words become the instruction for the picture chosen in the gallery.
        editingState.value = null
        // The seed for the edited image is removed by assetId, and the edit target is cleared so
        // it applies once.
        pendingState.value = pendingState.value.filterNot { it.attachment.assetId == editing.attachment.assetId }
        // The trimmed draft goes with the edited image's message id, not the messageId parameter.
        callback(draft.trim(), editing.messageId)
        return
    }
    // An ordinary send passes the draft untrimmed with the given message id.
    callback(draft, messageId)
}
