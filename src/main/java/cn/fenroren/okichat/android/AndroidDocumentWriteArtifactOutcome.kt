/*
 * Result of writing a document artifact: on success, the produced chat message with its
 * attachment; on failure, a code.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidDocumentWriteArtifactOutcome {
    data class Success(
        val message: AndroidChatMessage,
        val attachment: AndroidChatAttachment,
    ) : AndroidDocumentWriteArtifactOutcome

    data class Failure(val code: String) : AndroidDocumentWriteArtifactOutcome
}
