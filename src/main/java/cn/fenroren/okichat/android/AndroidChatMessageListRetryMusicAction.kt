/*
 * Binds one message's id to a retry-failed-music callback as a no-argument action.
 */
package cn.fenroren.okichat.android

internal class AndroidChatMessageListRetryMusicAction(
    val onRetryFailedMusic: (String) -> Unit,
    val message: AndroidChatMessage,
) : () -> Unit {
    override fun invoke() = onRetryFailedMusic(message.id)
}
