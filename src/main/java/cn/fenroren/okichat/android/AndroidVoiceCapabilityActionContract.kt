/*
 * Checks capability actions that voice chat receives and builds a short local text for each.
 * rejectionReason returns null when an action is accepted, or else an error code for the first
 * check it fails. It validates the action id first and then branches on the type. Image-reference
 * types pass through referenceRejection, which checks the asset id, digest, source, URL and scope
 * in that order. localText reads the same fields independently, and unknown types get an empty
 * string.
 */
package cn.fenroren.okichat.android

import java.net.URI

internal object AndroidVoiceCapabilityActionContract {
    /**
     * Ids are 1 to 160 characters of letters, digits, dot, underscore, colon or hyphen, so a null
     * id (read as empty) fails.
     */
    private val safeActionId = Regex("^[A-Za-z0-9._:-]{1,160}$")
    /**
     * Exactly 64 hex digits in either case, the length of a hex SHA-256 digest.
     */
    private val sha256 = Regex("^[A-Fa-f0-9]{64}$")
    private val allowedReferenceSources =
        setOf(
            "user_attachment",
            "recent_chat",
            "oki_selfie",
            "look_world_current",
            "look_world_history",
            "look_world",
        )

    fun rejectionReason(action: AndroidServerCapabilityAction): String? {
        // The id is trimmed before matching, so " a1 " passes, and this check runs before the type
        // check, so an unsupported type with a bad id reports VOICE_ACTION_ID_INVALID.
        val actionId = action.actionId?.trim().orEmpty()
        if (!safeActionId.matches(actionId)) return "VOICE_ACTION_ID_INVALID"
        return when (action.type) {
            "reminder.set" -> null
            "music.play", "music.generate", "create_music.generate" -> null
            "oki_selfie.capture" -> null
            "write_doc.generate" ->
                if (action.instruction.isNullOrBlank()) "DOCUMENT_INSTRUCTION_MISSING" else null
            "create_image.generate" ->
                when {
                    action.prompt.isNullOrBlank() -> "IMAGE_PROMPT_MISSING"
                    // A missing mode or "text" needs no reference, only "reference" triggers the
                    // reference checks, and any other mode is rejected.
                    action.generationMode == null || action.generationMode == "text" -> null
                    action.generationMode == "reference" -> referenceRejection(action)
                    else -> "IMAGE_GENERATION_MODE_INVALID"
                }
            "edit_image.edit" ->
                if (action.instruction.isNullOrBlank()) "IMAGE_INSTRUCTION_MISSING" else referenceRejection(action)
            "look_world.save_frame" -> referenceRejection(action)
            else -> "VOICE_ACTION_UNSUPPORTED"
        }
    }

    /**
     * Null fields are dropped and the parts trimmed, so a reminder with title "Call" and atText
     * "8pm" gives "Call 8pm", while music and selfie types fall back to fixed phrases when their
     * fields are blank.
     */
    fun localText(action: AndroidServerCapabilityAction): String = when (action.type) {
        "reminder.set" -> listOfNotNull(action.title, action.atText).joinToString(" ").trim()
        "music.generate", "create_music.generate" -> listOfNotNull(action.title, action.brief).map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { "制作一首音乐" }
        "music.play" -> action.title?.trim()?.takeIf { it.isNotEmpty() }?.let { "播放《$it》" } ?: "播放音乐"
        "oki_selfie.capture" -> action.scene?.trim()?.takeIf { it.isNotEmpty() }?.let { "在${it}拍一张自拍" } ?: "拍一张自拍"
        "write_doc.generate", "edit_image.edit" -> action.instruction?.trim().orEmpty()
        "create_image.generate" -> action.prompt?.trim().orEmpty()
        "look_world.save_frame" -> "保存眼前画面"
        else -> ""
    }

    private fun referenceRejection(action: AndroidServerCapabilityAction): String? {
        if (action.referenceAssetId.isNullOrBlank()) return "IMAGE_REFERENCE_ASSET_MISSING"
        // A null digest becomes empty and fails the match.
        if (!sha256.matches(action.referenceSha256.orEmpty())) return "IMAGE_REFERENCE_SHA_INVALID"
        if (action.referenceSource !in allowedReferenceSources) return "IMAGE_REFERENCE_SOURCE_INVALID"
        // A string that the URI parser rejects yields null here and is reported as an invalid URL.
        val uri = runCatching { URI(action.referenceRemoteUrl?.trim().orEmpty()) }.getOrNull()
            ?: return "IMAGE_REFERENCE_URL_INVALID"
        val acceptedScheme = uri.scheme in setOf("https", "http")
        // Only http or https URLs whose path contains /v1/uploads/object/ pass, and a relative URI
        // has a null scheme, so it fails.
        if (!acceptedScheme || !uri.path.orEmpty().contains("/v1/uploads/object/")) {
            return "IMAGE_REFERENCE_URL_INVALID"
        }
        // The current and history look-world sources must also carry a call session id and a
        // camera generation, while plain look_world needs neither.
        if (action.referenceSource in setOf("look_world_current", "look_world_history") &&
            (action.referenceCallSessionId.isNullOrBlank() || action.referenceCameraGeneration == null)
        ) {
            return "IMAGE_REFERENCE_SCOPE_INVALID"
        }
        return null
    }
}
