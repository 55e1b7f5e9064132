/*
 * Carries the result of one notebook call: a list of events, one saved event, a deletion, or a
 * failure code marked retryable or not.
 */
package cn.fenroren.okichat.android

sealed interface AndroidNotebookRemoteOutcome {
    data class Events(val value: List<AndroidServerNotebookEvent>) : AndroidNotebookRemoteOutcome
    data class Saved(val value: AndroidServerNotebookEvent) : AndroidNotebookRemoteOutcome
    data object Deleted : AndroidNotebookRemoteOutcome
    data class Failure(
        val code: String,
        val retryable: Boolean
    ) : AndroidNotebookRemoteOutcome
}
