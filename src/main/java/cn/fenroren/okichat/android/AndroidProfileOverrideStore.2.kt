package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null object, a missing key, or the literal text "null" in any case all give an empty string.
 */
private fun JSONObject?.profileText(key: String): String =
  this?.optString(key)?.trim()?.takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()

private fun JSONArray?.profileStrings(): List<String> {
  if (this == null) return emptyList()
  return buildList {
    for (index in 0 until length()) {
      // Blank and "null" entries are dropped, so result positions may not match array indices.
      optString(index).trim()
        .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        ?.let(::add)
    }
  }
}

private fun firstProfileText(vararg values: String): String =
  values.firstOrNull { it.isNotBlank() }.orEmpty()
