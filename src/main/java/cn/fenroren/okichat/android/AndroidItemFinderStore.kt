/*
 * Keeps a per-account list of remembered item locations in shared preferences and turns chat text
 * into either an update or a lookup on that list. evaluateItemTurn reads the list through items,
 * which first folds any older per-profile key into the account key. A recognised placement
 * sentence rewrites the list through saveItems, which stores up to 50 records locally and, when
 * syncing, pushes the whole list as one record to the local web collection and the cloud client.
 * Any other text is treated as a possible question and answered from the stored list without
 * writing.
 */
package cn.fenroren.okichat.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.regex.Pattern

internal object AndroidItemFinderStore {
    private const val PREFS_NAME = "okichat.lifeSkill.itemfinder.v1"

    /**
     * Keyed by the resolved account only; profileId plays no part in the key, so every profile of
     * one account shares one list.
     */
    private fun itemsKey(effAccount: String): String = "items_${effAccount}__account_"

    private fun migrateLegacyIfNeeded(context: Context, effAccount: String, profileId: String) {
        // Blank or anonymous accounts and the placeholder profile id are left alone, so legacy
        // data only moves into a real account.
        if (effAccount.isBlank() || effAccount == "anon") return
        val pid = profileId.trim()
        if (pid.isEmpty() || pid == "_account_") return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val legacyKey = "items_$pid"
        if (!prefs.contains(legacyKey)) return
        val targetKey = itemsKey(effAccount)
        val merged = linkedMapOf<String, JSONObject>()
        // Dedupes by itemName, falling back to id when the name is blank; the first object seen
        // for a name wins, and unparsable input is ignored.
        fun ingest(raw: String?) {
            if (raw.isNullOrBlank()) return
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val name = o.optString("itemName").trim().ifEmpty { o.optString("id").trim() }
                    if (name.isNotEmpty() && !merged.containsKey(name)) merged[name] = o
                }
            }
        }
        // Target is read before legacy, so the account's entry wins a clash: target [keys] plus
        // legacy [keys, passport] gives [keys from target, passport].
        ingest(prefs.getString(targetKey, null))
        ingest(prefs.getString(legacyKey, null))
        prefs.edit().apply {
            // No target key is created when neither side had entries, but the legacy key is
            // removed either way.
            if (merged.isNotEmpty() || prefs.contains(targetKey)) {
                val arr = JSONArray()
                merged.values.take(50).forEach { arr.put(it) }
                putString(targetKey, arr.toString())
            }
            remove(legacyKey)
            apply()
        }
    }

    fun items(context: Context?, profileId: String, accountId: String? = null): List<AndroidItemRecord> {
        if (context == null) return emptyList()
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(itemsKey(effAccount), null)
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // getJSONObject throws on a non-object element, which makes runCatching return
                    // an empty list for the whole array.
                    val item = array.getJSONObject(i)
                    // A missing id gets a fresh random UUID on every read and a missing timestamp
                    // gets the current time, so such records are not stable across calls.
                    add(
                        AndroidItemRecord(
                            id = item.optString("id", UUID.randomUUID().toString()),
                            itemName = item.optString("itemName"),
                            zone = item.optString("zone"),
                            location = item.optString("location"),
                            timestamp = item.optLong("timestamp", System.currentTimeMillis()),
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Overwrites the list with the same effect as saveItems, syncing to the web collection by
     * default.
     */
    internal fun replaceItems(
        context: Context?,
        profileId: String,
        list: List<AndroidItemRecord>,
        syncWebCollection: Boolean = true,
        accountId: String? = null,
    ) {
        saveItems(context, profileId, list, syncWebCollection, accountId)
    }

    private fun saveItems(
        context: Context?,
        profileId: String,
        records: List<AndroidItemRecord>,
        syncWebCollection: Boolean,
        accountId: String?,
    ) {
        context ?: return
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        val now = AndroidWebLocalCollectionStore.isoNow()
        val array = JSONArray()
        val publicItems = JSONArray()
        // Only the first 50 records are kept, so callers that put the newest first lose the oldest
        // ones.
        records.take(50).forEach { record ->
            array.put(
                JSONObject().apply {
                    put("id", record.id)
                    put("itemName", record.itemName)
                    put("zone", record.zone)
                    put("location", record.location)
                    put("timestamp", record.timestamp)
                }
            )
            // The shared copy repeats itemName under name and stamps every entry with the same
            // save time.
            publicItems.put(
                JSONObject().apply {
                    put("id", record.id)
                    put("itemName", record.itemName)
                    put("name", record.itemName)
                    put("zone", record.zone)
                    put("location", record.location)
                    put("timestamp", record.timestamp)
                    put("updatedAt", now)
                }
            )
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(itemsKey(effAccount), array.toString())
            .apply()
        // With sync off, only the preferences copy changes.
        if (!syncWebCollection) return
        // The whole list goes out as a single record under this fixed id, replacing the previous
        // one rather than writing one record per item.
        val recordId = "item_finder_state_v1"
        // Deleted ids are merged from the collection's deletion list and from deletedIds inside
        // the payloads of queried rows, deduplicated in insertion order, and carried forward in
        // the new payload.
        val deletedIds = linkedSetOf<String>()
        deletedIds.addAll(
            AndroidWebLocalCollectionStore.deletedRecordIds(
                context,
                "item_finder_records",
                profileId,
                effAccount,
            )
        )
        val queriedRows = AndroidWebLocalCollectionStore.queryRecords(
            context,
            "item_finder_records",
            profileId,
            10,
            effAccount,
        )
        for (idx in 0 until queriedRows.length()) {
            val r = queriedRows.optJSONObject(idx) ?: continue
            val pl = r.optJSONObject("payload") ?: continue
            val arr = pl.optJSONArray("deletedIds") ?: continue
            for (i in 0 until arr.length()) {
                val id = arr.optString(i).trim()
                if (id.isNotEmpty()) deletedIds.add(id)
            }
        }
        // items and records hold the same array.
        val payload = JSONObject()
            .put("id", recordId)
            .put("items", publicItems)
            .put("records", publicItems)
            .put("deletedIds", JSONArray(deletedIds.toList()))
            .put("updatedAt", now)
        // Written locally first, then the same payload is sent to the cloud client.
        AndroidWebLocalCollectionStore.upsertRecord(
            context,
            "item_finder_records",
            profileId,
            recordId,
            payload,
            accountId = effAccount,
            originWebViewId = "native_store",
        )
        AndroidLifeSkillCloudCollectionClient.upsert(
            context,
            "item_finder_records",
            profileId,
            recordId,
            payload,
            accountId = effAccount,
        )
    }

    fun evaluateItemTurn(
        context: Context?,
        profileId: String,
        text: String,
        accountId: String? = null,
    ): AndroidItemFinderCardState {
        val raw = text.trim()
        val records = items(context, profileId, accountId).toMutableList()

        // Matches any run of memo phrases, an optional lead-in, a 2 to 16 character item name
        // without punctuation or spaces, a placing verb with an optional preposition, then a 2 to
        // 26 character location with an optional trailing particle; it is anchored at both ends,
        // so the whole trimmed text must be a placement statement.
        val createPattern = Pattern.compile("^(?:(?:帮我记一下|帮我记下|记一下|记下|记住|记录一下|帮我记录)[：:，,\\s]*)*(?:我刚把|我已经把|我把|把|将|我的)?[：:\\s]*([^，,。！？\\s]{2,16}?)(?:放在|放到|放进|塞在|塞进|收在|收进|搁在|锁在|锁进|存在|存进|放|收|塞|搁|锁|存)(?:在|到|进|于)?(?:了)?([^，,。！？]{2,26}?)(?:里了|里面了|上了|内了|了|里|里面|内|上)?[。！？]?$")
        val createMatch = createPattern.matcher(raw)
        if (createMatch.find()) {
            // Removes lead-in words that ended up inside the captured name.
            val name = createMatch.group(1)?.trim()?.let { 
                it.replace(Regex("^(?:(?:帮我记一下|帮我记下|记一下|记下|记住|记录一下|帮我记录)[：:，,\\s]*)*(?:我刚把|我已经把|我把|把|将|我的)[：:\\s]*"), "").trim()
            } ?: ""
            val loc = createMatch.group(2)?.trim() ?: ""
            // A location containing 哪 is rejected, so a question shaped like a placement is not
            // stored.
            if (name.isNotEmpty() && (loc.isNotEmpty() && !loc.contains("哪"))) {
                // Resolve zone
                val zone = when {
                    loc.contains("玄关") || loc.contains("鞋柜") || loc.contains("客厅") || 
                    loc.contains("茶几") || loc.contains("电视柜") || loc.contains("沙发") -> "玄关客厅"
                    loc.contains("卧室") || loc.contains("床头") || loc.contains("衣柜") || 
                    loc.contains("床底") || loc.contains("梳妆台") -> "卧室衣柜"
                    loc.contains("书房") || loc.contains("书桌") || loc.contains("电脑") || 
                    loc.contains("办公") || loc.contains("抽屉") || loc.contains("书架") -> "书房抽屉"
                    loc.contains("包") || loc.contains("袋") || loc.contains("背包") || 
                    loc.contains("行李箱") -> "随身包袋"
                    loc.contains("厨房") || loc.contains("冰箱") || loc.contains("餐边柜") || 
                    loc.contains("橱柜") || loc.contains("餐厅") -> "其他"
                    else -> "其他"
                }
                
                val newRecord = AndroidItemRecord(
                    itemName = name,
                    zone = zone,
                    location = loc
                )
                // Replace existing record with identical or similar name if any
                records.removeAll { it.itemName == name || it.itemName.contains(name) || name.contains(it.itemName) }
                // The newest record goes first, so when the list exceeds 50, saveItems drops the
                // oldest; the returned state still holds the untrimmed list.
                records.add(0, newRecord)
                saveItems(context, profileId, records, true, accountId)
                return AndroidItemFinderCardState(items = records, queried = name, matched = newRecord)
            }
        }

        // Not anchored, so the question phrase may appear anywhere; the lazy 2 to 14 character
        // target stops at the first question ending.
        val queryPattern = Pattern.compile("(?:请问|帮我找一下|找一下|帮我看看|看看|我的|我把)?([^，,。！？\\s]{2,14}?)(?:放哪了|放哪里了|在哪儿|在哪里|在哪|放哪|收哪了|塞哪了|搁哪了)")
        val queryMatch = queryPattern.matcher(raw)
        var focusLabel: String? = null
        if (queryMatch.find()) {
            val target = queryMatch.group(1)?.trim()?.let {
                // Strips one leading filler word that the optional prefix group did not consume.
                it.replace(Regex("^(?:请问|帮我找一下|找一下|帮我看看|看看|我的|我把|那个|那把)"), "").trim()
            }
            focusLabel = target
        }

        // Search for active record
        var activeRecord: AndroidItemRecord? = null
        if (!focusLabel.isNullOrBlank()) {
            // Takes the first match in list order, which is newest first for lists built here; the
            // comparison ignores case and accepts containment either way.
            activeRecord = records.firstOrNull { it.itemName.contains(focusLabel!!, true) || focusLabel!!.contains(it.itemName, true) }
        }

        // With no recognised question, queried and matched are both null and the full list is
        // returned.
        return AndroidItemFinderCardState(items = records, queried = focusLabel, matched = activeRecord)
    }
}
