/*
 * Gives every list index a null content type, after an indexed read.
 */
package cn.fenroren.okichat.android

internal class CustomAppearanceItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
