/*
 * Turns a character's free-text life facts into coaching hints: which aspects are missing, plus a
 * suggested rewrite. input gathers name, gender, relation, description and location from a profile
 * override and JSON in the profile and account snapshots. parseServerResult reads a server reply
 * into a result, returning null on malformed JSON or a blank suggestion. localResult builds the
 * same result offline, from the keyword checks in missingComponents and a rewrite of the text. The
 * only shared state is the fixed marker lists.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject

internal object AndroidLifeFactsCoachContract {
    /**
     * Markers are plain substring matches, so one character such as "市" counts as origin anywhere
     * in the text; the "人" entries with trailing punctuation catch phrases like "四川人，".
     */
    private val originMarkers = listOf(
        "省", "市", "县", "区", "镇", "村", "乡", "州", "出生", "老家", "出身",
        "籍贯", "来自", "长大", "本地", "农村", "城里", "山里", "海边", "胡同", "弄堂",
        "北京", "上海", "广州", "深圳", "成都", "重庆", "杭州", "武汉", "西安", "南京", "天津", "苏州", "柳州", "东北", "黑龙江", "四川", "广东", "湖南", "河南", "山东",
        "福建", "浙江", "江苏", "河北", "山西", "云南", "贵州", "新疆", "西藏",
        "人，", "人,", "人。", "人 "
    )
    private val jobMarkers = listOf(
        "工作", "上班", "做", "职业", "读", "上学", "毕业", "学历", "大学", "高中", "初中", "小学",
        "研究生", "博士", "硕士", "在职", "干", "开店", "经营", "创业", "打工",
        "老师", "医生", "护士", "程序员", "工程师", "律师", "警察", "厨", "司机",
        "保安", "老板", "学生", "工人", "农", "商", "设计", "销售", "会计",
        "客服", "退役", "当兵", "公务员", "自由职业", "待业", "无业", "实习",
        "兵", "员", "师", "工"
    )
    private val experienceMarkers = listOf(
        "曾", "以前", "过去", "经历", "做过", "干过", "当过", "待过", "混", "退役",
        "离婚", "结婚", "辞", "裁", "搬", "漂", "多年", "几年", "那年", "小时候",
        "后来", "之前", "出来", "经历过", "遇到", "失去", "丢了", "下岗", "失业",
        "毕业后", "年的"
    )
    private val traitMarkers = listOf(
        "温柔", "毒舌", "内向", "外向", "开朗", "乐观", "悲观", "冷静", "活泼", "安静", "直接",
        "敏感", "急", "暴躁", "腼腆", "固执", "认死理", "话不多", "话多", "嘴硬",
        "心软", "耐心", "细致", "马虎", "直爽", "闷", "倔", "傲", "萌", "可爱",
        "成熟", "幼稚", "脾气", "性子", "性格", "为人", "老实", "实在", "热情", "冷漠",
        "严肃", "幽默", "逗", "贴心", "温和", "强势", "随和", "敏锐", "粗", "细", "犟", "怂", "轴"
    )

    /**
     * A blank entry in "missing" throws, and runCatching turns that into null for the whole reply.
     * When "complete" is absent, it falls back to whether "missing" is empty. Entries are checked
     * before duplicates are removed.
     */
    fun parseServerResult(raw: String): AndroidLifeFactsCoachResult? = runCatching {
        val json = JSONObject(raw)
        val missingArray = json.optJSONArray("missing") ?: JSONArray()
        val missing = (0 until missingArray.length()).map { index ->
            missingArray.optString(index).trim().takeIf { it.isNotBlank() }
                ?: error("invalid missing")
        }
        val suggestion = json.optString("suggestion").trim()
        if (suggestion.isBlank()) null else AndroidLifeFactsCoachResult(
            if (json.has("complete")) json.getBoolean("complete") else missing.isEmpty(),
            missing.distinct(),
            suggestion
        )
    }.getOrNull()

    fun input(
        value: AndroidProfileOverride,
        snapshot: AndroidRestoreProfileSnapshot?,
        accountSnapshot: AndroidRestoreAccountSnapshot
    ) = run {
        // A null snapshot or an absent nested object leaves identity null, so gender, life facts
        // and speech example all become empty strings.
        val identity = snapshot?.raw?.optJSONObject("birthContract")?.optJSONObject("identity")
        val creator = accountSnapshot.raw.optJSONObject("creatorProfile")
        val sourceGender = identity?.optString("genderOrType").orEmpty()
        AndroidLifeFactsCoachInput(
            value.displayName,
            when {
                // "female" must be tested before "male" because it contains "male" as a substring;
                // in the other order a female label would map to 男生.
                sourceGender.contains("female", true) || sourceGender.contains("女") -> "女生"
                sourceGender.contains("male", true) || sourceGender.contains("男") -> "男生"
                else -> sourceGender
            },
            AndroidProfileEditContract.relationLabel(value.relationTemplate),
            value.sourceDescription,
            identity?.optString("lifeFacts").orEmpty(),
            identity?.optString("speechExample").orEmpty(),
            listOf("creatorLocation", "location", "city")
                .firstNotNullOfOrNull { key ->
                    creator?.optString(key)?.trim()?.takeIf { it.isNotBlank() }
                }.orEmpty()
        )
    }

    // Keyword heuristics: lists the aspects (age, origin, job, experience, temperament) the text does not mention.
    fun missingComponents(text: String): List<String> = text.trim().let { assessment ->
        if (assessment.isEmpty()) emptyList() else buildList {
            // Any digit at all satisfies the age check, not only digits written as an age.
            if (!assessment.any(Char::isDigit) && listOf("岁", "年纪", "岁数", "二十", "三十", "四十", "五十", "六十", "七十", "十几", "几十", "年轻", "中年", "少年", "青年", "老年", "高龄").none(assessment::contains)) {
                add("大概年龄")
            }
            // The endsWith check covers text ending in a place name plus "人" with no punctuation
            // after it, such as "老家四川人".
            if (originMarkers.none(assessment::contains) && !assessment.endsWith("人")) {
                add("哪里人/出身")
            }
            if (jobMarkers.none(assessment::contains)) {
                add("做什么的/读到哪")
            }
            if (experienceMarkers.none(assessment::contains)) {
                add("有过什么经历")
            }
            if (traitMarkers.none(assessment::contains)) {
                add("什么脾气/性格")
            }
        }
    }

    fun localResult(input: AndroidLifeFactsCoachInput): AndroidLifeFactsCoachResult {
        val assessment = input.assessmentText
        val missing = missingComponents(assessment)
        val gender = input.genderLabel.let {
            if ("女" in it) "女生" else if ("男" in it) "男生" else "人"
        }
        val relation = input.relationship.trim().ifBlank { "陪伴" }
        // Text shorter than 4 characters gets a fixed template built only from gender and
        // relation.
        val suggestion = if (assessment.length < 4) {
            "二十多岁的${gender}，普通人家出身，做着一份踏实的工作，话不多但心里有数。和用户是${relation}。有自己擅长的事，也有不懂、不会硬装懂的一面。"
        } else {
            // Strips the name and request phrases, trims edge punctuation, adds a full stop if
            // none ends the text, appends a fixed sentence, then cuts to 190 characters. The cut
            // can drop part of the appended sentence.
            assessment
                .replace(input.name.trim(), "")
                .replace("我希望你", "").replace("希望你", "").replace("我想让你", "")
                .trim(' ', '：', ':', '，', ',')
                .let { sketch -> if (sketch.endsWith("。") || sketch.endsWith(".")) sketch else "${sketch}。" }
                .plus("有自己的来历和脾气，也有不懂、不会硬装懂的一面。")
                .take(190)
                .trim()
        }
        // Empty text yields an empty missing list, so blank input is reported as complete.
        return AndroidLifeFactsCoachResult(missing.isEmpty(), missing, suggestion)
    }
}
