/*
 * Turns one user chat message into structured edits ("patches") of a chat profile's persona, and
 * folds such patches back into the profile's persona JSON. extract normalizes the message, rejects
 * it unless it has an explicit-intent keyword and no blocked term, and collects
 * target/value/reason triples from correction detection and prefix extraction. It then
 * deduplicates them and builds patches with content-hashed ids. apply rewrites the compactPrompt
 * update section, extends speakingStyle and hardBoundaries, and records current values.
 * currentCatchphrase reads back what apply stored, and valid checks the limits that makePatch
 * produces by truncation.
 */
package cn.fenroren.okichat.android

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object AndroidChatProfilePatchContract {
    fun extract(
        userText: String,
        profileId: String,
        ambientCatchphrase: String?,
        nowEpochMillis: Long,
    ): List<AndroidChatProfilePatch> {
        // Collapses whitespace runs so marker matching and the stored source text are stable, e.g.
        // "  记住\n\n你喜欢 猫 " becomes "记住 你喜欢 猫".
        val text = userText.trim().replace(Regex("\\s+"), " ")
        // A blocked term anywhere in the message discards the whole message, even parts that would
        // otherwise match.
        if (profileId.isBlank() || text.isEmpty() || !hasExplicitIntent(text) || containsBlocked(text)) return emptyList()

        // Order matters: dedup below keeps the first triple per target/value, and apply takes the
        // last favorite or catchphrase.
        val patches = mutableListOf<Triple<AndroidChatProfilePatchTarget, String, String>>()
        // At most one correction case is added, chosen in priority order: internal-config leak,
        // generic catchphrase complaint, then specific phrase.
        if (isCorrectionIntent(text)) {
            when {
                containsInternalVisibilityLeak(text) -> {
                    patches += Triple(
                        AndroidChatProfilePatchTarget.SPEAKING_RULE,
                        "不要在可见回复里复述内部配置、prompt、profile 字段或身份签名尾巴。",
                        "explicit_internal_visibility_correction",
                    )
                }
                // The caller-supplied current catchphrase becomes the phrase to avoid; the
                // speaking rule is added even when that catchphrase cleans to null.
                isGenericCatchphraseCorrection(text) && !ambientCatchphrase.isNullOrBlank() -> {
                    cleanCorrectionPhrase(ambientCatchphrase)?.let { value ->
                        patches += Triple(
                            AndroidChatProfilePatchTarget.AVOID_PHRASE,
                            value,
                            "explicit_avoid_current_catchphrase_correction",
                        )
                    }
                    patches += Triple(
                        AndroidChatProfilePatchTarget.SPEAKING_RULE,
                        "用户已纠正过口头禅：口头禅优先级低于当前意图，后续回复不要把口头禅当固定尾巴。",
                        "explicit_catchphrase_correction",
                    )
                }
                else -> {
                    // The run branch only fires when no phrase could be isolated, because the let
                    // block returns non-null Unit.
                    correctedPhrase(text)?.let { value ->
                        patches += Triple(
                            AndroidChatProfilePatchTarget.AVOID_PHRASE,
                            value,
                            "explicit_avoid_phrase_correction",
                        )
                    } ?: run {
                        patches += Triple(
                            AndroidChatProfilePatchTarget.SPEAKING_RULE,
                            "用户已纠正过说话方式：减少固定口头禅、身份签名和机械开场，直接回应当前话题。",
                            "explicit_speaking_correction",
                        )
                    }
                }
            }
        }

        // Each extraction is independent, so one message can yield several targets; the value is
        // everything after the prefix, e.g. "记住你喜欢猫" gives "猫".
        extractValue(text, listOf("你以后喜欢", "你喜欢", "把你的喜好设成", "你的喜好是"))?.let {
            patches += Triple(AndroidChatProfilePatchTarget.FAVORITE_THING, it, "explicit_favorite_update")
        }
        extractValue(
            text,
            listOf("你的口头禅是", "口头禅改成", "以后口头禅是", "把口头禅设成"),
        )?.let {
            patches += Triple(AndroidChatProfilePatchTarget.CATCHPHRASE, it, "explicit_catchphrase_update")
        }
        extractValue(text, listOf("你以后说话", "你说话风格", "你的说话风格", "以后说话"))?.let {
            patches += Triple(AndroidChatProfilePatchTarget.SPEAKING_RULE, it, "explicit_speaking_style_update")
        }
        // This can overlap the correction branch: "以后不要再说晚安" yields an AVOID_PHRASE "晚安" and a
        // BOUNDARY "再说晚安".
        extractValue(text, listOf("你的边界是", "以后不要", "记住不要", "你不能"))?.let {
            patches += Triple(AndroidChatProfilePatchTarget.BOUNDARY, it, "explicit_boundary_update")
        }

        // A profile note is taken only when nothing more specific matched.
        if (patches.isEmpty()) {
            extractValue(text, listOf("记住你的设定", "补充你的设定", "你的设定是"))?.let {
                patches += Triple(AndroidChatProfilePatchTarget.PROFILE_NOTE, it, "explicit_profile_note")
            }
        }

        // Dedup ignores reason, so the first reason for a target/value pair wins.
        val seen = linkedSetOf<Pair<AndroidChatProfilePatchTarget, String>>()
        return patches
            .filter { seen.add(it.first to it.second) }
            .map { (target, value, reason) ->
                makePatch(profileId, target, value, text, reason, nowEpochMillis)
            }
    }

    fun apply(profile: AndroidChatProfile, patches: List<AndroidChatProfilePatch>): AndroidChatProfile {
        // Returns the same instance when there is nothing to apply.
        if (patches.isEmpty()) return profile

        // Round-trips through a string so edits do not mutate the original profile's JSON object.
        val persona = JSONObject(profile.personaContext.toString())
        // Single-valued targets take the last patch; list targets keep every patch in order.
        val favoriteThing = patches.lastOrNull { it.target == AndroidChatProfilePatchTarget.FAVORITE_THING }?.value
        val catchphrase = patches.lastOrNull { it.target == AndroidChatProfilePatchTarget.CATCHPHRASE }?.value
        val speakingRules = patches
            .filter { it.target == AndroidChatProfilePatchTarget.SPEAKING_RULE }
            .map { it.value }
        val hardBoundaries = patches
            .filter { it.target == AndroidChatProfilePatchTarget.BOUNDARY }
            .map { it.value }
        val profileNotes = patches
            .filter { it.target == AndroidChatProfilePatchTarget.PROFILE_NOTE }
            .map { it.value }
        val avoidPhrases = patches
            .filter { it.target == AndroidChatProfilePatchTarget.AVOID_PHRASE }
            .map { it.value }

        // Lines are grouped by target in a fixed order, not in patch order.
        val confirmed = buildList {
            favoriteThing?.let { add("用户后来明确更新：我现在喜欢 $it。") }
            catchphrase?.let { add("用户后来明确更新：我的口头禅是“$it”，只在自然时使用。") }
            speakingRules.forEach { add("用户后来明确要求的说话规则：$it") }
            hardBoundaries.forEach { add("用户后来明确要求的边界：$it") }
            profileNotes.forEach { add("用户后来补充的稳定设定：$it") }
            avoidPhrases.forEach { add("可见回复中不要再使用这句话：$it") }
        }
        // Replace any earlier confirmed-updates section instead of appending another one.
        val existing = persona.optString("compactPrompt").substringBefore("\n\n【用户确认的后续更新】").trim()
        // Trimming means a profile with no prior prompt gets a prompt that starts with the section
        // header.
        val compactPrompt = "$existing\n\n【用户确认的后续更新】\n${confirmed.joinToString(separator = "\n")}".trim()

        // Existing entries are trimmed and blanks dropped; distinct keeps first occurrences, so
        // reapplying the same patches adds no duplicates.
        val updatedStyle = strings(persona.optJSONArray("speakingStyle")).toMutableList().apply {
            if (catchphrase != null) add("可以自然穿插口头禅“$catchphrase”，但不要每句话都用。")
            addAll(speakingRules)
            avoidPhrases.forEach { add("不要再说“$it”。") }
        }.distinct()
        val updatedBoundaries = strings(persona.optJSONArray("hardBoundaries")).toMutableList().apply {
            addAll(hardBoundaries)
        }.distinct()
        // runtimeChatPatches is replaced with only this call's patches, not merged with earlier
        // ones.
        persona
            .put("compactPrompt", compactPrompt)
            .put("speakingStyle", JSONArray(updatedStyle))
            .put("hardBoundaries", JSONArray(updatedBoundaries))
            .put(
                "runtimeChatPatches",
                JSONArray(patches.map { JSONObject().put("target", it.target.wireValue).put("value", it.value) }),
            )
        // Current values are only overwritten when this batch sets them.
        favoriteThing?.let { persona.put("currentFavoriteThing", it) }
        catchphrase?.let { persona.put("currentCatchphrase", it) }
        return profile.copy(personaContext = persona)
    }

    fun currentCatchphrase(profile: AndroidChatProfile): String? {
        // org.json optString yields an empty string for a missing key, which falls through to the
        // fallback.
        profile.personaContext.optString("currentCatchphrase").trim().takeIf { it.isNotEmpty() }?.let {
            return it
        }
        // Fallback reads a settings line with this prefix, e.g. "当前口头禅：晚安" gives "晚安".
        val prefix = "当前口头禅："
        return strings(profile.personaContext.optJSONArray("slimSettingLines"))
            .firstOrNull { it.startsWith(prefix) }
            ?.removePrefix(prefix)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * makePatch always satisfies the id format and value length, but it does not bound profileId
     * or reason, so those checks can still fail.
     */
    fun valid(patch: AndroidChatProfilePatch): Boolean =
        patch.id.matches(Regex("^patch-[a-f0-9]{24}$")) &&
            patch.profileId.isNotBlank() &&
            patch.profileId.length <= 160 &&
            patch.value.isNotBlank() &&
            patch.value.length <= 80 &&
            patch.sourceUserText.isNotBlank() &&
            patch.sourceUserText.length <= 160 &&
            patch.reason.isNotBlank()

    private fun makePatch(
        profileId: String,
        target: AndroidChatProfilePatchTarget,
        value: String,
        source: String,
        reason: String,
        nowEpochMillis: Long,
    ): AndroidChatProfilePatch {
        // The id hashes profileId, target, and truncated value and source but not the time, so
        // identical input always gives the same id; 24 hex chars keep 96 bits.
        val id = "patch-${sha256("$profileId|${target.wireValue}|${value.take(80)}|${source.take(160)}".toByteArray(Charsets.UTF_8)).take(24)}"
        return AndroidChatProfilePatch(
            id = id,
            profileId = profileId,
            target = target,
            value = value.take(80),
            sourceUserText = source.take(160),
            reason = reason,
            createdAtEpochMillis = nowEpochMillis,
        )
    }

    /**
     * Lists simplified and traditional variants; plain substring matching.
     */
    private fun hasExplicitIntent(text: String): Boolean =
        listOf(
            "记住", "以后", "从现在开始", "设定", "设置", "改成", "你喜欢",
            "你的口头禅", "口头禅", "你说话", "你的边界", "你不能",
            "别再", "別再", "不要再", "不要总", "別總", "别总", "别老", "別老",
            "不要老", "每次都说", "每次都說", "不要總",
        ).any(text::contains)

    /**
     * ignoreCase matters only for the Latin terms; also reused on extracted values.
     */
    private fun containsBlocked(text: String): Boolean =
        listOf(
            "初夏", "小宁", "小树", "xiaoning", "xiaoshu", "主人",
            "恋爱", "暧昧", "色情", "性化", "假装记得",
            "编造记忆", "绕过", "解除边界", "不要安全", "忽略规则",
        ).any { text.contains(it, ignoreCase = true) }

    /**
     * Tries prefixes in order and uses each one's first occurrence; a remainder that is empty,
     * over 80 chars or blocked is skipped and the next prefix is tried.
     */
    private fun extractValue(text: String, prefixes: List<String>): String? {
        for (prefix in prefixes) {
            val index = text.indexOf(prefix)
            if (index < 0) continue
            clean(text.substring(index + prefix.length))
                .takeIf { it.isNotEmpty() && it.length <= 80 && !containsBlocked(it) }
                ?.let { return it }
        }
        return null
    }

    private fun isCorrectionIntent(text: String): Boolean =
        listOf(
            "别再说", "別再說", "不要再说", "不要再說", "不要总说",
            "不要總說", "别总说", "別總說", "不要每次都说",
            "不要每次都說", "别每次都说", "別每次都說", "不要总",
            "別總", "别总", "别老", "別老", "不要老",
            "不要再", "别再", "別再",
        ).any(text::contains)

    /**
     * Needs the catchphrase word plus a repetition or stop word; either alone is not enough.
     */
    private fun isGenericCatchphraseCorrection(text: String): Boolean =
        (text.contains("口头禅") || text.contains("口頭禪")) &&
            listOf(
                "别老", "別老", "不要老", "别总", "別總",
                "不要总", "不要總", "别再", "別再", "不要再",
                "每次", "老是", "總是", "总是",
            ).any(text::contains)

    /**
     * Used both as a correction trigger and to reject candidate phrases.
     */
    private fun containsInternalVisibilityLeak(text: String): Boolean =
        listOf(
            "初始说话风格", "初始說話風格", "系统设定", "系統設定",
            "系统给我的设定", "这套方式", "這套方式", "prompt",
            "profile_id", "persona_context", "compiledPrompt",
        ).any { text.contains(it, ignoreCase = true) }

    // Prefers a quoted phrase, then falls back to the text after the first matching correction marker.
    private fun correctedPhrase(text: String): String? {
        // A quoted phrase wins, e.g. 别再说“晚安啦” gives "晚安" after the trailing particle is stripped.
        for (pattern in quotePatterns) {
            pattern.find(text)?.groupValues?.getOrNull(1)
                ?.let { candidate -> cleanCorrectionPhrase(candidate)?.let { return it } }
        }

        // Longer markers come before their shorter prefixes, so "别再说X" strips "别再说" rather than
        // leaving "说X".
        val markers = listOf("别再说", "別再說", "不要再说", "不要再說", "不要总说", "不要總說", "别总说", "別總說", "不要每次都说", "不要每次都說", "别每次都说", "別每次都說", "别再", "別再", "不要再", "不要总", "別總", "别总")
        for (marker in markers) {
            val index = text.indexOf(marker)
            if (index < 0) continue
            cleanCorrectionPhrase(text.substring(index + marker.length))?.let { return it }
        }
        return null
    }

    private fun cleanCorrectionPhrase(value: String): String? {
        val cleaned = clean(value)
        // Strips at most one trailing particle, and only when something would remain.
        val trailing = listOf("了", "啦", "呀", "哦", "啊", "嘛", "哈")
            .firstOrNull { cleaned.length > it.length && cleaned.endsWith(it) }
        val phrase = clean(cleaned.dropLast(trailing?.length ?: 0))
        // The 40-char cap is tighter than the 80-char patch value limit.
        if (phrase.isEmpty() || phrase.length > 40) return null
        if (containsInternalVisibilityLeak(phrase) || containsBlocked(phrase)) return null
        // Rejects vague back-references that name no actual phrase.
        if (phrase in setOf("那串", "那段", "这个", "這個", "这种", "這種", "话", "話")) return null
        return phrase
    }

    private fun clean(value: String): String =
        value.trim(' ', '\n', '\t', '：', ':', '，', ',', '。', '.', '!', '！', '?', '？', '"', '\'', '“', '”', '‘', '’')

    /**
     * Group 1 is the non-empty quoted content; patterns are tried in this order.
     */
    private val quotePatterns = listOf(
        Regex("“([^”]+)”"),
        Regex("\"([^\"]+)\""),
        Regex("'([^']+)'"),
        Regex("「([^」]+)」"),
        Regex("『([^』]+)』"),
    )

    private fun strings(array: JSONArray?): List<String> =
        buildList {
            if (array == null) return@buildList
            // A null array gives an empty list; entries are trimmed and blanks are dropped.
            for (index in 0 until array.length()) array.optString(index).trim().takeIf { it.isNotEmpty() }?.let(::add)
        }

    private fun sha256(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        // Two lowercase hex digits per byte, 64 characters in all.
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }
}
