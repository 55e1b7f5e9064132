/*
 * Adapts a key function taking index and message into an index-only lookup over items.
 */
package cn.fenroren.okichat.android

class AndroidChatMessageListIndexedKey(
    val key: (Int, AndroidChatMessage) -> Any,
    val items: List<AndroidChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
