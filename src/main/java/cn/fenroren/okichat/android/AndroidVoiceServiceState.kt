/*
 * Voice service state; the defaults are system mode, a blank voiceId, the full system catalog and
 * no clone.
 */
package cn.fenroren.okichat.android

data class AndroidVoiceServiceState(
    val mode: String = "system",
    val voiceId: String = "",
    val voices: List<AndroidSystemVoiceOption> = AndroidSystemVoiceCatalog.all,
    val hasClone: Boolean = false,
    val custom: Boolean = false,
)
