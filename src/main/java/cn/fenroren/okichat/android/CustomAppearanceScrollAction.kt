/*
 * Packs a scroll-to-item request as a no-argument callback; each call launches a coroutine in
 * scope that animates listState to index.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal data class CustomAppearanceScrollAction(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            listState.animateScrollToItem(index)
        }
    }
}
