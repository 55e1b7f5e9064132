/*
 * Stands in for document extraction: it ignores the attachment, instruction, profile and device
 * name and reports one fixed success summary at once.
 */
package cn.fenroren.okichat.android

internal class FixtureAndroidDocumentExtractor : AndroidDocumentExtracting {
    override fun extract(
        attachment: AndroidChatAttachment,
        instruction: String,
        profile: AndroidChatProfile,
        deviceName: String,
        onComplete: (AndroidDocumentExtractOutcome) -> Unit,
    ) {
        onComplete(AndroidDocumentExtractOutcome.Success("我已经读完这份文件，并把重点整理好了。"))
    }
}
