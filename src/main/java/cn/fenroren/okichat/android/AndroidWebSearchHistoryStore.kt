/*
 * Stores each account's recent web search queries in SharedPreferences as a JSON string array,
 * newest first, at most twenty. recentQueries first folds an older per-profile entry into the
 * account entry. record reads through recentQueries, so writing also runs that migration before
 * the query moves to the front.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * 按 accountId 持久化网页搜索词。
 */
object AndroidWebSearchHistoryStore {

    private const val PREFS_NAME = "okichat.webSearch.history.v1"
    private const val MAX_COUNT = 20

    private fun accountKey(effAccount: String): String = "okichat.webSearch.history.account.$effAccount.v1"

    private fun legacyKey(profileId: String): String = "okichat.webSearch.history.$profileId.v1"

    private fun parseQueries(raw: String?): List<String> {
        // Null, blank or malformed text yields an empty list; entries are trimmed and empty ones
        // dropped.
        val text = raw?.takeIf { it.isNotBlank() } ?: return emptyList()
        return runCatching {
            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { arr.optString(it).trim().takeIf { s -> s.isNotEmpty() } }
        }.getOrDefault(emptyList())
    }

    /** 将按 profile 存储的旧记录合并到账号记录中，并删除旧键。 */
    private fun migrateLegacyIfNeeded(
        prefs: SharedPreferences,
        effAccount: String,
        profileId: String,
    ) {
        // Blank or "anon" accounts skip migration, as does a blank profileId through the early
        // return inside ifEmpty.
        if (effAccount.isBlank() || effAccount == "anon") return
        val key = profileId.trim().ifEmpty { return }
        val legacy = legacyKey(key)
        if (!prefs.contains(legacy)) return
        val acct = accountKey(effAccount)
        val acctList = parseQueries(prefs.getString(acct, null))
        val legacyList = parseQueries(prefs.getString(legacy, null))
        // Account entries come first: account [x, y] plus legacy [y, z] gives [x, y, z].
        val merged = (acctList + legacyList).distinct().take(MAX_COUNT)
        val editor = prefs.edit()
        // Writes only if the merge added queries, or if the account key is absent and there is
        // something to store; the legacy key is removed either way.
        if (merged.size > acctList.size || (!prefs.contains(acct) && merged.isNotEmpty())) {
            editor.putString(acct, JSONArray(merged).toString())
        }
        editor.remove(legacy)
        editor.apply()
    }

    fun recentQueries(
        context: Context,
        profileId: String = "_account_",
        accountId: String? = null,
    ): List<String> {
        val eff = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        migrateLegacyIfNeeded(prefs, eff, profileId)
        val raw = prefs.getString(accountKey(eff), null) ?: return emptyList()
        return parseQueries(raw)
    }

    fun record(
        context: Context,
        profileId: String = "_account_",
        query: String,
        accountId: String? = null,
    ) {
        val q = query.trim()
        if (q.isEmpty()) return
        val eff = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val filtered = recentQueries(context, profileId, eff).filter { it != q }
        // History [a, b, c] and query b give [b, a, c]; past twenty entries, the oldest drops.
        val updated = (listOf(q) + filtered).take(MAX_COUNT)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(accountKey(eff), JSONArray(updated).toString())
            .apply()
    }
}
