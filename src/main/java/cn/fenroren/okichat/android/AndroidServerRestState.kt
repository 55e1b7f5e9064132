/*
 * Holds rest-reminder state read from a server JSON object, with defaults for any field the object
 * lacks.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidServerRestState(
    val shouldRemindRest: Boolean = false,
    val stage: String = "normal",
    val continuousMinutes: Int = 0,
    val cooldownRemainingMinutes: Int = 0,
) {
    companion object {
        /**
         * Returns null only when the object itself is null. Otherwise each field reads the
         * camelCase key first, then the snake_case key, then the default, so either naming is
         * accepted.
         */
        fun parse(json: JSONObject?): AndroidServerRestState? {
            if (json == null) {
                return null
            }
            return AndroidServerRestState(
                shouldRemindRest = json.optBoolean(
                    "shouldRemindRest",
                    json.optBoolean("should_remind_rest", false),
                ),
                stage = json.optString("stage", "normal").ifBlank { "normal" },
                continuousMinutes = json.optInt(
                    "continuousMinutes",
                    json.optInt("continuous_minutes", 0),
                ),
                cooldownRemainingMinutes = json.optInt(
                    "cooldownRemainingMinutes",
                    json.optInt("cooldown_remaining_minutes", 0),
                ),
            )
        }
    }
}
