/*
 * Turns chat-scenario text or a rendered backdrop bitmap into an AndroidTheaterStageVisual, which
 * carries a mood key, a badge label, a two-colour gradient, a face clip and stage lighting. The
 * text path matches the text against an ordered table of scene rules. The matched mood then goes
 * through canonicalMoodKey, which reduces it to six mood names, and from there to a fixed gradient
 * and a fixed SetTheaterLighting palette. The bitmap path downsamples the image and averages
 * colours over screen regions to get key, fill, rim, ambient and tint multipliers, an exposure and
 * a shadow warmth, and it picks a mood from those numbers unless the caller supplies one.
 * buildSceneBackdropPrompt reuses the same scene detection to assemble an image-generation prompt
 * for an empty stage background. The object holds no mutable state, so its calls can be made in
 * any order.
 */
package cn.fenroren.okichat.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only immutable tables and pure functions. The one Android resource it handles is the
 * Bitmap given to sampleStageVisualFromBitmap, and of those it recycles only copies it made
 * itself.
 */
object AndroidTheaterStageDirector {

    /**
     * One scene: the keyword becomes the cue's identifier and the value callers compare against
     * excludeKeyword. Each match is a plain substring, not a word or a regex, and moodKey is one
     * of the six canonical moods.
     */
    private data class SceneRule(
        val keyword: String,
        val moodKey: String,
        val matches: List<String>,
        val label: String,
        val promptCue: String
    )

    /**
     * The order of this list matters. When two matches end at the same position and have the same
     * length, the rule listed first wins, because detectSceneTransitionCue replaces its best rule
     * only on a strictly better match. Single-character entries such as the rain, snow and sea
     * ones match inside many longer words.
     */
    private val sceneRules = listOf(
        SceneRule(
            keyword = "convenience_store",
            moodKey = "candle_warm",
            matches = listOf("便利店", "街角小店", "小卖部", "关东煮", "收银台", "货架"),
            label = "街角便利店场景",
            promptCue = "温暖明亮的街角便利店门前空景，后方玻璃橱窗透出暖黄灯光，前景为开阔平整的湿润青石人行地面"
        ),
        SceneRule(
            keyword = "cantonese_diner",
            moodKey = "candle_warm",
            matches = listOf("茶餐厅", "冰室", "菠萝油", "冻柠茶", "旺角", "港式", "卡座", "西多士"),
            label = "港式冰室场景",
            promptCue = "复古港式旺角冰室大厅远景空间，怀旧马赛克墙面与霓虹招牌暖光退居后景两侧，前景为宽敞平整的复古花砖空地面"
        ),
        SceneRule(
            keyword = "teahouse",
            moodKey = "sunlight_warm",
            matches = listOf("老茶馆", "茶馆", "茶铺", "盖碗茶", "宽窄巷子", "龙门阵", "竹椅", "茉莉花茶"),
            label = "成都老茶铺场景",
            promptCue = "充满烟火气的成都宽窄巷子老茶铺庭院远景，青砖黛瓦与竹林斜阳位于后方，前景为开阔干净的平整青石板地面"
        ),
        SceneRule(
            keyword = "dongbei_warmhouse",
            moodKey = "candle_warm",
            matches = listOf("铁锅炖", "暖屋", "火炕", "上炕", "大排档", "玉米饼子", "大鹅", "热乎"),
            label = "东北暖屋场景",
            promptCue = "温暖明亮的东北木屋室内舞台远景，窗外飘着白雪，红灯笼与暖黄壁灯点缀后景墙面，前景为宽敞平整的实木地板"
        ),
        SceneRule(
            keyword = "detective_office",
            moodKey = "candle_warm",
            matches = listOf("事务所", "壁炉", "放大镜", "贝克街", "委托函", "封蜡", "侦探", "档案"),
            label = "古典侦探事务所",
            promptCue = "英伦古典贝克街侦探事务所厅堂远景，后方墙边有温暖壁炉与古典书柜，前景中央为平整开阔的无遮挡暗纹地毯地面"
        ),
        SceneRule(
            keyword = "tavern_bar",
            moodKey = "candle_warm",
            matches = listOf("酒馆", "吧台", "小酒馆", "碰杯", "微醺", "调酒", "木桶"),
            label = "微醺小酒馆场景",
            promptCue = "温馨复古的木质小酒馆大厅远景，琥珀色暖光吊灯与背景酒架退居远处墙边，前景为平整开阔的原木舞台地板"
        ),
        SceneRule(
            keyword = "clock_tower",
            moodKey = "sunlight_warm",
            matches = listOf("钟楼", "齿轮", "密室", "钟表", "倒数", "午夜钟声", "发条"),
            label = "神秘钟楼机械室",
            promptCue = "充满戏剧张力的古典钟楼内部高挑空间，后方高处是黄铜咬合齿轮与透光大表盘花窗，前景底部为平整开阔的石质地面"
        ),
        SceneRule(
            keyword = "cozy_bedroom",
            moodKey = "candle_warm",
            matches = listOf("卧室", "客厅", "被窝", "被子", "枕头", "床头", "台灯", "沙发", "房间", "屋里"),
            label = "温馨卧室起居场景",
            promptCue = "温暖治愈的温馨房间远景，柔和的暖光落地灯与窗外静谧夜色位于后方背景，前景中央为平整开阔的浅色木地板与短绒地毯"
        ),
        SceneRule(
            keyword = "bookstore",
            moodKey = "candle_warm",
            matches = listOf("书店", "图书馆", "书房", "书架", "古籍", "阅览室"),
            label = "复古书店书房场景",
            promptCue = "静谧温暖的复古独立书店长廊远景，两侧与后方是原木高书架与暖黄壁灯，前景中央为宽敞平整的无遮挡木地板通道"
        ),
        SceneRule(
            keyword = "cafe",
            moodKey = "candle_warm",
            matches = listOf("咖啡馆", "咖啡店", "咖啡", "拿铁", "烘焙", "甜品店", "松饼", "烛光", "烛火", "蜡烛", "暖灯"),
            label = "暖光咖啡馆场景",
            promptCue = "温馨复古的街角木质咖啡馆室内远景，暖色壁灯与窗景位于后方墙面，前景底部为平整干净的无遮挡原木地板空间"
        ),
        SceneRule(
            keyword = "classroom",
            moodKey = "sunlight_warm",
            matches = listOf("教室", "讲台", "黑板", "课桌", "播音室", "校园", "走廊"),
            label = "暖阳朗读教室场景",
            promptCue = "阳光洒满窗台的温馨朗读室与校园走廊远景，后方黑板与窗外翠绿树影层次分明，前景底部为宽敞平整的无遮挡木地板"
        ),
        SceneRule(
            keyword = "rooftop",
            moodKey = "sunlight_warm",
            matches = listOf("屋顶", "瓦片", "天台", "露台", "阳台", "房顶"),
            label = "暮色屋顶天台场景",
            promptCue = "视野开阔的夕阳瓦片屋顶与城市天台空景，金色暮光洒在屋檐瓦片上，微风吹拂的浪漫高处视野"
        ),
        SceneRule(
            keyword = "coastal_road",
            moodKey = "sunlight_warm",
            matches = listOf("沿海公路", "单车", "自行车", "校服", "毕业典礼", "车道", "公路"),
            label = "海风沿海公路场景",
            promptCue = "日系清新动漫感夏日沿海公路空景，湛蓝大海与白色护栏沿着海岸线延伸，阳光明媚的青春氛围"
        ),
        SceneRule(
            keyword = "magic_tower",
            moodKey = "neon_stage",
            matches = listOf("魔法塔", "扫帚", "飞天扫帚", "魔咒", "练习场", "塔尖", "魔法学院"),
            label = "浮空魔法塔练习场",
            promptCue = "云端之上的浮空魔法学院高塔露台空景，奇幻符文石柱、漂浮的星光微粒与壮丽的云海天空"
        ),
        SceneRule(
            keyword = "rain",
            moodKey = "rain_cool",
            matches = listOf("雨", "下雨", "暴雨", "细雨", "雷雨", "雨声", "打伞", "淋湿", "雨夜", "屋檐"),
            label = "雨夜氛围场景",
            promptCue = "漫天细雨的唯美雨夜街景与窗景，湿润地面映出温暖霓虹倒影，空气中有朦胧雨雾与柔和光晕"
        ),
        SceneRule(
            keyword = "snow",
            moodKey = "rain_cool",
            matches = listOf("雪", "下雪", "初雪", "暴风雪", "雪花", "冰", "雪地", "冬夜", "哈尔滨"),
            label = "雪景氛围场景",
            promptCue = "浪漫飘雪的冬日夜景，洁白雪花在暖黄色街灯下轻轻飘落，远处是静谧温暖的街角与积雪树梢"
        ),
        SceneRule(
            keyword = "sea",
            moodKey = "sunlight_warm",
            matches = listOf("海", "海边", "大海", "沙滩", "海浪", "潮汐", "海风", "海岸", "海岛", "甲板"),
            label = "海岸潮汐场景",
            promptCue = "辽阔唯美的海岸线与大海景色，轻柔发光的海浪拍打沙滩，远方海天一色，微风拂面的浪漫海滨氛围"
        ),
        SceneRule(
            keyword = "star",
            moodKey = "star_night",
            matches = listOf("星空", "星星", "银河", "流星", "夜空", "月亮", "月光", "失眠", "晚安", "星海", "梦境"),
            label = "璀璨星空场景",
            promptCue = "璀璨浪漫的星空与银河夜空，明亮温柔的月光洒在开阔天台与远山之上，星光闪烁的梦幻氛围"
        ),
        SceneRule(
            keyword = "sunset",
            moodKey = "sunlight_warm",
            matches = listOf("夕阳", "黄昏", "落日", "晚霞", "日落", "傍晚", "暖阳"),
            label = "落日晚霞场景",
            promptCue = "绚丽温暖的落日晚霞与黄金时刻天空，琥珀色与紫粉色的暮光云层铺满天际，温柔浪漫的黄昏光影"
        ),
        SceneRule(
            keyword = "forest",
            moodKey = "forest_glow",
            matches = listOf("森林", "树林", "秘境", "花海", "花园", "草地", "萤火虫", "樱花", "公园", "苔藓", "树洞", "面包树", "蘑菇"),
            label = "奇幻森林场景",
            promptCue = "梦幻唯美的森林秘境与繁花草地，柔和微光穿透枝叶洒下光束，空气中漂浮着发光蘑菇与微光萤火虫"
        ),
        SceneRule(
            keyword = "space",
            moodKey = "star_night",
            matches = listOf("太空", "飞船", "星际", "宇航", "宇宙", "船舱", "银河深空", "星球", "星云"),
            label = "星际飞船场景",
            promptCue = "未来感星际飞船观景舷窗室内空景，巨大的弧形舷窗外是绚丽发光的星云、浩瀚宇宙与遥远行星"
        ),
        SceneRule(
            keyword = "castle",
            moodKey = "neon_stage",
            matches = listOf("古堡", "城堡", "宫殿", "王座", "大殿", "舞会", "星光城堡"),
            label = "奇幻古堡场景",
            promptCue = "宏伟华丽的奇幻古堡与古典大厅空景，漂浮的温暖烛光与彩色玻璃花窗投下戏剧性的唯美光束"
        ),
        SceneRule(
            keyword = "fireworks",
            moodKey = "neon_stage",
            matches = listOf("烟花", "花火", "庆典", "灯会", "霓虹", "舞台", "聚光灯", "游乐场", "旋转木马", "摩天轮", "夜市", "派对"),
            label = "花火庆典场景",
            promptCue = "璀璨盛开的夜空烟花与梦幻游乐场夜景，远方有发光的旋转木马、摩天轮与温暖热闹的庆典灯火"
        ),
        SceneRule(
            keyword = "train",
            moodKey = "star_night",
            matches = listOf("列车", "火车", "车厢", "站台", "旅途", "驿站", "慢车", "云端列车"),
            label = "云端列车场景",
            promptCue = "复古浪漫的云端夜间慢车车厢空景，车窗外是棉花糖般的梦幻星云与星河光影，亮着温暖的复古壁灯"
        )
    )

    /**
     * Neutral starting look with no badge, no face clip and no lighting. visualForMood returns it
     * for "auto", "none", "default" or a blank mood. Its two colours are the same fallbacks that
     * the pixel sampler uses for an empty top or bottom band.
     */
    fun initialStage(): AndroidTheaterStageVisual {
        return AndroidTheaterStageVisual(
            moodKey = "default",
            badgeLabel = null,
            gradientStart = Color(0xFF1A1726),
            gradientEnd = Color(0xFF2B2440),
            faceClip = null,
            theaterLighting = null,
            envLighting = null
        )
    }

    /**
     * The scenario's explicit lightingMood wins unless it is blank or exactly "default". Otherwise
     * the mood comes from detecting scene cues in name, synopsis and opening line, and candle_warm
     * is the last resort. Example: lightingMood "auto" passes this check, visualForMood returns
     * initialStage with moodKey "default", and the face clip then falls back through
     * canonicalMoodKey to candle_warm, giving listen_happy.
     */
    fun visualForScenario(scenario: AndroidTheaterScenario): AndroidTheaterStageVisual {
        val mood = scenario.lightingMood?.trim().takeUnless { it.isNullOrEmpty() || it == "default" }
            ?: detectMoodKeyword(
                buildString {
                    append(scenario.name)
                    append(' ')
                    append(scenario.synopsis)
                    append(' ')
                    append(scenario.openingLine)
                }
            )
            ?: "candle_warm"
        // The face clip set by visualForMood is always replaced below, using the synopsis and
        // opening line but not the name.
        val base = visualForMood(mood)
        return base.copy(
            faceClip = classifyDramaticEmotion(scenario.synopsis + " " + scenario.openingLine, base.moodKey)
        )
    }

    /**
     * Trims and lowercases the mood before any check, so " Rain " takes the rain_cool branch. Each
     * branch pairs a fixed gradient and default face clip with lightingCommandForMood's palette,
     * and the JSON form comes from toJsonObject on that same command.
     */
    fun visualForMood(mood: String?): AndroidTheaterStageVisual {
        val key = mood?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: "default"
        // These three sentinels are caught before canonicalMoodKey, which would otherwise turn
        // them into candle_warm with full lighting.
        if (key == "auto" || key == "none" || key == "default") return initialStage()

        val canonical = canonicalMoodKey(key)
        val lighting = lightingCommandForMood(canonical)
        // canonicalMoodKey returns only six names, so the else branch here is reached only by
        // sunlight_warm.
        return when (canonical) {
            "candle_warm" -> AndroidTheaterStageVisual(
                moodKey = canonical,
                badgeLabel = lightingMoodBadgeLabel(canonical),
                gradientStart = Color(0xFF2E170A),
                gradientEnd = Color(0xFF7A411B),
                faceClip = "listen_happy",
                theaterLighting = lighting,
                envLighting = lighting.toJsonObject()
            )
            "star_night" -> AndroidTheaterStageVisual(
                moodKey = canonical,
                badgeLabel = lightingMoodBadgeLabel(canonical),
                gradientStart = Color(0xFF101836),
                gradientEnd = Color(0xFF2E3F7A),
                faceClip = "ack_love",
                theaterLighting = lighting,
                envLighting = lighting.toJsonObject()
            )
            "rain_cool" -> AndroidTheaterStageVisual(
                moodKey = canonical,
                badgeLabel = lightingMoodBadgeLabel(canonical),
                gradientStart = Color(0xFF0E1B30),
                gradientEnd = Color(0xFF264770),
                faceClip = "think_thinking",
                theaterLighting = lighting,
                envLighting = lighting.toJsonObject()
            )
            "forest_glow" -> AndroidTheaterStageVisual(
                moodKey = canonical,
                badgeLabel = lightingMoodBadgeLabel(canonical),
                gradientStart = Color(0xFF0E2B1E),
                gradientEnd = Color(0xFF276B4C),
                faceClip = "speak_excited",
                theaterLighting = lighting,
                envLighting = lighting.toJsonObject()
            )
            "neon_stage" -> AndroidTheaterStageVisual(
                moodKey = canonical,
                badgeLabel = lightingMoodBadgeLabel(canonical),
                gradientStart = Color(0xFF240C38),
                gradientEnd = Color(0xFF6B1D78),
                faceClip = "speak_excited",
                theaterLighting = lighting,
                envLighting = lighting.toJsonObject()
            )
            else -> AndroidTheaterStageVisual(
                moodKey = "sunlight_warm",
                badgeLabel = lightingMoodBadgeLabel("sunlight_warm"),
                gradientStart = Color(0xFF3E1C14),
                gradientEnd = Color(0xFF9E512D),
                faceClip = "listen_happy",
                theaterLighting = lighting,
                envLighting = lighting.toJsonObject()
            )
        }
    }

    /**
     * Folds aliases and scene keywords onto the six canonical moods after trimming and
     * lowercasing, so "Sea_Breeze " becomes sunlight_warm. Null and every unrecognised string,
     * including "default", become candle_warm.
     */
    fun canonicalMoodKey(rawMood: String?): String {
        val key = rawMood?.trim()?.lowercase() ?: return "candle_warm"
        return when (key) {
            "sea", "sunset", "sea_breeze", "sunlight_warm" -> "sunlight_warm"
            "neon", "neon_stage", "castle", "castle_magic", "fireworks" -> "neon_stage"
            "forest", "forest_glow" -> "forest_glow"
            "snow", "rain", "rain_cool", "snow_night" -> "rain_cool"
            "star", "space", "space_deep", "star_night", "train" -> "star_night"
            else -> "candle_warm"
        }
    }

    /**
     * Excludes by mood only. For the exclusion rules and their null results, see
     * detectSceneTransitionCue.
     */
    fun detectMoodKeyword(text: String, excludeMood: String? = null): String? {
        return detectSceneTransitionCue(text, excludeMood = excludeMood)?.moodKey
    }

    /**
     * Finds the scene cue whose match ends latest in the text, treating the latest mention as the
     * current location. Example: in "我们走进咖啡馆，外面下雨" the cafe matches end at index 7 at most. "下雨"
     * and "雨" both end at 12, and the longer "下雨" is kept, so the result is the rain rule with
     * rain_cool.
     */
    fun detectSceneTransitionCue(
        text: String,
        excludeKeyword: String? = null,
        excludeMood: String? = null
    ): AndroidTheaterSceneTransitionCue? {
        val s = text.trim()
        // Text of fewer than two characters after trimming never yields a cue, even if a
        // single-character match would fit.
        if (s.length < 2) return null
        var bestEnd = -1
        var bestRule: SceneRule? = null
        var bestLen = -1
        for (rule in sceneRules) {
            for (match in rule.matches) {
                val idx = s.lastIndexOf(match)
                val end = idx + match.length
                // When idx is -1, end is still computed but ignored. The guard compares by end
                // position first and by match length second, and equal matches keep the earlier
                // rule.
                if (idx >= 0 && (end > bestEnd || (end == bestEnd && match.length > bestLen))) {
                    bestEnd = end
                    bestLen = match.length
                    bestRule = rule
                }
            }
        }
        if (bestRule != null) {
            // When the best rule is the excluded one or carries the excluded mood, the result is
            // null. It does not fall back to the next-best rule or to the phrase heuristic below.
            if (!excludeKeyword.isNullOrBlank() && bestRule.keyword == excludeKeyword) return null
            if (!excludeMood.isNullOrBlank() && bestRule.moodKey == excludeMood) return null
            return AndroidTheaterSceneTransitionCue(
                keyword = bestRule.keyword,
                moodKey = bestRule.moodKey,
                label = bestRule.label,
                promptCue = bestRule.promptCue
            )
        }
        // Runs only when no rule matched. It needs a movement or location phrase and at least four
        // characters, and it builds a generic cue whose mood comes from broad single-character
        // hints.
        val scenePhrases = listOf("走进", "来到", "走到", "前往", "躲进", "推开", "窗外", "外面", "屋里", "街道", "天台", "走廊", "阳台")
        if (s.length < 4 || scenePhrases.none { s.contains(it) }) return null
        // The warm hints are checked before the cool ones, so text containing both "灯" and "夜" is
        // candle_warm. Text with neither set of hints is sunlight_warm.
        val moodKey = when {
            listOf("灯", "暖", "屋", "店", "茶", "火", "阳").any { s.contains(it) } -> "candle_warm"
            listOf("夜", "暗", "冷", "风", "月", "桥", "巷").any { s.contains(it) } -> "rain_cool"
            else -> "sunlight_warm"
        }
        // The keyword combines the mood with the first ten characters of the trimmed text.
        // Example: "推开门走到街道上" has no warm or cool hint, giving "sunlight_warm_推开门走到街道上". The same
        // opening sentence therefore yields the same keyword, which excludeKeyword can then
        // suppress.
        val key = "${moodKey}_${s.take(10)}"
        if (!excludeKeyword.isNullOrBlank() && key == excludeKeyword) return null
        if (!excludeMood.isNullOrBlank() && moodKey == excludeMood) return null
        return AndroidTheaterSceneTransitionCue(
            keyword = key,
            moodKey = moodKey,
            label = "剧情语境场景",
            promptCue = "匹配戏剧空间意境的远景舞台环境空镜，光影氛围鲜明，前景地面开阔平整无遮挡，画面中绝对不要出现任何人物"
        )
    }

    /**
     * The environment text comes from the first non-blank of three sources. The first is the
     * caller's dynamicCue. The second is a cue detected from name and synopsis only, without the
     * opening line. The third is a generic sentence built from the scenario name and act title.
     */
    fun buildSceneBackdropPrompt(
        scenario: AndroidTheaterScenario,
        dynamicCue: String? = null,
        dialogueSnippet: String? = null
    ): String {
        var envSource = dynamicCue?.trim().takeUnless { it.isNullOrEmpty() }
            ?: detectSceneTransitionCue("${scenario.name} ${scenario.synopsis}")?.promptCue
            ?: "与《${scenario.name}》（${scenario.actTitle}）相匹配的唯美戏剧舞台远景空镜"

        // 去掉桌面、餐桌等近景道具描述
        envSource = envSource.replace(Regex("桌上[^，。；,.]*"), "")
        // Each pattern deletes from the prop word up to, but not including, the next Chinese or
        // ASCII comma, full stop or semicolon. The punctuation stays, and the trim below removes
        // only punctuation left at the ends.
        envSource = envSource.replace(Regex("木质餐桌[^，。；,.]*"), "")
        envSource = envSource.replace(Regex("木桌[^，。；,.]*"), "")
        // Plain string replacements for food and seating words from the diner rule's cue. The
        // booth word is swapped for a background wall phrase instead of being deleted.
        envSource = envSource
            .replace("菠萝油", "")
            .replace("冻柠茶", "")
            .replace("卡座", "远景护墙")
            .trim('，', '。', ' ', '、')

        val environment = envSource

        // Fixed framing instructions come first: a 9:16 portrait shot at eye level, an empty
        // standable floor in the bottom 25–30%, no foreground furniture or food, and no people or
        // animals. The scenario title and the cleaned environment text follow.
        return buildString {
            append("唯美二次元电影感竖版舞台背景插画（9:16），采用平视全身舞台视角（eye-level full-body stage perspective，严禁俯拍桌面特写或极端仰拍）。")
            append("画面底部 25% 至 30% 区域必须为纯净、平整、开阔、无任何遮挡物的可站立舞台地面空间（如木地板、青石地面、地毯或平整道路），供 3D 角色自然全身站立。")
            append("严禁在前景或画面中下部放置餐桌、书桌、课桌、茶几、吧台、卡座、沙发、椅子、食物、饮品或任何近景遮挡物，所有建筑结构与环境陈设一律退居远景或靠两侧背景墙布置。")
            append("纯环境空镜背景，绝对不要出现任何人物、动物或角色剪影。")
            append("场景主题：《").append(scenario.name).append("》（").append(scenario.actTitle).append("），远景空间与光影氛围：")
            append(environment)
            append("。光影层次自然柔和，景深通透。")
        }
    }

    /**
     * Keyword lists are checked in order and the first hit wins. "秘密" appears in both the excited
     * and thinking lists, so "解开秘密" returns speak_excited. With no hit the clip follows the
     * canonical mood, and a null mood counts as candle_warm, giving listen_happy.
     */
    fun classifyDramaticEmotion(text: String, moodKey: String? = null): String {
        val s = text.trim()
        when {
            listOf("哈哈", "太好了", "开心", "巴适", "干杯", "菠萝油", "热乎", "欢迎").any { s.contains(it) } -> return "listen_happy"
            listOf("哇", "天哪", "不可思议", "魔法", "烟花", "秘密", "绝密", "大喊").any { s.contains(it) } -> return "speak_excited"
            listOf("疑点", "线索", "倒数", "解开", "谜题", "齿轮", "思考", "秘密").any { s.contains(it) } -> return "think_thinking"
            listOf("嘘", "轻轻", "晚安", "睡", "树洞", "温柔", "心事").any { s.contains(it) } -> return "ack_love"
        }
        return when (canonicalMoodKey(moodKey)) {
            "sunlight_warm" -> "listen_happy"
            "neon_stage" -> "speak_excited"
            "forest_glow" -> "speak_excited"
            "rain_cool" -> "think_thinking"
            "candle_warm" -> "listen_happy"
            "star_night" -> "ack_love"
            else -> "idle_content"
        }
    }

    /**
     * Fixed palette per canonical mood, and any unknown or null mood gets the candle_warm values.
     * Exposure ranges from 0.84 for rain_cool to 1.10 for sunlight_warm. shadowWarmth is not
     * passed here, unlike in the pixel sampler.
     */
    fun lightingCommandForMood(mood: String?): SetTheaterLighting {
        return when (canonicalMoodKey(mood)) {
            "sunlight_warm" -> SetTheaterLighting(
                mood = "sunlight_warm",
                ambientHex = "#46241C",
                keyHex = "#FFBC6E",
                fillHex = "#E08858",
                rimHex = "#FFD47E",
                tintHex = "#FFC484",
                exposure = 1.10f,
                contrast = 1.16f,
                rimIntensity = 1.30f
            )
            "neon_stage" -> SetTheaterLighting(
                mood = "neon_stage",
                ambientHex = "#38184C",
                keyHex = "#FF7CE8",
                fillHex = "#5CE1FF",
                rimHex = "#68F2FF",
                tintHex = "#E89CFF",
                exposure = 1.05f,
                contrast = 1.22f,
                rimIntensity = 1.42f
            )
            "forest_glow" -> SetTheaterLighting(
                mood = "forest_glow",
                ambientHex = "#183C2C",
                keyHex = "#88F0B2",
                fillHex = "#4CB888",
                rimHex = "#A6FFBE",
                tintHex = "#98F2B8",
                exposure = 0.96f,
                contrast = 1.16f,
                rimIntensity = 1.32f
            )
            "rain_cool" -> SetTheaterLighting(
                mood = "rain_cool",
                ambientHex = "#1A2E52",
                keyHex = "#78B8FF",
                fillHex = "#4874C8",
                rimHex = "#5EE6FF",
                tintHex = "#8CC8FF",
                exposure = 0.84f,
                contrast = 1.18f,
                rimIntensity = 1.36f
            )
            "star_night" -> SetTheaterLighting(
                mood = "star_night",
                ambientHex = "#1E2756",
                keyHex = "#92B4FF",
                fillHex = "#5E78D8",
                rimHex = "#B4D4FF",
                tintHex = "#9EB8FF",
                exposure = 0.86f,
                contrast = 1.16f,
                rimIntensity = 1.35f
            )
            else -> SetTheaterLighting(
                mood = "candle_warm",
                ambientHex = "#4A2A14",
                keyHex = "#FFB454",
                fillHex = "#D87A38",
                rimHex = "#FFD06B",
                tintHex = "#FFC278",
                exposure = 1.08f,
                contrast = 1.15f,
                rimIntensity = 1.32f
            )
        }
    }

    /**
     * HARDWARE bitmaps cannot be read with getPixels, so they are first copied to a software
     * ARGB_8888 bitmap. If that copy, the scaling or the pixel read fails, the result is
     * visualForMood's fixed look, and a non-null faceClip still overrides its face clip.
     */
    fun sampleStageVisualFromBitmap(
        bitmap: Bitmap,
        moodKey: String? = null,
        faceClip: String? = null
    ): AndroidTheaterStageVisual {
        val source = if (bitmap.config == Bitmap.Config.HARDWARE) {
            runCatching { bitmap.copy(Bitmap.Config.ARGB_8888, false) }.getOrNull()
        } else {
            bitmap
        } ?: return visualForMood(moodKey).let { base ->
            if (faceClip != null) base.copy(faceClip = faceClip) else base
        }

        val srcW = source.width
        val srcH = source.height
        if (srcW <= 0 || srcH <= 0) {
            return visualForMood(moodKey).let { base ->
                if (faceClip != null) base.copy(faceClip = faceClip) else base
            }
        }

        // Width and height are capped separately, so the aspect ratio is not kept. For example,
        // 1080×1920 becomes 64×96 and 50×200 becomes 50×96, which the normalised region
        // coordinates downstream tolerate.
        val sampleW = minOf(srcW, 64)
        val sampleH = minOf(srcH, 96)
        val sampled = if (srcW == sampleW && srcH == sampleH) {
            source
        } else {
            runCatching { Bitmap.createScaledBitmap(source, sampleW, sampleH, true) }.getOrNull() ?: source
        }

        val sw = sampled.width
        val sh = sampled.height
        val pixels = IntArray(sw * sh)
        val ok = runCatching { sampled.getPixels(pixels, 0, sw, 0, 0, sw, sh) }.isSuccess
        if (!ok) {
            return visualForMood(moodKey).let { base ->
                if (faceClip != null) base.copy(faceClip = faceClip) else base
            }
        }
        // Pixels are already copied into the array, so the intermediates are recycled here. The
        // caller's bitmap is never recycled, and neither is a scaled result that is the source
        // itself.
        if (sampled != source && sampled != bitmap) {
            runCatching { sampled.recycle() }
        }
        if (source != bitmap) {
            runCatching { source.recycle() }
        }

        return sampleStageVisualFromPixels(pixels, sw, sh, moodKey, faceClip)
    }

    /**
     * Takes ARGB ints in row-major order with a stride equal to width, and ignores alpha. u and v
     * are pixel-centre coordinates from 0 to 1, and the overlapping screen regions each add a
     * weighted colour sum for one light role.
     */
    internal fun sampleStageVisualFromPixels(
        pixels: IntArray,
        width: Int,
        height: Int,
        moodKey: String? = null,
        faceClip: String? = null
    ): AndroidTheaterStageVisual {
        // An empty size, or an array shorter than width times height, would index out of range in
        // the loop, so the mood fallback is used instead.
        if (width <= 0 || height <= 0 || pixels.size < width * height) {
            return visualForMood(moodKey).let { base ->
                if (faceClip != null) base.copy(faceClip = faceClip) else base
            }
        }

        var topCount = 0
        var totalCount = 0
        var lumaSum = 0.0
        var keyR = 0.0
        var keyG = 0.0
        var keyB = 0.0
        var keyWeight = 0.0
        var fillR = 0.0
        var fillG = 0.0
        var fillB = 0.0
        var fillWeight = 0.0
        var rimR = 0.0
        var rimG = 0.0
        var rimB = 0.0
        var rimWeight = 0.0
        var ambientR = 0.0
        var ambientG = 0.0
        var ambientB = 0.0
        var ambientWeight = 0.0
        var topR = 0.0
        var topG = 0.0
        var topB = 0.0
        var bottomR = 0.0
        var bottomG = 0.0
        var bottomB = 0.0
        var bottomCount = 0

        for (y in 0 until height) {
            // A pixel-centre row coordinate. With height 1, v is 0.5, which falls in neither the
            // top nor the bottom band, so both gradient colours use their fallbacks.
            val v = (y + 0.5) / height
            val row = y * width
            for (x in 0 until width) {
                val px = pixels[row + x]
                val r = (px ushr 16 and 0xFF) / 255.0
                val u = (x + 0.5) / width
                val g = (px ushr 8 and 0xFF) / 255.0
                val b = (px and 0xFF) / 255.0
                // Rec. 709 luma weights. Saturation is the HSV-style (max − min) / max, forced to
                // 0 for near-black pixels to avoid dividing by almost nothing.
                val luma = 0.2126 * r + 0.7152 * g + 0.0722 * b
                val max = maxOf(r, maxOf(g, b))
                val min = minOf(r, minOf(g, b))
                val saturation = if (max > 0.001) (max - min) / max else 0.0
                lumaSum += luma
                totalCount++
                // 顶部与底部条带的平均色用于舞台背景渐变
                if (v <= 0.28) {
                    topR += r
                    topG += g
                    topB += b
                    topCount++
                }
                if (v >= 0.72) {
                    bottomR += r
                    bottomG += g
                    bottomB += b
                    bottomCount++
                }
                // 画面中上部中央区域估算主光
                if (v in 0.05..0.55 && u in 0.16..0.84) {
                    // Favours bright and saturated pixels without ignoring dark ones. A white
                    // pixel weighs 1.35, a black one 0.2, and a fully saturated pure red about
                    // 1.0.
                    val w = 1.15 * luma + 0.2 + 0.65 * saturation
                    keyR += r * w
                    keyG += g * w
                    keyB += b * w
                    keyWeight += w
                }
                // 两侧区域估算补光
                if (v in 0.18..0.75 && (u <= 0.3 || u >= 0.7)) {
                    // A flatter weighting than the key light's, so the side regions average closer
                    // to their plain mean colour. White weighs 0.9 and black 0.25.
                    val w = 0.65 * luma + 0.25 + saturation * 0.4
                    fillR += r * w
                    fillG += g * w
                    fillB += b * w
                    fillWeight += w
                }
                // 上部高亮区域估算轮廓光
                if (v <= 0.68) {
                    // The 1.4 power makes highlights count much more than mid-tones. Luma 1.0
                    // weighs 1.43, while luma 0.5 with no saturation weighs about 0.59.
                    val w = luma.pow(1.4) * 1.35 + 0.08 + saturation * 0.9
                    rimR += r * w
                    rimG += g * w
                    rimB += b * w
                    rimWeight += w
                }
                // 中下部区域估算环境光
                if (v in 0.3..0.95) {
                    // Peaks at luma 0.35 with weight 0.8 and falls off linearly on both sides.
                    // Pure white weighs about 0.51 and black about 0.64, which favours mid-tones
                    // for the ambient colour.
                    val w = (1.0 - abs(luma - 0.35)) * 0.45 + 0.35
                    ambientR += r * w
                    ambientG += g * w
                    ambientB += b * w
                    ambientWeight += w
                }
            }
        }

        // totalCount is positive whenever the size check passed, so the 0.42 default is a guard
        // only.
        val avgLuma = if (totalCount > 0) lumaSum / totalCount else 0.42
        // The clamp bounds differ per role. The rim light gets the widest range, 0.66–1.44, and
        // fill and ambient stay nearer to neutral.
        val key = chromaMultiplierTriplet(keyR, keyG, keyB, keyWeight, 0.72, 1.32)
        val fill = chromaMultiplierTriplet(fillR, fillG, fillB, fillWeight, 0.74, 1.28)
        val rim = chromaMultiplierTriplet(rimR, rimG, rimB, rimWeight, 0.66, 1.44)
        val ambient = chromaMultiplierTriplet(ambientR, ambientG, ambientB, ambientWeight, 0.74, 1.26)
        // Tint mixes key and ambient 58/42 and is clamped again. Equal mixing of clamped inputs
        // can still exceed 1.3 only through the key's 1.32 bound.
        val tint = doubleArrayOf(
            (key[0] * 0.58 + ambient[0] * 0.42).coerceIn(0.74, 1.3),
            (key[1] * 0.58 + ambient[1] * 0.42).coerceIn(0.74, 1.3),
            (key[2] * 0.58 + ambient[2] * 0.42).coerceIn(0.74, 1.3)
        )
        // A positive value means the key light is redder than it is blue. Example: key (1.32, 1.0,
        // 0.72) gives (1.32 − 0.72) × 0.95 = 0.57, inside the −0.62 to 0.78 clamp.
        val shadowWarmth = ((key[0] - key[2]) * 0.95).toFloat().coerceIn(-0.62f, 0.78f)
        // Branches are checked in order: bright images first, then dark and cool ones, then warm
        // ones. Examples: avgLuma 0.8 gives 1.12 + 0.03 = 1.15. avgLuma 0.2 with cool warmth gives
        // 0.78 + 0.064 = 0.844. avgLuma 0.3 with neutral warmth gives 0.94 − 0.028 = 0.912.
        val (exposureOffset, exposureBase) = when {
            avgLuma >= 0.68 -> (avgLuma - 0.68) * 0.25 to 1.12
            avgLuma < 0.34 && shadowWarmth <= -0.1f -> 0.32 * avgLuma to 0.78
            shadowWarmth >= 0.12f -> maxOf(0.0, avgLuma - 0.26) * 0.18 to 1.02
            else -> (avgLuma - 0.4) * 0.28 to 0.94
        }
        val exposure = (exposureOffset + exposureBase).toFloat().coerceIn(0.76f, 1.2f)
        // Darker images get a stronger rim light. For luma between 0 and 1 the result runs from
        // 1.26 down to 1.12, so only the lower clamp bound can matter, and only for out-of-range
        // input.
        val rimIntensity = (1.26 - 0.14 * avgLuma).toFloat().coerceIn(1.08f, 1.34f)

        // A caller mood is canonicalised, so any non-empty string except "default" forces one of
        // the six moods. Otherwise the key-light multipliers decide. Example: key (1.32, 1.0,
        // 0.72) is not green-dominant, and warmth 0.57 makes it sunlight_warm above luma 0.52 and
        // candle_warm otherwise.
        val mood = moodKey?.trim()
            ?.takeUnless { it.isEmpty() || it == "default" }
            ?.let { canonicalMoodKey(it) }
            ?: when {
                // Green must exceed red by 10% and blue by 6% in the key light. This test runs
                // before the warmth checks, so a green image with a warm tilt still becomes
                // forest_glow.
                key[1] > key[0] * 1.1 && key[1] > key[2] * 1.06 -> "forest_glow"
                shadowWarmth >= 0.14f -> if (avgLuma > 0.52) "sunlight_warm" else "candle_warm"
                shadowWarmth <= -0.12f -> if (avgLuma < 0.28) "star_night" else "rain_cool"
                else -> "neon_stage"
            }

        // Contrast is fixed at 1.0 here, unlike the fixed palettes. Each hex is the multiplier
        // scaled by its own factor, which keeps colours below full white unless a channel is
        // boosted.
        val lighting = SetTheaterLighting(
            mood = mood,
            ambientHex = multiplierToHex(ambient, 0.68),
            keyHex = multiplierToHex(key, 0.74),
            fillHex = multiplierToHex(fill, 0.72),
            rimHex = multiplierToHex(rim, 0.74),
            tintHex = multiplierToHex(tint, 0.72),
            exposure = exposure,
            contrast = 1.0f,
            rimIntensity = rimIntensity,
            shadowWarmth = shadowWarmth
        )
        // Built by hand instead of with toJsonObject. It repeats the command's values and adds
        // intensity 1.0 and the raw multiplier triplets under the *Color keys, in r, g, b order.
        val lightingJson = JSONObject()
        lightingJson.put("mood", mood)
        lightingJson.put("ambientHex", lighting.ambientHex)
        lightingJson.put("keyHex", lighting.keyHex)
        lightingJson.put("fillHex", lighting.fillHex)
        lightingJson.put("rimHex", lighting.rimHex)
        lightingJson.put("tintHex", lighting.tintHex)
        lightingJson.put("exposure", exposure.toDouble())
        lightingJson.put("contrast", 1.0)
        lightingJson.put("rimIntensity", rimIntensity.toDouble())
        lightingJson.put("shadowWarmth", shadowWarmth.toDouble())
        lightingJson.put("intensity", 1.0)
        lightingJson.put("keyColor", toJsonFloatArray(key))
        lightingJson.put("fillColor", toJsonFloatArray(fill))
        lightingJson.put("rimColor", toJsonFloatArray(rim))
        lightingJson.put("ambientColor", toJsonFloatArray(ambient))
        lightingJson.put("tintColor", toJsonFloatArray(tint))

        // The gradient uses the band's mean colour darkened to 55% at the top and 48% at the
        // bottom. This keeps the backdrop behind the UI dark, and an empty band falls back to
        // initialStage's colours.
        val topColor = if (topCount > 0) {
            val n = topCount.toDouble()
            Color(
                (topR / n * 0.55).toFloat().coerceIn(0f, 1f),
                (topG / n * 0.55).toFloat().coerceIn(0f, 1f),
                (topB / n * 0.55).toFloat().coerceIn(0f, 1f),
                1f
            )
        } else {
            Color(0xFF1A1726)
        }
        val bottomColor = if (bottomCount > 0) {
            val n = bottomCount.toDouble()
            Color(
                (bottomR / n * 0.48).toFloat().coerceIn(0f, 1f),
                (bottomG / n * 0.48).toFloat().coerceIn(0f, 1f),
                (bottomB / n * 0.48).toFloat().coerceIn(0f, 1f),
                1f
            )
        } else {
            Color(0xFF2B2440)
        }

        return AndroidTheaterStageVisual(
            moodKey = mood,
            badgeLabel = lightingMoodBadgeLabel(mood),
            gradientStart = topColor,
            gradientEnd = bottomColor,
            faceClip = faceClip ?: classifyDramaticEmotion("", mood),
            theaterLighting = lighting,
            envLighting = lightingJson
        )
    }

    /**
     * Takes the weighted mean colour and divides each channel by the mean of the three channels,
     * giving a hue multiplier around 1 that carries no brightness. Example: mean (0.6, 0.4, 0.2)
     * has average 0.4, giving (1.5, 1.0, 0.5), which the key's bounds clamp to (1.32, 1.0, 0.72).
     */
    private fun chromaMultiplierTriplet(
        sumR: Double,
        sumG: Double,
        sumB: Double,
        weightSum: Double,
        minMul: Double,
        maxMul: Double
    ): DoubleArray {
        // A region with no weight returns neutral multipliers, so its light colour becomes a plain
        // grey of the hex scale.
        if (weightSum <= 1e-6) return doubleArrayOf(1.0, 1.0, 1.0)
        val r = (sumR / weightSum).coerceIn(0.0, 1.0)
        val g = (sumG / weightSum).coerceIn(0.0, 1.0)
        val b = (sumB / weightSum).coerceIn(0.0, 1.0)
        // The 0.015 floor keeps near-black regions from producing huge ratios before clamping.
        val mean = ((r + g + b) / 3.0).coerceAtLeast(0.015)
        return doubleArrayOf(
            (r / mean).coerceIn(minMul, maxMul),
            (g / mean).coerceIn(minMul, maxMul),
            (b / mean).coerceIn(minMul, maxMul)
        )
    }

    /**
     * Example with scale 0.74: (1.32, 1.0, 0.72) gives 249.08, 188.7 and 135.86, which round to
     * "#F9BD88". Neutral multipliers give an equal-channel grey.
     */
    private fun multiplierToHex(mul: DoubleArray, scale: Double = 0.72): String {
        val r = (mul[0] * scale * 255.0).roundToInt().coerceIn(0, 255)
        val g = (mul[1] * scale * 255.0).roundToInt().coerceIn(0, 255)
        val b = (mul[2] * scale * 255.0).roundToInt().coerceIn(0, 255)
        return "#%02X%02X%02X".format(r, g, b)
    }

    /**
     * Writes the three unclamped doubles as they are, in r, g, b order.
     */
    private fun toJsonFloatArray(rgb: DoubleArray): JSONArray = JSONArray().apply {
        put(rgb[0])
        put(rgb[1])
        put(rgb[2])
    }
}
