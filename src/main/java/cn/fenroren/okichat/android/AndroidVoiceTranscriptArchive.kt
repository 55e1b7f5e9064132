/*
 * Copies voice call transcript turns into a chat message store as chat messages. User turns that
 * are internal voice directives are left out. Each message id is a name-based UUID built from the
 * turn's `archiveId`, so a turn that was already archived is skipped. New messages are merged with
 * the existing ones and saved sorted by timestamp.
 */
package cn.fenroren.okichat.android

import java.nio.charset.StandardCharsets
import java.util.UUID

internal object AndroidVoiceTranscriptArchive {
    fun append(
        store: ChatMessageStore,
        turns: List<AndroidVoiceCallTranscriptTurn>,
    ): Boolean {
        // Nothing to add counts as success without touching the store.
        if (turns.isEmpty()) return true
        val existing = store.load()
        val existingIds = existing.mapTo(HashSet()) { it.id }
        val archived = turns.mapNotNull { turn ->
            if (turn.sender == AndroidChatSender.USER &&
                AndroidVoiceCallContextContract.isInternalVoiceDirective(turn.text)
            ) {
                return@mapNotNull null
            }
            val id = UUID.nameUUIDFromBytes(
                "voice_call_turn:${turn.archiveId}".toByteArray(StandardCharsets.UTF_8),
            ).toString()
            // Adding to the set also drops duplicates within this same batch.
            if (!existingIds.add(id)) return@mapNotNull null
            AndroidChatMessage(
                id = id,
                text = turn.text,
                sender = turn.sender,
                timestampEpochMillis = turn.occurredAtEpochMillis,
            )
        }
        if (archived.isEmpty()) return true
        return store.save((existing + archived).sortedBy { it.timestampEpochMillis })
    }
}
