/*
 * Persists each game's companion position as a JSON object with x and y in private
 * SharedPreferences, keyed by AndroidGameCompanionPlacement.storageKey. A null context makes load
 * return null and makes save and reset do nothing.
 */
package cn.fenroren.okichat.android

import android.content.Context
import org.json.JSONObject

class AndroidGameCompanionPlacementStore(
    private val prefsName: String = "okichat.gameCompanionPlacement.prefs.v1",
) {
    fun load(context: Context?, gameID: String): AndroidNormalizedPoint? {
        if (context == null) return null
        val key = AndroidGameCompanionPlacement.storageKey(gameID)
        val encoded = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(key, null) ?: return null
        // Malformed JSON, or a point that createOrNull rejects, yields null; optDouble turns
        // missing fields into NaN before they reach createOrNull.
        return runCatching {
            val json = JSONObject(encoded)
            AndroidNormalizedPoint.createOrNull(json.optDouble("x"), json.optDouble("y"))
        }.getOrNull()
    }

    fun save(context: Context?, position: AndroidNormalizedPoint, gameID: String) {
        if (context == null) return
        val key = AndroidGameCompanionPlacement.storageKey(gameID)
        val json = JSONObject()
        json.put("x", position.x)
        json.put("y", position.y)
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(key, json.toString())
            .apply()
    }

    fun reset(context: Context?, gameID: String) {
        if (context == null) return
        val key = AndroidGameCompanionPlacement.storageKey(gameID)
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .remove(key)
            .apply()
    }

    companion object {
        /**
         * Process-wide instance that uses the default preferences file.
         */
        val shared = AndroidGameCompanionPlacementStore()
    }
}
