/*
 * Scrolls the Oki scroll state to its current maximum offset, which is the bottom.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.ScrollState

private suspend fun scrollOkiToBottom(okiScrollState: ScrollState) {
    okiScrollState.scrollTo(value = okiScrollState.maxValue)
}
