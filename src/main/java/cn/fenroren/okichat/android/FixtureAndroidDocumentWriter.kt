/*
 * Completes at once with a fixed title and Markdown content made of that title as a heading
 * followed by the raw instruction; every other input is ignored.
 */
package cn.fenroren.okichat.android

class FixtureAndroidDocumentWriter : AndroidDocumentWriting {
    override fun write(
        instruction: String,
        sourceContext: String?,
        profile: AndroidChatProfile,
        deviceName: String,
        onComplete: (AndroidDocumentWriteOutcome) -> Unit,
    ) {
        onComplete(
            AndroidDocumentWriteOutcome.Success(
                title = "OKI 写好的文档",
                content = "# OKI 写好的文档\n\n$instruction",
            ),
        )
    }
}
