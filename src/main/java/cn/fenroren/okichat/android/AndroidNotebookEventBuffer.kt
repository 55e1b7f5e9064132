/*
 * Queues event texts per profile under a lock until take removes and returns them all. Texts are
 * trimmed and capped at MAX_TEXT_LENGTH, and a blank profile or blank content is ignored.
 */
package cn.fenroren.okichat.android

class AndroidNotebookEventBuffer {
    private val pendingByProfile = mutableMapOf<String, MutableList<String>>()

    @Synchronized
    fun record(profileId: String, content: String) {
        val normalized = content.trim().take(AndroidNotebookContract.MAX_TEXT_LENGTH)
        if (profileId.isBlank() || normalized.isEmpty()) return
        pendingByProfile.getOrPut(profileId) { mutableListOf() }.add(normalized)
    }

    @Synchronized fun take(profileId: String): List<String> = pendingByProfile.remove(profileId)?.toList().orEmpty()
}
