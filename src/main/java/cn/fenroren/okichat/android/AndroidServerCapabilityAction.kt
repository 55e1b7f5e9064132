/*
 * Holds one action sent by the server to the Android client. It has a required type string and
 * many optional fields: most default to null and the two lists default to empty. The boolean
 * properties sort the action by comparing type with fixed strings or the companion sets, so
 * callers can branch on kind first.
 */
package cn.fenroren.okichat.android

data class AndroidServerCapabilityAction(
    val actionId: String?,
    val type: String,
    val title: String? = null,
    val atText: String? = null,
    val mode: String? = null,
    val kind: String? = null,
    val resolveAtEpochSeconds: Long? = null,
    val scene: String? = null,
    val prompt: String? = null,
    val instruction: String? = null,
    val generationMode: String? = null,
    val referenceAssetId: String? = null,
    val referenceRemoteUrl: String? = null,
    val referenceSource: String? = null,
    val referenceSha256: String? = null,
    val referenceMimeType: String? = null,
    val referenceCallSessionId: String? = null,
    val referenceCameraGeneration: Long? = null,
    val subjectLabel: String? = null,
    val visualOperationId: String? = null,
    val pipeline: String? = null,
    val brief: String? = null,
    val durationSeconds: Double? = null,
    val okiGender: String? = null,
    val autoplayPolicy: String? = null,
    val requirementsConfirmed: Boolean? = null,
    val jobId: String? = null,
    val assetId: String? = null,
    val itemId: String? = null,
    val route: String? = null,
    val enabled: Boolean? = null,
    val enabledCapabilityIds: List<String> = emptyList(),
    val recordId: String? = null,
    val badge: String? = null,
    val icon: String? = null,
    val accentHex: String? = null,
    val summaryLines: List<String> = emptyList(),
) {
    /**
     * Trims the id and uses it only if something remains; null, empty or all-whitespace ids return
     * fallback, so " a1 " gives "a1" and "  " gives fallback.
     */
    fun resolvedActionId(fallback: String): String {
        return actionId?.trim()?.takeIf { it.isNotEmpty() } ?: fallback
    }

    /**
     * Exact, case-sensitive lookup; type is not trimmed here, unlike actionId above.
     */
    val isImageAction: Boolean
        get() = IMAGE_ACTION_TYPES.contains(type)

    val isReminderAction: Boolean
        get() = type == "reminder.set"

    val isDocumentWriteAction: Boolean
        get() = type == "write_doc.generate"

    val isMusicAction: Boolean
        get() = MUSIC_ACTION_TYPES.contains(type)

    val isLittleWorldCardAction: Boolean
        get() = type == "little_world.card"

    /**
     * Either of two type strings counts as a capability-state action.
     */
    val isLittleWorldCapabilityStateAction: Boolean
        get() = type == "little_world.capability_state" || type == "capability_state_sync"

    companion object {
        /**
         * Membership sets used by isImageAction and isMusicAction; adding a type string here
         * changes how those properties classify it.
         */
        val IMAGE_ACTION_TYPES: Set<String> = setOf(
            "oki_selfie.capture",
            "create_image.generate",
            "edit_image.edit",
            "look_world.save_frame",
        )
        val MUSIC_ACTION_TYPES: Set<String> = setOf(
            "music.generate",
            "music.play",
            "create_music.generate",
            "music.lyrics_review",
        )
    }
}
