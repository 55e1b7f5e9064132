package cn.fenroren.okichat.android

import org.json.JSONObject

/**
 * getString throws JSONException when the key is absent. A blank value throws
 * IllegalArgumentException.
 */
internal fun JSONObject.requiredString(name: String): String =
    getString(name).takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Missing $name")

/**
 * Missing, JSON null and blank values all yield null.
 */
internal fun JSONObject.optionalString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null
