/*
 * Keeps notebook events in memory, keyed by profile id, and answers list, add and delete requests
 * at once through the callback. Adding trims the content, caps each profile at 30 events and
 * replaces any event with the same derived id; conversationId and deviceName are never read.
 */
package cn.fenroren.okichat.android

class FixtureAndroidNotebookRepository : AndroidNotebookRemoteServing {
    private val eventsByProfile = mutableMapOf<String, MutableList<AndroidServerNotebookEvent>>()

    override fun listEvents(
        profileId: String,
        conversationId: String,
        deviceName: String,
        onComplete: (AndroidNotebookRemoteOutcome) -> Unit,
    ) {
        // Returns a copy, so callers get a snapshot, and an unknown profile yields an empty list.
        onComplete(AndroidNotebookRemoteOutcome.Events(eventsByProfile[profileId].orEmpty().toList()))
    }

    override fun addEvent(
        profileId: String,
        conversationId: String,
        content: String,
        deviceName: String,
        onComplete: (AndroidNotebookRemoteOutcome) -> Unit,
    ) {
        val events = eventsByProfile.getOrPut(profileId) { mutableListOf() }
        // The cap is checked before the id is derived, so at 30 events even content that matches a
        // stored event is refused.
        if (events.size >= 30) {
            onComplete(AndroidNotebookRemoteOutcome.Failure("NOTEBOOK_EVENT_LIMIT", retryable = false))
            return
        }
        // If no id can be derived, this reports a failure and saves nothing.
        val event = AndroidServerNotebookEvent(
            id = AndroidNotebookContract.remoteEventId(profileId, content) ?: run {
                onComplete(AndroidNotebookRemoteOutcome.Failure("NOTEBOOK_EVENT_INVALID", retryable = false))
                return
            },
            content = content.trim(),
            source = "user_explicit",
            createdAtEpochMillis = System.currentTimeMillis(),
        )
        // Any stored event with the same id is dropped first, so the new one replaces it and moves
        // to the end of the list.
        events.removeAll { it.id == event.id }
        events += event
        onComplete(AndroidNotebookRemoteOutcome.Saved(event))
    }

    override fun deleteEvent(
        profileId: String,
        conversationId: String,
        eventId: String,
        deviceName: String,
        onComplete: (AndroidNotebookRemoteOutcome) -> Unit,
    ) {
        // Reports Deleted even when the profile or event id is unknown.
        eventsByProfile[profileId]?.removeAll { it.id == eventId }
        onComplete(AndroidNotebookRemoteOutcome.Deleted)
    }
}
