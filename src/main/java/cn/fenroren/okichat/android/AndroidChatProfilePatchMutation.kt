package cn.fenroren.okichat.android

/** Result of appending lightweight chat memories from one user message. */
sealed interface AndroidChatProfilePatchMutation {
    /**
     * Empty when every extracted memory was already stored; distinct from NoChange.
     */
    data class Saved(
        val patches: List<AndroidChatProfilePatch>,
    ) : AndroidChatProfilePatchMutation

    data object NoChange : AndroidChatProfilePatchMutation

    data class Failure(
        val code: String,
    ) : AndroidChatProfilePatchMutation
}
