/*
 * Holds per-role voice preferences. normalized() returns a copy whose voice id passes through the
 * catalog and whose speed is clamped to the stored range, so 2.0 becomes 1.5.
 */
package cn.fenroren.okichat.android

data class AndroidVoiceSettings(
    val systemVoiceId: String,
    val voiceSpeed: Double = 1.0,
    val cloneVoiceEnabled: Boolean = false,
    val cloneVoiceName: String = AndroidVoiceSettingsContract.DEFAULT_CLONE_NAME,
    val instantResponseEnabled: Boolean = true
) {
    fun normalized(): AndroidVoiceSettings =
        copy(
            systemVoiceId = AndroidSystemVoiceCatalog.normalizeVoiceId(systemVoiceId),
            voiceSpeed = voiceSpeed.coerceIn(
                AndroidVoiceSettingsContract.MINIMUM_STORED_SPEED,
                AndroidVoiceSettingsContract.MAXIMUM_STORED_SPEED
            ),
            cloneVoiceName = cloneVoiceName.trim().ifBlank {
                AndroidVoiceSettingsContract.DEFAULT_CLONE_NAME
            }
        )
}
