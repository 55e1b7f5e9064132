/*
 * Holds per-account consent, appearance and per-profile memory-write choices, and writes the
 * resulting memory flag into a copy of a chat profile's persona context.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidClientSettings(
    val memoryConsent: Boolean = true,
    val voiceConsent: Boolean = true,
    val analyticsConsent: Boolean = true,
    val appearanceMode: AndroidAppearanceMode = AndroidAppearanceMode.LIGHT,
    val profileMemoryWrites: Map<String, Boolean> = emptyMap()
) {
    /**
     * Consent gates the override: with memoryConsent false the result is false even when the
     * profile's entry is true, and a profile without an entry uses fallback.
     */
    fun effectiveMemoryEnabled(profileId: String, fallback: Boolean = true): Boolean =
        memoryConsent && profileMemoryWrites.getOrDefault(profileId, fallback)

    fun appliedTo(profile: AndroidChatProfile, fallbackMemoryWrite: Boolean = true): AndroidChatProfile {
        // Parsing a new JSONObject from the string keeps the put from changing the original
        // profile's context.
        val firstPartyContext = JSONObject(profile.personaContext.toString())
            .put("memoryEnabled", effectiveMemoryEnabled(profile.profileId, fallbackMemoryWrite))
        return profile.copy(personaContext = firstPartyContext)
    }
}
