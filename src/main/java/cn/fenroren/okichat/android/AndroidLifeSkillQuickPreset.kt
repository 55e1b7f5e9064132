package cn.fenroren.okichat.android

/** Skill 欢迎页快捷预设。 */
internal data class AndroidLifeSkillQuickPreset(val label: String, val text: String)
