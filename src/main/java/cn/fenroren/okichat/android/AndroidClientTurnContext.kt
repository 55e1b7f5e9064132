/*
 * Carries device and app state (timezone, foreground and playback flags, an optional capsule id,
 * place names and coordinates) and turns it into a JSONObject in which only the timezone and the
 * two flags are always present.
 */
package cn.fenroren.okichat.android

import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

internal data class AndroidClientTurnContext(
    val timezone: String = TimeZone.getDefault().id,
    val appForeground: Boolean = true,
    val audioPlaying: Boolean = false,
    val activeCapsuleId: String? = null,
    val city: String? = null,
    val district: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject()
            .put("timezone", timezone)
            .put("appForeground", appForeground)
            .put("audioPlaying", audioPlaying)
            .apply {
                // The id is trimmed before the check, so blank ids are omitted, and a kept id goes
                // under both key spellings.
                activeCapsuleId?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    put("active_capsule_id", it)
                    put("activeCapsuleID", it)
                }
                city?.trim()?.takeIf { it.isNotEmpty() }?.let { put("city", it) }
                district?.trim()?.takeIf { it.isNotEmpty() }?.let { put("district", it) }
                // NaN and infinite coordinates are skipped, because JSONObject.put throws for
                // them.
                latitude?.takeIf { it.isFinite() }?.let { put("latitude", it) }
                longitude?.takeIf { it.isFinite() }?.let { put("longitude", it) }
            }
}
