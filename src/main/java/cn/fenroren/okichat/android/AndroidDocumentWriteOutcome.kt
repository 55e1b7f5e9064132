/*
 * Result of a document generation: an optional title with its content, or a failure code.
 */
package cn.fenroren.okichat.android

sealed interface AndroidDocumentWriteOutcome {
    data class Success(
        val title: String?,
        val content: String,
    ) : AndroidDocumentWriteOutcome

    data class Failure(
        val code: String,
    ) : AndroidDocumentWriteOutcome
}
