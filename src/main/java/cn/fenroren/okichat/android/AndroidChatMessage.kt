/*
 * Holds one immutable chat message. Omitting the id or timestamp gives a fresh random UUID and the
 * current clock time, so each such construction yields a distinct message.
 */
package cn.fenroren.okichat.android

import java.util.UUID

data class AndroidChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val sender: AndroidChatSender,
    val timestampEpochMillis: Long = System.currentTimeMillis(),
    val attachments: List<AndroidChatAttachment> = emptyList(),
    val source: String? = null,
    val visibleAfterEpochMillis: Long? = null,
    val reminderTaskId: String? = null,
    val lyricsReview: AndroidLyricsReviewPayload? = null,
    val physicalOrigin: AndroidPhysicalChatOrigin? = null
)
