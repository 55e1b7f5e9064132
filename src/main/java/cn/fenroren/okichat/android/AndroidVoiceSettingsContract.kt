/*
 * Holds the voice settings limits and UI strings. defaults() builds a role's starting settings
 * from a matching restore snapshot. validationMessage() reports the first problem in a settings
 * value, or null. visibleSpeed() and formatDuration() turn stored values into display values.
 */
package cn.fenroren.okichat.android

internal object AndroidVoiceSettingsContract {
    /**
     * Stored speeds span a wider band than visible speeds, so a stored value outside 0.85 to 1.25
     * is clamped only for display.
     */
    const val MINIMUM_STORED_SPEED = 0.75
    const val MINIMUM_VISIBLE_SPEED = 0.85
    const val MAXIMUM_STORED_SPEED = 1.5
    const val MAXIMUM_VISIBLE_SPEED = 1.25
    const val SPEED_STEP = 0.01
    const val MINIMUM_CLONE_SECONDS = 10
    const val MAXIMUM_CLONE_AUDIO_BYTES = 24 * 1024 * 1024
    const val DEFAULT_CLONE_NAME = "\u6211\u7684\u514b\u9686\u97f3\u8272"
    const val CLONE_PROMPT = "\u4f60\u597d\u5440\uff0c\u5f88\u9ad8\u5174\u8ba4\u8bc6\u4f60\u3002\u6211\u662f\u4e00\u4e2a\u559c\u6b22\u804a\u5929\u7684\u4eba\uff0c\u5e73\u65f6\u7231\u770b\u770b\u4e66\u3001\u542c\u542c\u97f3\u4e50\uff0c\u5468\u672b\u4e5f\u559c\u6b22\u51fa\u53bb\u8d70\u8d70\uff0c\u770b\u770b\u84dd\u5929\u548c\u98ce\u666f\u3002\u5e0c\u671b\u6211\u4eec\u80fd\u6162\u6162\u6210\u4e3a\u597d\u670b\u53cb\uff0c\u4e00\u8d77\u5206\u4eab\u751f\u6d3b\u91cc\u90a3\u4e9b\u5f00\u5fc3\u7684\u5c0f\u4e8b\u3002"
    val sectionTitles = listOf("\u5f53\u524d\u97f3\u8272", "\u7cfb\u7edf\u97f3\u8272", "\u514b\u9686\u97f3\u8272", "\u8bed\u97f3\u53c2\u6570")

    fun defaults(role: AndroidRoleOption, snapshot: AndroidRestoreProfileSnapshot?): AndroidVoiceSettings {
        // Only a snapshot of the same role contributes voice settings
        val matchingSnapshot = snapshot?.takeIf { it.roleId == role.roleId }
        val continuity = matchingSnapshot
            ?.let(AndroidProfileContinuityContract::restoredRuntimeSettings)
        val voice = matchingSnapshot?.raw
            ?.optJSONObject("birthContract")
            ?.optJSONObject("voice")
        // The voice id is taken from the restored systemVoiceId, then ttsVoice, then
        // realtimeSpeaker, skipping blank values. If none is present, the role's own voiceId is
        // used.
        val voiceId = continuity?.systemVoiceId?.trim()?.takeIf { it.isNotBlank() }
            ?: voice?.optString("ttsVoice")?.trim()?.takeIf { it.isNotBlank() }
            ?: voice?.optString("realtimeSpeaker")?.trim()?.takeIf { it.isNotBlank() }
        // Speed falls back from the restored speed to speechRateDefault (NaN rejected) to 1.0.
        // normalized() then clamps it.
        return AndroidVoiceSettings(
            systemVoiceId = AndroidSystemVoiceCatalog.normalizeVoiceId(voiceId ?: role.voiceId),
            voiceSpeed = continuity?.voiceSpeed
                ?: voice?.optDouble("speechRateDefault", 1.0)?.takeUnless(Double::isNaN)
                ?: 1.0,
            cloneVoiceEnabled = continuity?.cloneVoiceEnabled ?: false,
            cloneVoiceName = continuity?.cloneVoiceName
                ?.takeIf { it.isNotBlank() }
                ?: DEFAULT_CLONE_NAME
        ).normalized()
    }

    fun validationMessage(value: AndroidVoiceSettings): String? {
        val voice = value.normalized()
        // Checks run in order and the first failure wins. The id and name checks use the
        // normalized copy.
        return when {
            voice.systemVoiceId.isBlank() -> "\u7cfb\u7edf\u97f3\u8272\u4e0d\u80fd\u4e3a\u7a7a"
            voice.systemVoiceId.length > 160 -> "\u7cfb\u7edf\u97f3\u8272\u6807\u8bc6\u8fc7\u957f"
            !voice.systemVoiceId.matches(Regex("^[A-Za-z0-9_.-]+$")) -> "\u7cfb\u7edf\u97f3\u8272\u6807\u8bc6\u65e0\u6548"
            // This check reads the raw speed because normalized() would already have clamped it
            // into range.
            value.voiceSpeed !in MINIMUM_STORED_SPEED..MAXIMUM_STORED_SPEED -> "\u8bed\u901f\u8d85\u51fa\u652f\u6301\u8303\u56f4"
            voice.cloneVoiceName.length > 80 -> "\u514b\u9686\u97f3\u8272\u540d\u79f0\u4e0d\u80fd\u8d85\u8fc7 80 \u4e2a\u5b57"
            else -> null
        }
    }

    /**
     * For example, a stored 0.75 displays as 0.85.
     */
    fun visibleSpeed(value: Double): Double =
        value.coerceIn(MINIMUM_VISIBLE_SPEED, MAXIMUM_VISIBLE_SPEED)

    /**
     * Negative input counts as zero, so 75 gives "1:15" and -5 gives "0:00".
     */
    fun formatDuration(totalSeconds: Int): String {
        val minutes = totalSeconds.coerceAtLeast(0) / 60
        val seconds = totalSeconds.coerceAtLeast(0) % 60
        return "%d:%02d".format(minutes, seconds)
    }
}
