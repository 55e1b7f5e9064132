/*
 * Declares the three notebook calls. Each is scoped by profile, conversation and device name, and
 * each reports its result through a callback rather than a return value.
 */
package cn.fenroren.okichat.android

interface AndroidNotebookRemoteServing {
    fun listEvents(
        profileId: String,
        conversationId: String,
        deviceName: String,
        onComplete: (AndroidNotebookRemoteOutcome) -> Unit
    )

    fun addEvent(
        profileId: String,
        conversationId: String,
        content: String,
        deviceName: String,
        onComplete: (AndroidNotebookRemoteOutcome) -> Unit
    )

    fun deleteEvent(
        profileId: String,
        conversationId: String,
        eventId: String,
        deviceName: String,
        onComplete: (AndroidNotebookRemoteOutcome) -> Unit
    )
}
