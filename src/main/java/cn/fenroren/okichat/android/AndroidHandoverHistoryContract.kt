/*
 * Turns local chat messages into handover-history messages for migration, keeping their order and
 * dropping those that fail the eligibility checks. One pass tracks the latest user message so the
 * next OKI reply can share its turn id, and attachments become references with a mapped kind, size
 * and checksum.
 */
package cn.fenroren.okichat.android

import java.time.Instant
import java.util.UUID

object AndroidHandoverHistoryContract {
    fun migrationMessages(messages: List<AndroidChatMessage>): List<AndroidHandoverHistoryMessage> {
        // State carried across the pass, which skipped messages never touch; for example U1, O1,
        // O2, U2, O3 gives O1 the turn U1, O2 its own id and O3 the turn U2.
        var firstUserIdentity: String? = null
        var migratedFirstUser = false
        return messages.mapNotNull { message ->
            val text = message.text.trim()
            // Parses the id and writes it back as a canonical UUID string; an id that doesn't
            // parse becomes null, so the message is dropped.
            val identity = runCatching { UUID.fromString(message.id).toString() }.getOrNull()
            val migratable = text.isNotEmpty() &&
                identity != null &&
                message.sender in setOf(AndroidChatSender.USER, AndroidChatSender.OKI) &&
                message.physicalOrigin == null &&
                message.source?.startsWith("canonical_message:") != true &&
                message.source?.startsWith("capability_action_processing:") != true &&
                message.source?.endsWith("_processing") != true
            if (!migratable) return@mapNotNull null
            // The first OKI reply after a user message shares that user message's turn id.
            val firstOki = message.sender == AndroidChatSender.OKI &&
                firstUserIdentity != null && !migratedFirstUser
            if (message.sender == AndroidChatSender.USER) {
                firstUserIdentity = identity
                migratedFirstUser = false
            } else if (firstOki) {
                migratedFirstUser = true
            }
            AndroidHandoverHistoryMessage(
                localMessageId = identity,
                clientTurnId = if (firstOki) firstUserIdentity!! else identity,
                senderRole = message.sender.wireValue,
                kind = when {
                    // Audio wins over image when both are attached; a message with only long-text
                    // attachments is still of kind text.
                    message.attachments.any { it.kind == AndroidAttachmentKind.AUDIO } -> "audio"
                    message.attachments.any { it.kind == AndroidAttachmentKind.IMAGE } -> "image"
                    else -> "text"
                },
                text = text,
                occurredAt = Instant.ofEpochMilli(message.timestampEpochMillis).toString(),
                attachmentReferences = message.attachments.map { attachment ->
                    AndroidHandoverHistoryAttachment(
                        localAttachmentId = attachment.assetId,
                        kind = when (attachment.kind) {
                            AndroidAttachmentKind.IMAGE -> "image"
                            AndroidAttachmentKind.AUDIO -> "audio"
                            // Long-text attachments are sent as documents; below, a size under 1
                            // becomes 1, and a checksum that isn't 64 lowercase hex characters is
                            // dropped, so toJson leaves it out.
                            AndroidAttachmentKind.LONG_TEXT -> "document"
                        },
                        mimeType = attachment.mimeType,
                        sizeBytes = attachment.byteSize.coerceAtLeast(1),
                        checksumSha256 = attachment.sha256?.takeIf { "^[a-f0-9]{64}$".toRegex().matches(it) },
                    )
                },
            )
        }
    }
}
