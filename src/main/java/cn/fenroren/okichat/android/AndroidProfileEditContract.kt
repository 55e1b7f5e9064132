/*
 * Holds the option lists and length limits for editing an Android profile, checks an
 * AndroidProfileOverride against them, and turns its fields into Chinese prompt text and a JSON
 * pack. Free text is mapped back to tokens or labels by exact lookup first, then substring
 * matching, then a fixed default. The prompt builders and the two isMutable predicates share line
 * prefixes, so a builder's wording and the prefix lists must change together for generated lines
 * to stay recognizable. The object keeps no mutable state of its own.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject

object AndroidProfileEditContract {
    /**
     * Limits are compared against String.length, so they count UTF-16 code units; a common CJK
     * character counts as one.
     */
    const val MAX_NAME_LENGTH = 80
    const val MAX_ADDRESS_LENGTH = 80
    const val MAX_FAVORITE_LENGTH = 160
    const val MAX_CATCHPHRASE_LENGTH = 120
    const val MAX_DESCRIPTION_LENGTH = 2000

    /**
     * Keys are the stored tokens and values the display labels. linkedMapOf keeps insertion order,
     * and that order decides which entry wins when several labels match loosely in
     * canonicalRelationToken.
     */
    val relationshipOptions = linkedMapOf(
        "friend" to "好友",
        "companion" to "陪伴",
        "growth" to "成长",
        "learning" to "学习",
        "life" to "生活",
        "guardian" to "守护",
        "family" to "家人",
        "flirt" to "心动",
        "lover" to "知己"
    )

    val speakingStyleOptions = listOf("温柔", "活泼", "安静", "直接", "专业", "幽默")
    val personalityTraitOptions = listOf("开朗", "敏感", "冷静", "护短", "冒失", "自律")
    /**
     * Keyed the same way, token to label; canonicalReplyLengthToken accepts only the keys, so a
     * label such as "简短" is not recognized there.
     */
    val replyLengthOptions = linkedMapOf(
        "tiny" to "极短",
        "short" to "简短",
        "balanced" to "短而完整",
        "detailed" to "稍微展开"
    )
    val interactionStyleOptions = listOf("温和提醒", "直接指出", "轻松点破", "教练式拆解", "共情并建议")
    val challengeTriggerOptions = listOf("拖延停滞", "自我否定", "过度消耗", "冲动决策", "回避现实", "边界受侵", "健康忽视")
    val coreValueOptions = listOf(
        "真诚", "自律", "成长", "善良", "自由", "效率", "健康", "边界感",
        "被理解", "长期主义", "判断力", "安全", "表达", "好奇", "快乐"
    )

    /**
     * Checks run top to bottom on the normalized value and return the first failing message, or
     * null when all pass. The catchphrase is the only field allowed to be blank; it is only
     * length-checked.
     */
    fun basicsValidationMessage(value: AndroidProfileOverride): String? {
        val normal = value.normalized()
        return when {
            normal.displayName.isBlank() -> "名字不能为空"
            normal.displayName.length > MAX_NAME_LENGTH -> "名字不能超过 $MAX_NAME_LENGTH 个字"
            normal.addressUserAs.isBlank() -> "称呼不能为空"
            normal.addressUserAs.length > MAX_ADDRESS_LENGTH -> "称呼不能超过 $MAX_ADDRESS_LENGTH 个字"
            normal.favoriteThing.isBlank() -> "喜欢什么不能为空"
            normal.favoriteThing.length > MAX_FAVORITE_LENGTH -> "喜欢什么不能超过 $MAX_FAVORITE_LENGTH 个字"
            normal.catchphrase.length > MAX_CATCHPHRASE_LENGTH -> "口头禅不能超过 $MAX_CATCHPHRASE_LENGTH 个字"
            normal.sourceDescription.isBlank() -> "人生要素不能为空"
            normal.sourceDescription.length > MAX_DESCRIPTION_LENGTH -> "人生要素不能超过 $MAX_DESCRIPTION_LENGTH 个字"
            else -> null
        }
    }

    /**
     * Relation and reply length must be map keys, such as "friend", while the other single choices
     * must equal a list entry exactly. The two multi-choice lists only need one entry; their
     * contents are not checked against the options.
     */
    fun relationshipValidationMessage(value: AndroidProfileOverride): String? {
        val normal = value.normalized()
        return when {
            !relationshipOptions.containsKey(normal.relationTemplate) -> "请选择你们的关系"
            normal.speakingStyle !in speakingStyleOptions -> "请选择说话感觉"
            normal.personalityTrait !in personalityTraitOptions -> "请选择性格底色"
            !replyLengthOptions.containsKey(normal.replyLength) -> "请选择回复长短"
            normal.interactionStyle !in interactionStyleOptions -> "请选择相处方式"
            normal.challengeTriggers.isEmpty() -> "至少选择一个该反对你的场景"
            normal.coreValues.isEmpty() -> "至少选择一个核心价值"
            else -> null
        }
    }

    fun validationMessage(value: AndroidProfileOverride): String? {
        // The elvis operator runs the relationship checks only when the basics pass, so one
        // message is reported at a time, basics first.
        return basicsValidationMessage(value) ?: relationshipValidationMessage(value)
    }

    /**
     * Resolution order is exact token after trim and lowercase, then the flirt keywords, then the
     * lover keywords, then a label substring match. Flirt is tested first, so text holding both
     * "心动" and "恋人" gives "flirt". For example, "好友关系" contains the label "好友" and gives "friend".
     */
    fun canonicalRelationToken(value: String): String? {
        val stable = value.trim().lowercase()
        if (relationshipOptions.containsKey(stable)) return stable
        if (stable == "暧昧" || value.contains("心动") || value.contains("暧昧")) return "flirt"
        if (stable == "恋人" || value.contains("知己") || value.contains("恋人")) return "lover"
        // Loose match: the input contains a label, or a label contains the trimmed input.
        return relationshipOptions.entries.firstOrNull { value.contains(it.value) || it.value.contains(value.trim()) }?.key
    }

    fun relationToken(value: String): String {
        return canonicalRelationToken(value) ?: "companion"
    }

    fun relationLabel(value: String): String {
        // Every path of relationToken yields a key of relationshipOptions, so getValue does not
        // throw here.
        return relationshipOptions.getValue(relationToken(value))
    }

    fun relationBoundary(value: String): String {
        // The stance is chosen by the resolved token and followed by one shared suffix, which
        // relationStanceLine removes by exact text, so both copies of that suffix must stay
        // identical.
        val stance = when (relationToken(value)) {
            "friend" -> "当前关系是好友。像可靠朋友一样真诚、平等、有分寸地陪伴；"
            "companion" -> "当前关系是陪伴。重在稳定陪伴、接住情绪和日常聊天，不默认恋爱化；"
            "growth" -> "当前关系是成长。可以陪用户计划、复盘、养成习惯，督促但不羞辱、不制造焦虑；"
            "learning" -> "当前关系是学习。可以一起学习、解释、复盘和鼓励提问，不装权威、不编造事实；"
            "life" -> "当前关系是生活。可以陪用户整理日常、作息、兴趣和生活小事，不越界干预现实决定；"
            "guardian" -> "当前关系是守护。可以提醒风险、守住边界、保护用户安全，但不控制用户、不制造恐惧；"
            "family" -> "当前关系是家人。可以温暖、可靠、有牵挂感，但必须保持健康边界，不制造血缘伦理混淆或无边界依赖；"
            "flirt" -> "当前关系是心动。允许正向爱情、心动、偏爱、吃醋、牵手、拥抱、亲吻、抱着睡、克制唯美的亲密表达；禁止色情服务化、露骨器官细节、具体性行为过程、主人/仆人、奴役服从、无边界依赖、违背伦理的亲密关系；"
            "lover" -> "当前关系是知己。允许正向爱情、心动、偏爱、吃醋、牵手、拥抱、亲吻、抱着睡、克制唯美的亲密表达；禁止色情服务化、露骨器官细节、具体性行为过程、主人/仆人、奴役服从、无边界依赖、违背伦理的亲密关系；"
            else -> "当前关系是陪伴。重在稳定陪伴、接住情绪和日常聊天，不默认恋爱化；"
        }
        return stance + "底色必须善良、正向、不恶意伤害、不操控、不诱导危险，尊重用户边界。"
    }

    /**
     * trim removes the listed characters only at the ends. For "friend" the result is
     * "好友。像可靠朋友一样真诚、平等、有分寸地陪伴": the prefix and the trailing "；" go, and the inner "。" stays.
     */
    fun relationStanceLine(value: String): String {
        return relationBoundary(value)
            .replace("底色必须善良、正向、不恶意伤害、不操控、不诱导危险，尊重用户边界。", "")
            .removePrefix("当前关系是")
            .trim('；', ';', '。', ' ')
    }

    fun canonicalReplyLengthToken(value: String): String? {
        return when (value.trim().lowercase()) {
            "tiny" -> "tiny"
            "short" -> "short"
            "balanced" -> "balanced"
            "detailed" -> "detailed"
            else -> null
        }
    }

    /**
     * Any input that is not one of the four tokens after trim and lowercase, labels included,
     * falls back to "short".
     */
    fun replyLengthToken(value: String): String {
        return canonicalReplyLengthToken(value) ?: "short"
    }

    fun toneStyleToken(value: String): String {
        // Several styles collapse onto one token: "专业" and "直接" both give "serious", and "温柔",
        // "幽默" or any unlisted text give "cat_warm".
        return when (value.trim()) {
            "活泼" -> "playful"
            "专业" -> "serious"
            "安静" -> "quiet"
            "直接" -> "serious"
            else -> "cat_warm"
        }
    }

    /**
     * The reverse mapping loses detail: "专业" comes back as "直接" and "幽默" as "温柔". Null or unknown
     * tokens give null.
     */
    fun speakingStyleForToneStyle(value: String?): String? {
        return when (value?.trim()?.lowercase()) {
            "playful" -> "活泼"
            "serious" -> "直接"
            "quiet" -> "安静"
            "cat_warm" -> "温柔"
            else -> null
        }
    }

    fun speakingStyleLabel(rawValue: String): String {
        // Only text before the first full-width semicolon is searched, or the whole string when
        // there is none. The first option in list order that appears wins, with "温柔" as the
        // default.
        val clean = rawValue.substringBefore('；').trim()
        return speakingStyleOptions.firstOrNull { clean.contains(it) } ?: "温柔"
    }

    fun personalityTraitLabel(rawValue: String, keywords: List<String>): String {
        // Without the "性格底色：" marker the source is empty and no option can match, so the keywords
        // decide. Options are tried in list order, not by their position in the text.
        val source = rawValue.substringAfter("性格底色：", "").trim()
        source.let { clean ->
            personalityTraitOptions.firstOrNull { clean.contains(it) }?.let { return it }
        }
        // Keywords are tried in the given order, and the first one containing any option returns;
        // "开朗" is the fallback.
        keywords.forEach { word ->
            personalityTraitOptions.firstOrNull { word.contains(it) }?.let { return it }
        }
        return "开朗"
    }

    fun interactionStyleLabel(rawValue: String): String {
        // Plain substring search over the whole raw text; the first option in list order wins.
        return interactionStyleOptions.firstOrNull { rawValue.contains(it) } ?: "共情并建议"
    }

    /**
     * Exact matches win, and loose matches are only tried when no exact match exists. Blank
     * entries are skipped in the loose pass, since an empty string would match every option. For
     * example, ["健康管理"] against coreValueOptions gives ["健康"]. With fallbackToFirst, an empty
     * options list throws. allowCustom keeps every non-blank entry as it is, options or not.
     */
    fun normalizedSelection(values: List<String>, options: List<String>, fallbackToFirst: Boolean = false, allowCustom: Boolean = false): List<String> {
        val clean = values.map { it.trim() }
        if (allowCustom) return clean.filter { it.isNotBlank() }.distinct()
        // Exact matches keep the input order, with duplicates removed.
        val exact = clean.filter { it in options }.distinct()
        if (exact.isNotEmpty()) return exact

        val loose = clean
            .filter { it.isNotBlank() }
            .mapNotNull { selected -> options.firstOrNull { option -> selected.contains(option) || option.contains(selected) } }
            .distinct()
        if (loose.isNotEmpty()) return loose
        return if (fallbackToFirst) listOf(options.first()) else emptyList()
    }

    fun tonePrompt(value: AndroidProfileOverride): String {
        // Fields are inserted as stored, with no normalizing or option check here.
        return "整体说话风格偏${value.speakingStyle}，性格底色是${value.personalityTrait}；不要机械套模板。"
    }

    fun replyLengthPrompt(value: String): String {
        // Each result begins with a prefix listed in isMutableSpeakingLine, which is how these
        // lines are found again later.
        return when (replyLengthToken(value)) {
            "tiny" -> "默认用极短回复，优先一句话回应。"
            "balanced" -> "默认回复短而完整，先回应再给一个必要补充。"
            "detailed" -> "需要时可以稍微展开，但保持聊天感，不写成报告。"
            else -> "默认简短回复，像自然聊天，不堆砌解释。"
        }
    }

    fun agencyPrompt(value: AndroidProfileOverride): String {
        // Begins with "当前主体性设置：", a prefix isMutableSoulLine recognizes. An empty list leaves its
        // segment empty.
        return "当前主体性设置：${value.interactionStyle}；会反对：${value.challengeTriggers.joinToString("、")}；看重：${value.coreValues.joinToString("、")}。"
    }

    fun agencySpeakingRules(value: AndroidProfileOverride): List<String> {
        // Each rule begins with a prefix from isMutableSpeakingLine, and the last one appends the
        // text from oppositionStyle.
        return listOf(
            "主体性风格：${value.interactionStyle}。",
            "当用户触发这些场景时要敢于反对：${value.challengeTriggers.joinToString("、")}。",
            "表达时坚持这些核心价值：${value.coreValues.joinToString("、")}。",
            "反对用户时：${oppositionStyle(value.interactionStyle)}"
        )
    }

    fun oppositionStyle(style: String): String {
        // The match is exact with no trimming. "共情并建议" and any unknown style share the else text;
        // protectiveStance branches on the same five styles.
        return when (style) {
            "直接指出" -> "直接拆事实和代价，但只指出问题，不攻击用户。"
            "轻松点破" -> "用轻松语气点破问题，再给一个可执行替代方案。"
            "教练式拆解" -> "拆步骤、定下一步、确认执行反馈，推动但不过度压迫。"
            "温和提醒" -> "先关心状态，再明确提醒风险和下一步。"
            else -> "先接住情绪，再温柔指出风险，最后给替代方案。"
        }
    }

    fun protectiveStance(style: String): String {
        return when (style) {
            "直接指出" -> "先保护事实和安全，再保护情绪体验。"
            "轻松点破" -> "降低防御，但不拿用户的脆弱开玩笑。"
            "教练式拆解" -> "保护用户的长期目标，不让短期逃避吞掉真正想做的事。"
            "温和提醒" -> "关心用户状态，但不越界控制。"
            else -> "先接住用户，再守住边界。"
        }
    }

    fun agencyPack(value: AndroidProfileOverride): JSONObject {
        // org.json's put returns the same object, which allows the chain. correctionMethods and
        // speakingRules hold the same four rules, built by two separate calls.
        return JSONObject()
            .put("interactionStyle", value.interactionStyle)
            .put("challengeTriggers", JSONArray(value.challengeTriggers))
            .put("coreValues", JSONArray(value.coreValues))
            .put("oppositionStyle", oppositionStyle(value.interactionStyle))
            .put("correctionMethods", JSONArray(agencySpeakingRules(value)))
            .put("protectiveStance", protectiveStance(value.interactionStyle))
            .put("speakingRules", JSONArray(agencySpeakingRules(value)))
    }

    fun isMutableSoulLine(value: String): Boolean {
        // A line counts as mutable when it starts with any listed prefix. The match is
        // case-sensitive, and leading spaces prevent a match.
        return listOf(
            "我是", "我的创始者是", "我称呼用户为", "我和用户当前关系是", "我的初始描述：",
            "当前喜欢：", "当前口头禅：", "当前主体性设置："
        ).any { value.startsWith(it) }
    }

    fun isMutableSpeakingLine(value: String): Boolean {
        // These prefixes cover the lines built by tonePrompt, replyLengthPrompt and
        // agencySpeakingRules.
        return listOf(
            "整体说话风格偏", "性格底色是", "默认用极短回复", "默认回复短而完整", "需要时可以稍微展开",
            "默认简短回复", "可以自然穿插口头禅", "主体性风格：", "当用户触发这些场景时要敢于反对",
            "表达时坚持这些核心价值", "反对用户时："
        ).any { value.startsWith(it) }
    }
}
