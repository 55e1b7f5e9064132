package cn.fenroren.okichat.android

internal enum class AndroidRenderHealthTier(
    val maxMessages: Int,
    val maxChars: Int
) {
    NORMAL(80, 20_000),
    DEGRADED_L1(30, 8_000),
    DEGRADED_L2(15, 4_000)
}
