/*
 * Turns a per-item content-type function into a per-index one by looking up items[index].
 */
package cn.fenroren.okichat.android

internal class RelationshipItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
