/*
 * Scrolls the user scroll state to its current maximum offset, which is the bottom.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.ScrollState

private suspend fun scrollUserToBottom(userScrollState: ScrollState) {
    userScrollState.scrollTo(value = userScrollState.maxValue)
}
