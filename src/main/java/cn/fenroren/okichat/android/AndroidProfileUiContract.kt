/*
 * Turns raw profile field values into display labels. Each function trims and lowercases the input
 * before matching and falls back to a default or to the trimmed value.
 */
package cn.fenroren.okichat.android

object AndroidProfileUiContract {
    val sectionTitles: List<String> = listOf("出生档案", "关系与说话方式")
    val editorTitles: List<String> = listOf("编辑档案", "调整相处方式")

    fun genderLine(value: String): String {
        return when (value.trim().lowercase()) {
            "女", "女生", "girl", "female", "woman" -> "女生角色"
            "男", "男生", "boy", "male", "man" -> "男生角色"
            else -> value.trim().takeIf { it.isNotBlank() }?.plus("角色") ?: "角色"
        }
    }

    fun relationLabel(value: String): String {
        val key = value.trim().lowercase()
        // Branches are checked in order, so a value containing both 朋友 and 成长 yields 好友. Substring
        // checks on the untrimmed value also catch longer phrases.
        return when {
            key in setOf("friend", "好友", "朋友") || "好友" in value || "朋友" in value -> "好友"
            key in setOf("growth", "成长", "成长伙伴") || "成长" in value -> "成长"
            key in setOf("learning", "learning_partner", "学习", "学习伙伴") || "学习" in value -> "学习"
            key in setOf("life", "life_partner", "生活", "生活伙伴") || "生活" in value -> "生活"
            key in setOf("guardian", "守护", "守护伙伴") || "守护" in value -> "守护"
            key in setOf("family", "family_like", "家人", "家人感") || "家人" in value -> "家人"
            key in setOf("flirt", "暧昧", "心动") || "心动" in value || "暧昧" in value -> "心动"
            key in setOf("lover", "恋人", "知己") || "知己" in value || "恋人" in value -> "知己"
            else -> "陪伴"
        }
    }

    /**
     * Anything other than tiny, detailed or balanced, including blank input, becomes 简短.
     */
    fun replyLengthLabel(value: String): String = when (value.trim().lowercase()) {
        "tiny" -> "极短"
        "detailed" -> "稍微展开"
        "balanced" -> "短而完整"
        else -> "简短"
    }

    fun toneStyleLabel(value: String): String = when (value.trim().lowercase()) {
        "warm", "cat_warm" -> "温柔"
        "quiet" -> "安静"
        "serious" -> "直接"
        "playful" -> "活泼"
        else -> value.trim().takeIf { it.isNotBlank() } ?: "温柔"
    }
}
