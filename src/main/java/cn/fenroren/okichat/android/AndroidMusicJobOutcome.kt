/*
 * Music job result: Success carries a chat message and an optional announcement; Failure carries
 * an error code, an optional message and a retryable flag.
 */
package cn.fenroren.okichat.android

sealed interface AndroidMusicJobOutcome {
    data class Success(
        val message: AndroidChatMessage,
        val announcement: AndroidChatMessage?
    ) : AndroidMusicJobOutcome

    data class Failure(
        val code: String,
        val message: String?,
        val retryable: Boolean
    ) : AndroidMusicJobOutcome
}
