/*
 * Builds the JSON request for an image-worker call from a server capability action, and turns the
 * worker's JSON reply back into a chat message. requestJson maps the action type to an intent and
 * picks a prompt. It adds a reference image taken from the action or from chat history. It returns
 * null for unsupported types, blank prompts or any exception. parseResult accepts only replies
 * stamped with the same API_VERSION and maps the success, clarification and failure statuses to
 * messages.
 */
package cn.fenroren.okichat.android

import java.security.MessageDigest
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Compact Image Worker v0 DTO mapping without API keys or provider fields. */
object AndroidImageWorkerContract {
    /**
     * Written into every request and required verbatim in every reply; parseResult drops a reply
     * carrying any other value.
     */
    const val API_VERSION = "2026-05-10.image_worker.v0"

    fun requestJson(
        action: AndroidServerCapabilityAction,
        actionId: String,
        triggerText: String,
        profile: AndroidChatProfile,
        history: List<AndroidChatMessage>,
    ): String? = runCatching {
        // Only three action types are supported; any other type returns null from requestJson
        // through the non-local return, before any JSON is built.
        val intent = when (action.type) {
            "create_image.generate" -> "create_image"
            "edit_image.edit" -> "edit_image"
            "oki_selfie.capture" -> "oki_scene"
            else -> return null
        }
        // The source field depends on the type, with scene used for selfie capture; a null or
        // blank value falls back to the trimmed triggerText, so an edit whose instruction is "  "
        // uses the trigger text.
        val prompt = when (action.type) {
            "create_image.generate" -> action.prompt
            "edit_image.edit" -> action.instruction
            else -> action.scene
        }?.trim()?.takeIf(String::isNotEmpty) ?: triggerText.trim()
        // Both the action field and the trigger text were blank, so there is nothing to request.
        if (prompt.isEmpty()) return null
        // Computed up front so latestImageRef is added only when a reference exists.
        val reference = referenceAttachment(action, history)
        // localAssetRefs is always empty; textProfile is the trimmed compactPrompt, or the whole
        // persona JSON when that is blank; scene is added for any action type that carries one;
        // includeOKIImage is true only for the two fixed subject labels.
        JSONObject()
            .put("apiVersion", API_VERSION)
            .put("intent", intent)
            .put("userText", prompt)
            .put("okiProfileID", profile.profileId)
            .put("conversationID", profile.conversationId)
            .put("localAssetRefs", JSONArray())
            .put("profileReferenceImageURL", profileReferenceImageUrl(profile))
            .put("textProfile", profile.personaContext.optString("compactPrompt").trim().ifEmpty { profile.personaContext.toString() })
            .also { if (reference != null) it.put("latestImageRef", reference) }
            .also { json -> action.scene?.trim()?.takeIf(String::isNotEmpty)?.let { json.put("scene", it) } }
            .put("capabilityActionID", actionId)
            .put("includeOKIImage", action.subjectLabel in setOf("用户与OKI", "用户与小奥"))
            .put("defaults", JSONObject().put("outputKind", "image").put("aspectRatio", "9:16").put("allowStrongPromptCompiler", false))
            .put("debug", JSONObject().put("routerVersion", "image_worker_intent_router_v0.6_explicit_only").put("reason", "server_capability_action:${action.type}").put("fallbackUsed", false))
            .toString()
    }.getOrNull()

    /**
     * Returns null on a version mismatch, an unknown status, a success without imageAttachment, a
     * blank clarification, or any thrown exception.
     */
    fun parseResult(raw: JSONObject): AndroidChatMessage? = runCatching {
        if (raw.optString("apiVersion") != API_VERSION) return null
        // A clarification yields an OKI message only when its text is non-blank; a failure always
        // yields a SYSTEM message, with fixed default text when blank.
        when (raw.optString("status")) {
            "success" -> {
                val attachment = raw.optJSONObject("imageAttachment") ?: return null
                val parsed = AndroidChatContract.parseAttachment(attachment)
                // The shared parser is used when it yields an image, and its status is forced to
                // UPLOADED; otherwise the attachment is built by hand from camelCase or snake_case
                // keys.
                val uploaded = parsed?.takeIf { it.kind == AndroidAttachmentKind.IMAGE }
                    ?.copy(uploadStatus = AndroidAttachmentUploadStatus.UPLOADED)
                    ?: run {
                        // Without an ID a random UUID is used, so parsing the same reply twice
                        // gives different IDs; sha256 then becomes "sha256-" plus that ID.
                        val id = attachment.optString("assetID").ifEmpty { attachment.optString("asset_id") }.ifEmpty { UUID.randomUUID().toString() }
                        AndroidChatAttachment(
                            assetId = id,
                            kind = AndroidAttachmentKind.IMAGE,
                            mimeType = attachment.optString("mimeType").ifEmpty { attachment.optString("mime_type") }.ifEmpty { "image/jpeg" },
                            byteSize = attachment.optInt("byteSize", 0).coerceAtLeast(0),
                            sha256 = attachment.optString("sha256").ifEmpty { "sha256-$id" },
                            width = attachment.optInt("width").takeIf { attachment.has("width") && it > 0 },
                            height = attachment.optInt("height").takeIf { attachment.has("height") && it > 0 },
                            remoteObjectKey = attachment.optString("remoteObjectKey").ifEmpty { attachment.optString("remote_object_key") }.takeIf(String::isNotEmpty),
                            remoteUrl = attachment.optString("remoteURL").ifEmpty { attachment.optString("remote_url") }.takeIf(String::isNotEmpty),
                            uploadStatus = AndroidAttachmentUploadStatus.UPLOADED,
                            source = attachment.optString("source").trim().takeIf(String::isNotEmpty) ?: "image_worker",
                        )
                    }
                // The text may be empty after trimming; the message still carries the image.
                AndroidChatMessage(
                    text = raw.optString("messageText").trim(),
                    sender = AndroidChatSender.OKI,
                    attachments = listOf(uploaded),
                )
            }
            "needs_clarification" -> raw.optString("messageText").trim().takeIf(String::isNotEmpty)
                ?.let { AndroidChatMessage(text = it, sender = AndroidChatSender.OKI) }
            "failed" -> AndroidChatMessage(
                text = raw.optString("messageText").trim().ifEmpty { "图片暂未生成。" },
                sender = AndroidChatSender.SYSTEM,
            )
            else -> null
        }
    }.getOrNull()

    /**
     * Explicit reference fields on the action take priority over any image in the history.
     */
    private fun referenceAttachment(action: AndroidServerCapabilityAction, history: List<AndroidChatMessage>): JSONObject? {
        action.referenceRemoteUrl?.trim()?.takeIf(String::isNotEmpty)?.let { url ->
            val hash = action.referenceSha256?.lowercase()?.takeIf { it.matches(Regex("[a-f0-9]{64}")) } ?: sha256(url)
            return JSONObject()
                .put("assetID", action.referenceAssetId?.trim()?.takeIf(String::isNotEmpty) ?: "image-ref-${hash.take(16)}")
                .put("kind", "image")
                .put("mimeType", action.referenceMimeType?.trim()?.takeIf(String::isNotEmpty) ?: "image/jpeg")
                .put("byteSize", 0)
                .put("sha256", hash)
                .put("remoteURL", url)
                .put("uploadStatus", "uploaded")
                .also { json ->
                    action.referenceSource?.let { json.put("referenceSource", it) }
                    action.referenceCallSessionId?.let { json.put("referenceCallSessionID", it) }
                    action.referenceCameraGeneration?.let { json.put("referenceCameraGeneration", it) }
                }
        }
        // Without an explicit reference URL, only edit actions look back through the history.
        if (action.type != "edit_image.edit") return null
        // Walks messages newest first, and each message's attachments last first, so the most
        // recent uploaded image wins; the sequence stops at the first match.
        return history.asReversed().asSequence().flatMap { it.attachments.asReversed().asSequence() }
            .firstOrNull { it.kind == AndroidAttachmentKind.IMAGE && it.isUploadedReference }
            ?.toApiJson()
    }

    private fun profileReferenceImageUrl(profile: AndroidChatProfile): String {
        // An avatar asset name ending in "_avatar.jpg" loses that suffix to form the slug; a null
        // name uses the fixed fallback slug.
        val slug = AndroidChatUiContract.avatarAssetName(profile)?.removeSuffix("_avatar.jpg") ?: "role_xiaoning"
        return "https://images.example/public-images/oki-roles/$slug.jpg?v=3"
    }

    /**
     * Each digest byte becomes two lowercase hex digits, giving 64 characters that pass the check
     * in referenceAttachment.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
