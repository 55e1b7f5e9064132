/*
 * Small JSONObject helpers that read an optional integer and a set of non-blank strings.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

/**
 * Returns null when the key is absent or holds JSON null.
 */
internal fun JSONObject.optionalInt(name: String): Int? =
    if (has(name) && !isNull(name)) getInt(name) else null

/**
 * A missing array gives an empty set, and blank items are dropped while first-seen order is kept.
 */
internal fun JSONObject.stringSet(name: String): Set<String> {
    val array = optJSONArray(name) ?: return emptySet()
    return buildSet {
        for (index in 0 until array.length()) add(array.optString(index))
    }.filterTo(linkedSetOf()) { it.isNotBlank() }
}
