/*
 * Maps a list index to a content-type tag for the message at that index.
 */
package cn.fenroren.okichat.android

class AndroidChatMessageListContentType(
    val items: List<AndroidChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        // Precedence is lyrics review first, then the first attachment's kind, then the sender.
        return when {
            item.lyricsReview != null -> "lyrics_review"
            item.attachments.isNotEmpty() -> item.attachments.first().kind.wireValue
            else -> item.sender.wireValue
        }
    }
}
