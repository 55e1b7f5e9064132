/*
 * Wraps a report callback as a no-argument action that passes the whole bound message.
 */
package cn.fenroren.okichat.android

internal class AndroidChatMessageListReportMessageAction(
    val onReportMessage: (AndroidChatMessage) -> Unit,
    val message: AndroidChatMessage,
) : () -> Unit {
    override fun invoke() = onReportMessage(message)
}
