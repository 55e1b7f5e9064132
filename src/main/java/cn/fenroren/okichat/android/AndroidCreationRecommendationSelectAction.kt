/*
 * Binds one list position to the selection callback, so invoking it selects that index.
 */
package cn.fenroren.okichat.android

internal class AndroidCreationRecommendationSelectAction(
    private val onSelectIndex: (Int) -> Unit,
    private val itemIndex: Int,
) : () -> Unit {
    override fun invoke() {
        onSelectIndex(itemIndex)
    }
}
