/*
 * Turns incoming broadcasts into chat actions: an intent may clear the stored history, and its
 * trimmed "text" extra is either sent at once or placed in the composer draft. Sending goes
 * through sendCurrentMessage, to which the receiver forwards the Compose state holders, services
 * and callbacks it was built with, plus the intent text as an override. The clear step runs before
 * the text check, so one broadcast can both wipe the history and deliver a message. onReceive
 * writes the state holders directly, so every other holder of the same references sees these
 * changes.
 */
package cn.fenroren.okichat.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Every constructor value is stored only to be handed on. onReceive itself reads or writes just
 * store, draftController, messagesState and hasNonBlankDraftState, and passes all of them on to
 * sendCurrentMessage.
 */
internal class ChatIntentReceiver(
    private val store: ChatMessageStore,
    private val draftController: AndroidChatDraftController,
    private val messagesState: MutableState<List<AndroidChatMessage>>,
    private val hasNonBlankDraftState: MutableState<Boolean>,
    private val creationSelection: AndroidCreationCapabilitySelection,
    private val context: Context,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val onUserInteractionCommitted: (String, Boolean) -> Unit,
    private val profile: AndroidChatProfile,
    private val speechController: AndroidChatSpeechController,
    private val notebookDependencies: AndroidChatNotebookDependencies,
    private val lifecycleOwner: LifecycleOwner,
    private val mediaUploader: AndroidMediaUploading,
    private val pendingBreathingBubbles: MutableList<Pair<AndroidChatMessage, String>>,
    private val activeBreathingJobState: MutableState<Job?>,
    private val creationFormState: MutableState<AndroidCreationFormState?>,
    private val composerStatusState: MutableState<String?>,
    private val activeLifeSkillIdState: MutableState<String?>,
    private val pendingAttachmentsState: MutableState<List<AndroidPendingChatAttachment>>,
    private val pendingState: MutableState<Boolean>,
    private val activeCreationCapabilityState: MutableState<AndroidCreationCapability?>,
    private val queuedCatchUpLifeSkillIdState: MutableState<String?>,
    private val activeStreamSentAtMsState: MutableLongState,
    private val activeStreamCancellableState: MutableState<AuthenticatedHttpCancellable?>,
    private val activeStreamUserMessageState: MutableState<AndroidChatMessage?>,
    private val activeStreamFirstBubblePresentedState: MutableState<Boolean>,
    private val activeStreamHasSideEffectsState: MutableState<Boolean>,
    private val noticeState: MutableState<AndroidChatNotice?>,
    private val userMessageRevisionState: MutableLongState,
    private val pendingRecallRequestState: MutableState<AndroidPendingRecallRequest?>,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val profilePatchDependencies: AndroidChatProfilePatchDependencies,
    private val runtimeProfileState: MutableState<AndroidChatProfile>,
    private val mainHandler: Handler,
    private val onSessionInvalidated: (() -> Unit)?,
    private val activeAvoidPhrasesState: MutableState<List<String>>,
    private val queuedCatchUpMergedTextState: MutableState<String>,
    private val activeStreamEffectiveTextState: MutableState<String>,
    private val queuedCatchUpMergedIdsState: MutableState<List<String>>,
    private val activeStreamMergedIdsState: MutableState<List<String>>,
    private val activeStreamCancelledForMergeState: MutableState<Boolean>,
    private val queuedCatchUpState: MutableState<AndroidChatMessage?>,
    private val completedTextChatRoundsInSessionState: MutableIntState,
    private val attachmentStatusState: MutableState<String>,
    private val attachmentMenuPresentedState: MutableState<Boolean>,
    private val failedSendRetryState: MutableState<Pair<String, String>?>,
    private val quotaDeferredAttachmentMessageIdState: MutableState<String?>,
    private val failedSendRetryUserMessageIdState: MutableState<String?>,
    private val pendingForegroundAutoRetryState: MutableState<Boolean>,
    private val activeSendExperiencedBackgroundState: MutableState<Boolean>,
    private val documentExtractor: AndroidDocumentExtracting,
    private val service: AndroidChatServing,
    private val onOkiReplyCommitted: () -> Unit,
    private val documentWriter: AndroidDocumentWriting,
    private val breathingScope: CoroutineScope,
    private val chatQuotaStore: AndroidCompanionQuotaStore,
    private val chatQuotaAccountId: String,
    private val chatQuotaDeviceName: String,
    private val authRepository: DeviceAuthRepository,
    private val executedImageActionIds: MutableSet<String>,
    private val imageWorker: AndroidImageWorkerServing,
    private val executedMusicActionIds: MutableSet<String>,
    private val musicWorker: AndroidMusicJobServing,
    private val voicePlayer: AndroidVoiceMessagePlayer,
    private val failedMusicRetryMapState: MutableState<Map<String, Pair<AndroidServerCapabilityAction, String>>>,
) : BroadcastReceiver() {
    // Steps run in a fixed order: the optional history clear, then text extraction and filtering,
    // then either sending or drafting depending on auto_send. A null intent counts as no clear and
    // empty text, so the call ends without effect.
    override fun onReceive(ctx: Context?, intent: Intent?) {
        // 清除历史
        if (intent?.getBooleanExtra("clear_history", false) == true) {
            // Assigning an empty list updates every observer of messagesState. No return follows,
            // so processing goes on with the text extra.
            messagesState.value = emptyList()
            // Persists the same empty list just assigned, so the stored history matches what is in
            // memory.
            store.save(messagesState.value)
        }

        // A null intent or a missing extra yields an empty string. Surrounding whitespace is
        // removed, so "  hi \n" becomes "hi".
        val text = intent?.getStringExtra("text")?.trim().orEmpty()
        // With nothing to send or draft, the draft and send state stay as they were.
        if (text.isEmpty()) return
        // This exact value is neither sent nor drafted. Only the clear_history flag above changes
        // the history, so a broadcast with this text and no flag does nothing.
        if (text == "__CLEAR_CHAT__") return

        // A missing extra counts as true, so a broadcast carrying only text is sent right away.
        // The null fallback applies only to a null intent, and that case has already returned.
        val autoSend = intent?.getBooleanExtra("auto_send", true) ?: true
        if (autoSend) {
            // Empties the composer before sending, so any earlier draft is replaced. The message
            // content comes from textOverride, not from the draft.
            draftController.setExternal(TextFieldValue())
            // Kept in step with the empty draft, because sendCurrentMessage also receives this
            // flag.
            hasNonBlankDraftState.value = false
            // draftController and creationSelection are passed by position and every other value
            // by name. textOverride carries the trimmed intent text, so the send does not depend
            // on the draft that was just cleared.
            sendCurrentMessage(draftController, creationSelection,
                context = context, store = store, focusManager = focusManager,
                keyboardController = keyboardController, onUserInteractionCommitted = onUserInteractionCommitted, profile = profile,
                speechController = speechController, notebookDependencies = notebookDependencies,
                uiLifecycleOwner = lifecycleOwner, mediaUploader = mediaUploader,
                pendingBreathingBubbles = pendingBreathingBubbles, activeBreathingJobState = activeBreathingJobState,
                messagesState = messagesState, creationFormState = creationFormState,
                composerStatusState = composerStatusState, activeLifeSkillIdState = activeLifeSkillIdState,
                pendingAttachmentsState = pendingAttachmentsState, pendingState = pendingState,
                activeCreationCapabilityState = activeCreationCapabilityState,
                queuedCatchUpLifeSkillIdState = queuedCatchUpLifeSkillIdState,
                activeStreamSentAtMsState = activeStreamSentAtMsState,
                activeStreamCancellableState = activeStreamCancellableState,
                activeStreamUserMessageState = activeStreamUserMessageState,
                activeStreamFirstBubblePresentedState = activeStreamFirstBubblePresentedState,
                activeStreamHasSideEffectsState = activeStreamHasSideEffectsState,
                noticeState = noticeState, userMessageRevisionState = userMessageRevisionState,
                pendingRecallRequestState = pendingRecallRequestState,
                notificationPermissionLauncher = notificationPermissionLauncher,
                profilePatchDependencies = profilePatchDependencies,
                runtimeProfileState = runtimeProfileState, mainHandler = mainHandler,
                onSessionInvalidated = onSessionInvalidated,
                activeAvoidPhrasesState = activeAvoidPhrasesState,
                queuedCatchUpMergedTextState = queuedCatchUpMergedTextState,
                activeStreamEffectiveTextState = activeStreamEffectiveTextState,
                queuedCatchUpMergedIdsState = queuedCatchUpMergedIdsState,
                activeStreamMergedIdsState = activeStreamMergedIdsState,
                activeStreamCancelledForMergeState = activeStreamCancelledForMergeState,
                queuedCatchUpState = queuedCatchUpState, hasNonBlankDraftState = hasNonBlankDraftState,
                completedTextChatRoundsInSessionState = completedTextChatRoundsInSessionState,
                attachmentStatusState = attachmentStatusState,
                attachmentMenuPresentedState = attachmentMenuPresentedState,
                failedSendRetryState = failedSendRetryState,
                quotaDeferredAttachmentMessageIdState = quotaDeferredAttachmentMessageIdState,
                failedSendRetryUserMessageIdState = failedSendRetryUserMessageIdState,
                pendingForegroundAutoRetryState = pendingForegroundAutoRetryState,
                activeSendExperiencedBackgroundState = activeSendExperiencedBackgroundState,
                documentExtractor = documentExtractor,
                service = service, onOkiReplyCommitted = onOkiReplyCommitted, documentWriter = documentWriter,
                breathingScope = breathingScope,
                chatQuotaStore = chatQuotaStore,
                chatQuotaAccountId = chatQuotaAccountId, chatQuotaDeviceName = chatQuotaDeviceName,
                authRepository = authRepository, executedImageActionIds = executedImageActionIds,
                imageWorker = imageWorker, executedMusicActionIds = executedMusicActionIds,
                musicWorker = musicWorker, voicePlayer = voicePlayer,
                failedMusicRetryMapState = failedMusicRetryMapState,
                textOverride = text)
        } else {
            // Puts the text in the composer with a collapsed selection at its end; for example,
            // "hello" gets the cursor at 5.
            draftController.setExternal(TextFieldValue(text, TextRange(text.length)))
            // Always true here: the text was trimmed and found non-empty, and trim and isNotBlank
            // use the same whitespace test.
            hasNonBlankDraftState.value = text.isNotBlank()
        }
    }
}
