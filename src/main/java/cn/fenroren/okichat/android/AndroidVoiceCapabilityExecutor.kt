/*
 * Turns voice-turn capability actions from the server into chat messages, notebook entries and
 * progress events. Each action goes through `execute`. There it is deduplicated by trimmed id,
 * checked by `AndroidVoiceCapabilityActionContract`, and routed by type to one handler. Image and
 * music handlers first write a placeholder message whose id comes from the action id. The worker's
 * result or failure later overwrites that same message. Worker callbacks and archive jobs post
 * their store writes and events back to `mainHandler`. Attachment copying runs on
 * `archiveExecutor`, so a result reaches the chat only after two thread hops.
 */
package cn.fenroren.okichat.android

import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets

/**
 * Owns a per-instance set of handled action ids, so each instance deduplicates only what it has
 * seen. `mainHandler` defaults to the main looper and `archiveExecutor` to the pool shared by
 * every instance. Either can be replaced, for example with an inline executor, and every callback
 * below then runs on what they provide. `onContinuityChanged` fires after every successful chat or
 * notebook write, and `onSessionInvalidated` fires on the terminal auth codes.
 */
internal class AndroidVoiceCapabilityExecutor(
    private val profile: AndroidChatProfile,
    private val conversationStore: ChatMessageStore,
    private val notebook: AndroidChatNotebookDependencies,
    private val imageWorker: AndroidImageWorkerServing,
    private val documentWriter: AndroidDocumentWriting,
    private val deviceName: String,
    private val onSessionInvalidated: () -> Unit,
    private val onContinuityChanged: () -> Unit = {},
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val archiveExecutor: Executor = sharedArchiveExecutor,
    musicWorker: AndroidMusicJobServing? = null
) {
    // When null, music-generation actions still write their placeholder and then replace it with a
    // MUSIC_WORKER_UNAVAILABLE failure. `music.play` does not use the worker.
    private val musicWorker: AndroidMusicJobServing? = musicWorker
    // Holds trimmed action ids for the life of this executor. An id is recorded before validation
    // and before the handler runs. So an action that was rejected or failed is never retried under
    // the same id; a repeat is dropped without any event.
    private val handledActionIds = mutableSetOf<String>()

    /**
     * Deterministic per profile, conversation and action, so a placeholder message
     * and its later result or failure message share one id and replace each other.
     */
    private fun placeholderId(actionId: String): String = UUID
        .nameUUIDFromBytes(
            "voice-capability:${profile.profileId}:${profile.conversationId}:$actionId"
                .toByteArray(Charsets.UTF_8)
        )
        .toString()

    /**
     * Run the voice-turn capability actions. Each action is gated by client-side
     * dedup (per actionId) and concrete-shape validation before it reaches the worker.
     */
    fun execute(
        actions: List<AndroidServerCapabilityAction>,
        channel: String,
        onEvent: (AndroidVoiceCapabilityEvent) -> Unit
    ) {
        // Actions are handled in list order, one at a time. Only the dispatch is synchronous:
        // image, document and music results arrive later through `onEvent`. Several actions can
        // therefore be in flight at once.
        actions.forEach { action ->
            val rawActionId = action.actionId
            // Trimming makes " a1" and "a1" count as one action.
            val trimmedActionId = rawActionId?.trim().orEmpty()
            // A null or blank id is skipped without a FAILED event. `add` returns false for an id
            // already seen, which drops duplicates in the same batch as well as across calls.
            if (trimmedActionId.isEmpty() || !handledActionIds.add(trimmedActionId)) return@forEach

            // A non-null reason becomes the `resultText` of a FAILED event, and the action never
            // reaches a worker.
            val rejectionReason = AndroidVoiceCapabilityActionContract.rejectionReason(action)
            if (rejectionReason != null) {
                onEvent(failedEvent(action, rejectionReason))
                return@forEach
            }

            // A type not listed here produces no event and no message, but its id still stays in
            // `handledActionIds`.
            when (action.type) {
                "reminder.set" ->
                    executeReminder(action, onEvent)

                "create_image.generate",
                "edit_image.edit",
                "oki_selfie.capture" ->
                    executeImage(action, channel, onEvent)

                "write_doc.generate" ->
                    executeDocument(action, onEvent)

                "create_music.generate",
                "music.generate" ->
                    executeMusic(action, channel, onEvent)

                "music.play" ->
                    executeMusicPlay(action, onEvent)

                "look_world.save_frame" ->
                    archiveLookWorldFrame(action, onEvent)
            }
        }
    }

    private fun executeReminder(
        action: AndroidServerCapabilityAction,
        onEvent: (AndroidVoiceCapabilityEvent) -> Unit
    ) {
        // `execute` has already dropped null and blank ids, so this check passes. The untrimmed id
        // is used from here on, both for the reminder and for message ids.
        val actionId = requireNotNull(action.actionId)
        val outcome = AndroidServerReminderActionContract.execute(
            action = action,
            fallbackActionId = actionId,
            accountId = notebook.accountId,
            profile = profile,
            store = notebook.store,
            scheduler = notebook.reminderScheduler,
            conversationStore = conversationStore
        )
        // A Scheduled outcome with `alreadyHandled` set still counts as COMPLETED, only with
        // different text. Only Scheduled triggers a continuity notification, because the reminder
        // contract may have written to the stores.
        when (outcome) {
            is AndroidServerReminderOutcome.Scheduled -> {
                notifyContinuityChanged()
                onEvent(
                    AndroidVoiceCapabilityEvent(
                        actionId = actionId,
                        type = action.type,
                        stage = AndroidVoiceCapabilityStage.COMPLETED,
                        text = if (outcome.alreadyHandled) "提醒已经处理" else "提醒已创建",
                        resultText = outcome.item.body,
                        notificationPermissionRequired = outcome.notificationPermissionRequired
                    )
                )
            }

            is AndroidServerReminderOutcome.Failure -> {
                // The failure message id is derived from "failure:" plus the action id. So it
                // never overwrites a placeholder for the same action, and a repeat of the same
                // failure replaces the earlier one instead of stacking.
                appendFailure(
                    actionId = actionId,
                    text = "提醒没有成功创建 · ${outcome.code}"
                )
                onEvent(failedEvent(action, outcome.code))
            }
        }
    }

    private fun executeImage(
        action: AndroidServerCapabilityAction,
        channel: String,
        onEvent: (AndroidVoiceCapabilityEvent) -> Unit
    ) {
        // Every later step keys on this id: the placeholder, the failure message and the final
        // result all share `placeholderId(actionId)`.
        val actionId = requireNotNull(action.actionId)
        val placeholderId = placeholderId(actionId)
        // The else branch is unreachable through `execute`, which sends only the three listed
        // types here.
        val placeholderText = when (action.type) {
            "create_image.generate" -> "正在生成图片…"
            "edit_image.edit" -> "正在修改图片…"
            "oki_selfie.capture" -> "正在拍照…"
            else -> "正在生成图片…"
        }
        val placeholder = AndroidChatMessage(
            id = placeholderId,
            text = placeholderText,
            sender = AndroidChatSender.OKI,
            source = "${channel}_image_processing"
        )
        // If the placeholder cannot be saved, the worker is never called. This stops a result from
        // arriving for a message the chat never showed.
        if (!replaceOrAppend(placeholder)) {
            onEvent(failedEvent(action, "VOICE_CAPABILITY_CHAT_SAVE_FAILED"))
            return
        }
        onEvent(
            AndroidVoiceCapabilityEvent(
                actionId = actionId,
                type = action.type,
                stage = AndroidVoiceCapabilityStage.PROCESSING,
                text = placeholderText
            )
        )
        // The history is loaded after the placeholder is saved, so the worker's history already
        // contains the "processing" bubble.
        val localHint = AndroidVoiceCapabilityActionContract.localText(action)
        val snapshot = conversationStore.load()
        imageWorker.execute(
            action = action,
            fallbackActionId = actionId,
            triggerText = localHint,
            profile = profile,
            history = snapshot,
            deviceName = deviceName
        ) { outcome ->
            when (outcome) {
                is AndroidImageWorkerOutcome.Failure -> mainHandler.post {
                    // The session callback runs before the failure message is written, in the same
                    // main-thread post.
                    if (outcome.code in TERMINAL_AUTH_CODES) onSessionInvalidated()
                    // Overwrites the placeholder in place with a SYSTEM message. The bubble keeps
                    // its position but changes sender and text. The save result is ignored here;
                    // the FAILED event is sent either way.
                    replaceOrAppend(
                        AndroidChatMessage(
                            id = placeholderId,
                            text = "图片暂未完成 · ${outcome.code}",
                            sender = AndroidChatSender.SYSTEM,
                            source = "${channel}_image_failed"
                        )
                    )
                    onEvent(failedEvent(action, outcome.code))
                }

                is AndroidImageWorkerOutcome.Success -> {
                    // Copy binary attachments off the main thread so large photos / audio
                    // do not freeze the UI. The result message is then committed back on
                    // main; an attachment that fails to archive falls back to the
                    // original attachment rather than dropping the bubble.
                    archiveExecutor.execute {
                        // `archive` returns null on failure, and the original attachment is kept
                        // in its place. For example, if two attachments are returned and the
                        // second fails, the list is [archived1, original2].
                        val archived = outcome.message.attachments.map { attachment ->
                            AndroidAttachmentArchiveContract.archive(attachment, notebook.fileStore)
                                ?: attachment
                        }
                        mainHandler.post {
                            val realized = outcome.message.copy(
                                id = placeholderId,
                                attachments = archived,
                                source = "${channel}_image_result"
                            )
                            // Only attachments that `fileStore` resolves to an existing file it
                            // owns go to the notebook. Fallback originals are shown in the message
                            // but are neither persisted as notebook files nor deleted on rollback.
                            val ownedAttachments = archived.filter { attachment ->
                                notebook.fileStore.resolveOwned(attachment.localPath)?.isFile == true
                            }
                            // Writes the result under the placeholder id, so a successful save
                            // replaces the "processing" bubble with the real image message.
                            val saved = persistGeneratedMessage(
                                message = realized,
                                attachments = ownedAttachments,
                                source = AndroidNotebookSource.OKI_GENERATED
                            )
                            // On a failed save, the owned copies made above are deleted so no
                            // orphan files remain. The event then reports a storage failure, not
                            // the worker's outcome.
                            if (!saved) {
                                ownedAttachments.forEach { attachment ->
                                    notebook.fileStore.deleteOwned(attachment.localPath)
                                }
                                onEvent(failedEvent(action, "VOICE_CAPABILITY_STORAGE_FAILED"))
                                return@post
                            }
                            onEvent(
                                AndroidVoiceCapabilityEvent(
                                    actionId = actionId,
                                    type = action.type,
                                    stage = AndroidVoiceCapabilityStage.COMPLETED,
                                    text = when (action.type) {
                                        "edit_image.edit" -> "图片已修改"
                                        "oki_selfie.capture" -> "照片已生成"
                                        else -> "图片已生成"
                                    },
                                    resultText = realized.text,
                                    resultAttachment = archived.firstOrNull {
                                        // Chosen from `archived`, not `ownedAttachments`, so the
                                        // event may carry an unarchived original when archiving
                                        // fell back.
                                        it.kind == AndroidAttachmentKind.IMAGE
                                    }
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    // Unlike image and music, no placeholder message is written. The PROCESSING event is the only
    // sign of progress until the archive finishes.
    private fun archiveLookWorldFrame(
        action: AndroidServerCapabilityAction,
        onEvent: (AndroidVoiceCapabilityEvent) -> Unit
    ) {
        val actionId = requireNotNull(action.actionId)
        onEvent(
            AndroidVoiceCapabilityEvent(
                actionId = actionId,
                type = action.type,
                stage = AndroidVoiceCapabilityStage.PROCESSING,
                text = "正在保存画面…"
            )
        )
        // Built entirely from the action's reference fields; `requireNotNull` throws if the asset
        // id, sha256 or remote url is missing. The mime type defaults to image/jpeg, the hash is
        // lowercased and the byte size is recorded as 0.
        val attachment = AndroidChatAttachment(
            assetId = requireNotNull(action.referenceAssetId),
            kind = AndroidAttachmentKind.IMAGE,
            mimeType = action.referenceMimeType ?: "image/jpeg",
            byteSize = 0,
            sha256 = requireNotNull(action.referenceSha256).lowercase(),
            remoteUrl = requireNotNull(action.referenceRemoteUrl),
            uploadStatus = AndroidAttachmentUploadStatus.UPLOADED,
            source = action.referenceSource
        )
        // The archive copy runs off the main thread. Its result, null or not, is handled back on
        // `mainHandler`.
        archiveExecutor.execute {
            val archived = AndroidAttachmentArchiveContract.archive(attachment, notebook.fileStore)
            mainHandler.post {
                // There is no fallback to the remote attachment here. A failed archive ends with
                // IMAGE_ARCHIVE_FAILED and writes nothing to the chat.
                if (archived == null) {
                    onEvent(failedEvent(action, "IMAGE_ARCHIVE_FAILED"))
                    return@post
                }
                val message = AndroidChatMessage(
                    id = placeholderId(actionId),
                    text = "已保存这张画面",
                    sender = AndroidChatSender.OKI,
                    attachments = listOf(archived),
                    source = "tool_save_look_world_frame"
                )
                // Recorded as USER_EXPLICIT, not OKI_GENERATED, because the user asked to save
                // this frame.
                val saved = persistGeneratedMessage(
                    message = message,
                    attachments = listOf(archived),
                    source = AndroidNotebookSource.USER_EXPLICIT
                )
                // Deletes the single archived copy when the message and notebook write fails.
                if (!saved) {
                    notebook.fileStore.deleteOwned(archived.localPath)
                    onEvent(failedEvent(action, "VOICE_CAPABILITY_STORAGE_FAILED"))
                    return@post
                }
                onEvent(
                    AndroidVoiceCapabilityEvent(
                        actionId = actionId,
                        type = action.type,
                        stage = AndroidVoiceCapabilityStage.COMPLETED,
                        text = "画面已保存",
                        resultText = message.text,
                        resultAttachment = archived
                    )
                )
            }
        }
    }

    private fun executeDocument(
        action: AndroidServerCapabilityAction,
        onEvent: (AndroidVoiceCapabilityEvent) -> Unit
    ) {
        val actionId = requireNotNull(action.actionId)
        // Throws if the instruction is null. The trimmed text feeds both the writer and the
        // source-context selection.
        val instruction = requireNotNull(action.instruction).trim()
        // `recentSourceContext` uses the action id as the anchor message id, drawn from the
        // conversation as it is loaded at this moment.
        documentWriter.write(
            instruction = instruction,
            sourceContext = AndroidDocumentWriteContract.recentSourceContext(
                messages = conversationStore.load(),
                anchorUserMessageId = actionId,
                instruction = instruction
            ),
            profile = profile,
            deviceName = deviceName
        ) { completion ->
            mainHandler.post {
                // Checked before the outcome is mapped, so a terminal auth failure invalidates the
                // session and then still goes down the normal failure path below.
                if ((completion as? AndroidDocumentWriteOutcome.Failure)
                        ?.code in TERMINAL_AUTH_CODES
                ) {
                    onSessionInvalidated()
                }
                // Folds a writer failure into an artifact Failure. Writer failures and
                // file-persistence failures then share one failure branch.
                when (
                    val outcome = when (completion) {
                        is AndroidDocumentWriteOutcome.Success -> AndroidDocumentWriteContract.persist(
                            actionId = actionId,
                            profileId = profile.profileId,
                            title = completion.title,
                            content = completion.content,
                            fileStore = notebook.fileStore
                        )

                        is AndroidDocumentWriteOutcome.Failure ->
                            AndroidDocumentWriteArtifactOutcome.Failure(completion.code)
                    }
                ) {
                    is AndroidDocumentWriteArtifactOutcome.Success -> {
                        // `persist` has already written the document file. If the chat and
                        // notebook save fails, that file is removed before the storage failure is
                        // reported.
                        if (!persistGeneratedMessage(
                                message = outcome.message,
                                attachments = listOf(outcome.attachment),
                                source = AndroidNotebookSource.OKI_GENERATED
                            )
                        ) {
                            notebook.fileStore.deleteOwned(outcome.attachment.localPath)
                            onEvent(failedEvent(action, "VOICE_CAPABILITY_STORAGE_FAILED"))
                            return@post
                        }
                        onEvent(
                            AndroidVoiceCapabilityEvent(
                                actionId = actionId,
                                type = action.type,
                                stage = AndroidVoiceCapabilityStage.COMPLETED,
                                text = "文档已生成",
                                resultText = outcome.message.text,
                                resultAttachment = outcome.attachment
                            )
                        )
                    }

                    is AndroidDocumentWriteArtifactOutcome.Failure -> {
                        // No placeholder exists for documents, so this writes or replaces the
                        // message that `failureMessage` builds for the code.
                        replaceOrAppend(AndroidDocumentWriteContract.failureMessage(outcome.code))
                        onEvent(failedEvent(action, outcome.code))
                    }
                }
            }
        }
    }

    private fun executeMusic(
        action: AndroidServerCapabilityAction,
        channel: String,
        onEvent: (AndroidVoiceCapabilityEvent) -> Unit
    ) {
        val actionId = requireNotNull(action.actionId)
        val placeholderId = placeholderId(actionId)
        // Only the environment_sfx and animal_sfx pipelines use the sound-effect wording. Any
        // other pipeline, including null, is treated as music.
        val isSfx = action.pipeline in setOf("environment_sfx", "animal_sfx")
        val placeholderText = if (isSfx) "正在制作音效…" else "正在制作音乐…"
        // The source is fixed to "tool_small_music" whatever the channel. Only the final result's
        // source includes the channel.
        val placeholder = AndroidChatMessage(
            id = placeholderId,
            text = placeholderText,
            sender = AndroidChatSender.OKI,
            source = "tool_small_music"
        )
        // As with images, a placeholder that cannot be saved stops the action before the worker is
        // contacted.
        if (!replaceOrAppend(placeholder)) {
            onEvent(failedEvent(action, "VOICE_CAPABILITY_CHAT_SAVE_FAILED"))
            return
        }
        // A blank or whitespace-only title becomes null, so the event carries no result text
        // rather than an empty string.
        onEvent(
            AndroidVoiceCapabilityEvent(
                actionId = actionId,
                type = action.type,
                stage = AndroidVoiceCapabilityStage.PROCESSING,
                text = placeholderText,
                resultText = action.title?.trim()?.takeIf(String::isNotEmpty)
            )
        )

        // Runs after the PROCESSING event, so listeners see PROCESSING followed by FAILED.
        val worker = musicWorker ?: run {
            replaceOrAppend(
                AndroidChatMessage(
                    id = placeholderId,
                    text = "音乐服务暂未连接 · MUSIC_WORKER_UNAVAILABLE",
                    sender = AndroidChatSender.SYSTEM,
                    source = "tool_small_music_failed"
                )
            )
            onEvent(failedEvent(action, "MUSIC_WORKER_UNAVAILABLE"))
            return
        }

        // `onSubmissionAccepted` posts a second PROCESSING event with queue wording. Listeners can
        // get two PROCESSING events for one action before its final one.
        worker.execute(
            action = action,
            fallbackActionId = actionId,
            triggerText = AndroidVoiceCapabilityActionContract.localText(action),
            profile = profile,
            deviceName = deviceName,
            onSubmissionAccepted = {
                mainHandler.post {
                    onEvent(
                        AndroidVoiceCapabilityEvent(
                            actionId = actionId,
                            type = action.type,
                            stage = AndroidVoiceCapabilityStage.PROCESSING,
                            text = if (isSfx) "音效排队中，制作马上开始…" else "音乐排队中，制作马上开始…",
                            resultText = action.title?.trim()?.takeIf(String::isNotEmpty)
                        )
                    )
                }
            }
        ) { outcome ->
            when (outcome) {
                is AndroidMusicJobOutcome.Failure -> mainHandler.post {
                    if (outcome.code in TERMINAL_AUTH_CODES) onSessionInvalidated()
                    // A non-blank worker message is shown as is. Otherwise the text falls back to
                    // the generic line with the code, for example "音乐暂未完成 · TIMEOUT".
                    val text = outcome.message?.takeIf(String::isNotBlank)
                        ?: "音乐暂未完成 · ${outcome.code}"
                    replaceOrAppend(
                        AndroidChatMessage(
                            id = placeholderId,
                            text = text,
                            sender = AndroidChatSender.SYSTEM,
                            source = "tool_small_music_failed"
                        )
                    )
                    onEvent(failedEvent(action, outcome.code))
                }

                is AndroidMusicJobOutcome.Success -> archiveExecutor.execute {
                    // Falls back per attachment exactly as in the image path, keeping the original
                    // when `archive` returns null.
                    val archived = outcome.message.attachments.map { attachment ->
                        AndroidAttachmentArchiveContract.archive(attachment, notebook.fileStore)
                            ?: attachment
                    }
                    mainHandler.post {
                        val result = outcome.message.copy(
                            id = placeholderId,
                            attachments = archived,
                            source = "${channel}_music_result"
                        )
                        // Every archived entry is passed to the notebook, not only owned files.
                        // Unlike the image path, no copies are deleted when the save fails.
                        val saved = persistGeneratedMessage(
                            message = result,
                            attachments = archived,
                            source = AndroidNotebookSource.OKI_GENERATED
                        )
                        if (!saved) {
                            onEvent(failedEvent(action, "VOICE_CAPABILITY_STORAGE_FAILED"))
                            return@post
                        }
                        // The optional announcement is written only after the result message is
                        // saved. It gets its own message id, so it does not overwrite the result.
                        outcome.announcement?.let(::replaceOrAppend)
                        // The requested title wins over the generated message text. The attachment
                        // is the first AUDIO entry, which may be an unarchived original.
                        onEvent(
                            AndroidVoiceCapabilityEvent(
                                actionId = actionId,
                                type = action.type,
                                stage = AndroidVoiceCapabilityStage.COMPLETED,
                                text = if (isSfx) "音效已生成" else "音乐已生成",
                                resultText = action.title?.trim()?.takeIf(String::isNotEmpty)
                                    ?: result.text,
                                resultAttachment = archived.firstOrNull {
                                    it.kind == AndroidAttachmentKind.AUDIO
                                }
                            )
                        )
                    }
                }
            }
        }
    }

    private fun executeMusicPlay(
        action: AndroidServerCapabilityAction,
        onEvent: (AndroidVoiceCapabilityEvent) -> Unit
    ) {
        val actionId = requireNotNull(action.actionId)
        // An empty query means "any track". The search then degenerates to the newest audio
        // attachment.
        val query = action.title?.trim().orEmpty()
        val snapshot = conversationStore.load()
        // Messages are searched newest first, in three tiers. First comes the newest audio whose
        // message text or display name contains the query, ignoring case. Next is the newest audio
        // of any name, then an attachment built from `referenceRemoteUrl`. Example: with messages
        // [A "rain song", B "other"], both audio, and query "Rain", B is checked first and fails,
        // so A is chosen. With query "snow", nothing matches and B wins as newest.
        val attachment = snapshot.asReversed().firstNotNullOfOrNull { message ->
            message.attachments.firstOrNull { candidate ->
                candidate.kind == AndroidAttachmentKind.AUDIO &&
                    (
                        query.isEmpty() ||
                            message.text.contains(query, ignoreCase = true) ||
                            candidate.localDisplayName?.contains(query, ignoreCase = true) == true
                    )
            }
        } ?: snapshot.asReversed().firstNotNullOfOrNull { message ->
            message.attachments.firstOrNull { candidate ->
                candidate.kind == AndroidAttachmentKind.AUDIO
            }
        } ?: action.referenceRemoteUrl
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { remoteUrl ->
                AndroidChatAttachment(
                    assetId = action.referenceAssetId?.takeIf { it.isNotBlank() } ?: "voice-music-$actionId",
                    kind = AndroidAttachmentKind.AUDIO,
                    mimeType = action.referenceMimeType ?: "audio/mpeg",
                    byteSize = 0,
                    sha256 = action.referenceSha256
                        ?.takeIf { it.length == 64 }
                        ?: "0".repeat(64),
                    localDisplayName = query.ifEmpty { "专属音乐" },
                    remoteUrl = remoteUrl,
                    uploadStatus = AndroidAttachmentUploadStatus.UPLOADED,
                    source = "voice_call_music_play",
                    autoplayPolicy = "autoplay_after_announcement"
                )
            }
        // Reached only when the chat has no audio at all and no usable remote url is given.
        if (attachment == null) {
            onEvent(failedEvent(action, "MUSIC_TRACK_NOT_FOUND"))
            return
        }
        // Playback writes nothing to the chat or notebook; the event alone carries the track. The
        // autoplay policy is forced on the copy even when the track came from an older message.
        onEvent(
            AndroidVoiceCapabilityEvent(
                actionId = actionId,
                type = action.type,
                stage = AndroidVoiceCapabilityStage.COMPLETED,
                text = if (query.isEmpty()) "正在播放音乐" else "正在播放《$query》",
                resultText = attachment.localDisplayName ?: "通话内音乐回放",
                resultAttachment = attachment.copy(
                    autoplayPolicy = "autoplay_after_announcement"
                )
            )
        )
    }

    private fun appendFailure(actionId: String, text: String) {
        replaceOrAppend(
            AndroidChatMessage(
                id = placeholderId("failure:$actionId"),
                text = text,
                sender = AndroidChatSender.SYSTEM,
                source = "voice_capability_failed"
            )
        )
    }

    // Loads, modifies and saves the whole message list. It is not atomic with other writers of
    // `conversationStore`.
    private fun replaceOrAppend(message: AndroidChatMessage): Boolean {
        val snapshot = conversationStore.load()
        // A matching id is replaced where it sits and other messages keep their order. A new id is
        // appended at the end. For example, with [m1, p] and p replaced, the list becomes [m1,
        // p'], not [m1, p, p'].
        val nextMessages = if (snapshot.any { it.id == message.id }) {
            snapshot.map { existing -> if (existing.id == message.id) message else existing }
        } else {
            snapshot + message
        }
        // A failed save returns false before any flush or continuity notice. Callers use this to
        // abort or to report a storage failure.
        if (!conversationStore.save(nextMessages)) return false
        // For the encrypted store, queued writes are flushed synchronously on the calling thread.
        // The save is then on disk before events announce it.
        if (conversationStore is AndroidEncryptedChatStore) {
            AndroidEncryptedChatStore.flushPendingWritesSync()
        }
        notifyContinuityChanged()
        return true
    }

    // Writes the message and its attachments to the conversation and notebook through the
    // persistence contract. The continuity listener is notified only when that write reports
    // success.
    private fun persistGeneratedMessage(
        message: AndroidChatMessage,
        attachments: List<AndroidChatAttachment>,
        source: AndroidNotebookSource
    ): Boolean {
        val saved = AndroidVoiceCapabilityPersistenceContract.persistGeneratedMessage(
            profileId = profile.profileId,
            message = message,
            attachments = attachments,
            source = source,
            conversationStore = conversationStore,
            notebookStore = notebook.store
        )
        if (saved) notifyContinuityChanged()
        return saved
    }

    private fun notifyContinuityChanged() {
        // Always posted, even when already on the main thread. The listener therefore runs after
        // the current post finishes, not inside it.
        mainHandler.post { onContinuityChanged() }
    }

    // `resultText` carries the machine code and `text` a short line picked by action type. Every
    // type not listed, including the image types and look_world.save_frame, gets the image wording
    // "图片没有完成".
    private fun failedEvent(
        action: AndroidServerCapabilityAction,
        code: String
    ): AndroidVoiceCapabilityEvent =
        AndroidVoiceCapabilityEvent(
            actionId = action.actionId.orEmpty(),
            type = action.type,
            stage = AndroidVoiceCapabilityStage.FAILED,
            text = when (action.type) {
                "create_music.generate" -> "音乐没有完成"
                "music.play" -> "音乐没有完成"
                "reminder.set" -> "提醒没有创建"
                "music.generate" -> "音乐没有完成"
                "write_doc.generate" -> "文档没有生成"
                else -> "图片没有完成"
            },
            resultText = code
        )

    /**
     * Shared across every `AndroidVoiceCapabilityExecutor`: a single cached pool of
     * daemon threads keeps archive work off the main thread.
     */
    private companion object {
        // A cached pool grows threads on demand and reuses idle ones. The daemon flag means
        // pending archive jobs never keep the process alive.
        private val sharedArchiveExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "oki-attachment-archive").apply { isDaemon = true }
        }

        // Image, document and music failures with these codes call `onSessionInvalidated`.
        // Reminder failures are not checked against this set.
        private val TERMINAL_AUTH_CODES = setOf(
            "DEVICE_AUTH_MISSING",
            "DEVICE_BINDING_REVOKED",
            "ACCOUNT_SESSION_REPLACED"
        )
    }
}
