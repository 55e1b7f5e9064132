/*
 * Stores per-person gift memo profiles for an account and builds a summary card from free-form
 * Chinese text. Each profile holds a name, relation, preferences, taboos, size, gift ideas and
 * reciprocity history. Profiles live in two places: an account-scoped JSON list in
 * SharedPreferences and a single "gift_memo_profiles_state_v1" record in the local collection
 * store, which saves from text also push to the cloud. Every load first folds legacy
 * profile-scoped keys into the account keys, then merges all sources by personName and drops
 * tombstoned ids. evaluateOrLoadGiftMemo either reads profiles back or extracts new facts, merges
 * them with the stored person of the same name and saves through saveAndMergePerson.
 */
package cn.fenroren.okichat.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.regex.Pattern

object AndroidGiftMemoStore {
    private const val PREFS_NAME = "okichat.lifeSkill.gift.v1"
    /**
     * Both key builders end with the fixed "__account_" suffix, which keeps them apart from the
     * legacy "gift_list_<profileId>" and "gift_<profileId>" keys that migration removes.
     */
    private fun giftListKey(effAccount: String): String = "gift_list_${effAccount}__account_"
    private fun giftKey(effAccount: String): String = "gift_${effAccount}__account_"

    // Moves profiles kept under the old profile-scoped keys into the account-scoped keys.
    private fun migrateLegacyIfNeeded(context: Context, effAccount: String, profileId: String) {
        // Migration is skipped for a blank or "anon" account, for a blank profileId and for the
        // literal "_account_" suffix.
        if (effAccount.isBlank() || effAccount == "anon") return
        val legacySuffix = profileId.trim().ifEmpty { return }
        if (legacySuffix == "_account_") return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val legacyListKey = "gift_list_$legacySuffix"
        val legacyItemKey = "gift_$legacySuffix"
        // After a migration both legacy keys are gone, so later calls return here without writing.
        if (!prefs.contains(legacyListKey) && !prefs.contains(legacyItemKey)) return
        val newListKey = giftListKey(effAccount)
        val newItemKey = giftKey(effAccount)
        // Tombstones are read for the legacy profileId, so profiles deleted under the old scope
        // are not carried over.
        val deletedIds = AndroidWebLocalCollectionStore.deletedRecordIds(context, "gift_memo_profiles", legacySuffix, effAccount)
        val mergedMap = linkedMapOf<String, AndroidGiftMemoPerson>()
        // Order matters: entries already under the new list key are ingested first. For a name
        // present in both places, the new entry keeps its id, position and non-default fields, and
        // legacy data only fills gaps and extends lists. Malformed JSON in any source is swallowed
        // by runCatching, and that source is skipped.
        prefs.getString(newListKey, null)?.takeIf { it.isNotBlank() }?.let { raw ->
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    obj.parsePersonObj()?.let { ingestLegacyPerson(deletedIds, mergedMap, it) }
                }
            }
        }
        prefs.getString(legacyListKey, null)?.takeIf { it.isNotBlank() }?.let { raw ->
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    obj.parsePersonObj()?.let { ingestLegacyPerson(deletedIds, mergedMap, it) }
                }
            }
        }
        prefs.getString(legacyItemKey, null)?.takeIf { it.isNotBlank() }?.let { raw ->
            runCatching { JSONObject(raw).parsePersonObj() }.getOrNull()?.let { ingestLegacyPerson(deletedIds, mergedMap, it) }
        }
        prefs.edit().apply {
            // The new list is written when something survived or when the key already existed,
            // which can rewrite it as an empty array. The single-item key gets the first merged
            // person, and both legacy keys are removed in the same edit either way.
            if (mergedMap.isNotEmpty() || prefs.contains(newListKey)) {
                val arr = JSONArray()
                mergedMap.values.forEach { arr.put(it.serializePersonObj()) }
                putString(newListKey, arr.toString())
                mergedMap.values.firstOrNull()?.let { putString(newItemKey, it.serializePersonObj().toString()) }
            }
            remove(legacyListKey)
            remove(legacyItemKey)
        }.apply()
    }

    /**
     * Merges by exact personName, and the first person seen keeps its id. The relation comes from
     * the newcomer only if the kept one is blank or the default "重要亲友". List fields are
     * concatenated with duplicates removed in first-seen order: existing [a, b] plus incoming [b,
     * c] give [a, b, c]. Size is kept unless it is blank or "未记录".
     */
    private fun ingestLegacyPerson(
        deletedIds: Set<String>,
        mergedMap: MutableMap<String, AndroidGiftMemoPerson>,
        incoming: AndroidGiftMemoPerson
    ) {
        if (deletedIds.contains(incoming.id)) return
        val name = incoming.personName
        val existing = mergedMap[name]
        if (existing == null) {
            mergedMap[name] = incoming
            return
        }
        mergedMap[name] = existing.copy(
            relation = if (existing.relation.isBlank() || existing.relation == "重要亲友") incoming.relation else existing.relation,
            preferences = (existing.preferences + incoming.preferences).distinct(),
            taboos = (existing.taboos + incoming.taboos).distinct(),
            shoeSize = existing.shoeSize.takeUnless { it.isBlank() || it == "未记录" } ?: incoming.shoeSize,
            giftIdeas = (existing.giftIdeas + incoming.giftIdeas).distinct(),
            reciprocityHistory = (existing.reciprocityHistory + incoming.reciprocityHistory).distinct()
        )
    }

    // Reads the first present array among the given keys as trimmed, non-empty strings.
    private fun JSONObject.optStrList(vararg keys: String): List<String> {
        // Only the first key whose value is an array is read; a present but empty array still
        // wins, and later alias keys are not consulted. Blank entries are dropped.
        for (k in keys) {
            val arr = optJSONArray(k) ?: continue
            return (0 until arr.length()).mapNotNull { arr.optString(it).trim().ifEmpty { null } }
        }
        return emptyList()
    }

    private fun JSONObject.parsePersonObj(): AndroidGiftMemoPerson? {
        // Accepts both current and alias field names, so it reads what serializePersonObj writes
        // as well as the alias shapes. Objects with no name, or with one of the two placeholder
        // names, return null.
        val name = optString("personName").ifBlank { optString("name") }.trim()
        if (name.isEmpty() || name == "待新建亲友档案" || name == "亲友礼单档案") return null
        val preferences = optStrList("preferences")
        val taboos = optStrList("taboos", "taboosOrAllergies")
        val shoeSizeRaw = optString("shoeSize").ifBlank { optString("clothingOrShoeSize") }.trim()
        val shoeSize = if (shoeSizeRaw == "未记录") "" else shoeSizeRaw
        val giftIdeas = optStrList("giftIdeas")
        val history = optStrList("reciprocityHistory", "records")
        // The generic "亲友档案" name, which evaluateOrLoadGiftMemo uses as its fallback, is kept only
        // when it carries at least one fact.
        if (name == "亲友档案" && preferences.isEmpty() && taboos.isEmpty() && shoeSize.isEmpty() && giftIdeas.isEmpty() && history.isEmpty()) return null
        // An object without "id" gets a fresh random UUID on every parse, so the same stored entry
        // can come back with a different id on each load. A blank relation becomes the default
        // "重要亲友".
        return AndroidGiftMemoPerson(
            id = optString("id").ifBlank { UUID.randomUUID().toString() },
            personName = name,
            relation = optString("relation").ifBlank { optString("relationship") }.ifBlank { "重要亲友" },
            preferences = preferences,
            taboos = taboos,
            shoeSize = shoeSize,
            giftIdeas = giftIdeas,
            reciprocityHistory = history
        )
    }

    /**
     * Each field is written under both its current and alias name so either reader key finds it.
     * The size fields are omitted when empty or "未记录". updatedAt is stamped at serialization time,
     * so re-saving unchanged data still changes the stored JSON.
     */
    private fun AndroidGiftMemoPerson.serializePersonObj(): JSONObject {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("name", personName)
        obj.put("personName", personName)
        obj.put("relation", relation)
        obj.put("relationship", relation)
        val shoeSizeOut = shoeSize.trim().let { if (it == "未记录") "" else it }
        if (shoeSizeOut.isNotEmpty()) {
            obj.put("shoeSize", shoeSizeOut)
            obj.put("clothingOrShoeSize", shoeSizeOut)
            obj.put("sizeNotes", shoeSizeOut)
        }
        obj.put("preferences", JSONArray(preferences))
        obj.put("taboos", JSONArray(taboos))
        obj.put("taboosOrAllergies", JSONArray(taboos))
        obj.put("giftIdeas", JSONArray(giftIdeas))
        obj.put("reciprocityHistory", JSONArray(reciprocityHistory))
        obj.put("updatedAt", AndroidWebLocalCollectionStore.isoNow())
        return obj
    }

    /**
     * A null context yields an empty list with no side effects.
     */
    fun loadProfiles(context: Context?, profileId: String, accountId: String? = null): List<AndroidGiftMemoPerson> {
        if (context == null) return emptyList()
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        // Tombstones come from the store and, below, from every queried record's "deletedIds"
        // array. Because ingestLoaded re-checks the full set, an id tombstoned by a later record
        // still removes a person added from an earlier one.
        val deletedIds = linkedSetOf<String>().apply {
            addAll(AndroidWebLocalCollectionStore.deletedRecordIds(context, "gift_memo_profiles", profileId, effAccount))
        }
        val all = mutableListOf<AndroidGiftMemoPerson>()
        var hasGiftMemoState = false
        // At most 50 records are read. A record without a "payload" object is treated as its own
        // payload.
        val states = AndroidWebLocalCollectionStore.queryRecords(context, "gift_memo_profiles", profileId, 50, effAccount)
        for (i in 0 until states.length()) {
            val state = states.optJSONObject(i) ?: continue
            val recordId = state.optString("recordId")
            val payload = state.optJSONObject("payload") ?: state
            payload.optJSONArray("deletedIds")?.let { arr ->
                for (j in 0 until arr.length()) {
                    val id = arr.optString(j).trim()
                    if (id.isNotEmpty()) deletedIds.add(id)
                }
            }
            val contactsArr = payload.optJSONArray("contacts") ?: payload.optJSONArray("memos")
            // A record counts as gift memo state if it has the fixed state id or carries a
            // contacts/memos array. Its presence makes the collection the only source below.
            if (recordId == "gift_memo_profiles_state_v1" || contactsArr != null) hasGiftMemoState = true
            // The state record stores the same contacts under both "contacts" and "memos", and its
            // "records" entries carry a personName, so one person is usually parsed several times;
            // ingestLoaded folds these copies into one entry by name.
            listOf("memos", "contacts", "records", "items").forEach { key ->
                val arr = payload.optJSONArray(key) ?: return@forEach
                for (j in 0 until arr.length()) {
                    val item = arr.optJSONObject(j) ?: continue
                    item.parsePersonObj()?.let { if (!deletedIds.contains(it.id)) all.add(it) }
                }
            }
            // The payload itself is also tried as a single person, for records that store one
            // profile directly.
            payload.parsePersonObj()?.let { if (!deletedIds.contains(it.id)) all.add(it) }
        }
        val resultMap = linkedMapOf<String, AndroidGiftMemoPerson>()
        // Applies the same merge rule as ingestLegacyPerson to the result map. The first
        // occurrence of a name fixes its id and its position in the returned list.
        fun ingestLoaded(person: AndroidGiftMemoPerson) {
            if (deletedIds.contains(person.id)) return
            val name = person.personName
            val existing = resultMap[name]
            if (existing == null) {
                resultMap[name] = person
            } else {
                resultMap[name] = existing.copy(
                    relation = if (existing.relation.isBlank() || existing.relation == "重要亲友") person.relation else existing.relation,
                    preferences = (existing.preferences + person.preferences).distinct(),
                    taboos = (existing.taboos + person.taboos).distinct(),
                    shoeSize = existing.shoeSize.takeUnless { it.isBlank() || it == "未记录" } ?: person.shoeSize,
                    giftIdeas = (existing.giftIdeas + person.giftIdeas).distinct(),
                    reciprocityHistory = (existing.reciprocityHistory + person.reciprocityHistory).distinct()
                )
            }
        }
        // When a state record exists, SharedPreferences is ignored. If every person was filtered
        // out, the account keys are cleared so no stale copy is left behind.
        if (hasGiftMemoState) {
            all.forEach { ingestLoaded(it) }
            if (resultMap.isEmpty()) {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .remove(giftListKey(effAccount)).remove(giftKey(effAccount)).apply()
            }
            return resultMap.values.toList()
        }
        // Without a state record, the SharedPreferences list is read first, then the single-item
        // key, then any loose collection records, so the list copy decides id and order for
        // duplicated names.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(giftListKey(effAccount), null)?.takeIf { it.isNotBlank() }?.let { raw ->
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    obj.parsePersonObj()?.let { ingestLoaded(it) }
                }
            }
        }
        prefs.getString(giftKey(effAccount), null)?.takeIf { it.isNotBlank() }?.let { raw ->
            runCatching { JSONObject(raw).parsePersonObj() }.getOrNull()?.let { ingestLoaded(it) }
        }
        all.forEach { ingestLoaded(it) }
        return resultMap.values.toList()
    }

    /**
     * Chooses between read-only and save mode. Text with none of the keywords and no
     * name-plus-verb match only summarizes the first stored profile, or returns a placeholder card
     * when there is none; anything else is parsed and saved.
     */
    fun evaluateOrLoadGiftMemo(context: Context?, profileId: String, text: String): AndroidGiftMemoCardState {
        val trimmed = text.trim()
        // This detection pattern also accepts "喝" and "用" after a name, which the extraction
        // pattern below lacks. Text like "小王喝茶" therefore enters save mode, but its name falls
        // back to the generic "亲友档案".
        val targetNameMatch = Pattern.compile("(?:记下|记住|备忘|帮我记一下|给|送给)?[：:\\s]*([\\u4e00-\\u9fa5A-Za-z]{2,6}?)(?:喜欢|偏好|爱吃|喝|用|对.*过敏|不吃|忌口|穿|收了|送了|随礼|红包)").matcher(trimmed).let { if (it.find()) it else null }
        // "妈" and "爸" alone trigger save mode, while the relation names below need "妈妈"/"老妈" or
        // "爸爸"/"老爸"; other forms go through the pattern instead.
        val hasKeywords = trimmed.contains("喜欢") || trimmed.contains("过敏") || trimmed.contains("码") || trimmed.contains("随礼") || trimmed.contains("红包") || trimmed.contains("女朋友") || trimmed.contains("老婆") || trimmed.contains("男朋友") || trimmed.contains("妈") || trimmed.contains("爸") || trimmed.contains("闺蜜")

        if (!hasKeywords && targetNameMatch == null) {
            val profiles = loadProfiles(context, profileId)
            val bestMatch = profiles.firstOrNull()
            // saveAndMergePerson writes the saved person first, so this is normally the most
            // recently saved profile.
            if (bestMatch != null) {
                val prefStr = if (bestMatch.preferences.isEmpty()) "暂未记录" else bestMatch.preferences.joinToString("、")
                val tabStr = if (bestMatch.taboos.isEmpty()) "暂未记录" else bestMatch.taboos.joinToString("、")
                val sizeStr = bestMatch.shoeSize.ifBlank { "暂未记录" }
                return AndroidGiftMemoCardState(
                    person = bestMatch,
                    totalProfilesCount = profiles.size,
                    giftRecommendation = "已记下${bestMatch.personName}偏好（$prefStr）、禁忌（$tabStr）与尺码（$sizeStr）"
                )
            } else {
                // The placeholder name is one that parsePersonObj rejects, and this card is not
                // saved.
                val defaultPerson = AndroidGiftMemoPerson(
                    personName = "待新建亲友档案",
                    relation = "重要亲友",
                    preferences = emptyList(),
                    taboos = emptyList(),
                    shoeSize = "",
                    giftIdeas = emptyList(),
                    reciprocityHistory = emptyList()
                )
                return AndroidGiftMemoCardState(
                    person = defaultPerson,
                    totalProfilesCount = 0,
                    giftRecommendation = "目前还没有存下亲友礼单，告诉我 Ta 的喜好、禁忌或人情往来吧！"
                )
            }
        }

        // Relation words are checked in this order, so text mentioning both "女朋友" and "妈妈" is
        // filed under "女朋友". Otherwise the lazy group takes the shortest 2–6 character run
        // directly followed by a verb: "小明喜欢咖啡" yields "小明". A leading "帮我", "记下" and similar is
        // stripped, and no match or an empty result gives "亲友档案".
        val name = when {
            trimmed.contains("女朋友") -> "女朋友"
            trimmed.contains("老婆") || trimmed.contains("妻子") -> "老婆"
            trimmed.contains("男朋友") || trimmed.contains("老公") -> "男朋友"
            trimmed.contains("妈妈") || trimmed.contains("老妈") -> "妈妈"
            trimmed.contains("爸爸") || trimmed.contains("老爸") -> "爸爸"
            trimmed.contains("闺蜜") -> "闺蜜"
            else -> Pattern.compile("(?:记下|记住|备忘|帮我记一下|给|送给)?[：:\\s]*([\\u4e00-\\u9fa5A-Za-z]{2,6}?)(?:喜欢|偏好|爱吃|对.*过敏|不吃|忌口|穿|收了|送了|随礼|红包)").matcher(trimmed)
                .let { if (it.find()) it else null }
                ?.let { it.group(1)?.trim()?.replace(Regex("^(?:帮我|记下|记住|备忘|我的|给)"), "")?.ifBlank { "亲友档案" } ?: "亲友档案" } ?: "亲友档案"
        }

        // The relation is derived only from the name, so free-form names get the default; a stored
        // non-default relation overrides it later.
        val relation = when(name) {
            "女朋友", "老婆" -> "亲密伴侣"
            "男朋友" -> "亲密伴侣"
            "妈妈" -> "至亲家人"
            "爸爸" -> "至亲家人"
            "闺蜜" -> "挚友闺蜜"
            else -> "重要亲友"
        }

        // Fixed phrases map to canonical preference labels first. Free-form preferences that
        // overlap these by substring are then skipped.
        val foundPrefs = mutableListOf<String>()
        if (trimmed.contains("木质调香水") || trimmed.contains("木质香")) foundPrefs += "木质调香水"
        if (trimmed.contains("手冲咖啡") || trimmed.contains("咖啡")) foundPrefs += "手冲咖啡"
        if (trimmed.contains("花香")) foundPrefs += "花香调香氛"
        if (trimmed.contains("摄影") || trimmed.contains("相机")) foundPrefs += "复古摄影周边"
        
        // Each capture after a preference verb runs to the next punctuation (2–14 chars) and is
        // split on conjunctions. Pieces of 2–10 chars are kept unless they contain, or are
        // contained in, an earlier entry. Example: "喜欢咖啡和摄影" adds "手冲咖啡" and "复古摄影周边" from the
        // keywords, then drops both "咖啡" and "摄影" as overlaps.
        val prefMatcher = Pattern.compile("(?:喜欢|偏好|爱吃)([^，,。！？；;]{2,14})").matcher(trimmed)
        while (prefMatcher.find()) {
            val p = prefMatcher.group(1)?.trim() ?: ""
            p.split("和", "、", "跟", "还有").forEach {
                val clean = it.trim()
                if (clean.length in 2..10 && !foundPrefs.any { prev -> prev.contains(clean) || clean.contains(prev) }) {
                    foundPrefs += clean
                }
            }
        }

        val foundTaboos = mutableListOf<String>()
        // The lazy 1–8 character group captures each allergen, so "对花生过敏" is stored as "对花生过敏".
        val tabMatcher = Pattern.compile("对([^，,。！？；;]{1,8}?)过敏").matcher(trimmed)
        while (tabMatcher.find()) {
            val t = tabMatcher.group(1)?.trim() ?: ""
            if (t.isNotEmpty()) foundTaboos += "对${t}过敏"
        }
        if (trimmed.contains("不吃辣") || trimmed.contains("不能吃辣")) foundTaboos += "忌辛辣"
        if (trimmed.contains("不吃香菜")) foundTaboos += "忌香菜"

        val foundReciprocity = mutableListOf<String>()
        // Each gift-exchange phrase keeps its optional time word and up to 18 following characters
        // before punctuation, so "去年随礼500元" is stored whole.
        val recMatcher = Pattern.compile("((?:去年|今年|之前|上次)?(?:收了|收到|送了|随礼|随了|包了)[^，,。！？；;]{1,18})").matcher(trimmed)
        while (recMatcher.find()) {
            val r = recMatcher.group(1)?.trim()
            if (!r.isNullOrEmpty()) foundReciprocity += r
        }

        // Only the first two-digit size with an optional .0 or .5 and "码" is taken, so "穿38.5码"
        // gives "38.5码". A new size replaces the stored one; otherwise the stored size is reused.
        val codeMatcher = Pattern.compile("([0-9]{2}(?:\\.[05])?码)").matcher(trimmed)
        val foundMeasurements = if (codeMatcher.find()) codeMatcher.group(1) ?: "" else ""

        // loadProfiles returns an empty list for a null context, so the person is then built from
        // the text alone.
        val profiles = loadProfiles(context, profileId)
        val existing = profiles.find { it.personName == name }
        
        // Stored facts come first and new ones are appended, with duplicates removed.
        val finalPrefs = (existing?.preferences ?: emptyList<String>()) + foundPrefs
        val mergedPrefs = finalPrefs.distinct()
        
        val finalTaboos = (existing?.taboos ?: emptyList<String>()) + foundTaboos
        val mergedTaboos = finalTaboos.distinct()
        
        val finalReciprocity = (existing?.reciprocityHistory ?: emptyList<String>()) + foundReciprocity
        val mergedReciprocity = finalReciprocity.distinct()
        
        val finalMeasurements = foundMeasurements.takeIf { it.isNotBlank() }
            ?: existing?.shoeSize?.takeIf { it.isNotBlank() && it != "未记录" }
            ?: ""

        // Gift ideas are regenerated from the merged preferences, plus a shoe idea when a size is
        // known, and capped at three. Earlier stored ideas are therefore replaced rather than
        // merged.
        val suggestions = (mergedPrefs.map { "精选${it}定制礼盒" } + if (finalMeasurements.isNotBlank()) listOf("${finalMeasurements}舒适百搭鞋履") else emptyList())
            .distinct()
            .take(3)

        // The stored id is reused so tombstones and sync records keep matching, and a stored
        // non-default relation is kept.
        val person = AndroidGiftMemoPerson(
            id = existing?.id ?: UUID.randomUUID().toString(),
            personName = name,
            relation = existing?.relation?.takeIf { it.isNotBlank() && it != "重要亲友" } ?: relation,
            preferences = mergedPrefs,
            taboos = mergedTaboos,
            shoeSize = finalMeasurements,
            giftIdeas = suggestions,
            reciprocityHistory = mergedReciprocity
        )

        // Returns the number of profiles after the save. With a null context nothing is written,
        // but the count is still computed.
        val count = saveAndMergePerson(context, profileId, person, profiles)
        
        val prefStr = if (mergedPrefs.isEmpty()) "暂未记录" else mergedPrefs.joinToString("、")
        val tabStr = if (mergedTaboos.isEmpty()) "暂未记录" else mergedTaboos.joinToString("、")
        val sizeStr = finalMeasurements.ifEmpty { "暂未记录" }

        return AndroidGiftMemoCardState(
            person = person,
            totalProfilesCount = count,
            giftRecommendation = "已记下${name}偏好（$prefStr）、禁忌（$tabStr）与尺码（$sizeStr）！"
        )
    }

    /**
     * Rebuilds the SharedPreferences copy from the given list alone, so people not in the list are
     * dropped from it. Duplicates by name are merged, keeping the first id and relation, and
     * tombstoned ids are skipped. The collection state record is not touched, and loadProfiles
     * reads this copy only when no state record exists.
     */
    internal fun saveProfilesFromSync(context: Context?, profileId: String, people: List<AndroidGiftMemoPerson>, accountId: String? = null) {
        if (context == null) return
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        val deletedIds = AndroidWebLocalCollectionStore.deletedRecordIds(context, "gift_memo_profiles", profileId, effAccount)
        val mergedMap = linkedMapOf<String, AndroidGiftMemoPerson>()
        people.forEach { incoming ->
            if (deletedIds.contains(incoming.id)) return@forEach
            val name = incoming.personName
            val existing = mergedMap[name]
            if (existing == null) {
                mergedMap[name] = incoming
            } else {
                mergedMap[name] = existing.copy(
                    id = existing.id,
                    preferences = (existing.preferences + incoming.preferences).distinct(),
                    taboos = (existing.taboos + incoming.taboos).distinct(),
                    shoeSize = existing.shoeSize.takeUnless { it.isBlank() || it == "未记录" } ?: incoming.shoeSize,
                    giftIdeas = (existing.giftIdeas + incoming.giftIdeas).distinct(),
                    reciprocityHistory = (existing.reciprocityHistory + incoming.reciprocityHistory).distinct()
                )
            }
        }
        persistLocalProfiles(context, profileId, mergedMap.values.toList(), effAccount)
    }

    internal fun savePersonFromSync(context: Context?, profileId: String, person: AndroidGiftMemoPerson, accountId: String? = null) {
        // Entries sharing either the id or the name with the incoming person are removed, so it
        // replaces them instead of being merged. It goes first, so it also becomes the single-item
        // key.
        val existingProfiles = loadProfiles(context, profileId, accountId)
        val filtered = existingProfiles.filter { it.id != person.id && it.personName != person.personName }
        val mergedList = listOf(person) + filtered
        saveProfilesFromSync(context, profileId, mergedList, accountId)
    }

    /**
     * An empty list removes both keys rather than writing an empty array. Otherwise the list and
     * its first person are written in one edit.
     */
    private fun persistLocalProfiles(context: Context, profileId: String, list: List<AndroidGiftMemoPerson>, accountId: String? = null) {
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            val k = giftListKey(effAccount)
            val itemKey = giftKey(effAccount)
            if (list.isEmpty()) {
                remove(k)
                remove(itemKey)
            } else {
                val arr = JSONArray()
                list.forEach { arr.put(it.serializePersonObj()) }
                putString(k, arr.toString())
                putString(itemKey, list.first().serializePersonObj().toString())
            }
        }.apply()
    }

    // Writes the merged profiles as a single state record into the local collection and optionally the cloud.
    private fun syncLocalCollectionState(context: Context, profileId: String, mergedList: List<AndroidGiftMemoPerson>, syncToRemote: Boolean, accountId: String? = null) {
        // Tombstones from the store and from up to 10 records that have a payload are carried into
        // the new state, so deletions survive this rewrite.
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val deletedIds = linkedSetOf<String>().apply {
            addAll(AndroidWebLocalCollectionStore.deletedRecordIds(context, "gift_memo_profiles", profileId, effAccount))
        }
        val states = AndroidWebLocalCollectionStore.queryRecords(context, "gift_memo_profiles", profileId, 10, effAccount)
        for (i in 0 until states.length()) {
            val obj = states.optJSONObject(i) ?: continue
            val payload = obj.optJSONObject("payload") ?: continue
            payload.optJSONArray("deletedIds")?.let { arr ->
                for (j in 0 until arr.length()) {
                    val id = arr.optString(j).trim()
                    if (id.isNotEmpty()) deletedIds.add(id)
                }
            }
        }
        
        val contactsArr = JSONArray()
        val recordsArr = JSONArray()
        
        // Each history entry becomes a record with id "rec_<personId>_<index>", so ids depend on
        // list position. Its date is today's date at write time, not when the exchange happened.
        mergedList.forEach { person ->
            contactsArr.put(person.serializePersonObj())
            person.reciprocityHistory.forEachIndexed { idx, rec ->
                recordsArr.put(
                    JSONObject()
                        .put("id", "rec_${person.id}_$idx")
                        .put("personName", person.personName)
                        .put("title", rec)
                        .put("note", rec)
                        .put("date", AndroidWebLocalCollectionStore.todayDateStr())
                )
            }
        }

        // The state always uses the fixed id, so each save overwrites the single state record.
        // Contacts are written under both "contacts" and "memos" for readers of either key.
        val stateObj = JSONObject()
            .put("id", "gift_memo_profiles_state_v1")
            .put("contacts", contactsArr)
            .put("memos", contactsArr)
            .put("records", recordsArr)
            .put("deletedIds", JSONArray(deletedIds.toList()))
            .put("updatedAt", AndroidWebLocalCollectionStore.isoNow())

        AndroidWebLocalCollectionStore.upsertRecord(
            context = context,
            collectionType = "gift_memo_profiles",
            profileId = profileId,
            recordId = "gift_memo_profiles_state_v1",
            payload = stateObj,
            accountId = effAccount,
            originWebViewId = "native_store"
        )
        // The cloud upsert sends the same payload under the same record id, mirroring the local
        // record.
        if (syncToRemote) {
            AndroidLifeSkillCloudCollectionClient.upsert(
                context = context,
                collectionType = "gift_memo_profiles",
                profileId = profileId,
                recordId = "gift_memo_profiles_state_v1",
                payload = stateObj,
                accountId = effAccount
            )
        }
    }

    /**
     * The saved person replaces any profile with the same name and is placed first. Both the
     * SharedPreferences copy and the collection state are rewritten, and the state is also sent to
     * the cloud.
     */
    private fun saveAndMergePerson(context: Context?, profileId: String, person: AndroidGiftMemoPerson, currentProfiles: List<AndroidGiftMemoPerson>, accountId: String? = null): Int {
        val filtered = currentProfiles.filter { it.personName != person.personName }
        val mergedList = listOf(person) + filtered
        
        if (context == null) return mergedList.size
        
        persistLocalProfiles(context, profileId, mergedList, accountId)
        syncLocalCollectionState(context, profileId, mergedList, true, accountId)
        
        return mergedList.size
    }
}
