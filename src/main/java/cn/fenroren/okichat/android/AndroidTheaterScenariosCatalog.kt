/*
 * Builds the app's built-in theater scenarios on demand and maps loosely formed ids, titles and
 * bridge payloads onto them. scenariosForFeature is the single source of scenario data: it creates
 * fresh AndroidTheaterScenario instances with the current character name written into the role,
 * synopsis and opening text. allScenarios concatenates those lists, and resolveScenario searches
 * the result, first by normalized id and then by display name. resolveFromBridgeEvent reads an
 * optional JSON stage context and overlays its fields on whatever built-in scenario it can
 * resolve. When that JSON is absent or unusable, resolveFromBridgeEvent falls back to plain id and
 * name lookups.
 */
package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * 安卓端内置剧场场景目录：精选剧场分类（方言、角色扮演、配音、晚安故事）与儿童学园舞台场景
 * （ID warm_sunshine_classroom、sunny_english_garden、brain_quest_castle、dialect_master_coach）。
 */
object AndroidTheaterScenariosCatalog {
    /** 精选剧场分类（不含儿童学园舞台）。 */
    val curatedCategoryIds: List<String> = listOf(
        "theater_dialect",
        "theater_roleplay",
        "theater_dubbing",
        "theater_bedtime",
    )

    /**
     * Display titles keyed by the same ids as curatedCategoryIds, so every curated category has
     * exactly one title entry here.
     */
    val curatedCategoryTitles: Map<String, String> = mapOf(
        "theater_dialect" to "方言喜剧",
        "theater_roleplay" to "沉浸角色扮演",
        "theater_dubbing" to "声优配音秀",
        "theater_bedtime" to "晚安故事与童话",
    )

    /**
     * Returns a new list on every call, with okiName interpolated into the text. Each kids stage
     * accepts both its scenario id and a short alias, such as kids_english, and returns a single
     * scenario. Each curated category id returns its three scenarios in a fixed order, and any
     * other id returns an empty list. Category ids are not scenario ids: theater_bedtime, for
     * example, yields bedtime_2, bedtime_3 and gen_2.
     */
    fun scenariosForFeature(featureId: String, okiName: String): List<AndroidTheaterScenario> = when (featureId) {
        "dialect_master_coach", "dialect_master" -> listOf(
            AndroidTheaterScenario(
                id = "dialect_master_coach",
                actTitle = "STAGE IV · 方言活力课堂",
                name = "方言大玩家",
                tag = "地道方言互动学",
                okiRole = "$okiName · 幽默风趣的方言向导",
                userRole = "你 · 边聊边学地道方言的玩家",
                synopsis = "跟着 $okiName 在轻松日常对话里学习粤语、川渝话和东北话的地道俚语与趣味发音，零压力开口拿小红花！",
                openingLine = "“欢迎来到方言活力课堂！今天想和我先学几句地道粤语，还是试试川渝话或东北话的趣味短句呀？”",
                colorStart = Color(0xFFEA580C),
                colorEnd = Color(0xFFF59E0B),
                lightingMood = "sunlight_warm",
            ),
        )

        "warm_sunshine_classroom", "kids_mandarin" -> listOf(
            AndroidTheaterScenario(
                id = "warm_sunshine_classroom",
                actTitle = "STAGE I · 暖阳朗读教室",
                name = "小小播音员",
                tag = "标准普通话跟读",
                okiRole = "$okiName · 温柔耐心的播音导师",
                userRole = "你 · 练习标准普通话的小小播音员",
                synopsis = "阳光洒满温馨的播音教室，$okiName 陪你一起练习绕口令、古诗朗诵与标准普通话发音，字正腔圆拿小红花！",
                openingLine = "“欢迎来到暖阳朗读教室！今天想和我一起挑战趣味绕口令，还是朗诵一首好听的古诗呢？”",
                colorStart = Color(0xFFD97706),
                colorEnd = Color(0xFFF59E0B),
                lightingMood = "sunlight_warm",
            ),
        )

        "sunny_english_garden", "kids_english" -> listOf(
            AndroidTheaterScenario(
                id = "sunny_english_garden",
                actTitle = "STAGE II · 阳光英语花园",
                name = "趣味英语外教",
                tag = "自然拼读双语对练",
                okiRole = "$okiName · 活泼亲切的双语口语伙伴",
                userRole = "你 · 探索英语花园的小小冒险家",
                synopsis = "鸟语花香的阳光英语花园里，$okiName 用自然拼读和简单有趣的双语对话带你开口说英语，轻松攒满小红花！",
                openingLine = "“Hello! 欢迎来到阳光英语花园！今天想和我一起玩单词自然拼读闯关，还是来一段轻松的英语情景对话呢？”",
                colorStart = Color(0xFF0284C7),
                colorEnd = Color(0xFF38BDF8),
                lightingMood = "sunlight_warm",
            ),
        )

        "brain_quest_castle", "kids_brain_quest" -> listOf(
            AndroidTheaterScenario(
                id = "brain_quest_castle",
                actTitle = "STAGE III · 奇幻脑力古堡",
                name = "国学与脑力闯关",
                tag = "成语古诗脑力问答",
                okiRole = "$okiName · 博学风趣的古堡守关导师",
                userRole = "你 · 闯关夺冠的智慧小勇士",
                synopsis = "奇幻脑力古堡的大门已经打开！$okiName 准备了支持同音字提示的成语接龙、飞花令古诗对答与趣味脑筋急转弯等你来闯关！",
                openingLine = "“欢迎闯入奇幻脑力古堡！我是守关导师$okiName，今天你是想先挑战同音字成语接龙，还是来一局脑筋急转弯大比拼？”",
                colorStart = Color(0xFF6D28D9),
                colorEnd = Color(0xFF8B5CF6),
                lightingMood = "castle_magic",
            ),
        )

        "theater_bedtime" -> listOf(
            AndroidTheaterScenario(
                id = "bedtime_2",
                actTitle = "ACT II · 静谧月光",
                name = "月光森林摇篮曲",
                tag = "助眠慢语",
                okiRole = "$okiName · 守夜小精灵",
                userRole = "你 · 准备入眠的旅人",
                synopsis = "萤火虫提着小灯笼飞过苔藓小径，风吹树叶发出沙沙的白噪音，$okiName 用轻柔慢语哄你入睡……",
                openingLine = "“（轻声细语）夜风吹过松针，萤火虫已经把森林的小灯调暗啦……盖好被子，我们一起往梦里走吧。”",
                colorStart = Color(0xFF1E293B),
                colorEnd = Color(0xFF475569),
                lightingMood = "star_night",
            ),
            AndroidTheaterScenario(
                id = "bedtime_3",
                actTitle = "ACT III · 星河慢车",
                name = "云端列车晚安曲",
                tag = "温柔治愈",
                okiRole = "$okiName · 云端列车长",
                userRole = "你 · 靠窗休息的乘客",
                synopsis = "开往银河尽头的夜间慢车轻轻摇晃，车窗外飘过棉花糖般的星云，$okiName 在温暖车厢里陪你看星空……",
                openingLine = "“叮——欢迎登上今晚的云端慢车，我是你的列车长。桌上给你温了一杯热牛奶，今晚想梦到什么呢？”",
                colorStart = Color(0xFF2A2D4F),
                colorEnd = Color(0xFF565B8F),
                lightingMood = "candle_warm",
            ),
            AndroidTheaterScenario(
                id = "gen_2",
                actTitle = "ACT II · 奇妙森林",
                name = "会发光的面包树",
                tag = "童话幻想",
                okiRole = "$okiName · 森林向导",
                userRole = "你 · 迷途探险家",
                synopsis = "微风吹过发光的叶片，树上结满了热气腾腾的松饼与可可，跟着 $okiName 探索森林奇遇……",
                openingLine = "“嘘……小声点！前面的发光蘑菇圈就是精灵的藏宝地，跟我走准没错！”",
                colorStart = Color(0xFF2E6B52),
                colorEnd = Color(0xFF529E73),
                lightingMood = "forest_glow",
            ),
        )

        "theater_roleplay" -> listOf(
            AndroidTheaterScenario(
                id = "rp_1",
                actTitle = "CASE 01 · 贝克街档案",
                name = "雾夜神探事务所",
                tag = "沉浸推理解谜",
                okiRole = "$okiName · 敏锐的天才猫猫侦探",
                userRole = "你 · 初来乍到的见习助手",
                synopsis = "雨夜壁炉噼啪作响，桌上放着一封神秘的委托函。$okiName 戴上单片眼镜，把放大镜递到你的手中……",
                openingLine = "“华生——哦不，我的新助手！看看这封信封上的特殊封蜡，你发现什么疑点了吗？”",
                colorStart = Color(0xFF473829),
                colorEnd = Color(0xFF856142),
                lightingMood = "rain_cool",
            ),
            AndroidTheaterScenario(
                id = "rp_2",
                actTitle = "CASE 02 · 浮空魔法塔",
                name = "初级飞行扫帚考核",
                tag = "魔法学院日常",
                okiRole = "$okiName · 严厉又护短的魔咒导师",
                userRole = "你 · 总是念错咒语的新生",
                synopsis = "狂风呼啸的塔尖练习场，你抓着摇晃的飞天扫帚。导师 $okiName 骑着扫帚飞到你身旁，耐心地纠正你的手势……",
                openingLine = "“手腕放松！念咒的声音要像微风吹过树梢一样坚定——来，跟着我的节奏再试一次！”",
                colorStart = Color(0xFF332E6B),
                colorEnd = Color(0xFF6B52B8),
                lightingMood = "candle_warm",
            ),
            AndroidTheaterScenario(
                id = "improv_1",
                actTitle = "ACT I · 便利店屋檐",
                name = "雨夜躲雨奇遇",
                tag = "都市即兴",
                okiRole = "$okiName · 同样被淋湿的猫耳伙伴",
                userRole = "你 · 刚下班的加班族",
                synopsis = "窗外暴雨如注，小便利店屋檐下挤满躲雨的人。$okiName 递来半瓶热奶茶，关于雨天的话题悄然展开……",
                openingLine = "“呼～雨下得好大呀！看你浑身都湿透了，这瓶刚加热的奶茶分你一半吧～”",
                colorStart = Color(0xFF29386B),
                colorEnd = Color(0xFF526BAD),
                lightingMood = "rain_cool",
            ),
        )

        "theater_dialect" -> listOf(
            AndroidTheaterScenario(
                id = "improv_cantonese",
                actTitle = "ACT I · 旺角华星冰室",
                name = "茶餐厅老友记",
                tag = "粤语原声",
                okiRole = "$okiName · 地道粤语冰室死党",
                userRole = "你 · 刚放工嚟叹茶嘅老友",
                synopsis = "香港旺角冰室霓虹闪烁，刚出炉的菠萝油香气扑鼻。$okiName 全程用原音色地道粤语演冰室死党，陪你叹冻柠茶、倾心事！",
                openingLine = "“喂！呢度呀！啱啱出炉嘅菠萝油同冻柠茶我帮你叫咗啦，快啲坐低同我倾下今日发生咩事啦！”",
                colorStart = Color(0xFFB45309),
                colorEnd = Color(0xFFF59E0B),
                lightingMood = "candle_warm",
                dialectCode = "yue",
            ),
            AndroidTheaterScenario(
                id = "improv_sichuan",
                actTitle = "ACT II · 宽窄巷子老茶铺",
                name = "成都老茶馆龙门阵",
                tag = "川渝原声",
                okiRole = "$okiName · 热情爽朗的川渝茶铺小掌柜",
                userRole = "你 · 来喝盖碗茶摆龙门阵的熟客",
                synopsis = "竹椅盖碗茶配红油火锅香，$okiName 全程用原音色地道川渝方言演成都老茶铺小掌柜，陪你摆龙门阵、聊江湖趣事！",
                openingLine = "“哎呀，你可算来喽！快坐下快坐下，茉莉花茶给你泡起咯，今天想跟我摆点啥子龙门阵嘛？巴适得很！”",
                colorStart = Color(0xFF991B1B),
                colorEnd = Color(0xFFEA580C),
                lightingMood = "sunlight_warm",
                dialectCode = "sichuan",
            ),
            AndroidTheaterScenario(
                id = "improv_dongbei",
                actTitle = "ACT III · 哈尔滨暖屋铁锅炖",
                name = "冰雪大排档唠嗑局",
                tag = "东北原声",
                okiRole = "$okiName · 仗义幽默的东北老铁",
                userRole = "你 · 顶着风雪进屋暖和的挚友",
                synopsis = "窗外飘着鹅毛大雪，屋里铁锅炖大鹅热气腾腾。$okiName 全程用原音色地道东北话演热心老铁，陪你热乎乎唠大嗑！",
                openingLine = "“哎呀妈呀老铁，外头贼拉冷吧！快上炕暖和暖和，铁锅炖大鹅刚贴上玉米饼子，咱俩今儿个必须好好唠十块钱的！”",
                colorStart = Color(0xFF1E3A8A),
                colorEnd = Color(0xFF3B82F6),
                lightingMood = "candle_warm",
                dialectCode = "dongbei",
            ),
        )

        "theater_dubbing" -> listOf(
            AndroidTheaterScenario(
                id = "dub_1",
                actTitle = "SCENE 01 · 动画剧场",
                name = "屋顶上的秘密集会",
                tag = "萌系动画配音",
                okiRole = "$okiName · 傲娇的橘猫头领",
                userRole = "你 · 迷路的小白猫",
                synopsis = "夕阳下的瓦片屋顶，猫咪们正举行一周一次的罐头会议。$okiName 居高临下地巡视着全场……",
                openingLine = "“（清清嗓子）喂！那个新来的白毛团子，谁允许你偷看本喵的绝密小鱼干账本的？！”",
                colorStart = Color(0xFF733826),
                colorEnd = Color(0xFFC76B38),
                lightingMood = "neon_stage",
            ),
            AndroidTheaterScenario(
                id = "dub_2",
                actTitle = "SCENE 02 · 悬疑独白",
                name = "钟楼里的倒数计时",
                tag = "剧情张力配音",
                okiRole = "$okiName · 守护钟楼的钟表匠",
                userRole = "你 · 追寻真相的密探",
                synopsis = "齿轮沉重咬合的巨响回荡在幽暗的钟楼内，午夜十二点的钟声即将敲响……",
                openingLine = "“（压低声音）听，齿轮走动的声音变慢了……你只有在最后一记钟声落下前解开谜题。”",
                colorStart = Color(0xFF382E42),
                colorEnd = Color(0xFF735273),
                lightingMood = "sunlight_warm",
            ),
            AndroidTheaterScenario(
                id = "dub_3",
                actTitle = "SCENE 03 · 青春心事",
                name = "毕业典礼的风之甬道",
                tag = "日系青春纯爱",
                okiRole = "$okiName · 坐在自行车后座的青梅竹马",
                userRole = "你 · 拼命蹬车的少年/少女",
                synopsis = "夏日蝉鸣与飞扬的校服裙摆，沿海公路的海风把声音吹散……",
                openingLine = "“（迎着海风大喊）喂——！骑慢一点啦！我的帽子都要被海风吹跑啦——！”",
                colorStart = Color(0xFF266185),
                colorEnd = Color(0xFF59A6BF),
                lightingMood = "sunlight_warm",
            ),
        )

        else -> emptyList()
    }

    /**
     * Collects the four single-scenario kids stages in the fixed order mandarin, English, brain
     * quest, dialect coach. Because lookups take the first match, this order decides which
     * scenario wins when a name search matches more than one.
     */
    private fun kidsAcademyStageScenarios(okiName: String): List<AndroidTheaterScenario> =
        scenariosForFeature("warm_sunshine_classroom", okiName) +
            scenariosForFeature("sunny_english_garden", okiName) +
            scenariosForFeature("brain_quest_castle", okiName) +
            scenariosForFeature("dialect_master_coach", okiName)

    /** 精选剧场场景 + 儿童学园舞台场景（暖阳/英语/古堡/方言），用于 stageId 解析。 */
    fun allScenarios(okiName: String): List<AndroidTheaterScenario> {
        // Expands the categories in list order (dialect, roleplay, dubbing, bedtime) into 12
        // scenarios, three per category.
        val curated = curatedCategoryIds.flatMap { scenariosForFeature(it, okiName) }
        // Curated scenarios come first, so they win name-based matches over the kids stages. The
        // full list has 16 entries and is rebuilt on each call, so resolveScenario may build it
        // twice.
        return curated + kidsAcademyStageScenarios(okiName)
    }

    /**
     * Tries three strategies in order: an exact scenario id after normalization, then a category
     * id mapped to its first scenario, then a fuzzy match on the display name. It returns null
     * when the input is null or blank, or when nothing matches.
     */
    fun resolveScenario(rawIdOrTitle: String?, okiName: String): AndroidTheaterScenario? {
        // Trimming first means input made only of whitespace counts as empty and returns null
        // before any lookup.
        val raw = rawIdOrTitle?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Normalization lowercases the input, strips one theater_stage_ prefix and then one
        // theater_scenario_ prefix, and maps legacy ids and old Chinese titles to current ids. For
        // example, "Theater_Stage_Bed_1" becomes "theater_stage_bed_1", then "bed_1", then
        // "bedtime_2". The kids aliases need entries here because the id match compares against
        // scenario.id, not against the feature keys that scenariosForFeature accepts.
        val id = raw
            .lowercase()
            .removePrefix("theater_stage_")
            .removePrefix("theater_scenario_")
            .let { normalized ->
                when (normalized) {
                    "bed_1" -> "bedtime_2"
                    "bed_2" -> "bedtime_3"
                    "bed_3" -> "gen_2"
                    "睡眠小镇的列车" -> "bedtime_2"
                    "深夜微光树洞" -> "bedtime_3"
                    "反转童话大冒险" -> "gen_2"
                    "kids_mandarin" -> "warm_sunshine_classroom"
                    "kids_english" -> "sunny_english_garden"
                    "kids_brain_quest" -> "brain_quest_castle"
                    "dialect_master" -> "dialect_master_coach"
                    "com.oki.cap.kids-academy" -> "warm_sunshine_classroom"
                    else -> normalized
                }
            }

        // An id match returns immediately, so an exact id always takes priority over the category
        // and name fallbacks.
        allScenarios(okiName).firstOrNull { it.id.equals(id, ignoreCase = true) }?.let { return it }

        // A category id such as theater_roleplay resolves to that category's first scenario, rp_1.
        if (id in curatedCategoryIds) {
            return scenariosForFeature(id, okiName).firstOrNull()
        }

        // The name search uses raw, which is trimmed but not lowercased or alias-mapped. An input
        // matches a scenario whose name equals it ignoring case, contains it, or is contained in
        // it; for example, "雾夜神探" matches rp_1's name "雾夜神探事务所". The containment checks are
        // case-sensitive, and the first scenario in allScenarios order wins.
        return allScenarios(okiName).firstOrNull { scenario ->
            scenario.name.equals(raw, ignoreCase = true) ||
                scenario.name.contains(raw) || raw.contains(scenario.name)
        }
    }

    /**
     * Accepts only a six-digit RGB hex string with an optional leading '#'. A null, wrong-length
     * or non-hex input returns the fallback colour.
     */
    private fun parseHexColorOrDefault(raw: String?, fallback: Color): Color {
        // The null check comes before trimming, so a missing JSON array entry falls back here. An
        // empty string passes this check but fails the length test that follows.
        val clean = raw?.trim()?.removePrefix("#") ?: return fallback
        if (clean.length != 6) return fallback
        // The string is parsed as a Long so that the alpha bits can be OR-ed in afterwards without
        // sign problems.
        val value = clean.toLongOrNull(16) ?: return fallback
        // Forces full opacity: "#1E293B" parses to 0x1E293B, which becomes 0xFF1E293B and is then
        // narrowed to an ARGB Int for Color.
        return Color((0xFF000000 or value).toInt())
    }

    /** 将剧本中的 {okiName}、「小奥」与 OKI 占位替换为当前角色名（为空时用「小奥」）。 */
    private fun replaceCharacterPlaceholders(raw: String, okiName: String): String {
        // A blank okiName falls back to the default name, so a placeholder is never replaced with
        // an empty string.
        val name = okiName.trim().ifEmpty { "小奥" }
        // The literal placeholder is replaced first, then every occurrence of the default name.
        // With the fallback name in use, the second replace changes nothing.
        var out = raw
            .replace("{okiName}", name)
            .replace("小奥", name)
        // Word boundaries limit this to OKI as a standalone token in any case, so an "OKI" inside
        // a longer word made of letters or digits is left as it is.
        out = out.replace(Regex("\\bOKI\\b", RegexOption.IGNORE_CASE), name)
        return out
    }

    /** 归一化 OKI 角色字段：替换占位名，并确保以当前角色名开头。 */
    private fun normalizeOkiRoleDisplay(raw: String, okiName: String): String {
        // The role text is trimmed before substitution, so "OKI · 守夜人" with okiName 小奥 becomes "小奥
        // · 守夜人". That result already starts with the name and is returned without a second
        // prefix.
        val text = replaceCharacterPlaceholders(raw.trim(), okiName)
        // Empty role text gets a generic partner role under the current name.
        if (text.isEmpty()) return "$okiName · 剧场对手戏搭档"
        // The startsWith check compares against okiName exactly as passed in. Callers pass an
        // already trimmed, non-blank name.
        if (text.startsWith(okiName)) return text
        // Text such as "守夜人" without the name becomes "小奥 · 守夜人", matching the "name · role"
        // format of the built-in okiRole values.
        return "$okiName · $text"
    }

    /** 归一化「你的角色」字段。 */
    private fun normalizeUserRoleDisplay(raw: String): String {
        // Applies the same rule as the character role, but with the fixed pronoun 你 as the
        // required prefix, so "侦探助手" becomes "你 · 侦探助手".
        val text = raw.trim()
        if (text.isEmpty()) return "你 · 剧场主角"
        if (text.startsWith("你")) return text
        return "你 · $text"
    }

    /**
     * Merges the bridge payload with the catalog. A scenario is built from the JSON fields only
     * when they supply a scenario name and either an opening line or a resolvable built-in
     * scenario. Otherwise the resolved built-in scenario is returned as it is, or the plain
     * fallback chain runs.
     */
    fun resolveFromBridgeEvent(
        event: AndroidStartVoiceCallWithStageEvent,
        okiName: String,
    ): AndroidTheaterScenario? {
        // Every later lookup and text substitution uses this cleaned name, so built-in role
        // strings and JSON-provided text carry the same name.
        val okiSafe = okiName.trim().ifBlank { "小奥" }
        // Blank JSON is treated as absent, and control goes straight to the fallback lookups.
        val contextJson = event.stageContextJson?.takeIf { it.isNotBlank() }
        if (contextJson != null) {
            // Malformed JSON becomes null instead of throwing, which also leads to the fallback
            // chain.
            val root = runCatching { JSONObject(contextJson) }.getOrNull()
            if (root != null) {
                // The stage key is taken from the first non-blank of scenarioId, itemId, stageId
                // and then event.stageId. optString yields an empty string for missing keys, which
                // lets the ifBlank chain continue.
                val stageKey = root.optString("scenarioId").ifBlank { root.optString("itemId") }
                    .ifBlank { root.optString("stageId") }
                    .ifBlank { event.stageId }
                    .trim()
                // The display name is taken from scenarioName, then title, then the event's own
                // scenarioName. An empty name later blocks the JSON-built scenario.
                val scenarioName = root.optString("scenarioName").ifBlank { root.optString("title") }
                    .ifBlank { event.scenarioName }
                    .trim()
                val openingFromBridge = root.optString("openingLine").trim()
                // The stage key is tried before the name, so a known id wins even when the
                // payload's title matches a different built-in scenario.
                val resolved = resolveScenario(stageKey, okiSafe) ?: resolveScenario(scenarioName, okiSafe)

                // Both conditions are required: without a name nothing can be shown, and with
                // neither an opening line nor a resolved scenario the call would have no script to
                // start from.
                if (scenarioName.isNotEmpty() && (openingFromBridge.isNotEmpty() || resolved != null)) {
                    // Entries 0 and 1 give the gradient ends. A missing array or entry leads to an
                    // empty or null string, which makes parseHexColorOrDefault return its
                    // fallback.
                    val gradient = root.optJSONArray("gradientColors")
                    // Without a parsable JSON colour, the resolved scenario's colour is used, or
                    // else a fixed amber default.
                    val colorStart = parseHexColorOrDefault(
                        gradient?.optString(0),
                        resolved?.colorStart ?: Color(0xFFB45309),
                    )
                    val colorEnd = parseHexColorOrDefault(
                        gradient?.optString(1),
                        resolved?.colorEnd ?: Color(0xFFF59E0B),
                    )
                    // A JSON role is normalized to the "name · role" format. A built-in okiRole
                    // already has that format, so it is used unchanged.
                    val okiRole = root.optString("okiRole").trim().takeIf { it.isNotEmpty() }
                        ?.let { normalizeOkiRoleDisplay(it, okiSafe) }
                        ?: resolved?.okiRole
                        ?: "$okiSafe · 剧场对手戏搭档"
                    // The fallback order here matches okiRole: JSON value, then the resolved
                    // scenario, then a generic protagonist role.
                    val userRole = root.optString("userRole").trim().takeIf { it.isNotEmpty() }
                        ?.let { normalizeUserRoleDisplay(it) }
                        ?: resolved?.userRole
                        ?: "你 · 剧场主角"
                    // Only placeholder substitution is applied to a JSON synopsis; unlike the role
                    // fields, no prefix is added.
                    val synopsis = root.optString("synopsis").trim().takeIf { it.isNotEmpty() }
                        ?.let { replaceCharacterPlaceholders(it, okiSafe) }
                        ?: resolved?.synopsis
                        ?: "与$okiSafe 进入沉浸式剧场实时语音飙戏。"
                    // Each field prefers the JSON value, then the resolved scenario's value, then
                    // a fixed default. The id falls back to the stage key and then to
                    // theater_custom, so an unknown payload still produces a scenario with a
                    // non-empty id.
                    return AndroidTheaterScenario(
                        id = resolved?.id ?: stageKey.ifBlank { "theater_custom" },
                        actTitle = root.optString("actTitle").ifBlank { resolved?.actTitle ?: "ACT I · 沉浸剧场" },
                        name = scenarioName.ifBlank { resolved?.name ?: "互动小剧场" },
                        tag = root.optString("tag").ifBlank { resolved?.tag ?: "沉浸对戏" },
                        okiRole = okiRole,
                        userRole = userRole,
                        synopsis = synopsis,
                        openingLine = openingFromBridge.ifBlank {
                            // Reached only when a scenario was resolved, because the surrounding
                            // condition requires either an opening line from the bridge or a
                            // resolved scenario. The literal text is therefore a last guard.
                            resolved?.openingLine ?: "“好戏开场啦！今晚你想怎么开启这段故事？”"
                        },
                        colorStart = colorStart,
                        colorEnd = colorEnd,
                        lightingMood = root.optString("lightingMood")
                            .ifBlank { event.mood ?: resolved?.lightingMood ?: "default" },
                        dialectCode = root.optString("dialectCode").takeIf { it.isNotBlank() }
                            ?: resolved?.dialectCode,
                    )
                }

                // This covers a payload with no usable name, or with no opening line and no match,
                // when a built-in scenario was still resolved. Here the built-in scenario is
                // returned without any JSON overrides.
                if (resolved != null) return resolved
            }
        }

        // 回退：依次按 stageId、场景名、packageId 解析内置场景
        return resolveScenario(event.stageId, okiSafe)
            ?: resolveScenario(event.scenarioName, okiSafe)
            ?: resolveScenario(event.packageId, okiSafe)
    }
}
