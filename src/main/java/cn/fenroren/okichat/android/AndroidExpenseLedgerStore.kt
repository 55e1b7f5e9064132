/*
 * Keeps an expense ledger per resolved account in one SharedPreferences file: a JSON array of up
 * to 100 entries, a set of deleted ids that filters later reads and saves, and a float monthly
 * budget. Every read or write first resolves the account through AndroidWebLocalCollectionStore
 * and then runs migrateLegacyIfNeeded, so data still stored under old profile-keyed names is
 * folded into the account keys before use. Recording, deleting and budget saves also push the
 * change to AndroidLifeSkillCloudCollectionClient after the local write. Two text parsers pull
 * either a budget amount or an item, category and amount out of a chat message.
 */
package cn.fenroren.okichat.android

import android.content.Context
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.regex.Pattern
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields of its own; all state lives in the preferences file named below, so each call
 * rereads it.
 */
object AndroidExpenseLedgerStore {
    private const val PREFS_NAME = "okichat.lifeSkill.expense.v1"

    /**
     * Keys put the account id between a prefix and a fixed suffix, so account "u1" gives
     * "list_u1__account_"; legacy keys instead append the bare profile id with no suffix.
     */
    private fun listKey(effAccount: String): String = "list_${effAccount}__account_"
    private fun deletedKey(effAccount: String): String = "deleted_${effAccount}__account_"
    private fun budgetKey(effAccount: String): String = "monthly_budget_${effAccount}__account_"

    /**
     * Returns early for a blank or "anon" account, a blank or "_account_" profile id, or when none
     * of the three legacy keys exists, so once the legacy keys are removed this costs only three
     * lookups per call.
     */
    private fun migrateLegacyIfNeeded(context: Context, effAccount: String, profileId: String) {
        if (effAccount.isBlank() || effAccount == "anon") return
        val pid = profileId.trim()
        if (pid.isEmpty() || pid == "_account_") return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val legacyList = "list_$pid"
        val legacyDeleted = "deleted_$pid"
        val legacyBudget = "monthly_budget_$pid"
        if (!prefs.contains(legacyList) && !prefs.contains(legacyDeleted) && !prefs.contains(legacyBudget)) return
        val accListKey = listKey(effAccount)
        val accDeletedKey = deletedKey(effAccount)
        val accBudgetKey = budgetKey(effAccount)
        // Tombstones from both namespaces are merged first so that ingestArr can skip any entry
        // deleted in either one.
        val mergedDeleted = LinkedHashSet<String>()
        prefs.getStringSet(accDeletedKey, emptySet())?.let { mergedDeleted.addAll(it) }
        prefs.getStringSet(legacyDeleted, emptySet())?.let { mergedDeleted.addAll(it) }
        val merged = LinkedHashMap<String, JSONObject>()
        // Skips non-object items, blank ids, deleted ids and ids already seen; a malformed array
        // is dropped whole by runCatching. The account list is ingested before the legacy list, so
        // an id present in both keeps the account copy and its position.
        fun ingestArr(s: String?) {
            if (s.isNullOrBlank()) return
            runCatching {
                val arr = JSONArray(s)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id").trim()
                    if (id.isEmpty() || id in mergedDeleted || id in merged) continue
                    merged[id] = o
                }
            }
        }
        ingestArr(prefs.getString(accListKey, null))
        ingestArr(prefs.getString(legacyList, null))
        val editor = prefs.edit()
        if (mergedDeleted.isNotEmpty()) editor.putStringSet(accDeletedKey, mergedDeleted)
        // The account list is rewritten when anything was merged or the key already existed,
        // keeping only the first 100 entries in merged order.
        if (merged.isNotEmpty() || prefs.contains(accListKey)) {
            val arr = JSONArray()
            merged.values.take(100).forEach { arr.put(it) }
            editor.putString(accListKey, arr.toString())
        }
        // The legacy budget is copied only when the account has none yet and the legacy value is
        // positive; in every other case it is simply discarded.
        if (!prefs.contains(accBudgetKey) && prefs.contains(legacyBudget)) {
            val b = prefs.getFloat(legacyBudget, -1f)
            if (b > 0f) editor.putFloat(accBudgetKey, b)
        }
        // All three legacy keys go in the same apply, so for a given profile and account the
        // migration runs once unless legacy keys are written again.
        editor
            .remove(legacyList)
            .remove(legacyDeleted)
            .remove(legacyBudget)
            .apply()
    }

    /**
     * Returns stored entries in stored order minus tombstoned ids; entries with a blank id are
     * always kept since they cannot match the deleted set. A parse failure anywhere, such as a
     * non-object element making getJSONObject throw, yields an empty list rather than a partial
     * one.
     */
    fun entries(context: Context?, profileId: String, accountId: String? = null): List<AndroidExpenseEntry> {
        if (context == null) return emptyList()
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(listKey(effAccount), null) ?: return emptyList()
        val deleted = deletedIds(context, profileId, effAccount)
        return runCatching {
            buildList {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val id = obj.optString("id")
                    if (id.isBlank() || id !in deleted) {
                        add(
                            AndroidExpenseEntry(
                                id = id,
                                title = obj.optString("title"),
                                category = obj.optString("category"),
                                amount = obj.optDouble("amount"),
                                dateEpochMillis = obj.optLong("dateEpochMillis"),
                            )
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    fun recordExpense(
        context: Context?,
        profileId: String,
        title: String,
        category: String,
        amount: Double,
        accountId: String? = null,
    ): AndroidExpenseEntry {
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        // Amounts are floored at 0.01, so zero or a negative amount is recorded as 0.01.
        val amt = amount.coerceAtLeast(0.01)
        val tTrim = title.trim()
        val now = System.currentTimeMillis()
        // entries has already applied migration and tombstones, so the list saved back below is
        // filtered.
        val existingList = entries(context, profileId, effAccount).toMutableList()
        // Repeat guard: recording the same trimmed title with an amount within 0.01 less than 15
        // seconds after one of the five newest entries returns that entry and skips both the save
        // and the upload.
        val dup = existingList.take(5).find { e ->
            e.title.trim() == tTrim && abs(e.amount - amt) < 0.01 && abs(now - e.dateEpochMillis) < 15000
        }
        if (dup != null) return dup

        val entry = AndroidExpenseEntry(title = title, category = category, amount = amt, dateEpochMillis = now)
        // The new entry goes to index 0 before save truncates to 100, so a full ledger loses its
        // oldest entry.
        existingList.add(0, entry)
        save(context, profileId, existingList, effAccount)
        // The cloud payload adds note, a date string and createdAt, which the local JSON does not
        // keep.
        val payload = JSONObject()
            .put("id", entry.id)
            .put("title", entry.title)
            .put("category", entry.category)
            .put("amount", entry.amount)
            .put("note", "")
            .put("date", AndroidWebLocalCollectionStore.todayDateStr())
            .put("createdAt", AndroidWebLocalCollectionStore.isoNow())
            .put("dateEpochMillis", entry.dateEpochMillis)
        AndroidLifeSkillCloudCollectionClient.upsert(context, "expense_ledger_entries", profileId, entry.id, payload, accountId = effAccount)
        return entry
    }

    /**
     * Overwrites the local list with the caller's list minus tombstoned ids; nothing is sent to
     * the cloud here.
     */
    fun replaceEntries(context: Context?, profileId: String, list: List<AndroidExpenseEntry>, accountId: String? = null) {
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val deleted = deletedIds(context, profileId, effAccount)
        val filtered = if (deleted.isEmpty()) list else list.filter { it.id !in deleted }
        save(context, profileId, filtered, effAccount)
    }

    fun deleteEntry(context: Context?, profileId: String, entryId: String, accountId: String? = null) {
        if (entryId.isBlank()) return
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        // Tombstoning comes first so the id stays hidden even if a later replaceEntries or
        // migration brings the entry back; the list is then rewritten without it and the cloud
        // copy deleted.
        markDeleted(context, profileId, entryId, effAccount)
        val current = entries(context, profileId, effAccount)
        save(context, profileId, current.filterNot { it.id == entryId }, effAccount)
        AndroidLifeSkillCloudCollectionClient.delete(context, "expense_ledger_entries", profileId, entryId, effAccount)
    }

    /**
     * Runs migration before reading, so tombstones from the legacy key are included; returns an
     * empty set without a context.
     */
    private fun deletedIds(context: Context?, profileId: String, accountId: String? = null): Set<String> {
        if (context == null) return emptySet()
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(deletedKey(effAccount), emptySet())
            ?.toSet()
            .orEmpty()
    }

    private fun markDeleted(context: Context?, profileId: String, entryId: String, accountId: String? = null) {
        if (context == null || entryId.isBlank()) return
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A read-modify-write of the whole set, storing a new set instance rather than the one
        // read from preferences.
        val next = deletedIds(context, profileId, effAccount).toMutableSet().also { it.add(entryId) }
        prefs.edit().putStringSet(deletedKey(effAccount), next).apply()
    }

    private fun save(
        context: Context?,
        profileId: String,
        list: List<AndroidExpenseEntry>,
        accountId: String? = null,
    ) {
        if (context == null) return
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        val arr = JSONArray()
        // Only the first 100 entries are written; callers keep the newest at the front.
        list.take(100).forEach { e ->
            arr.put(
                JSONObject()
                    .put("id", e.id)
                    .put("title", e.title)
                    .put("category", e.category)
                    .put("amount", e.amount)
                    .put("dateEpochMillis", e.dateEpochMillis),
            )
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(listKey(effAccount), arr.toString())
            .apply()
    }

    /**
     * Falls back to 3000 when there is no context, no stored value, or a stored value that is
     * non-finite or not positive.
     */
    fun monthlyBudget(context: Context?, profileId: String, accountId: String? = null): Double {
        if (context == null) return 3000.0
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        val b = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getFloat(budgetKey(effAccount), 3000f).toDouble()
        return if (b.isFinite() && b > 0) b else 3000.0
    }

    /** Writes SharedPreferences only. */
    internal fun saveMonthlyBudgetLocalOnly(context: Context?, profileId: String, budget: Double, accountId: String? = null) {
        // NaN, infinities, zero and negatives are ignored silently. The value is stored as a
        // Float, so 3000.55 reads back as 3000.550048828125.
        if (context == null || !budget.isFinite() || budget <= 0) return
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putFloat(budgetKey(effAccount), budget.toFloat())
            .apply()
    }

    /** Local save + cloud `budget_current` upsert for the same account namespace. */
    fun saveMonthlyBudget(context: Context?, profileId: String, budget: Double, accountId: String? = null) {
        saveMonthlyBudgetLocalOnly(context, profileId, budget, accountId)
        // Repeats the validation so invalid input neither writes locally nor uploads.
        if (context == null || !budget.isFinite() || budget <= 0) return
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        // The fixed id makes every save overwrite the same single cloud record.
        AndroidLifeSkillCloudCollectionClient.upsert(
            context,
            "expense_ledger_budget",
            profileId,
            "budget_current",
            JSONObject()
                .put("id", "budget_current")
                .put("monthlyBudget", budget)
                .put("updatedAt", AndroidWebLocalCollectionStore.isoNow()),
            accountId = effAccount,
        )
    }

    /**
     * Needs the keyword, then up to ten non-digit characters, then a number with at most two
     * decimals; values under 50 return null. Example: "预算改成2000.567" matches "2000.56", while "预算
     * 30" gives null.
     */
    fun parseBudgetChange(text: String): Double? {
        if (!text.contains("预算")) return null
        val n = Regex("""预算[^0-9]{0,10}([0-9]+(?:\.[0-9]{1,2})?)""").find(text)?.groupValues?.get(1)?.toDoubleOrNull()
        return n?.takeIf { it >= 50.0 }
    }

    fun todayTotal(context: Context?, profileId: String, accountId: String? = null): Double {
        // Start of the current day in the default time zone; only a lower bound is applied, so
        // entries dated later also count.
        val cal = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        val startMs = cal.timeInMillis
        return entries(context, profileId, accountId).filter { it.dateEpochMillis >= startMs }.sumOf { it.amount }
    }

    fun monthTotal(context: Context?, profileId: String, accountId: String? = null): Double {
        // Same as todayTotal but from midnight on the first day of the current month.
        val cal = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.DAY_OF_MONTH, 1)
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        val startMs = cal.timeInMillis
        return entries(context, profileId, accountId).filter { it.dateEpochMillis >= startMs }.sumOf { it.amount }
    }

    fun parseExpense(text: String): Triple<String, String, Double>? {
        // Any text parseBudgetChange accepts is never treated as an expense.
        if (parseBudgetChange(text) != null) return null
        val t = text.trim()
        // Strips a leading run of time words, then optional particles, then verb phrases, each
        // repeatable; the pattern can match nothing, so text without such prefixes passes through
        // unchanged.
        val cleaned = t.replace(
            Regex("^(?:今天|昨天|中午|早上|晚上|刚刚|刚才)*(?:又|顺便)?(?:去|在)?(?:买了|吃了|喝了|点了一份|点了一碗|点了一杯|点了个|吃了一碗|吃了一份|吃了顿|喝了杯|买了一件|买了件|买了套|买了|吃了|喝了|吃|喝|花了|支出|付了|记账)*"
        ), "").trim()
        // The lazy item group takes the shortest run of CJK, Latin letters or digits that still
        // lets a number follow, and find takes the first match: "咖啡25元" gives item "咖啡" and amount
        // 25.
        val m = Pattern.compile("([\\u4e00-\\u9fa5A-Za-z0-9]+?)[\\s]*(?:花了|用去|支出|付了|共)?[\\s]*([0-9]+(?:\\.[0-9]{1,2})?)[\\s]*(?:块|元|rmb|RMB)?(?:钱)?").matcher(cleaned)
        if (!m.find()) return null
        val item = m.group(1)?.trim() ?: return null
        val amountStr = m.group(2) ?: return null
        val amount = amountStr.toDoubleOrNull() ?: return null
        
        // Removes at most one leading measure word from the item.
        val finalItem = item.replace(Regex("^(?:一碗|一份|一杯|一件|一个|顿|包|瓶|件)"), "").trim()
        
        // Rejects items that are only a time, query or budget word, so questions about the ledger
        // are not recorded as spending.
        if (finalItem in listOf("今天", "昨天", "多少", "查", "看", "账", "预算")) return null
        if (finalItem.isEmpty()) return null
        
        // The first group with any keyword contained in the item wins, in the listed order, and
        // unmatched items get the last fallback category. Example: "面包" hits the first group
        // through "面" before the third group's "包" is checked.
        val category = when {
            finalItem.contains("饭") || finalItem.contains("餐") || finalItem.contains("面") || finalItem.contains("奶茶") || finalItem.contains("咖啡") || finalItem.contains("大餐") || finalItem.contains("水果") || finalItem.contains("零食") || finalItem.contains("火锅") || finalItem.contains("烧烤") -> "餐饮美食"
            finalItem.contains("车") || finalItem.contains("打车") || finalItem.contains("地铁") || finalItem.contains("公交") || finalItem.contains("油") || finalItem.contains("高铁") || finalItem.contains("机票") || finalItem.contains("停车") -> "交通出行"
            finalItem.contains("衣服") || finalItem.contains("裤") || finalItem.contains("鞋") || finalItem.contains("包") || finalItem.contains("外套") || finalItem.contains("纸巾") || finalItem.contains("洗衣") || finalItem.contains("水电") || finalItem.contains("超市") || finalItem.contains("日用") -> "居家日用"
            finalItem.contains("电影") || finalItem.contains("游戏") || finalItem.contains("演出") || finalItem.contains("会员") || finalItem.contains("唱歌") || finalItem.contains("门票") || finalItem.contains("剧本杀") -> "休闲娱乐"
            finalItem.contains("红包") || finalItem.contains("礼") || finalItem.contains("请客") || finalItem.contains("随礼") || finalItem.contains("鲜花") -> "人情礼物"
            else -> "其他支出"
        }
        
        return Triple(finalItem, category, amount)
    }
}
