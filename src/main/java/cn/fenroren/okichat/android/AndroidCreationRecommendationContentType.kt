/*
 * Reads the item at the index, which fails when the index is out of range, and always returns
 * null.
 */
package cn.fenroren.okichat.android

class AndroidCreationRecommendationContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
