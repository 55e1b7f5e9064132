/*
 * Three possible results: reply text, empty, or a coded failure marked terminal or not.
 */
package cn.fenroren.okichat.android

sealed interface AndroidPendingRecallOutcome {
    data class Reply(
        val text: String
    ) : AndroidPendingRecallOutcome

    data object Empty : AndroidPendingRecallOutcome

    data class Failure(
        val code: String,
        val terminal: Boolean
    ) : AndroidPendingRecallOutcome
}
