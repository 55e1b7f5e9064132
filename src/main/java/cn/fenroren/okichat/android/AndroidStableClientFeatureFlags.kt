/*
 * Holds the client's feature switches and optional per-device limits. Most features default to on,
 * and maintenance defaults to off. The derived getters below combine the switches with maintenance
 * mode, so callers can check a single property.
 */
package cn.fenroren.okichat.android

data class AndroidStableClientFeatureFlags(
    val enable3DCall: Boolean = true,
    val enableVoiceCall: Boolean = true,
    val enableImageUpload: Boolean = true,
    val enableRemoteAssets: Boolean = true,
    val enableBirthFirstCall: Boolean = true,
    val enableRoleCatalogV2: Boolean = false,
    val enableAppAnalytics: Boolean = true,
    val maintenanceMode: Boolean = false,
    val maintenanceMessage: String = "aolinu 正在维护中，请稍后再试。",
    val maxDailyChatMessagesPerDevice: Int? = null,
    val maxDailyVoiceCallsPerDevice: Int? = null,
    val forceUpdateMinBuild: Int? = null,
    val updatePromptMode: String = "none",
    val latestBuild: Int? = null
) {
    /**
     * Calls need both the 3D-call and voice switches. With the defaults this is true, and turning
     * on maintenance makes it false.
     */
    val canStartVoiceCall: Boolean
        get() = enable3DCall && enableVoiceCall && !maintenanceMode

    /**
     * Unlike calls, voice messages ignore enable3DCall, so turning off 3D calls alone leaves them
     * usable.
     */
    val canUseVoiceMessages: Boolean
        get() = enableVoiceCall && !maintenanceMode

    val canUploadImages: Boolean
        get() = enableImageUpload && !maintenanceMode
}
