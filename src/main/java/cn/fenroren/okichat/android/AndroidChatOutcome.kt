/*
 * Models a chat request result as either a failure, with an error code and retry flag, or a
 * success.
 */
package cn.fenroren.okichat.android

sealed interface AndroidChatOutcome {
    data class Failure(
        val code: String,
        val retryable: Boolean,
    ) : AndroidChatOutcome

    /**
     * Only the message is required; capability actions default to empty, the server fields to
     * null, recall to false.
     */
    data class Success(
        val message: AndroidChatMessage,
        val capabilityActions: List<AndroidServerCapabilityAction> = emptyList(),
        val serverMessageId: String? = null,
        val recallPending: Boolean = false,
        val restState: AndroidServerRestState? = null,
    ) : AndroidChatOutcome
}
