package cn.fenroren.okichat.android

object AndroidCapabilityUiContract {
    val cards = listOf(
        "实时通话" to "已接入",
        "看世界" to "通话内开眼",
        "图片理解" to "聊天图入口",
        "文档能力" to "写作与提炼"
    )

    // Prefers the persona's own motion description, falling back to the role's default.
    fun motionDescription(profile: AndroidChatProfile, role: AndroidRoleOption): String {
        // A missing, empty or whitespace-only description falls back to the role's default.
        val designDescription = profile.personaContext.optJSONObject("characterDesign")
            ?.optString("motionSelfDescription")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        return designDescription ?: role.motionDescription
    }

}
