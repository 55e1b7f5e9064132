/*
 * Suspends while the lazy list animates until the item at index is at its start.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollSettingsTabIntoView(
    listState: LazyListState,
    index: Int,
) {
    listState.animateScrollToItem(index)
}
