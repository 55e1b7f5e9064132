/*
 * Applies a voice controller's callbacks to shared Compose state and the stored chat history. Each
 * callback posts its work to `mainHandler` and drops it unless the observer's `generation` still
 * equals `voiceTurnGeneration`, so callbacks from a superseded turn change nothing.
 * `onCaptureStarted` moves the UI into recording, and `onTranscript` writes the recognized text
 * into the outgoing voice bubble. `onCompleted` either removes or keeps that bubble on failure; on
 * success it saves the reply audio, appends the reply message, runs reminder and image actions,
 * and starts the upload. The `messages` list is replaced rather than edited in place and saved
 * through `store` after each change, and every completion for the current turn ends in
 * `resetVoiceTurnUi`.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.SystemClock

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import java.util.UUID

/**
 * Holds the generation it was built with; every other parameter is shared state or a service that
 * the posted blocks read or write directly.
 */
internal class VoiceMessageObserver(
    private val mainHandler: Handler,
    private val generation: Long,
    private val voiceTurnGeneration: MutableLongState,
    private val voicePressActive: MutableState<Boolean>,
    private val voiceController: MutableState<AndroidVoiceMessageControlling?>,
    private val voiceCaptureStartedAtMillis: MutableState<Long>,
    private val voiceDurationSeconds: MutableDoubleState,
    private val voicePhase: MutableState<AndroidVoiceMessagePhase>,
    private val composerStatus: MutableState<String?>,
    private val voiceTranscript: MutableState<String?>,
    private val voiceReceivedTranscript: MutableState<Boolean>,
    private val outgoingVoiceMessageId: MutableState<String?>,
    private val store: ChatMessageStore,
    private val messages: MutableState<List<AndroidChatMessage>>,
    private val voiceFileStore: AndroidVoiceMessageFileStore,
    private val profile: AndroidChatProfile,
    private val mediaUploader: AndroidMediaUploading?,
    private val onOkiReplyCommitted: () -> Unit,
    private val outgoingVoiceLocalPath: MutableState<String?>,
    private val notice: MutableState<AndroidChatNotice?>,
    private val notebookDependencies: AndroidChatNotebookDependencies?,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val runtimeProfile: MutableState<AndroidChatProfile>,
    private val executedImageActionIds: MutableSet<String>,
    private val context: Context,
    private val imageWorker: AndroidImageWorkerServing,
    private val chatQuotaStore: AndroidCompanionQuotaStore,
    private val chatQuotaAccountId: String,
    private val chatQuotaDeviceName: String,
    private val authRepository: DeviceAuthRepository?,
    private val onSessionInvalidated: () -> Unit,
    private val pending: MutableState<Boolean>,
    private val voiceCancelArmed: MutableState<Boolean>,
    private val outgoingVoiceAttachmentId: MutableState<String?>,
) : AndroidVoiceMessageObserver {
    override fun onCaptureStarted() {
        // The generation check runs inside the posted block, at execution time, so a turn
        // superseded between the callback and the post is still ignored.
        mainHandler.post {
            // A superseded turn or a released press must not start recording.
            // The shared controller belongs to the current turn, so a superseded turn leaves it alone.
            if (generation != voiceTurnGeneration.longValue) return@post
            if (!voicePressActive.value) {
                // The press ended before capture began, so the recording is cancelled instead of
                // shown.
                voiceController.value?.cancel()
                return@post
            }
            // `elapsedRealtime` is monotonic, so durations measured from this start time are
            // unaffected by wall-clock changes.
            voiceCaptureStartedAtMillis.value = SystemClock.elapsedRealtime()
            voiceDurationSeconds.doubleValue = 0.0
            voicePhase.value = AndroidVoiceMessagePhase.RECORDING
            composerStatus.value = null
        }
    }

    override fun onTranscript(text: String) {
        mainHandler.post {
            if (generation != voiceTurnGeneration.longValue) return@post
            val recognized = text.trim()
            // Whitespace-only text is dropped, so an empty result never overwrites an earlier
            // transcript or flags one as received.
            if (recognized.isEmpty()) return@post
            voiceTranscript.value = recognized
            voiceReceivedTranscript.value = true
            // The bubble is updated only when an outgoing voice message exists; the list is
            // rebuilt with just the matching message's text replaced, then the whole history is
            // saved.
            outgoingVoiceMessageId.value?.let { messageId ->
                messages.value = messages.value.map { message ->
                    if (message.id != messageId) message else message.copy(text = recognized)
                }
                store.save(messages.value)
            }
        }
    }

    override fun onCompleted(outcome: AndroidVoiceMessageOutcome) {
        mainHandler.post {
            if (generation != voiceTurnGeneration.longValue) return@post
            // Read before `resetVoiceTurnUi` clears it at the end of this block.
            val outgoingId = outgoingVoiceMessageId.value
            when (outcome) {
                is AndroidVoiceMessageOutcome.Failure -> {
                    // Whether the bubble is dropped depends only on whether a nonblank transcript
                    // arrived during this turn, as judged by the contract.
                    if (AndroidVoiceMessageContract.shouldDiscardOutgoingBubble(voiceReceivedTranscript.value)) {
                        // Without an outgoing id, only the notice is shown; neither the history
                        // nor the local recording file is touched.
                        outgoingId?.let { messageId ->
                            messages.value = messages.value.filter { it.id != messageId }
                            store.save(messages.value)
                            voiceFileStore.delete(outgoingVoiceLocalPath.value)
                        }
                        notice.value = AndroidChatNotice(
                            title = "语音发送失败",
                            message = "这条语音没有成功送达，请重新按住说话。\n${outcome.error.message}",
                        )
                    } else {
                        // The bubble stays with the transcript that `onTranscript` already saved.
                        notice.value = AndroidChatNotice(
                            title = "角色暂时没能回复",
                            message = "这条语音已经识别并保留，但语音回复失败了，请稍后再试。",
                        )
                    }
                }
                is AndroidVoiceMessageOutcome.Success -> {
                    val turn = outcome.turn
                    // The bubble takes the final transcript from the turn, but this change is
                    // saved only later, in whichever branch runs below.
                    outgoingId?.let { messageId ->
                        messages.value = messages.value.map { message ->
                            if (message.id != messageId) message else message.copy(text = turn.transcript)
                        }
                    }
                    // The same id names the persisted audio asset and the reply's attachment, for
                    // example "audio-oki-" followed by a lowercase random UUID.
                    val audioMessageId = "audio-oki-${UUID.randomUUID().toString().lowercase()}"
                    val localPath = voiceFileStore.persist(
                        conversationId = profile.conversationId,
                        assetId = audioMessageId,
                        mimeType = turn.replyAudioMimeType,
                        data = turn.replyAudioData,
                    )
                    // A null path means the audio could not be stored: the transcript update is
                    // still saved, but no reply message is added and no upload starts.
                    if (localPath == null) {
                        store.save(messages.value)
                        notice.value = AndroidChatNotice("语音保存失败", "语音回复未能安全保存，请稍后重试。")
                    } else {
                        val realAttachment = makeVoiceMessageAttachment(
                            id = audioMessageId,
                            data = turn.replyAudioData,
                            mimeType = turn.replyAudioMimeType,
                            durationSeconds = turn.replyDurationSeconds,
                            localPath = localPath,
                            storageProvider = "oki_voice_message_realtime",
                            isPendingUpload = mediaUploader != null,
                        )
                        val okiMessage = AndroidChatMessage(
                            text = turn.replyText,
                            sender = AndroidChatSender.OKI,
                            attachments = listOf(realAttachment),
                            source = "voice_message_realtime_reply",
                        )
                        // The reply is appended at the end of the history, after the user's
                        // bubble.
                        messages.value = messages.value + okiMessage
                        val saved = store.save(messages.value)
                        // Reminder and image actions run only when the history with the reply was
                        // saved; the upload below runs either way.
                        if (saved) {
                            onOkiReplyCommitted()
                            executeReminderActions(
                                notebookDependencies = notebookDependencies,
                                notificationPermissionLauncher = notificationPermissionLauncher,
                                profile = profile,
                                store = store,
                                messages = messages,
                                runtimeProfile = runtimeProfile,
                                outcome = AndroidChatOutcome.Success(
                                    message = okiMessage,
                                    capabilityActions = turn.capabilityActions,
                                ),
                            )
                            // Only these three action types are passed on, one call per action,
                            // each linked to the reply message, the user's transcript and the
                            // outgoing bubble id.
                            turn.capabilityActions
                                .filter { it.type in setOf("oki_selfie.capture", "create_image.generate", "edit_image.edit") }
                                .forEach { action ->
                                executeImageAction(
                                    executedImageActionIds = executedImageActionIds,
                                    context = context,
                                    profile = profile,
                                    store = store,
                                    imageWorker = imageWorker,
                                    messages = messages,
                                    notice = notice,
                                    notebookDependencies = notebookDependencies,
                                    runtimeProfile = runtimeProfile,
                                    mainHandler = mainHandler,
                                    chatQuotaStore = chatQuotaStore,
                                    chatQuotaAccountId = chatQuotaAccountId,
                                    chatQuotaDeviceName = chatQuotaDeviceName,
                                    authRepository = authRepository,
                                    onSessionInvalidated = onSessionInvalidated,
                                    action = action,
                                    sourceMessageId = okiMessage.id,
                                    originalUserRequest = turn.transcript,
                                    relatedMessageId = outgoingId,
                                )
                            }
                        }
                        // Given the reply message id so the upload result can be tied to that
                        // message's attachment.
                        uploadVoiceAttachment(
                            mediaUploader = mediaUploader,
                            profile = profile,
                            mainHandler = mainHandler,
                            store = store,
                            messages = messages,
                            messageId = okiMessage.id,
                            attachment = realAttachment,
                            data = turn.replyAudioData,
                        )
                        composerStatus.value = null
                    }
                }
            }
            // Reached for both outcomes, including a failed audio save, but never for a superseded
            // turn, which returns before any state changes.
            resetVoiceTurnUi(
                pending = pending,
                voicePhase = voicePhase,
                voicePressActive = voicePressActive,
                voiceCancelArmed = voiceCancelArmed,
                voiceDurationSeconds = voiceDurationSeconds,
                voiceCaptureStartedAtMillis = voiceCaptureStartedAtMillis,
                voiceController = voiceController,
                voiceTranscript = voiceTranscript,
                voiceReceivedTranscript = voiceReceivedTranscript,
                outgoingVoiceMessageId = outgoingVoiceMessageId,
                outgoingVoiceMessageAttachmentId = outgoingVoiceAttachmentId,
                outgoingVoiceLocalPath = outgoingVoiceLocalPath,
            )
        }
    }

}
