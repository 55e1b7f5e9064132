/*
 * Holds a safe-area inset for each of the four edges, in dp.
 */
package cn.fenroren.okichat.android

internal data class AndroidWebSafeAreaDp(
    val top: Float,
    val bottom: Float,
    val left: Float,
    val right: Float,
)
