/*
 * Image-worker result: either a chat message or an error code flagged retryable or not.
 */
package cn.fenroren.okichat.android

sealed interface AndroidImageWorkerOutcome {
    data class Success(val message: AndroidChatMessage) : AndroidImageWorkerOutcome
    data class Failure(val code: String, val retryable: Boolean) : AndroidImageWorkerOutcome
}
