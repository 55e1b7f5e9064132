/*
 * Drives one hold-to-talk voice turn through Compose states that the caller owns and passes in. A
 * press checks the mode, the phase, any pending reply and the microphone permission, then sets the
 * phase to PREPARING and hands off to the caller's start callback; drags only flip the cancel flag
 * while a press is active. On release the turn is either dropped through the caller's resetTurn,
 * or committed: the audio is persisted, a user message is appended and saved, and an upload starts
 * whose result is posted back to patch that one attachment. resetVoiceTurnUi returns every shared
 * turn state to idle and closes the controller.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.content.ContextCompat
import java.security.MessageDigest

/**
 * The press on "按住说话" went down. Without the microphone permission it is asked for and the
 * press ends; otherwise the turn starts through startVoiceMessageAfterPermission.
 */
internal fun beginVoiceMessagePress(
    profile: AndroidChatProfile,
    voiceMessageControllerFactory: AndroidVoiceMessageControllerFactory,
    keyboardController: SoftwareKeyboardController?,
    composerMode: MutableState<AndroidChatComposerMode>,
    voicePhase: MutableState<AndroidVoiceMessagePhase>,
    voicePressActive: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    notice: MutableState<AndroidChatNotice?>,
    voiceCancelArmed: MutableState<Boolean>,
    composerStatus: MutableState<String?>,
    startVoiceMessageAfterPermission: () -> Unit,
    context: Context,
    audioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionAction: MutableState<AndroidChatAudioPermissionAction>,
) {
    // Presses are ignored outside voice mode, or while an earlier turn is in any phase but IDLE,
    // so two recordings cannot overlap.
    if (composerMode.value != AndroidChatComposerMode.VOICE_MESSAGE || voicePhase.value != AndroidVoiceMessagePhase.IDLE) return
    // While a reply is pending, the press only sets a status that names the profile and changes no
    // voice state.
    if (pending.value) {
        composerStatus.value = "${profile.displayName}还在回复，稍等一下再说。"
        return
    }
    keyboardController?.hide()
    // Clears any cancel arm left from an earlier drag, so a fresh press starts uncancelled.
    voiceCancelArmed.value = false
    // Permission path: it records VOICE_MESSAGE as the action that asked and marks the press
    // inactive, so the matching release returns at the first check in endVoiceMessagePress.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        permissionAction.value = AndroidChatAudioPermissionAction.VOICE_MESSAGE
        voicePressActive.value = false
        notice.value = AndroidChatNotice("需要麦克风权限", "允许使用麦克风后，再按住说话。")
        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // The phase becomes PREPARING before the callback runs, and endVoiceMessagePress commits only
    // in RECORDING, so a release before recording starts is dropped.
    voicePressActive.value = true
    voicePhase.value = AndroidVoiceMessagePhase.PREPARING
    composerStatus.value = "正在准备录音…"
    startVoiceMessageAfterPermission()
}

/** A move while holding: past the cancel line, releasing drops the recording. */
internal fun updateVoiceMessageDrag(
    voicePressActive: MutableState<Boolean>,
    voiceCancelArmed: MutableState<Boolean>,
    inCancelZone: Boolean,
) {
    // Moves after the press has ended, or after a denied permission, leave the flag untouched.
    if (!voicePressActive.value) return
    // It is set on every move, so dragging back out of the zone disarms it again.
    voiceCancelArmed.value = inCancelZone
}

/** Switches the composer between typing and holding to talk. */
internal fun toggleComposerMode(
    speechController: AndroidChatSpeechController,
    keyboardController: SoftwareKeyboardController?,
    voicePhase: MutableState<AndroidVoiceMessagePhase>,
    attachmentMenuPresented: MutableState<Boolean>,
    composerMode: MutableState<AndroidChatComposerMode>,
    pendingAttachments: MutableState<List<AndroidPendingChatAttachment>>,
    notice: MutableState<AndroidChatNotice?>,
    composerStatus: MutableState<String?>,
) {
    // Toggling is refused in any phase but IDLE, so the mode stays fixed for the whole turn.
    if (voicePhase.value != AndroidVoiceMessagePhase.IDLE) return
    val next = if (composerMode.value == AndroidChatComposerMode.TEXT) AndroidChatComposerMode.VOICE_MESSAGE else AndroidChatComposerMode.TEXT
    // Only the TEXT-to-voice direction is blocked by waiting attachments. The list is left as it
    // is, and switching back to text is always allowed here.
    if (next == AndroidChatComposerMode.VOICE_MESSAGE && pendingAttachments.value.isNotEmpty()) {
        notice.value = AndroidChatNotice("还有附件没发", "先发送或移除待发的附件，再按住说话。")
        return
    }
    // Any active speech input is stopped before the mode changes, and the status is cleared.
    if (speechController.isActive()) speechController.stop(null)
    keyboardController?.hide()
    attachmentMenuPresented.value = false
    composerMode.value = next
    composerStatus.value = null
}

/**
 * The press was released: a recording past the cancel line or shorter than the minimum is
 * dropped; otherwise it is committed, kept on the device, and shown as the user's voice bubble
 * while the reply is made.
 */
internal fun endVoiceMessagePress(
    voiceController: MutableState<AndroidVoiceMessageControlling?>,
    voicePressActive: MutableState<Boolean>,
    voiceCancelArmed: MutableState<Boolean>,
    voicePhase: MutableState<AndroidVoiceMessagePhase>,
    voiceCaptureStartedAtMillis: MutableState<Long>,
    voiceDurationSeconds: MutableDoubleState,
    composerStatus: MutableState<String?>,
    pending: MutableState<Boolean>,
    profile: AndroidChatProfile,
    voiceFileStore: AndroidVoiceMessageFileStore,
    messages: MutableState<List<AndroidChatMessage>>,
    store: ChatMessageStore,
    outgoingVoiceMessageId: MutableState<String?>,
    outgoingVoiceAttachmentId: MutableState<String?>,
    outgoingVoiceLocalPath: MutableState<String?>,
    mediaUploader: AndroidMediaUploading?,
    mainHandler: Handler,
    resetTurn: () -> Unit,
) {
    // A release with no matching accepted press returns here, for example after the permission
    // prompt or on a second release event.
    if (!voicePressActive.value) return
    voicePressActive.value = false
    val controller = voiceController.value
    // Elapsed time is in seconds. For example, a start at 10_000 ms and a release at 12_500 ms
    // give 2.5.
    val elapsed = (SystemClock.elapsedRealtime() - voiceCaptureStartedAtMillis.value) / 1_000.0
    // Any one of these drops the recording: no controller, cancel armed, recording not yet
    // started, or a duration that canCommit rejects.
    if (controller == null || voiceCancelArmed.value || voicePhase.value != AndroidVoiceMessagePhase.RECORDING ||
        !AndroidVoiceMessageContract.canCommit(elapsed)
    ) {
        controller?.cancel()
        resetTurn()
        // This reads the state after resetTurn has run. The short-recording status appears only
        // when the release was not a cancel and the phase is IDLE afterwards.
        if (!voiceCancelArmed.value && voicePhase.value == AndroidVoiceMessagePhase.IDLE) composerStatus.value = "说话时间太短了"
        return
    }
    // A null commit ends the turn with no message and no status.
    val recording = controller.commit() ?: run {
        resetTurn()
        return
    }
    voiceDurationSeconds.doubleValue = recording.durationSeconds
    // TRANSCRIBING plus pending blocks new presses and mode toggles until the turn is reset.
    voicePhase.value = AndroidVoiceMessagePhase.TRANSCRIBING
    pending.value = true
    composerStatus.value = "正在识别…"
    // The random message id also names the audio asset, which ties the stored file and the
    // attachment to this one bubble.
    val messageId = java.util.UUID.randomUUID().toString()
    val assetId = "audio-user-$messageId"
    // The file is written before the bubble is shown, and the path persist returns goes into the
    // attachment unchanged.
    val localPath = voiceFileStore.persist(profile.conversationId, assetId, recording.mimeType, recording.audioData)
    val attachment = makeVoiceMessageAttachment(
        id = assetId,
        data = recording.audioData,
        mimeType = recording.mimeType,
        durationSeconds = recording.durationSeconds,
        localPath = localPath,
        storageProvider = "user_voice_message",
        isPendingUpload = mediaUploader != null,
    )
    // These three values let later steps of the turn find the bubble, its attachment and its file;
    // resetVoiceTurnUi clears them.
    outgoingVoiceMessageId.value = messageId
    outgoingVoiceAttachmentId.value = assetId
    outgoingVoiceLocalPath.value = localPath
    // A new list is assigned instead of the old one being changed, so Compose sees the change; the
    // whole list is then saved.
    messages.value = messages.value + AndroidChatMessage(
        id = messageId,
        text = "语音消息",
        sender = AndroidChatSender.USER,
        attachments = listOf(attachment),
    )
    store.save(messages.value)
    uploadVoiceAttachment(mediaUploader, profile, mainHandler, store, messages, messageId, attachment, recording.audioData)
}

/** Puts the hold-to-talk state back to idle and lets go of the finished turn's controller. */
internal fun resetVoiceTurnUi(
    pending: MutableState<Boolean>,
    voicePhase: MutableState<AndroidVoiceMessagePhase>,
    voicePressActive: MutableState<Boolean>,
    voiceCancelArmed: MutableState<Boolean>,
    voiceDurationSeconds: MutableDoubleState,
    voiceCaptureStartedAtMillis: MutableState<Long>,
    voiceController: MutableState<AndroidVoiceMessageControlling?>,
    voiceTranscript: MutableState<String?>,
    voiceReceivedTranscript: MutableState<Boolean>,
    outgoingVoiceMessageId: MutableState<String?>,
    outgoingVoiceMessageAttachmentId: MutableState<String?>,
    outgoingVoiceLocalPath: MutableState<String?>,
) {
    pending.value = false
    voicePhase.value = AndroidVoiceMessagePhase.IDLE
    voicePressActive.value = false
    voiceCancelArmed.value = false
    voiceDurationSeconds.doubleValue = 0.0
    voiceCaptureStartedAtMillis.value = 0L
    // The controller is closed before its reference is cleared; when no turn ran, there is nothing
    // to close.
    voiceController.value?.close()
    voiceController.value = null
    voiceTranscript.value = null
    voiceReceivedTranscript.value = false
    outgoingVoiceMessageId.value = null
    outgoingVoiceMessageAttachmentId.value = null
    outgoingVoiceLocalPath.value = null
}

/** The audio attachment of a voice bubble, kept locally and marked for upload when one is possible. */
internal fun makeVoiceMessageAttachment(
    id: String,
    data: ByteArray,
    mimeType: String,
    durationSeconds: Double,
    localPath: String?,
    storageProvider: String,
    isPendingUpload: Boolean,
): AndroidChatAttachment = AndroidChatAttachment(
    assetId = id,
    kind = AndroidAttachmentKind.AUDIO,
    mimeType = mimeType,
    byteSize = data.size,
    sha256 = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) },
    durationSeconds = durationSeconds,
    localPath = localPath,
    uploadStatus = if (isPendingUpload) AndroidAttachmentUploadStatus.PENDING_UPLOAD else AndroidAttachmentUploadStatus.LOCAL_ONLY,
    source = storageProvider,
    audioKind = "voice_message",
)

/** Uploads a voice bubble's audio so the conversation keeps it beyond this device. */
internal fun uploadVoiceAttachment(
    mediaUploader: AndroidMediaUploading?,
    profile: AndroidChatProfile,
    mainHandler: Handler,
    store: ChatMessageStore,
    messages: MutableState<List<AndroidChatMessage>>,
    messageId: String,
    attachment: AndroidChatAttachment,
    data: ByteArray,
) {
    // Without an uploader the attachment stays as built, LOCAL_ONLY, and nothing is sent.
    val uploader = mediaUploader ?: return
    // The state update is posted to mainHandler, so the list is changed on the handler's thread
    // whichever thread runs the callback.
    uploader.upload(profile.conversationId, attachment, data, Build.MODEL) { outcome ->
        mainHandler.post {
            // On success the attachment returned by the uploader is used; on failure the local one
            // is kept but marked FAILED.
            val updated = when (outcome) {
                is AndroidMediaUploadOutcome.Uploaded -> outcome.attachment
                is AndroidMediaUploadOutcome.Failure -> attachment.copy(uploadStatus = AndroidAttachmentUploadStatus.FAILED)
            }
            // Only the matching asset of the matching message is replaced, so messages added
            // during the upload are kept. A message removed in the meantime is simply not matched.
            messages.value = messages.value.map { message ->
                if (message.id != messageId) message
                else message.copy(attachments = message.attachments.map { if (it.assetId == attachment.assetId) updated else it })
            }
            // The patched list is saved so that the new upload status is stored as well.
            store.save(messages.value)
        }
    }
}
