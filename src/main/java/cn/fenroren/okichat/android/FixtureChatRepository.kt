/*
 * Answers every chat send at once with a fixed, canned OKI reply and ignores the text, history,
 * profile, attachments and device name, so the chat flow can run offline.
 */
package cn.fenroren.okichat.android

internal class FixtureChatRepository : AndroidChatServing {
    override fun send(
        text: String,
        history: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        clientMessageId: String,
        inputAttachments: List<AndroidChatAttachment>,
        deviceName: String,
        onComplete: (AndroidChatOutcome) -> Unit,
    ) {
        // onComplete runs on the caller's thread before send returns, and this path never reports
        // a failure.
        onComplete(
            AndroidChatOutcome.Success(
                AndroidChatMessage(
                    text = "Android 文字聊天纵切已就绪；当前是离线 fixture，没有连接生产服务。",
                    sender = AndroidChatSender.OKI,
                ),
            ),
        )
    }

}
