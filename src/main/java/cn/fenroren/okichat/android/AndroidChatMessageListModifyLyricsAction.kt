/*
 * Binds one message's id to a modify-lyrics callback and forwards the current draft text
 * unchanged.
 */
package cn.fenroren.okichat.android

internal class AndroidChatMessageListModifyLyricsAction(
    val onModifyLyrics: (String, String) -> Unit,
    val message: AndroidChatMessage,
) : (String) -> Unit {
    override fun invoke(currentDraft: String) = onModifyLyrics(message.id, currentDraft)
}
