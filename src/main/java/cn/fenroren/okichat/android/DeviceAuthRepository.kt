package cn.fenroren.okichat.android

import org.json.JSONObject

/**
 * Trims; blank input or a literal "null" in any case becomes null.
 */
internal fun sanitizedAuthContact(raw: String?): String? {
    return raw
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
}

internal fun JSONObject.optNonBlankString(key: String): String? {
    if (isNull(key)) return null
    return sanitizedAuthContact(optString(key, ""))
}
