package cn.fenroren.okichat.android

// Builds the direct-play cards for games and theater scenes, and maps raw capability ids to their
// canonical aliases.
class AndroidLifeSkillCoordinator {

    /**
     * executionMode reuses capabilityId.
     */
    private fun buildGameDirectCard(spec: GameDirectCardSpec): AndroidLifeSkillCardPayload.DynamicCloud {
        return AndroidLifeSkillCardPayload.DynamicCloud(
            AndroidDynamicCapabilityCardPayload(
                capabilityId = spec.capabilityId,
                title = spec.title,
                category = "游戏",
                section = "互动游戏",
                symbolName = "gamecontroller.fill",
                accentHex = spec.accentHex,
                headerTitle = "互动游戏 · 立即开局",
                summary = "${spec.title} · 3D 伴玩互动对局",
                interest = spec.subtitle,
                detail = "点击卡片直接全屏开启游戏，角色全程语音陪伴对局。",
                tip = "",
                footnote = "",
                actionLabel = "立即开局",
                priority = 0,
                sourceType = "server_game_direct",
                executionMode = spec.capabilityId,
                tags = emptyList()
            )
        )
    }

    fun resolveTheaterScenarioForCard(
        capabilityId: String,
        okiName: String = "小奥",
        hintText: String? = null
    ): AndroidTheaterScenario? {
        // Each prefix is removed at most once, in this order.
        val key = capabilityId.trim().lowercase()
        val sid = key.removePrefix("theater_stage_").removePrefix("theater_scenario_")
        // The list is rebuilt on every call with okiName passed in, so scenario names can change
        // with the name given.
        val scenarios = AndroidTheaterScenariosCatalog.curatedCategoryIds.flatMap { categoryId ->
            AndroidTheaterScenariosCatalog.scenariosForFeature(categoryId, okiName)
        }
        // Legacy bed_* ids are served under their newer scenario ids
        val mappedId = when (sid) {
            "bed_1" -> "bedtime_2"
            "bed_2" -> "bedtime_3"
            "bed_3" -> "gen_2"
            else -> sid
        }
        // Matches the alias-mapped id or the full key, so "theater_stage_bed_1" becomes "bed_1"
        // and then resolves to "bedtime_2". The first scenario in catalog order wins.
        scenarios.firstOrNull { it.id.equals(mappedId, ignoreCase = true) || it.id.equals(key, ignoreCase = true) }?.let {
            return it
        }
        // Ids that are not theater ids stop here, so hint text alone never turns an unrelated
        // capability into a scenario.
        if (key != "com.oki.theater-stage" &&
            !key.startsWith("theater_") &&
            key !in setOf(
                "improv_cantonese", "improv_sichuan", "improv_dongbei",
                "rp_1", "rp_2", "improv_1", "dub_1", "dub_2", "dub_3",
                "bedtime_2", "bedtime_3", "gen_2", "bed_1", "bed_2", "bed_3"
            )
        ) {
            return null
        }
        // This uses the original capabilityId rather than the prefix-stripped key. A null hint
        // adds only an empty string.
        val text = "${capabilityId.trim()} ${hintText.orEmpty()}".lowercase()
        // A scenario name found in the id or hint text takes precedence over the keyword rules
        // below.
        scenarios.firstOrNull { text.contains(it.name.lowercase()) }?.let { return it }
        // Fall back to keyword matching on the id and hint text
        return when {
            // Branch order decides overlaps. Text containing both "粤语" and "川" resolves to
            // Cantonese. "川" is a single character and matches any text that contains it.
            text.contains("粤语") || text.contains("茶餐厅") || text.contains("冰室") ->
                scenarios.firstOrNull { it.id == "improv_cantonese" }
            text.contains("川") || text.contains("成都") || text.contains("茶馆") || text.contains("龙门阵") ->
                scenarios.firstOrNull { it.id == "improv_sichuan" }
            text.contains("东北") || text.contains("铁锅炖") || text.contains("唠嗑") ->
                scenarios.firstOrNull { it.id == "improv_dongbei" }
            text.contains("扫帚") || text.contains("魔法") ->
                scenarios.firstOrNull { it.id == "rp_2" }
            text.contains("躲雨") || text.contains("屋檐") || text.contains("雨夜躲雨") ->
                scenarios.firstOrNull { it.id == "improv_1" }
            text.contains("侦探") || text.contains("贝克街") || key == "theater_roleplay" ->
                scenarios.firstOrNull { it.id == "rp_1" }
            text.contains("钟楼") || text.contains("倒数") ->
                scenarios.firstOrNull { it.id == "dub_2" }
            text.contains("毕业") || text.contains("自行车") || text.contains("海风") ->
                scenarios.firstOrNull { it.id == "dub_3" }
            text.contains("配音") || text.contains("屋顶") || text.contains("橘猫") || key == "theater_dubbing" ->
                scenarios.firstOrNull { it.id == "dub_1" }
            text.contains("树洞") || text.contains("微光") ->
                scenarios.firstOrNull { it.id == "bedtime_3" }
            text.contains("童话") || text.contains("梦境") ->
                scenarios.firstOrNull { it.id == "gen_2" }
            text.contains("晚安") || text.contains("睡前") || text.contains("睡眠小镇") || key == "theater_bedtime" ->
                scenarios.firstOrNull { it.id == "bedtime_2" } ?: scenarios.firstOrNull { it.id == "bed_1" }
            key == "theater_dialect" ->
                scenarios.firstOrNull { it.id == "improv_cantonese" }
            else -> null
        }
    }

    private fun buildTheaterDirectCard(scenario: AndroidTheaterScenario): AndroidLifeSkillCardPayload.DynamicCloud {
        return AndroidLifeSkillCardPayload.DynamicCloud(
            AndroidDynamicCapabilityCardPayload(
                capabilityId = "theater_stage_${scenario.id}",
                title = "《${scenario.name}》",
                category = "小剧场",
                section = "小剧场",
                symbolName = "theatermasks.fill",
                accentHex = "#EA580C",
                headerTitle = "小剧场 · ${scenario.tag}",
                summary = "${scenario.actTitle} · ${scenario.name}",
                interest = scenario.synopsis,
                detail = "${scenario.okiRole} ｜ ${scenario.userRole}",
                tip = scenario.openingLine,
                footnote = "",
                actionLabel = "立即开演",
                priority = 0,
                sourceType = "server_theater_direct",
                executionMode = scenario.id,
                tags = emptyList()
            )
        )
    }

    private fun normalizeServerCapabilityAlias(rawId: String, queryText: String): String {
        val key = rawId.trim()
        val query = queryText.trim()
        // Matching is exact and case-sensitive after trimming. Unknown ids are returned trimmed.
        return when (key) {
            "com.oki.cap.expense-ledger" -> "expense_ledger"
            "com.oki.cap.gift-memo" -> "gift_memo"
            "com.oki.cap.travel-packing" -> "travel_packing"
            "com.oki.cap.item-finder" -> "item_finder"
            "com.oki.cap.decision-helper" -> "decision_helper"
            "com.oki.cap.express-tracker" -> "express_tracker"
            "com.oki.cap.mijia-iot" -> "iot_mijia_home"
            "com.oki.cap.dialect-master" -> "dialect_master"
            "fridge_chef", "com.oki.cap.food-helper" -> "what_to_eat"
            "health_tracker", "cycle_reminder", "time_butler", "com.oki.cap.care-reminder" -> "care_reminder"
            "kids_encyclopedia" -> "kids_brain_quest"
            "com.oki.cap.kids-academy" -> {
                val card = query
                // English is checked before idiom, so a query mentioning both maps to
                // "kids_english". An empty query falls through to "kids_mandarin".
                val isEnglish = card.contains("英语") || card.contains("英文") || card.lowercase().contains("abc")
                val isIdiom = card.contains("成语") || card.contains("古诗") || card.contains("口算") || card.contains("脑力")
                when {
                    isEnglish -> "kids_english"
                    isIdiom -> "kids_brain_quest"
                    else -> "kids_mandarin"
                }
            }
            else -> key
        }
    }

}
