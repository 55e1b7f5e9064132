/*
 * Maps every item to a null key and ignores the item itself.
 */
package cn.fenroren.okichat.android

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
