/*
 * Stores travel packing checklists per account in SharedPreferences and builds new ones from
 * free-text trip requests. Reads try the database mirror queried through
 * AndroidWebLocalCollectionStore first, then the account's JSON list key, then its
 * single-checklist key. Every read and write first folds legacy profile-keyed entries into the
 * account keys, and skips ids recorded as deleted. All writes go through replaceChecklists, which
 * keeps at most 30 lists and copies the first one into the single key. parseOrLoadChecklist
 * extracts the days and destination, picks items by trip type, and saves through saveChecklist,
 * which puts that list first.
 */
package cn.fenroren.okichat.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.regex.Pattern

object AndroidTravelPackingStore {
    private const val PREFS_NAME = "okichat.lifeSkill.travel.v1"
    /**
     * Holds a JSON array of checklists for the resolved account, e.g. account "u1" gives
     * "checklists_u1__account_".
     */
    private fun checklistsKey(effAccount: String) = "checklists_${effAccount}__account_"
    /**
     * Holds one serialized checklist, always the first entry of the list key whenever
     * replaceChecklists or the migration writes it.
     */
    private fun checklistKey(effAccount: String) = "checklist_${effAccount}__account_"

    /** 将按 profileId 存放的旧 checklist 键合并到当前账号的键下（跳过已删除记录），随后移除旧键。 */
    private fun migrateLegacyIfNeeded(context: Context, effAccount: String, profileId: String) {
        // Anonymous or blank accounts never migrate, so their legacy keys stay in place.
        if (effAccount.isBlank() || effAccount == "anon") return
        val p = profileId.trim()
        if (p.isEmpty() || p == "_account_") return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val legacyLists = "checklists_$p"
        val legacySingle = "checklist_$p"
        // Returns without any write when neither legacy key exists, so later calls cost only these
        // lookups.
        if (!prefs.contains(legacyLists) && !prefs.contains(legacySingle)) return
        val nsLists = checklistsKey(effAccount)
        val nsSingle = checklistKey(effAccount)
        val deleted = AndroidWebLocalCollectionStore.deletedRecordIds(
            context,
            "travel_packing_lists",
            p,
            effAccount,
        )
        // The insertion-ordered map keeps the first checklist seen per id. Because the account
        // list is ingested before the legacy list, account entries win on duplicate ids.
        val seen = linkedMapOf<String, JSONObject>()
        fun ingest(raw: String?) {
            // A malformed JSON string is swallowed here, and that source simply adds nothing.
            runCatching {
                val arr = JSONArray(raw ?: return)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val ch = parseChecklistObj(o) ?: continue
                    if (ch.id in deleted) continue
                    if (seen.containsKey(ch.id)) continue
                    seen[ch.id] = serializeChecklistObj(ch)
                }
            }
        }
        ingest(prefs.getString(nsLists, null))
        ingest(prefs.getString(legacyLists, null))
        // The legacy single checklist counts only if it has at least one item, matching the rule
        // checklists uses for the single key.
        prefs.getString(legacySingle, null)?.takeIf { it.isNotBlank() }?.let { raw ->
            val ch = runCatching { parseChecklistObj(JSONObject(raw)) }.getOrNull()
            if (ch != null && ch.items.isNotEmpty() && ch.id !in deleted && !seen.containsKey(ch.id)) {
                seen[ch.id] = serializeChecklistObj(ch)
            }
        }
        val ed = prefs.edit()
        // This also rewrites the account key when everything was filtered out. In that case it
        // becomes "[]" and the single key is left untouched.
        if (seen.isNotEmpty() || prefs.contains(nsLists)) {
            val arr = JSONArray()
            for (o in seen.values.take(30)) arr.put(o)
            ed.putString(nsLists, arr.toString())
            seen.values.firstOrNull()?.let { ed.putString(nsSingle, it.toString()) }
        }
        // The legacy keys are removed even when nothing from them survived, so migration runs at
        // most once per profile and account.
        ed.remove(legacyLists).remove(legacySingle).apply()
    }

    /**
     * Reads a Chinese numeral of up to two digits. For example, "十五" gives tens 1 and ones 5, so
     * 15; "二十" gives 20; "三十五" gives 35.
     */
    private fun chineseNumber(s: String): Int? {
        // A character outside 一 to 九 and 两 gives 0, because indexOf returns -1, and a 0 makes the
        // caller return null.
        fun d(c: Char) = if (c == '两') 2 else "一二三四五六七八九".indexOf(c) + 1
        val t = s.indexOf('十')
        // Without 十, only the last character is read.
        if (t < 0) return d(s.last()).takeIf { it > 0 }
        // A 十 after the second position, as in "一二十", gives tens 0 and then null.
        val tens = if (t == 0) 1 else if (t == 1) d(s[0]) else 0
        if (tens <= 0) return null
        val ones = when (s.length - t - 1) {
            0 -> 0
            // More than one character after 十 returns null.
            1 -> d(s[t + 1]).takeIf { it > 0 } ?: return null
            else -> return null
        }
        return tens * 10 + ones
    }

    /**
     * Returns null only for a blank destination, so a checklist with no items still parses.
     */
    private fun parseChecklistObj(obj: JSONObject): AndroidTravelPackingChecklist? {
        val rawDest = obj.optString("destination").trim()
        if (rawDest.isEmpty()) return null
        // Drops any suffix after " · ", e.g. "三亚 · 海边" becomes "三亚". If the prefix is empty, the
        // raw text is kept.
        val dest = rawDest.substringBefore(" · ").trim().ifEmpty { rawDest }
        val itemsArr = obj.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (i in 0 until itemsArr.length()) {
                val itemObj = itemsArr.optJSONObject(i) ?: continue
                // Accepts either "name" or "title" and either "isChecked" or "checked", the same
                // key pairs serializeChecklistObj writes.
                val name = itemObj.optString("name").ifBlank { itemObj.optString("title") }.trim()
                if (name.isEmpty()) continue
                add(
                    AndroidTravelPackingItem(
                        id = itemObj.optString("id", UUID.randomUUID().toString()),
                        name = name,
                        category = itemObj.optString("category", "随身好物"),
                        isChecked = itemObj.optBoolean("isChecked", itemObj.optBoolean("checked", false)),
                    ),
                )
            }
        }
        val checklistId = obj.optString("id", UUID.randomUUID().toString())
        // Missing days default to 2, and 0 or negative values become 1.
        val tripDays = obj.optInt("days", 2).coerceAtLeast(1)
        return AndroidTravelPackingChecklist(id = checklistId, destination = dest, days = tripDays, items = items)
    }

    /**
     * Writes both key spellings for the item name and checked flag so that either reader form
     * finds them.
     */
    private fun serializeChecklistObj(checklist: AndroidTravelPackingChecklist): JSONObject {
        val obj = JSONObject()
        obj.put("id", checklist.id)
        obj.put("destination", checklist.destination.substringBefore(" · ").trim().ifEmpty { checklist.destination })
        obj.put("days", checklist.days)
        val arr = JSONArray()
        checklist.items.forEach { item ->
            val o = JSONObject()
            o.put("id", item.id)
            o.put("name", item.name)
            o.put("title", item.name)
            o.put("category", item.category)
            o.put("isChecked", item.isChecked)
            o.put("checked", item.isChecked)
            arr.put(o)
        }
        obj.put("items", arr)
        return obj
    }

    fun checklists(
        context: Context?,
        profileId: String,
        accountId: String? = null,
    ): List<AndroidTravelPackingChecklist> {
        // Without a Context nothing is read, and latestChecklist then falls back to its
        // placeholder.
        if (context == null) return emptyList()
        val eff = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, eff, profileId)
        val deletedTravel = AndroidWebLocalCollectionStore.deletedRecordIds(
            context,
            "travel_packing_lists",
            profileId,
            eff,
        )
        val dbMirror = AndroidWebLocalCollectionStore.queryRecords(
            context,
            "travel_packing_lists",
            profileId,
            50,
            eff,
        )
        // A non-empty mirror is authoritative: its result is returned even if every row was
        // deleted or unparseable, and the prefs keys are not consulted.
        if (dbMirror.length() > 0) {
            val out = buildList {
                for (i in 0 until dbMirror.length()) {
                    val row = dbMirror.optJSONObject(i) ?: continue
                    // A row may carry the checklist under "payload" or be the checklist itself.
                    // Its id falls back to "recordId" for the deleted-id check.
                    val payload = row.optJSONObject("payload") ?: row
                    val rid = payload.optString("id").ifBlank { row.optString("recordId") }.trim()
                    if (rid.isNotEmpty() && rid in deletedTravel) continue
                    parseChecklistObj(payload)?.let { add(it) }
                }
            }
            return out
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val rawLists = prefs.getString(checklistsKey(eff), null)
        if (!rawLists.isNullOrBlank()) {
            // The return inside runCatching leaves checklists directly. A parse failure falls
            // through to the single key instead.
            runCatching {
                val arr = JSONArray(rawLists)
                return buildList {
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        val ch = parseChecklistObj(obj) ?: continue
                        if (ch.id !in deletedTravel) add(ch)
                    }
                }
            }
        }
        val rawSingle = prefs.getString(checklistKey(eff), null)
        if (!rawSingle.isNullOrBlank()) {
            runCatching {
                val ch = parseChecklistObj(JSONObject(rawSingle))
                // The single key is used only when the list key is absent, blank or malformed, and
                // only if its checklist has items.
                if (ch != null && ch.items.isNotEmpty() && ch.id !in deletedTravel) return listOf(ch)
            }
        }
        return emptyList()
    }

    fun latestChecklist(
        context: Context?,
        profileId: String,
        accountId: String? = null,
    ): AndroidTravelPackingChecklist {
        // The placeholder has days 0 and no items. saveChecklist recognizes it and refuses to
        // store it.
        return checklists(context, profileId, accountId).firstOrNull()
            ?: AndroidTravelPackingChecklist(
                id = "trip_empty",
                destination = "待规划行程",
                days = 0,
                items = emptyList(),
            )
    }

    fun replaceChecklists(
        context: Context?,
        profileId: String,
        list: List<AndroidTravelPackingChecklist>,
        accountId: String? = null,
    ) {
        if (context == null) return
        val eff = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, eff, profileId)
        val deletedTravel = AndroidWebLocalCollectionStore.deletedRecordIds(
            context,
            "travel_packing_lists",
            profileId,
            eff,
        )
        // Ids recorded as deleted are filtered out before writing, so a caller cannot bring them
        // back through this path.
        val filtered = list.filter { it.id !in deletedTravel }
        val arr = JSONArray()
        filtered.take(30).forEach { arr.put(serializeChecklistObj(it)) }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .also { ed ->
                val nsL = checklistsKey(eff)
                val nsS = checklistKey(eff)
                // An empty result removes both keys rather than storing "[]".
                if (filtered.isEmpty()) {
                    ed.remove(nsL)
                    ed.remove(nsS)
                } else {
                    ed.putString(nsL, arr.toString())
                    ed.putString(nsS, serializeChecklistObj(filtered.first()).toString())
                }
            }
            .apply()
    }

    fun saveChecklist(context: Context?, profileId: String, checklist: AndroidTravelPackingChecklist, accountId: String? = null) {
        if (context == null) return
        // Skips saving the empty placeholder, matched by its id or its destination text, as long
        // as it has no items.
        if (checklist.items.isEmpty() && (checklist.id == "trip_empty" || checklist.destination == "待规划行程")) return
        val normalizedDestination = checklist.destination.substringBefore(" · ").trim().ifEmpty { checklist.destination }
        val normalized = checklist.copy(destination = normalizedDestination)
        // The saved list replaces any stored list with the same id or the same normalized
        // destination, and then goes to the front. For example, saving a new "三亚" list drops an
        // older "三亚" list with a different id.
        val existing = checklists(context, profileId, accountId)
            .filterNot { it.id == normalized.id || it.destination == normalized.destination }
        replaceChecklists(context, profileId, listOf(normalized) + existing, accountId)
    }

    fun toggleItem(
        context: Context?,
        profileId: String,
        itemId: String,
        accountId: String? = null,
    ): AndroidTravelPackingChecklist {
        val all = checklists(context, profileId, accountId)
        // With nothing stored, no write happens and the placeholder from latestChecklist is
        // returned.
        if (all.isEmpty()) return latestChecklist(context, profileId, accountId)
        // Flips the item in every list that holds that id. The return value is the first list in
        // the updated order, whether or not it held the item.
        val updated = all.map { ch ->
            if (ch.items.none { it.id == itemId }) ch
            else ch.copy(
                items = ch.items.map { item ->
                    if (item.id == itemId) item.copy(isChecked = !item.isChecked) else item
                },
            )
        }
        replaceChecklists(context, profileId, updated, accountId)
        return updated.first()
    }

    /** Extracts destination and days from a natural-language query like "帮我准备去三亚出差两天的行李". */
    fun parseOrLoadChecklist(context: Context?, profileId: String, text: String): AndroidTravelPackingChecklist {
        val trimmed = text.trim()

        // Parse days
        val daysRegex = Pattern.compile("([0-9]+|[一二两三四五六七八九十]+)\\s*(?:天|日|晚)")
        // For "帮我准备去三亚出差两天的行李", the first match is "两天", and group 1 "两" maps to 2.
        val dayMatcher = daysRegex.matcher(trimmed)
        val days = if (dayMatcher.find()) {
            val dStr = dayMatcher.group(1) ?: "2"
            // Compound Chinese numerals such as "十五天" yield 15. Digits are
            // clamped, e.g. "45天" gives 30.
            when (dStr) {
                "一" -> 1
                "二" -> 2
                "两" -> 2
                "三" -> 3
                "四" -> 4
                "五" -> 5
                "六" -> 6
                "七" -> 7
                "八" -> 8
                "九" -> 9
                "十" -> 10
                else -> dStr.toIntOrNull() ?: chineseNumber(dStr) ?: 2
            }.coerceIn(1, 30)
        } else {
            null
        }

        // Parse destination
        val destPatterns = listOf(
            "(?:去|到|前往|飞|去往)([\\u4e00-\\u9fa5A-Za-z]{2,10}?)(?:出差|旅游|旅行|度假|玩|游学|露营|待|住|自驾|看海|滑雪|[0-9]+|[一二两三四五六七八九十]+|的|行囊|行李|清单)",
            "(?:去|到|前往|飞|去往)([\\u4e00-\\u9fa5A-Za-z]{2,8})(?:[，,。！？\\s]|$)",
            "([\\u4e00-\\u9fa5]{2,8}?)(?:[0-9]+|[一二两三四五六七八九十]+)?(?:天|日|晚)?(?:出差|旅游|旅行|度假|露营|自驾游)"
        )
        // The patterns are tried in order, and the first non-blank result not in the filler-word
        // set wins.
        var destination: String? = null
        for (p in destPatterns) {
            val m = Pattern.compile(p).matcher(trimmed)
            if (m.find()) {
                // Leading filler such as "帮我准备" and a trailing "的", "玩" or "走走" are stripped. In
                // the example, pattern one yields "三亚", ended by "出差".
                val found = m.group(1)?.trim()
                    ?.replace(Regex("^(?:请|麻烦|帮我|给我|一份|整理|打包|生成|列个|下周|明天|周末|这周末|国庆|五一|过年|准备|打算|要|想|去|到|飞)+"), "")
                    ?.replace(Regex("(?:的|玩|走走)$"), "")
                    ?.trim()
                if (!found.isNullOrBlank() && found !in setOf("帮我", "准备", "一份", "整理", "打包", "出行", "周末", "明天", "下周", "年底", "假期", "生成", "列个")) {
                    destination = found
                    break
                }
            }
        }
        // Camping with no parsed place still gets a fixed destination name.
        if (destination == null && trimmed.contains("露营")) {
            destination = "户外露营"
        }

        // Text with neither a place nor a day count loads the current list instead of generating
        // one. This call and the ones below pass no accountId, so they use whatever
        // resolvedAccountId gives for null.
        if (destination == null && days == null) {
            return latestChecklist(context, profileId)
        }

        // A day count alone gets the default destination, and a place alone gets 3 days.
        val finalDestination = destination ?: "周边短途"
        val finalDays = days ?: 3

        // 根据目的地特征做个小的智能推断
        val isBusinessTrip = trimmed.contains("出差") || trimmed.contains("开会") || trimmed.contains("商务")
        // Winter is inferred from cold-region names, snow trips or the season. When both winter
        // and beach match, the else-if below makes winter win.
        val isWinterTrip = trimmed.contains("哈尔滨") || trimmed.contains("东北") || trimmed.contains("长春") || trimmed.contains("沈阳") || trimmed.contains("新疆") || trimmed.contains("内蒙古") || trimmed.contains("滑雪") || trimmed.contains("雪乡") || trimmed.contains("冬")
        // Beach items are added only when the winter test fails.
        val isBeachTrip = trimmed.contains("三亚") || trimmed.contains("海边") || trimmed.contains("厦门") || trimmed.contains("海岛") || trimmed.contains("冲绳") || trimmed.contains("沖繩") || trimmed.contains("普吉") || trimmed.contains("泳") || trimmed.contains("北海") || trimmed.contains("大理")

        // The list holds 5 to 9 items: 2 base items, up to 2 business items, up to 2 climate items
        // and 3 basics.
        val items = mutableListOf<AndroidTravelPackingItem>()

        // Always include generic must-haves
        items.add(AndroidTravelPackingItem(name = "身份证 / 车票机票证件", category = "证件票务", isChecked = false))
        items.add(AndroidTravelPackingItem(name = "手机充电器 & 充电宝", category = "数码电器", isChecked = false))

        // Conditional additions
        if (isBusinessTrip) {
            items.add(AndroidTravelPackingItem(name = "笔记本电脑 & 电源适配器", category = "数码电器", isChecked = false))
            items.add(AndroidTravelPackingItem(name = "商务通勤装 / 衬衫", category = "衣物鞋帽", isChecked = false))
        }
        if (isWinterTrip) {
            items.add(AndroidTravelPackingItem(name = "防风保暖羽绒服 & 保暖内衣", category = "衣物鞋帽", isChecked = false))
            items.add(AndroidTravelPackingItem(name = "保暖手套 / 围巾 / 暖贴", category = "随身好物", isChecked = false))
        } else if (isBeachTrip) {
            items.add(AndroidTravelPackingItem(name = "防晒霜 & 太阳镜", category = "个护洗漱", isChecked = false))
            items.add(AndroidTravelPackingItem(name = "泳衣 & 沙滩拖鞋", category = "衣物鞋帽", isChecked = false))
        }

        // Normal outfits and basics
        items.add(AndroidTravelPackingItem(name = "换洗衣物 ${finalDays}套", category = "衣物鞋帽", isChecked = false))
        items.add(AndroidTravelPackingItem(name = "便携洗漱包 & 护肤保湿品", category = "个护洗漱", isChecked = false))
        items.add(AndroidTravelPackingItem(name = "晴雨折叠伞 & 随身纸巾", category = "随身好物", isChecked = false))

        // Reuse or save
        val existing = checklists(context, profileId).firstOrNull { it.destination == finalDestination }
        // Reusing the id of a stored list with the same destination keeps that list's identity.
        // saveChecklist would drop a same-destination list anyway, and a new UUID is used
        // otherwise.
        val targetId = existing?.id ?: UUID.randomUUID().toString()
        val result = AndroidTravelPackingChecklist(
            id = targetId,
            destination = finalDestination,
            days = finalDays,
            items = items,
        )
        // The new checklist gets fresh unchecked items, so check marks on a replaced list for the
        // same destination are not carried over.
        saveChecklist(context, profileId, result)
        return result
    }
}
