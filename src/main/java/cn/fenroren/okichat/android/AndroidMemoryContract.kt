/*
 * Holds endpoints, limits and pure text helpers for the memory and portrait screens, turning raw
 * server strings into display values and checking profile ids.
 */
package cn.fenroren.okichat.android

/** 记忆与画像页的产品文案、端点与安全值域。 */
internal object AndroidMemoryContract {
    const val PRODUCTION_MEMORIES_ENDPOINT = "https://api.vendor.example/v1/oki/memories"
    const val PRODUCTION_FORGET_ENDPOINT = "https://api.vendor.example/v1/oki/memories/forget"
    const val PRODUCTION_PORTRAIT_ENDPOINT = "https://api.vendor.example/v1/oki/portrait"
    const val PRODUCTION_CLEAR_ENDPOINT = "https://api.vendor.example/v1/oki/portrait/clear"
    const val MAX_PROFILE_ID_LENGTH = 160
    const val REQUEST_TIMEOUT_SECONDS = 20L
    val sectionTitles = listOf("", "")

    /**
     * Accepts only ids that are non-blank and at most 160 characters, so a 161-character id is
     * rejected.
     */
    fun validProfileId(profileId: String): Boolean =
        profileId.isNotBlank() && profileId.length <= MAX_PROFILE_ID_LENGTH

    fun dateText(raw: String): String {
        val value = raw.trim()
        // Blank input, or the text null in any case, gives an empty string; otherwise at most the
        // first 16 characters are kept.
        if (value.isEmpty() || value.equals("null", ignoreCase = true)) return ""
        return value.take(16)
    }

    fun parsedPortraitItems(raw: String): List<String> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return emptyList()
        val lineItems = trimmed.split(*charArrayOf())
            .map { it.trim().replace(Regex(""), "").replace(Regex(""), "").trim() }
            .filter { it.isNotEmpty() }
        // A split is used only when it yields two or more non-empty items; if neither split does,
        // the whole trimmed text becomes one item.
        if (lineItems.size > 1) return lineItems
        val inlineItems = trimmed.split(*charArrayOf())
            .map(String::trim)
            .filter(String::isNotEmpty)
        if (inlineItems.size > 1) return inlineItems
        return listOf(trimmed)
    }

    fun emptyHint(displayName: String): String = displayName + ""
}
