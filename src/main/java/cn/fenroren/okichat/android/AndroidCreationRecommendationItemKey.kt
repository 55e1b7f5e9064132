/*
 * Supplies lazy-list keys by passing each index and its item to the given key function.
 */
package cn.fenroren.okichat.android

class AndroidCreationRecommendationItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
