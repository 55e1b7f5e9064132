package cn.fenroren.okichat.android

/** Supported profile patch dimensions with their stored wire values. */
enum class AndroidChatProfilePatchTarget(
    val wireValue: String,
) {
    /**
     * Wire values are stored; changing one discards existing bundles on load.
     */
    FAVORITE_THING("favoriteThing"),
    CATCHPHRASE("catchphrase"),
    AVOID_PHRASE("avoidPhrase"),
    SPEAKING_RULE("speakingRule"),
    BOUNDARY("boundary"),
    PROFILE_NOTE("profileNote"),
}
