/*
 * Builds and reconciles a profile's notebook items. remoteEventId hashes profile and trimmed
 * content into a stable event id, which matchingLocalEventIds recomputes to find local copies of a
 * remote event. mergeServerEvents treats server events as authoritative but keeps local events the
 * server does not know. visibleItems filters by kind or chat origin, and attachmentItems turns
 * chat attachments into image or document items, with results sorted newest first.
 */
package cn.fenroren.okichat.android

import java.security.MessageDigest

object AndroidNotebookContract {
    const val MAX_EVENT_ITEMS = 30
    const val MAX_ACTIVE_TASK_ITEMS = 8
    const val MAX_TEXT_LENGTH = 2_000

    /**
     * Returns null for a blank profile or blank content. Otherwise it hashes
     * "profileId|trimmedContent" with SHA-256 and keeps the first 32 hex characters, so content
     * differing only in surrounding whitespace yields the same id.
     */
    fun remoteEventId(profileId: String, content: String): String? {
        val normalized = content.trim()
        return if (profileId.isBlank() || normalized.isEmpty()) {
            null
        } else {
            val payload = "$profileId|$normalized"
            "event_${sha256(payload.toByteArray()).take(32)}"
        }
    }

    fun visibleItems(
        items: List<AndroidNotebookItem>,
        filter: AndroidNotebookFilter,
    ): List<AndroidNotebookItem> {
        return items.filter { item ->
            when (filter) {
                AndroidNotebookFilter.IMAGE -> item.kind == AndroidNotebookKind.IMAGE
                AndroidNotebookFilter.DOCUMENT -> item.kind == AndroidNotebookKind.DOCUMENT
                AndroidNotebookFilter.EVENT -> item.kind == AndroidNotebookKind.EVENT
                AndroidNotebookFilter.TASK -> item.kind == AndroidNotebookKind.TASK
                // The chat view keeps any item tied to a message or created explicitly by the user
                // or by Oki, whatever its kind.
                AndroidNotebookFilter.CHAT -> {
                    item.messageId != null ||
                        item.source == AndroidNotebookSource.USER_EXPLICIT ||
                        item.source == AndroidNotebookSource.OKI_GENERATED
                }
            }
        }.sortedByDescending { it.createdAtEpochMillis }
    }

    fun mergeServerEvents(
        localItems: List<AndroidNotebookItem>,
        profileId: String,
        serverEvents: List<AndroidServerNotebookEvent>,
    ): List<AndroidNotebookItem> {
        // With no server events, local events are kept unchanged rather than dropped.
        if (serverEvents.isEmpty()) return localItems.sortedByDescending { it.createdAtEpochMillis }
        val nonEvents = localItems.filter { it.kind != AndroidNotebookKind.EVENT }
        val serverIds = serverEvents.map { it.id }.toSet()
        val serverContentKeys = serverEvents
            .map { event -> event.content.trim() }
            .toSet()
        // A local event survives only if the server has neither its remote id nor its trimmed
        // title as content; for example, a local event titled " Lunch " is dropped when the server
        // holds "Lunch".
        val unsyncedEvents = localItems.filter { item ->
            item.kind == AndroidNotebookKind.EVENT &&
                item.remoteId !in serverIds &&
                item.title.trim() !in serverContentKeys
        }
        // Server events become items with id "server-<id>". Only source "oki_autonomous" maps to
        // OKI_GENERATED, and every other value maps to USER_EXPLICIT.
        val authoritativeEvents = serverEvents.map { event ->
            AndroidNotebookItem(
                id = "server-${event.id}",
                profileId = profileId,
                kind = AndroidNotebookKind.EVENT,
                title = event.content,
                body = event.content,
                source = if (event.source == "oki_autonomous") {
                    AndroidNotebookSource.OKI_GENERATED
                } else {
                    AndroidNotebookSource.USER_EXPLICIT
                },
                createdAtEpochMillis = event.createdAtEpochMillis,
                remoteId = event.id,
            )
        }
        return (nonEvents + authoritativeEvents + unsyncedEvents).sortedByDescending { it.createdAtEpochMillis }
    }

    fun attachmentItems(
        profileId: String,
        message: AndroidChatMessage,
        attachments: List<AndroidChatAttachment>,
        source: AndroidNotebookSource = AndroidNotebookSource.USER_UPLOAD,
    ): List<AndroidNotebookItem> {
        return attachments.mapNotNull { attachment ->
            val kind = when (attachment.kind) {
                AndroidAttachmentKind.IMAGE -> AndroidNotebookKind.IMAGE
                AndroidAttachmentKind.LONG_TEXT -> AndroidNotebookKind.DOCUMENT
                // Audio attachments produce no notebook item.
                AndroidAttachmentKind.AUDIO -> return@mapNotNull null
            }
            val fallbackTitle = if (kind == AndroidNotebookKind.IMAGE) "照片" else "文档"
            AndroidNotebookItem(
                id = "attachment-${attachment.assetId}",
                profileId = profileId,
                kind = kind,
                title = attachment.localDisplayName?.trim()?.takeIf(String::isNotEmpty) ?: fallbackTitle,
                body = if (kind == AndroidNotebookKind.IMAGE) "用户发送的图片" else attachment.mimeType,
                source = source,
                createdAtEpochMillis = message.timestampEpochMillis,
                messageId = message.id,
                assetId = attachment.assetId,
                localPath = attachment.localPath,
                mimeType = attachment.mimeType,
                byteSize = attachment.byteSize,
                remoteUrl = attachment.remoteUrl,
            )
        }
    }

    /**
     * Matches either by stored remote id or by recomputing remoteEventId from the title, so events
     * that were never synced are still found; duplicate ids are collapsed.
     */
    fun matchingLocalEventIds(
        items: List<AndroidNotebookItem>,
        profileId: String,
        remoteId: String,
    ): List<String> = items.filter { item ->
        item.kind == AndroidNotebookKind.EVENT &&
            item.profileId == profileId &&
            (item.remoteId == remoteId || remoteEventId(profileId, item.title) == remoteId)
    }.map { it.id }.distinct()

    /**
     * Each byte becomes two lowercase hex digits, giving a 64-character string.
     */
    private fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(data)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
}
