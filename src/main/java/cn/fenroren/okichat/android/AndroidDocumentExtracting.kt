/*
 * Starts extraction for one attachment and delivers the outcome through onComplete instead of
 * returning it.
 */
package cn.fenroren.okichat.android

internal interface AndroidDocumentExtracting {
    fun extract(
        attachment: AndroidChatAttachment,
        instruction: String,
        profile: AndroidChatProfile,
        deviceName: String,
        onComplete: (AndroidDocumentExtractOutcome) -> Unit,
    )
}
