package cn.fenroren.okichat.android

/** 对话内容触发的场景关键词 */
data class AndroidTheaterSceneTransitionCue(
    val keyword: String,
    val moodKey: String,
    val label: String,
    val promptCue: String
)
