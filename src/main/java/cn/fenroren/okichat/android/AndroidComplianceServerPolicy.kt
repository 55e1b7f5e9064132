/*
 * Holds the server's teen-mode and anti-addiction settings and builds them from a JSON object. The
 * companion's fromJson uses the presence of one key to decide whether the payload carries a policy
 * at all.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidComplianceServerPolicy(
    val teenModeEnabled: Boolean,
    val teenHasPin: Boolean,
    val teenDailyLimitSeconds: Int,
    val teenUsedSecondsToday: Int,
    val teenCurfewStartHour: Int,
    val teenCurfewEndHour: Int,
    val antiAddictionDaySeconds: Int,
    val antiAddictionNightSeconds: Int,
    val antiAddictionContinuousSeconds: Int,
) {
    companion object {
        fun fromJson(json: JSONObject): AndroidComplianceServerPolicy? {
            // A payload without this key yields null rather than a policy made of defaults.
            if (!json.has("teen_mode_enabled")) return null
            // Other missing fields fall back to defaults: a 40*60 = 2400 s daily limit, a 22-to-6
            // curfew, 7200 s by day, 3600 s by night and 0 continuous.
            return AndroidComplianceServerPolicy(
                teenModeEnabled = json.optBoolean("teen_mode_enabled", false),
                teenHasPin = json.optBoolean("teen_has_pin", false),
                teenDailyLimitSeconds = json.optInt("teen_daily_limit_seconds", 40 * 60),
                teenUsedSecondsToday = json.optInt("teen_used_seconds_today", 0),
                teenCurfewStartHour = json.optInt("teen_curfew_start_hour", 22),
                teenCurfewEndHour = json.optInt("teen_curfew_end_hour", 6),
                antiAddictionDaySeconds = json.optInt("anti_addiction_day_seconds", 2 * 60 * 60),
                antiAddictionNightSeconds = json.optInt("anti_addiction_night_seconds", 60 * 60),
                antiAddictionContinuousSeconds = json.optInt("anti_addiction_continuous_seconds", 0),
            )
        }
    }
}
