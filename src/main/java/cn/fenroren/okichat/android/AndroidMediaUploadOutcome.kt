/*
 * Media upload result: the uploaded attachment, or a failure with phase, code and retryable flag.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidMediaUploadOutcome {
    data class Uploaded(val attachment: AndroidChatAttachment) : AndroidMediaUploadOutcome
    data class Failure(val phase: String, val code: String, val retryable: Boolean) : AndroidMediaUploadOutcome
}
