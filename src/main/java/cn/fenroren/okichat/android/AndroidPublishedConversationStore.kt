/*
 * Wraps a mutable message store so that each load merges it with a fixed canonical message list.
 * An empty store is seeded with the canonical list. Otherwise, local messages matched to canonical
 * ones fill in a missing origin or source and get their text canonicalised. Archived canonical
 * messages absent locally are spliced in by timestamp. Any change is written back through the
 * wrapped store, while save passes straight through.
 */
package cn.fenroren.okichat.android

class AndroidPublishedConversationStore(
    private val canonical: List<AndroidChatMessage>,
    private val mutableStore: ChatMessageStore,
) : ChatMessageStore {
    override fun load(): List<AndroidChatMessage> {
        val current = mutableStore.load()
        // Canonical is returned only if the seeding save succeeds; an empty canonical list or a
        // failed save yields an empty list.
        if (current.isEmpty()) return if (canonical.isNotEmpty() && mutableStore.save(canonical)) canonical else emptyList()
        if (canonical.isEmpty()) return current
        var changed = false
        val canonicalById = canonical.associateBy(AndroidChatMessage::id)
        val canonicalBySource = canonical.mapNotNull { message -> message.source?.let { it to message } }.toMap()
        val currentIds = current.mapTo(HashSet(current.size)) { it.id }
        val currentSources = current.mapNotNullTo(HashSet()) { it.source }
        val reconciled =
            current.map { message ->
                val definitive =
                    canonicalById[message.id]
                        ?: message.source?.let(canonicalBySource::get)
                        ?: return@map message
                // Matching tries id first, then source; unmatched messages stay untouched. Local
                // origin and source take priority, and canonical values only fill nulls.
                val physicalOrigin = message.physicalOrigin ?: definitive.physicalOrigin
                val source = message.source ?: definitive.source
                val text =
                    physicalOrigin?.canonicalText(
                        text = message.text,
                        isUser = message.sender == AndroidChatSender.USER,
                    ) ?: message.text
                val next =
                    if (physicalOrigin != message.physicalOrigin || source != message.source || text != message.text) {
                        message.copy(physicalOrigin = physicalOrigin, source = source, text = text)
                    } else {
                        message
                    }
                // Data-class equality means only a real field change marks the list for
                // write-back.
                if (next != message) changed = true
                next
            }.toMutableList()
        // Archived canonical entries missing locally are inserted in timestamp order.
        canonical
            .forEach { stamp ->
                if (stamp.physicalOrigin?.isEntityArchive != true ||
                    stamp.id in currentIds ||
                    stamp.source in currentSources
                ) {
                    return@forEach
                }
                // Recording the inserted id and source stops a duplicate canonical entry from
                // being inserted twice.
                currentIds += stamp.id
                stamp.source?.let(currentSources::add)
                // Example: with local timestamps 10, 20 and 30, a stamp at 25 gets insertAt 2 and
                // lands before 30. Equal timestamps go after existing ones, and with no later
                // message the stamp is appended.
                val insertAt = reconciled.indexOfFirst { it.timestampEpochMillis > stamp.timestampEpochMillis }
                if (insertAt >= 0) reconciled.add(insertAt, stamp) else reconciled += stamp
                changed = true
            }
        // The write-back result is ignored, so the merged list is returned even if saving fails.
        return reconciled.also { if (changed) mutableStore.save(it) }
    }

    override fun save(messages: List<AndroidChatMessage>): Boolean = mutableStore.save(messages)
}
