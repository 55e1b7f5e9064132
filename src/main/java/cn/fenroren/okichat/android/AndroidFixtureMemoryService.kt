/*
 * Holds one portrait and a list of memories in memory and serves portrait and memory requests from
 * them, invoking onComplete synchronously. profileId and deviceName are ignored, so all profiles
 * share one state. Saves, clears and forgets are visible to later loads.
 */
package cn.fenroren.okichat.android

internal class AndroidFixtureMemoryService(
    initialPortrait: AndroidUserPortrait = AndroidUserPortrait("", ""),
    initialMemories: List<AndroidServerMemory> = emptyList(),
    private val updatedAtProvider: () -> String = { "2026-08-26 14:30" },
) : AndroidMemoryServing {
    private var portrait = initialPortrait
    private val memories = initialMemories.toMutableList()

    override fun loadPortrait(
        profileId: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    ) {
        onComplete(AndroidMemoryOutcome.Portrait(portrait))
    }

    override fun savePortrait(
        profileId: String,
        content: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    ) {
        // Replaces the content and stamps updatedAt from the provider, but carries over the
        // existing conversationTopic.
        portrait = AndroidUserPortrait(
            content = content,
            updatedAt = updatedAtProvider(),
            conversationTopic = portrait.conversationTopic,
        )
        onComplete(AndroidMemoryOutcome.Changed)
    }

    override fun clearPortrait(
        profileId: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    ) {
        // Resets the content and the time to empty strings; the previous conversationTopic is not
        // carried over.
        portrait = AndroidUserPortrait("", "")
        onComplete(AndroidMemoryOutcome.Changed)
    }

    override fun listMemories(
        profileId: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    ) {
        // Returns a copy, so later removals do not change a list that has already been handed out.
        onComplete(AndroidMemoryOutcome.Memories(memories.toList()))
    }

    override fun forgetMemory(
        profileId: String,
        id: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    ) {
        onComplete(
            AndroidMemoryOutcome.Forgotten(
                if (memories.removeAll { it.id == id }) 1 else 0
            )
        )
    }
}
