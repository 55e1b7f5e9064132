/*
 * Result of one document extraction: either the answer text or a failure code.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidDocumentExtractOutcome {
    data class Success(val answer: String) : AndroidDocumentExtractOutcome
    data class Failure(val code: String) : AndroidDocumentExtractOutcome
}
