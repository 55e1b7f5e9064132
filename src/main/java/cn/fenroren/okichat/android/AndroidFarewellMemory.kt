package cn.fenroren.okichat.android

/**
 * normalized rejects any instance without one to six nonblank memory lines.
 */
data class AndroidFarewellMemory(
    val accountId: String,
    val profileId: String,
    val okiName: String,
    val memoryLines: List<String>,
    val finalLine: String = "再见。",
    val hasRemainingOki: Boolean,
)
