/*
 * Picks one option at random when the user names several choices and keeps decision records both
 * in a per-account SharedPreferences entry and in the "decision_pk_records" collection. User text
 * passes through stripUserUtteranceWrapper and extractDecisionOptions inside
 * resolveOrLoadDecision; with two or more options the random pick goes to saveRecord. saveRecord
 * writes the local latest-record cache and, when syncing, a merged list of up to 30 records under
 * the single state id "decision_pk_state_v1", both locally and through the cloud client. records
 * reads that collection back, drops tombstoned ids, and uses the local cache only when no state
 * row was found.
 */
package cn.fenroren.okichat.android

import android.content.Context
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import org.json.JSONArray
import org.json.JSONObject

/** 小奥 Android：多个选项纠结时随机拍板，记录存于本地并同步到 decision_pk_records。 */
object AndroidDecisionHelperStore {
    /**
     * One preferences file is shared by every account; decisionKey keeps each account's entry
     * apart.
     */
    private const val PREFS_NAME = "okichat.lifeSkill.decision.v1"
    /**
     * Key of the latest-record cache for one resolved account, replacing the older key that was
     * built from the profile id.
     */
    private fun decisionKey(effAccount: String) = "decision_${effAccount}__account_"

    /**
     * Moves a cached decision from the profile-keyed entry to the account-keyed one. It does
     * nothing for blank or "anon" accounts and for blank or "_account_" profile ids.
     */
    private fun migrateLegacyIfNeeded(context: Context, effAccount: String, profileId: String) {
        if (effAccount.isBlank() || effAccount == "anon") return
        val pid = profileId.trim()
        if (pid.isEmpty() || pid == "_account_") return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val legacyKey = "decision_$pid"
        if (!prefs.contains(legacyKey)) return
        val targetKey = decisionKey(effAccount)
        val edit = prefs.edit()
        // The legacy value is copied only when the account entry is absent and the value is not
        // blank, so an existing account entry always wins.
        if (!prefs.contains(targetKey)) prefs.getString(legacyKey, null)?.takeIf { it.isNotBlank() }?.let { edit.putString(targetKey, it) }
        // The legacy key is removed in the same edit even when nothing was copied, so it cannot be
        // migrated again later.
        edit.remove(legacyKey).apply()
    }

    /**
     * Reduces a possibly wrapped prompt to the user's own words by keeping only the text after the
     * 【用户原话】 marker, when there is one.
     */
    internal fun stripUserUtteranceWrapper(raw: String): String {
        var s = raw.trim()
        if (s.contains("【用户原话】")) s = s.substringAfter("【用户原话】").trimStart(*charArrayOf())
        // Keeps the first non-blank line, or the whole text if every line is blank; for example,
        // "【用户原话】\n火锅 还是 烧烤\n其他" becomes "火锅 还是 烧烤".
        s = s.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty().ifEmpty { s }
        s = Regex("").replace(s, "")
        s = Regex("").replace(s, "").trim()
        return s
    }

    /** 从用户原话中拆出候选项；不足两个时返回空列表。 */
    internal fun extractDecisionOptions(rawText: String): List<String> {
        // Does its own stripping, so it accepts raw or already-cleaned text.
        val text = stripUserUtteranceWrapper(rawText)
        // Chooses between the two splitting paths; on this path each segment is split again in the
        // flatMap below.
        val isReQuestion = text.contains("") || text.contains("") || Regex("").containsMatchIn(text)
        val rawSegments = if (isReQuestion) {
            text.split(Regex(""))
        } else {
            val lookup = if (text.contains("") || text.contains(":")) text.substringAfter("").substringAfter(":").trim() else text
            // Drops a lead-in that ends in a hesitation or help phrase followed by punctuation or
            // whitespace, e.g. "帮我选一下，火锅" leaves "火锅"; the longer alternatives come first so
            // "帮我选一下" wins over "帮我选".
            val stripped = lookup.replace(Regex("""^.*?(?:有点累|太累了|好累|很累|下班了|纠结一下|纠结|拿不定主意|帮我选一下|帮我选|帮我拿个主意|帮我拿主意|拿个主意|帮我拍板|帮我决定)[，,：:\s]+"""), "")
            stripped.split(Regex(""))
        }
        val segments = rawSegments.mapIndexed { idx, seg ->
            var t = seg.trim()
            if (idx == 0) {
                val before = if (t.contains("") || t.contains(":")) t.substringBefore("").substringBefore(":") else t
                val looksLabel = listOf("", "", "", "", "", "看看", "", "").any { before.contains(it) }
                if ((t.contains("") || t.contains(":")) && looksLabel) t = t.substringAfter("").substringAfter(":").trim()
                t = t.replace(Regex("""^.*?(?:有点累|太累了|好累|很累|下班了|纠结一下|纠结|拿不定主意|帮我选一下|帮我选|帮我拿个主意|帮我拿主意|拿个主意|帮我拍板|帮我决定)[，,：:\s]+"""), "")
                t = t.replace(Regex("""^(?:请问|小奥|帮我|你说|大家|我们|我)?(?:今天|今晚|明天|周末|早上|中午|晚上|下午|宵夜|夜宵|早饭|午饭|晚饭|午餐|晚餐|到底)*(?:这件[^，,、还是或者]{0,6}?|这个|那件|那个)?(?:去不去|要不要|是去|是吃|是喝|是买|是穿|是选|吃|喝|买|穿|选)[：:\s]*"""), "").trim()
            }
            // Trailing question words are removed from the last segment, e.g. "烧烤哪个好" becomes
            // "烧烤"; a single segment is both first and last and gets both cleanups.
            if (idx == rawSegments.size - 1) {
                t = t.replace(Regex(""), "")
                t = t.replace(Regex("""(?:好呢|好不好|选哪个好|选哪个|哪个好|怎么选|比较合适|比较好|合适呢|呢|呀|啊|吧)$"""), "").trim()
            }
            t
        }.flatMap { seg -> if (isReQuestion) seg.split(Regex("")) else listOf(seg) }
            .map { it.trim().trim(*charArrayOf()) }
            .filter { it.isNotEmpty() && it.length <= 24 }
            .let { items ->
                items.mapIndexedNotNull { i, item ->
                    val t = if (i > 0 && item.length >= 3 && item.startsWith("") && !items.first().startsWith("")) item.removePrefix("").trim() else item
                    t.takeIf { it.isNotEmpty() }
                }
            }
            .distinct()
        // Segments are kept only if non-empty and at most 24 chars, with duplicates dropped in
        // first-seen order; fewer than two survivors means there is no decision to make.
        return if (segments.size >= 2) segments else emptyList()
    }

    /**
     * Returns an empty list for a null context; otherwise it asks the collection for 50 rows of
     * this profile and account.
     */
    fun records(context: Context?, profileId: String, accountId: String? = null): List<AndroidDecisionRecord> {
        if (context == null) return emptyList()
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        // Tombstones start from the store's deleted ids and grow with each row's deletedIds.
        // Records are checked against the set as it stands when parsed, so ids from later rows
        // only filter later records.
        val deleted = LinkedHashSet<String>()
        deleted.addAll(AndroidWebLocalCollectionStore.deletedRecordIds(context, "decision_pk_records", profileId, effAccount))
        val rows = AndroidWebLocalCollectionStore.queryRecords(context, "decision_pk_records", profileId, 50, effAccount)
        val parsed = mutableListOf<AndroidDecisionRecord>()
        var sawDecisionPrimitive = false
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val recordId = row.optString("recordId")
            // A row without a payload object is read as its own payload.
            val payload = row.optJSONObject("payload") ?: row
            payload.optJSONArray("deletedIds")?.let { ids ->
                for (j in 0 until ids.length()) {
                    val id = ids.optString(j).trim()
                    if (id.isNotEmpty()) deleted.add(id)
                }
            }
            val items = payload.optJSONArray("records") ?: payload.optJSONArray("items")
            // A row with the state id, or one carrying a records/items array, counts as a state
            // row; any other row is parsed as a single record.
            if (recordId == "decision_pk_state_v1" || items != null) {
                sawDecisionPrimitive = true
                items?.let {
                    for (j in 0 until it.length()) {
                        val obj = it.optJSONObject(j) ?: continue
                        parseDecisionObj(obj, deleted)?.let(parsed::add)
                    }
                }
            } else {
                parseDecisionObj(payload, deleted)?.let(parsed::add)
            }
        }
        // Once a state row is seen its result is final even when empty, and an empty result also
        // clears the local cache, so resolveOrLoadDecision's fallback cannot show a record the
        // collection no longer holds.
        if (sawDecisionPrimitive) {
            if (parsed.isEmpty()) {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(decisionKey(effAccount)).apply()
            }
            return parsed
        }
        // The local cache is reached only when no state row exists; malformed JSON yields an empty
        // list.
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(decisionKey(effAccount), null) ?: return emptyList()
        return runCatching {
            val obj = JSONObject(raw)
            listOfNotNull(parseDecisionObj(obj, deleted))
        }.getOrDefault(emptyList())
    }

    /**
     * Returns null for a tombstoned id, a missing question/title, or no non-blank options. A
     * missing id falls back to recordId and then to a fresh random UUID, so id-less data gets a
     * new id on every parse.
     */
    private fun parseDecisionObj(obj: JSONObject, tombstones: Set<String>): AndroidDecisionRecord? {
        val id = obj.optString("").ifBlank { obj.optString("recordId") }.trim()
        if (id.isNotEmpty() && tombstones.contains(id)) return null
        val question = obj.optString("question").ifBlank { obj.optString("title") }.trim()
        if (question.isEmpty()) return null
        val recommendation = obj.optString("pickedOption").ifBlank { obj.optString("recommendation") }.trim()
        val titles = obj.optJSONArray("options") ?: JSONArray()
        val options = buildList {
            for (i in 0 until titles.length()) {
                val raw = titles.opt(i)
                val title = when (raw) {
                    is JSONObject -> raw.optString("title").ifBlank { raw.optString("name") }
                    is String -> raw
                    else -> ""
                }.trim()
                if (title.isEmpty()) continue
                // Weight 2 marks the option equal to the recommendation, e.g. options ["火锅",
                // {"name":"烧烤"}] with pickedOption "烧烤" give 火锅 1 and 烧烤 2.
                add(AndroidDecisionOption(title, if (title == recommendation) 2 else 1))
            }
        }
        if (options.isEmpty()) return null
        return AndroidDecisionRecord(
            id = id.ifEmpty { UUID.randomUUID().toString() },
            question = question,
            options = options,
            recommendation = recommendation.ifEmpty { options.first().title },
        )
    }

    /**
     * With two or more options it decides now and persists; otherwise it shows the cached latest
     * record, and if there is none, an id "decision_empty" prompt with no options.
     */
    fun resolveOrLoadDecision(context: Context?, profileId: String, text: String, accountId: String? = null): AndroidDecisionHelperCardState {
        val cleanText = stripUserUtteranceWrapper(text)
        val options = extractDecisionOptions(cleanText)
        if (options.size >= 2) {
            // The pick is uniform, e.g. ["火锅","烧烤","面"] with nextInt(3) = 1 marks 烧烤 with weight
            // 2.
            val idx = ThreadLocalRandom.current().nextInt(options.size)
            val picked = options[idx]
            val list = options.mapIndexed { i, title -> AndroidDecisionOption(title, if (i == idx) 2 else 1) }
            val question = options.joinToString("")
            val rec = AndroidDecisionRecord(question = question, options = list, recommendation = picked)
            // Persists and syncs the pick; saveRecord may give the stored copy an existing
            // record's id, while the returned rec keeps its own.
            saveRecord(context, profileId, rec, accountId = accountId)
            return AndroidDecisionHelperCardState(rec, companionAdvice = "别犹豫啦！小奥帮你随机拍板选「$picked」，直接行动最痛快！")
        }
        if (context != null) {
            val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
            migrateLegacyIfNeeded(context, effAccount, profileId)
            // The cached options are read back as plain titles; any exception inside runCatching
            // falls through to the placeholder.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(decisionKey(effAccount), null)?.takeIf { it.isNotBlank() }?.let { raw ->
                runCatching {
                    val obj = JSONObject(raw)
                    val arr = obj.optJSONArray("options") ?: JSONArray()
                    val recommend = obj.optString("recommendation")
                    val opts = (0 until arr.length()).map { arr.getString(it) }.map { AndroidDecisionOption(it, if (it == recommend) 2 else 1) }
                    if (opts.isNotEmpty()) {
                        val rec = AndroidDecisionRecord(question = obj.optString("question"), options = opts, recommendation = recommend)
                        return AndroidDecisionHelperCardState(rec)
                    }
                }
            }
        }
        val rec = AndroidDecisionRecord(
            id = "decision_empty",
            question = "告诉我你在纠结哪几个选项",
            options = emptyList(),
            recommendation = "",
        )
        return AndroidDecisionHelperCardState(rec, 0, "")
    }

    /**
     * Removes both the account-keyed and the legacy profile-keyed cache entries without migrating
     * first; collection records are left alone.
     */
    internal fun clearLocalCache(context: Context?, profileId: String, accountId: String? = null) {
        if (context == null) return
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(decisionKey(effAccount)).remove("decision_$profileId").apply()
    }

    /**
     * Ignores a null context or a record with no options.
     */
    internal fun saveRecord(context: Context?, profileId: String, record: AndroidDecisionRecord, syncToWeb: Boolean = true, accountId: String? = null) {
        if (context == null || record.options.isEmpty()) return
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        val existing = records(context, profileId, accountId = effAccount)
        // A match by id or by trimmed question makes the new record take that existing id, so
        // asking the same question again replaces it instead of adding a duplicate.
        val same = existing.firstOrNull { it.id == record.id || it.question.trim() == record.question.trim() }
        val canonical = if (same != null && record.id != same.id) record.copy(id = same.id) else record
        // Local fallback cache holding only the latest record.
        JSONObject().apply {
            put("", canonical.id)
            put("question", canonical.question)
            put("recommendation", canonical.recommendation)
            // Options are stored as bare titles, matching how resolveOrLoadDecision reads them;
            // weights are rebuilt on load by comparing each title with the recommendation.
            put("options", JSONArray().apply { canonical.options.forEach { put(it.title) } })
        }.let { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(decisionKey(effAccount), it.toString()).apply() }

        if (syncToWeb) {
            val deletedIds = LinkedHashSet<String>()
            deletedIds.addAll(AndroidWebLocalCollectionStore.deletedRecordIds(context, "decision_pk_records", profileId, effAccount))
            // The canonical record goes first, followed by the others without its id or question;
            // with 35 such others, 36 are merged and take(30) drops the oldest 6.
            val merged = (listOf(canonical) + existing.filter { it.id != canonical.id && it.question.trim() != canonical.question.trim() })
            val nowIso = AndroidWebLocalCollectionStore.isoNow()
            val recordsArr = JSONArray()
            for (r in merged.take(30)) {
                recordsArr.put(
                    JSONObject()
                        .put("", r.id)
                        .put("title", r.question)
                        .put("question", r.question)
                        .put("category", "")
                        .put("options", JSONArray(r.options.map { it.title }))
                        .put("pickedOption", r.recommendation)
                        .put("winnerText", r.recommendation)
                        .put("decidedAt", nowIso),
                )
            }
            // The whole list and its tombstones travel as one payload under the state id that
            // records recognizes as a state row.
            val payload = JSONObject()
                .put("", "decision_pk_state_v1")
                .put("records", recordsArr)
                .put("deletedIds", JSONArray(deletedIds.toList()))
                .put("updatedAt", nowIso)
            // Writes locally first, tagged with origin "native_store", then sends the same payload
            // to the cloud client.
            AndroidWebLocalCollectionStore.upsertRecord(
                context,
                "decision_pk_records",
                profileId,
                "decision_pk_state_v1",
                payload,
                accountId = effAccount,
                originWebViewId = "native_store",
            )
            AndroidLifeSkillCloudCollectionClient.upsert(
                context,
                "decision_pk_records",
                profileId,
                "decision_pk_state_v1",
                payload,
                accountId = effAccount,
            )
        }
    }

}
