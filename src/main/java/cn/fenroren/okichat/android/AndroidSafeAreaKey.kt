package cn.fenroren.okichat.android

/**
 * A stable key capturing all four safe-area insets.
 */
data class AndroidSafeAreaKey(
    val top: Int,
    val bottom: Int,
    val left: Int,
    val right: Int,
)
