/*
 * Holds a fixed catalog of system voice options, maps older voice ids onto current catalog ids,
 * and prepares the catalog for display. Stored ids go through normalizeLegacyVoiceId, directly or
 * through name and assetName, so that old ids resolve to entries in all. visibleForGender keeps
 * only supplied options whose ids are in all, filters them by a gender read from the id prefix,
 * and merges entries whose cleaned display names match. The object keeps no mutable state: the
 * list and the map are read-only values built once.
 */
package cn.fenroren.okichat.android

object AndroidSystemVoiceCatalog {
    /**
     * Ordered allow-list and lookup table; every id ends in _uranus_bigtts. visibleForGender keeps
     * this order, and name searches it for the label. The id zh_male_sophie_uranus_bigtts has a
     * male prefix but is handled as female by isMale and isFemale.
     */
    val all = listOf(
        AndroidSystemVoiceOption(id = "zh_female_xiaohe_uranus_bigtts", name = "小禾"),
        AndroidSystemVoiceOption(id = "zh_female_vv_uranus_bigtts", name = "Vivi"),
        AndroidSystemVoiceOption(id = "zh_female_linjianvhai_uranus_bigtts", name = "邻家女孩"),
        AndroidSystemVoiceOption(id = "zh_female_shuangkuaisisi_uranus_bigtts", name = "爽快思思"),
        AndroidSystemVoiceOption(id = "zh_female_gaolengyujie_uranus_bigtts", name = "高冷御姐"),
        AndroidSystemVoiceOption(id = "zh_female_roumeinvyou_uranus_bigtts", name = "柔美女友"),
        AndroidSystemVoiceOption(id = "zh_female_meilinvyou_uranus_bigtts", name = "魅力女友"),
        AndroidSystemVoiceOption(id = "zh_female_wenrouxiaoya_uranus_bigtts", name = "温柔小雅"),
        AndroidSystemVoiceOption(id = "zh_female_tianmeiyueyue_uranus_bigtts", name = "甜美悦悦"),
        AndroidSystemVoiceOption(id = "zh_female_tianmeixiaoyuan_uranus_bigtts", name = "甜美小源"),
        AndroidSystemVoiceOption(id = "zh_female_cancan_uranus_bigtts", name = "知性灿灿"),
        AndroidSystemVoiceOption(id = "zh_female_qingxinnvsheng_uranus_bigtts", name = "清新女声"),
        AndroidSystemVoiceOption(id = "zh_female_kefunvsheng_uranus_bigtts", name = "暖阳女声"),
        AndroidSystemVoiceOption(id = "zh_male_sophie_uranus_bigtts", name = "魅力苏菲"),
        AndroidSystemVoiceOption(id = "zh_female_popo_uranus_bigtts", name = "婆婆"),
        AndroidSystemVoiceOption(id = "zh_female_sajiaoxuemei_uranus_bigtts", name = "撒娇学妹"),
        AndroidSystemVoiceOption(id = "zh_female_tianmeitaozi_uranus_bigtts", name = "甜美桃子"),
        AndroidSystemVoiceOption(id = "zh_female_mizai_uranus_bigtts", name = "咪仔"),
        AndroidSystemVoiceOption(id = "zh_male_taocheng_uranus_bigtts", name = "小天"),
        AndroidSystemVoiceOption(id = "zh_male_m191_uranus_bigtts", name = "云舟"),
        AndroidSystemVoiceOption(id = "zh_male_ruyayichen_uranus_bigtts", name = "儒雅逸辰"),
        AndroidSystemVoiceOption(id = "zh_male_shaonianzixin_uranus_bigtts", name = "少年梓辛"),
        AndroidSystemVoiceOption(id = "zh_male_dayi_uranus_bigtts", name = "大壹"),
        AndroidSystemVoiceOption(id = "zh_male_yangguangqingnian_uranus_bigtts", name = "阳光青年"),
        AndroidSystemVoiceOption(id = "zh_male_wennuanahu_uranus_bigtts", name = "温暖阿虎"),
        AndroidSystemVoiceOption(id = "zh_male_qingshuangnanda_uranus_bigtts", name = "清爽男大"),
        AndroidSystemVoiceOption(id = "zh_male_aojiaobazong_uranus_bigtts", name = "傲娇霸总"),
        AndroidSystemVoiceOption(id = "zh_male_yuanboxiaoshu_uranus_bigtts", name = "渊博小叔"),
        AndroidSystemVoiceOption(id = "zh_male_shenyeboke_uranus_bigtts", name = "深夜播客"),
        AndroidSystemVoiceOption(id = "zh_male_tiancaitongsheng_uranus_bigtts", name = "天才童声"),
        AndroidSystemVoiceOption(id = "zh_male_youyoujunzi_uranus_bigtts", name = "悠悠君子")
    )

    /**
     * Several old ids can share one target; for example, the three gaolengyujie variants all map
     * to zh_female_gaolengyujie_uranus_bigtts. Every target value is an id present in all. Lookup
     * is exact and case-sensitive, and it is applied once, not chained.
     */
    val legacyToUranusVoiceMap = mapOf(
        "zh_female_linjianvhai_moon_bigtts" to "zh_female_linjianvhai_uranus_bigtts",
        "zh_female_wanwanxiaohe_moon_bigtts" to "zh_female_xiaohe_uranus_bigtts",
        "zh_female_shuangkuaisisi_moon_bigtts" to "zh_female_shuangkuaisisi_uranus_bigtts",
        "zh_female_gaolengyujie_moon_bigtts" to "zh_female_gaolengyujie_uranus_bigtts",
        "zh_female_gaolengyujie_mars_bigtts" to "zh_female_gaolengyujie_uranus_bigtts",
        "zh_female_gaolengyujie_emo_v2_mars_bigtts" to "zh_female_gaolengyujie_uranus_bigtts",
        "zh_female_sajiaonvyou_moon_bigtts" to "zh_female_sajiaoxuemei_uranus_bigtts",
        "zh_female_sajiaonvyou_mars_bigtts" to "zh_female_sajiaoxuemei_uranus_bigtts",
        "zh_female_sajiaonvyou_emo_v2_mars_bigtts" to "zh_female_sajiaoxuemei_uranus_bigtts",
        "zh_female_yuanqinvyou_moon_bigtts" to "zh_female_tianmeitaozi_uranus_bigtts",
        "zh_female_yuanqinvyou_mars_bigtts" to "zh_female_tianmeitaozi_uranus_bigtts",
        "zh_female_meilinvyou_moon_bigtts" to "zh_female_meilinvyou_uranus_bigtts",
        "zh_female_meilinvyou_mars_bigtts" to "zh_female_meilinvyou_uranus_bigtts",
        "zh_female_meilinvyou_emo_v2_mars_bigtts" to "zh_female_meilinvyou_uranus_bigtts",
        "zh_female_daimengchuanmei_moon_bigtts" to "zh_female_mizai_uranus_bigtts",
        "zh_female_daimengchuanmei_mars_bigtts" to "zh_female_mizai_uranus_bigtts",
        "zh_female_wenrouxiaoya_moon_bigtts" to "zh_female_wenrouxiaoya_uranus_bigtts",
        "zh_female_tianmeiyueyue_moon_bigtts" to "zh_female_tianmeiyueyue_uranus_bigtts",
        "zh_female_tianmeiyueyue_mars_bigtts" to "zh_female_tianmeiyueyue_uranus_bigtts",
        "zh_female_tianmeixiaoyuan_mars_bigtts" to "zh_female_tianmeixiaoyuan_uranus_bigtts",
        "zh_female_roumeinvyou_emo_v2_mars_bigtts" to "zh_female_roumeinvyou_uranus_bigtts",
        "zh_female_roumeinvyou_mars_bigtts" to "zh_female_roumeinvyou_uranus_bigtts",
        "zh_female_cancan_mars_bigtts" to "zh_female_cancan_uranus_bigtts",
        "zh_female_zhixingnvsheng_mars_bigtts" to "zh_female_cancan_uranus_bigtts",
        "zh_female_qingxinnvsheng_mars_bigtts" to "zh_female_qingxinnvsheng_uranus_bigtts",
        "zh_female_vv_mars_bigtts" to "zh_female_vv_uranus_bigtts",
        "zh_female_vv_jupiter_bigtts" to "zh_female_vv_uranus_bigtts",
        "BV033_streaming" to "zh_female_vv_uranus_bigtts",
        "zh_female_kefunvsheng_mars_bigtts" to "zh_female_kefunvsheng_uranus_bigtts",
        "zh_female_popo_mars_bigtts" to "zh_female_popo_uranus_bigtts",
        "zh_male_yangguangqingnian_moon_bigtts" to "zh_male_yangguangqingnian_uranus_bigtts",
        "zh_male_yangguangqingnian_mars_bigtts" to "zh_male_yangguangqingnian_uranus_bigtts",
        "zh_male_yangguangqingnian_emo_v2_mars_bigtts" to "zh_male_yangguangqingnian_uranus_bigtts",
        "zh_male_wennuanahu_moon_bigtts" to "zh_male_wennuanahu_uranus_bigtts",
        "zh_male_aojiaobazong_moon_bigtts" to "zh_male_aojiaobazong_uranus_bigtts",
        "zh_male_jingqiangkanye_moon_bigtts" to "zh_male_dayi_uranus_bigtts",
        "zh_male_jingqiangkanye_emo_mars_bigtts" to "zh_male_dayi_uranus_bigtts",
        "zh_male_beijingxiaoye_moon_bigtts" to "zh_male_shaonianzixin_uranus_bigtts",
        "zh_male_beijingxiaoye_emo_v2_mars_bigtts" to "zh_male_shaonianzixin_uranus_bigtts",
        "zh_male_shenyeboke_moon_bigtts" to "zh_male_shenyeboke_uranus_bigtts",
        "zh_male_qingshuangnanda_mars_bigtts" to "zh_male_qingshuangnanda_uranus_bigtts",
        "zh_male_yuanboxiaoshu_moon_bigtts" to "zh_male_yuanboxiaoshu_uranus_bigtts",
        "zh_male_haoyuxiaoge_moon_bigtts" to "zh_male_ruyayichen_uranus_bigtts",
        "zh_male_haoyuxiaoge_mars_bigtts" to "zh_male_ruyayichen_uranus_bigtts",
        "zh_male_guangxiyuanzhou_moon_bigtts" to "zh_male_m191_uranus_bigtts",
        "zh_male_guangxiyuanzhou_mars_bigtts" to "zh_male_m191_uranus_bigtts",
        "zh_male_M392_conversation_wvae_bigtts" to "zh_male_m191_uranus_bigtts",
        "zh_male_xudong_conversation_wvae_bigtts" to "zh_male_youyoujunzi_uranus_bigtts",
        "zh_male_tiancaitongsheng_mars_bigtts" to "zh_male_tiancaitongsheng_uranus_bigtts",
        "zh_male_xiaotian_jupiter_bigtts" to "zh_male_taocheng_uranus_bigtts"
    )

    /**
     * Trims the input, turns blank input into an empty string, and otherwise replaces known old
     * ids. Unknown ids are returned trimmed but unchecked against all. Example: "
     * zh_female_vv_mars_bigtts " becomes "zh_female_vv_uranus_bigtts".
     */
    fun normalizeLegacyVoiceId(voiceId: String): String {
        val trimmed = voiceId.trim()
        if (trimmed.isEmpty()) return ""
        return legacyToUranusVoiceMap[trimmed] ?: trimmed
    }

    /**
     * Gives the same result as normalizeLegacyVoiceId for every input.
     */
    fun normalizeVoiceId(voiceId: String): String {
        return normalizeLegacyVoiceId(voiceId)
    }

    fun visibleForGender(
        gender: String,
        source: List<AndroidSystemVoiceOption> = all
    ): List<AndroidSystemVoiceOption> {
        val normalizedGender = gender.trim().lowercase()
        // Source entries with ids outside the catalog are dropped, including old ids, which are
        // not normalized here. If nothing survives, including when source is empty, the full
        // catalog is used instead.
        val allowedIds = all.mapTo(hashSetOf()) { it.id }
        val catalog = source
            .filter { it.id in allowedIds }
            .ifEmpty { all }
        // The gender is trimmed and lowercased before matching; lowercasing leaves the Chinese
        // terms unchanged. An unrecognised gender keeps the whole catalog. A gender filter that
        // matches nothing also falls back to the unfiltered catalog, so the result is never empty.
        val genderFiltered = when (normalizedGender) {
            "male", "男", "男生", "boy", "man" -> catalog.filter { isMale(it.id) }
            "female", "女", "女生", "girl", "woman" -> catalog.filter { isFemale(it.id) }
            else -> catalog
        }.ifEmpty { catalog }
        // Options sharing a display name collapse into one entry.
        val deduped = linkedMapOf<String, AndroidSystemVoiceOption>()
        // The key is the cleaned name, lowercased. A later option replaces an earlier one only
        // when isPreferred says so. The LinkedHashMap keeps the slot of the first option for that
        // key, so the list order stays stable. Returned options carry the cleaned name, not the
        // original one.
        genderFiltered.forEach { option ->
            val cleanOption = option.copy(name = displayName(option.name))
            val key = cleanOption.name.lowercase()
            val existing = deduped[key]
            if (existing == null || isPreferred(cleanOption, existing)) {
                deduped[key] = cleanOption
            }
        }
        return deduped.values.toList()
    }

    /**
     * Resolves old ids first, then looks the id up in all. Ids that are blank or unknown get the
     * fixed fallback label instead of an exception or null.
     */
    fun name(voiceId: String): String {
        val normalized = normalizeLegacyVoiceId(voiceId)
        return all.firstOrNull { it.id == normalized }?.name?.let(::displayName) ?: "系统音色"
    }

    /**
     * Builds the file name from the normalized id and does not check that the voice exists.
     * Example: "zh_female_vv_mars_bigtts" gives "zh_female_vv_uranus_bigtts.mp3", while blank
     * input gives ".mp3".
     */
    fun assetName(voiceId: String): String {
        return "${normalizeLegacyVoiceId(voiceId)}.mp3"
    }

    /**
     * " 2.0" is removed before "2.0" so that its leading space goes with it. The final trim
     * removes any space left at the ends. Example: "Vivi 2.0" becomes "Vivi".
     */
    private fun displayName(value: String): String {
        return value
            .replace(" 2.0", "")
            .replace("2.0", "")
            .replace("·情感", "")
            .replace("情感版", "")
            .trim()
    }

    private fun isMale(id: String): Boolean {
        val normalized = id.lowercase()
        // This id carries a male prefix but is listed as a female voice.
        if (normalized == "zh_male_sophie_uranus_bigtts") return false
        // The exception above has to be checked before this prefix test, or the prefix would make
        // that id male.
        return normalized.startsWith("zh_male_") || normalized.contains("_male_")
    }

    private fun isFemale(id: String): Boolean {
        val normalized = id.lowercase()
        // Mirrors the exception in isMale, so this id appears only in female lists and never in
        // male ones.
        if (normalized == "zh_male_sophie_uranus_bigtts") return true
        return normalized.startsWith("zh_female_") || normalized.contains("_female_")
    }

    /**
     * Decides whether a candidate with the same display name should replace the entry already
     * kept.
     */
    private fun isPreferred(
        candidate: AndroidSystemVoiceOption,
        current: AndroidSystemVoiceOption
    ): Boolean {
        val candidateId = candidate.id.lowercase()
        val currentId = current.id.lowercase()
        val candidateEmotion = candidateId.contains("_emo_")
        val currentEmotion = currentId.contains("_emo_")
        // An id marked _emo_ beats one without the marker; when both or neither have it, the
        // conversation check decides.
        if (candidateEmotion != currentEmotion) return candidateEmotion

        val candidateConversation = candidateId.contains("conversation")
        val currentConversation = currentId.contains("conversation")
        if (candidateConversation != currentConversation) return candidateConversation

        // On a full tie the current entry is kept, so the first option seen for a name wins.
        return false
    }
}
