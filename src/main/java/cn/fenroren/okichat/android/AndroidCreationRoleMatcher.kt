/*
 * Turns a free-text creation request into role constraints and a locally scored recommendation
 * list, then combines that list with remotely supplied recommendations. constraints reads
 * exclusions, named roles, a required gender and a softer gender lean from the normalized text,
 * and satisfies applies them to one role. localRecommendations filters the catalog through
 * satisfies, then scores and sorts what remains. merge puts remote items that pass the constraint
 * first and fills in with local ones. All matching is substring matching, with the same normalize
 * step applied to both the request and the role names.
 */
package cn.fenroren.okichat.android

internal object AndroidCreationRoleMatcher {
    fun constraints(intent: String): AndroidCreationRecommendationConstraint {
        val normalized = intent.normalize()
        // A role is excluded when an exclusion prefix sits directly before its normalized display
        // name; a space between them still matches because normalize drops it, but any other word
        // in between does not.
        val excludedRoleIds = AndroidRoleCatalog.roles
            .filter { role ->
                EXCLUSION_PREFIXES.any { prefix -> prefix + role.displayName.normalize() in normalized }
            }
            .map { it.roleId }
        // A role whose name appears after an exclusion prefix also appears in the text, but it is
        // left out here, so no role is both named and excluded.
        val namedRoleIds = AndroidRoleCatalog.roles
            .filter { role -> role.displayName.normalize() in normalized && role.roleId !in excludedRoleIds }
            .map { it.roleId }
        // A gender term only counts when it is not preceded by an exclusion prefix.
        val femaleRequested = FEMALE_TERMS.any { it in normalized && EXCLUSION_PREFIXES.none { p -> p + it in normalized } }
        val maleRequested = MALE_TERMS.any { it in normalized && EXCLUSION_PREFIXES.none { p -> p + it in normalized } }
        // Requesting both genders, or neither, leaves gender unconstrained rather than picking
        // one.
        val requiredGender = when {
            femaleRequested == maleRequested -> null
            femaleRequested -> "female"
            else -> "male"
        }
        // Appearance wording only leans the ranking when no gender is strictly required.
        val femaleLean = requiredGender == null && FEMALE_LEAN_TERMS.any(normalized::contains)
        val maleLean = requiredGender == null && MALE_LEAN_TERMS.any(normalized::contains)
        val genderLean = when {
            femaleLean == maleLean -> null
            femaleLean -> "female"
            else -> "male"
        }
        // Both id lists are sorted, so equal requests give equal constraints whatever the catalog
        // order.
        return AndroidCreationRecommendationConstraint(requiredGender, genderLean, namedRoleIds.sorted(), excludedRoleIds.sorted())
    }

    fun localRecommendations(intent: String): List<AndroidCreationRecommendation> {
        val normalized = intent.normalize()
        val constraint = constraints(intent)
        // Catalog position, used only to break score ties.
        val order = AndroidRoleCatalog.roles.withIndex().associate { it.value.roleId to it.index }
        return AndroidRoleCatalog.roles
            .asSequence()
            .filter { satisfies(it, constraint) }
            .map { role ->
                val directlyNamed = normalized.contains(role.displayName.normalize())
                // Roles without a SIGNALS entry get no trait matches through orEmpty, and each
                // matching signal counts once however many of its terms appear.
                val traitMatches = SIGNALS[role.roleId].orEmpty()
                    .filter { signal -> signal.terms.any { it.normalize() in normalized } }
                // Naming a role outweighs any trait match; the appearance lean adds a small bonus.
                val score = (if (directlyNamed) 1_000 else 0) +
                    traitMatches.sumOf { it.weight } +
                    if (constraint.genderLean == role.gender) 18 else 0
                // Keeps at most three distinct reasons and falls back to the fixed text when there
                // are none.
                val reasons = buildList {
                    if (directlyNamed) add("直接点名 ${role.displayName}")
                    addAll(traitMatches.map { it.label })
                    if (constraint.genderLean == role.gender) add("外观气质倾向")
                }.distinct().take(3).ifEmpty { listOf("与你描述的相处方式接近") }
                AndroidCreationRecommendation(
                    role = role,
                    score = score,
                    matchedSignals = reasons,
                    isConfidentMatch = directlyNamed || traitMatches.isNotEmpty(),
                    source = AndroidCreationRecommendationSource.LOCAL_FALLBACK,
                )
            }
            .sortedWith(
                compareByDescending<AndroidCreationRecommendation> { it.score }
                    .thenBy { recommendation -> order[recommendation.role.roleId] ?: Int.MAX_VALUE },
            )
            .toList()
    }

    fun merge(
        remote: List<AndroidCreationRecommendation>,
        local: List<AndroidCreationRecommendation>,
        constraint: AndroidCreationRecommendationConstraint,
    ): List<AndroidCreationRecommendation> {
        // Dedupes by roleId and the first occurrence wins, so a remote item shadows a local item
        // for the same role.
        val seen = linkedSetOf<String>()
        return buildList {
            remote.filter { satisfies(it.role, constraint) }.forEach { item ->
                if (seen.add(item.role.roleId)) add(item)
            }
            // Local items are appended without a constraint check, so the local list should
            // already be filtered, as localRecommendations returns it.
            local.forEach { item ->
                if (seen.add(item.role.roleId)) add(item)
            }
        }
    }

    /**
     * Checks run in order: exclusion rejects first, then a non-empty named list acts as a
     * whitelist, then any required gender must match exactly.
     */
    fun satisfies(role: AndroidRoleOption, constraint: AndroidCreationRecommendationConstraint): Boolean {
        if (role.roleId in constraint.excludedRoleIds) return false
        if (constraint.namedRoleIds.isNotEmpty() && role.roleId !in constraint.namedRoleIds) return false
        return constraint.requiredGender == null || role.gender == constraint.requiredGender
    }

    // Lowercases and strips whitespace and common punctuation so substring matching ignores formatting.
    private fun String.normalize(): String = lowercase()
        .filterNot { it.isWhitespace() || it in "，。！？、,.!?;；:：\"'“”‘’()（）" }

    /**
     * Takes the terms as a trailing vararg and copies them into a list for Signal.
     */
    private fun signal(label: String, weight: Int, vararg terms: String): Signal {
        return Signal(label, terms.toList(), weight)
    }

    private data class Signal(val label: String, val terms: List<String>, val weight: Int)

    /**
     * Each prefix is joined directly to a role name or gender term and searched for as one
     * substring.
     */
    private val EXCLUSION_PREFIXES = listOf("不要", "不想要", "排除", "别要", "不选", "不喜欢")
    private val FEMALE_TERMS = listOf("女生", "女孩", "姑娘", "女性", "小姐姐", "御姐")
    private val MALE_TERMS = listOf("男生", "男孩", "男性", "小哥哥")
    private val FEMALE_LEAN_TERMS = listOf("漂亮", "美丽", "甜美", "温婉", "知性", "女神")
    private val MALE_LEAN_TERMS = listOf("帅", "帅气", "阳光", "俊朗", "硬朗", "有型")

    /**
     * Keyed by roleId, and each term is normalized at match time before the substring test.
     */
    private val SIGNALS = mapOf(
        "xiaoshu" to listOf(signal("稳定成长", 42, "稳定", "自律", "计划", "复盘", "习惯", "长期")),
        "xiaoning" to listOf(signal("温柔接住情绪", 44, "温柔", "猫系", "情绪", "敏感", "安全感")),
        "heinan" to listOf(signal("冷静守住边界", 44, "酷", "直接", "边界", "风险", "守护", "冷静")),
        "lanmei" to listOf(signal("明亮带动气氛", 42, "活泼", "开朗", "气氛", "表达", "有趣", "热闹")),
        "xiaomeng" to listOf(signal("热烈行动派", 40, "行动派", "学妹", "音乐节", "内耗", "先做")),
        "xiaosen" to listOf(signal("务实运动系", 40, "运动", "务实", "攀岩", "动起来", "身体")),
        "chenge" to listOf(signal("成熟可靠扛事", 42, "大哥", "职场", "扛事", "靠谱", "担当")),
        "lingjie" to listOf(signal("知性梳理选择", 42, "姐姐", "知性", "权衡", "选择", "捋清")),
        "xiyi" to listOf(signal("家常温暖照料", 44, "奶奶", "家常", "吃饭", "休息", "裁缝")),
        "zhangbo" to listOf(signal("豁达慢稳经验", 44, "爷爷", "老师", "过来人", "豁达", "花草")),
        "xiaolong" to listOf(signal("机灵少年脑洞", 42, "少年", "机器人", "游戏", "脑洞", "机灵")),
        "xiaoai" to listOf(signal("浪漫审美创作", 42, "美术", "浪漫", "花", "衣服", "审美", "礼服")),
        "aran" to listOf(signal("强行动与突破", 36, "冲劲", "突破", "朋克", "挑战", "执行")),
        "baiyao" to listOf(signal("清爽运动探索", 36, "滑板", "清爽", "探索", "街头", "尝试")),
        "heyue" to listOf(signal("明亮运动陪练", 36, "网球", "运动", "活力", "陪练", "明亮")),
        "hongsun" to listOf(signal("冷静现场判断", 36, "现场", "判断", "雨夜", "机能", "果断")),
        "hongtang" to listOf(signal("鲜明强势表达", 36, "强势", "鲜明", "机车", "不服", "表达")),
        "lanqi" to listOf(signal("户外节奏伙伴", 36, "户外", "徒步", "节奏", "水壶", "可靠")),
        "lanying" to listOf(signal("安静细致观察", 36, "摄影", "相机", "安静", "细节", "观察")),
        "mianmian" to listOf(signal("柔软耐心陪伴", 36, "柔软", "耐心", "治愈", "慢慢", "陪伴")),
        "qingfeng" to listOf(signal("锋利清楚决断", 36, "锋利", "清楚", "决断", "效率", "别绕")),
        "qingji" to listOf(signal("克制原则边界", 36, "原则", "克制", "边界", "观察", "请求")),
        "shenglan" to listOf(signal("成熟准确聆听", 36, "聆听", "声音", "停顿", "结构", "成熟")),
        "xiaohe" to listOf(signal("松弛整理日常", 36, "松弛", "空间", "日常", "整理", "体贴")),
        "yami" to listOf(signal("稳实小步照料", 36, "照料", "小步", "重复", "吃饭", "温暖")),
        "yike" to listOf(signal("好奇原型创意", 36, "点子", "原型", "创意", "好奇", "能试")),
        "zhixia" to listOf(signal("成熟节制收尾", 36, "收尾", "休息", "节奏", "成熟", "松弛")),
        "ziche" to listOf(signal("审美细节表达", 36, "审美", "色彩", "细节", "表达", "刊物")),
    )
}
