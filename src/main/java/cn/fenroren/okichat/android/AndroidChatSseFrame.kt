/*
 * Models the three kinds of chat SSE frame: a comment, a text delta, and a Done frame carrying raw
 * JSON, optional text and error fields.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidChatSseFrame {
    data object Comment : AndroidChatSseFrame

    data class Delta(
        val text: String,
        val sentenceExpression: String?,
    ) : AndroidChatSseFrame

    data class Done(
        val rawJsonText: String,
        val text: String?,
        val errorCode: String?,
        val errorMessage: String?,
    ) : AndroidChatSseFrame
}
