/*
 * Binds one message's id to a confirm-lyrics callback as a no-argument action.
 */
package cn.fenroren.okichat.android

internal class AndroidChatMessageListConfirmLyricsAction(
    val onConfirmLyrics: (String) -> Unit,
    val message: AndroidChatMessage,
) : () -> Unit {
    override fun invoke() = onConfirmLyrics(message.id)
}
