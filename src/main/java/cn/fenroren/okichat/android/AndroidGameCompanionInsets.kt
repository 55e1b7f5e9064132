/*
 * Holds per-edge float insets, all defaulting to zero.
 */
package cn.fenroren.okichat.android

data class AndroidGameCompanionInsets(
    val top: Float = 0f,
    val leading: Float = 0f,
    val bottom: Float = 0f,
    val trailing: Float = 0f,
)
