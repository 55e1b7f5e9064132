/*
 * Request to start a stage-bound voice call. timestampMs defaults to epoch milliseconds at
 * construction.
 */
package cn.fenroren.okichat.android

data class AndroidStartVoiceCallWithStageEvent(
    val packageId: String = "",
    val stageId: String,
    val scenarioName: String,
    val mood: String? = null,
    val stageContextJson: String? = null,
    val timestampMs: Long = System.currentTimeMillis()
)
