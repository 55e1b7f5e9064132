/*
 * Turns a lighting mood key into the label for the theater light badge by matching it against
 * groups of known aliases.
 */
package cn.fenroren.okichat.android

/** 光效档位 → 剧场光徽章标签；未知档位原样返回，空或自动档位返回 null */
fun lightingMoodBadgeLabel(mood: String?): String? {
    // Matching uses the trimmed, lowercased key, so " Rain " maps to the rain label and
    // whitespace-only input yields null. The else branch returns the raw, untrimmed mood.
    val normalizedMood = mood?.trim()?.lowercase() ?: return null
    return when (normalizedMood) {
        "warm", "candle_warm", "cafe" -> "暖黄烛火光"
        "neon", "neon_stage", "fireworks" -> "霓虹舞台光"
        "rain", "rain_cool" -> "冷蓝雨夜光"
        "star_night", "star" -> "璀璨星夜光"
        "forest", "forest_glow" -> "奇幻森林光"
        "space", "space_deep" -> "深空幽蓝光"
        "castle", "castle_magic" -> "魔法古堡光"
        "sunlight_warm", "sunset" -> "琥珀暮色光"
        "auto", "default", "none", "" -> null
        else -> mood
    }
}
