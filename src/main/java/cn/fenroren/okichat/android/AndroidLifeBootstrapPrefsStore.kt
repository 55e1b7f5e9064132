/*
 * Keeps one cached life/bootstrap entry per profile in a private preferences file, stored as a
 * small JSON object under a per-profile key. save writes the cache time, the body text and a
 * non-blank etag; load parses them back. clearProfile and clearAll remove entries with commit,
 * which writes synchronously, while save uses apply, which writes to disk in the background.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 使用 Android [android.content.SharedPreferences] 持久化各 profile 的 life/bootstrap ETag 与正文。
 */
class AndroidLifeBootstrapPrefsStore(context: Context) : AndroidLifeBootstrapStore {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun load(profileId: String): AndroidLifeBootstrapCacheEntry? {
        val key = key(profileId)
        // A profile with nothing stored returns null before any parsing.
        val raw = prefs.getString(key, null) ?: return null
        // Malformed JSON or a missing cachedAtEpochMillis or jsonText throws here and becomes
        // null, so a corrupt entry reads as a cache miss.
        return runCatching {
            val json = JSONObject(raw)
            // An absent or blank etag comes back as null.
            AndroidLifeBootstrapCacheEntry(
                etag = json.optString("etag").takeIf { it.isNotBlank() },
                cachedAtEpochMillis = json.getLong("cachedAtEpochMillis"),
                jsonText = json.getString("jsonText"),
            )
        }.getOrNull()
    }

    override fun save(profileId: String, entry: AndroidLifeBootstrapCacheEntry) {
        val json = JSONObject()
            .put("cachedAtEpochMillis", entry.cachedAtEpochMillis)
            .put("jsonText", entry.jsonText)
        // Blank etags are left out, so load sees them as null.
        if (!entry.etag.isNullOrBlank()) {
            json.put("etag", entry.etag)
        }
        prefs.edit().putString(key(profileId), json.toString()).apply()
    }

    fun clearProfile(profileId: String) {
        prefs.edit().remove(key(profileId)).commit()
    }

    fun clearAll() {
        // Clears every key in this preferences file, not only lifeBootstrap entries.
        prefs.edit().clear().commit()
    }

    /**
     * For example, profile "abc" maps to key "lifeBootstrap.abc".
     */
    private fun key(profileId: String): String = "lifeBootstrap.$profileId"

    companion object {
        private const val PREFS_NAME = "okichat_life_bootstrap_state_v1"
    }
}
