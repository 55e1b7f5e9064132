/*
 * Turns a (index, item) key function into a per-index key lookup over items.
 */
package cn.fenroren.okichat.android

internal class CustomAppearanceItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
