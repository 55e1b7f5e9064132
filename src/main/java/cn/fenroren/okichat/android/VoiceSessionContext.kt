/*
 * Builds and checks the two things a voice call sends: an OkHttp request carrying selectors as
 * query parameters plus a device token header, and a first JSON text frame carrying the persona
 * context. makeRequest and firstFrame both call validate first. Any field that breaks a byte
 * limit, a character rule or the UUID v4 format therefore throws IllegalArgumentException before
 * anything is built. Only the constructor values are read, so the two methods can be called in
 * either order and repeatedly.
 */
package cn.fenroren.okichat.android

import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

data class VoiceSessionContext(
    val profile: String,
    val conversation: String,
    val callSessionId: String,
    val persona: String,
    val profileDisplayName: String,
    val relationTemplate: String,
    val creatorDisplayName: String,
    val addressUserAs: String,
    val memoryEnabled: Boolean,
    val purpose: VoiceSessionPurpose? = null,
    // Optional dialect hint; validated, but not written into the first frame.
    val initialDialectCode: String? = null,
) {
    fun makeRequest(baseUrl: String, deviceToken: String): Request {
        validate()
        require(deviceToken.isNotEmpty()) { "device token is required" }
        val normalised =
            when {
                baseUrl.startsWith("wss://") -> "https://${baseUrl.removePrefix("wss://")}"
                baseUrl.startsWith("ws://") -> "http://${baseUrl.removePrefix("ws://")}"
                else -> throw IllegalArgumentException("Voice base URL must use ws or wss")
            }
        val parsed = normalised.toHttpUrlOrNull() ?: throw IllegalArgumentException("invalid Voice base URL")
        // An existing query or fragment is rejected, so the four parameters added below are the
        // only ones on the URL.
        require(parsed.query == null && parsed.fragment == null) {
            "Voice base URL must not include query or fragment"
        }
        val wsUrl =
            parsed.newBuilder()
                .addQueryParameter("profile", profile)
                .addQueryParameter("conv", conversation)
                .addQueryParameter("call_session_id", callSessionId)
                .addQueryParameter("context_mode", CONTEXT_MODE)
                .build()
        // The limit applies to the full percent-encoded URL and must be strictly under 512 bytes,
        // so encoded non-ASCII selectors reach it sooner than their raw length suggests.
        require(wsUrl.toString().toByteArray(Charsets.UTF_8).size < 512) { "Voice request URL is too large" }
        return Request.Builder()
            .url(wsUrl)
            .header(DEVICE_TOKEN_HEADER, deviceToken)
            .apply {
                // The purpose header is only sent when a purpose is set.
                purpose?.let { value -> header("x-oki-voice-purpose", value.wireValue) }
            }
            .build()
    }

    /**
     * Keys are written in a fixed order, and memory_enabled goes last as a bare JSON boolean;
     * purpose and initialDialectCode are not written.
     */
    fun firstFrame(): String {
        validate()
        val fields =
            listOf(
                "type" to FRAME_TYPE,
                "profile" to profile,
                "conv" to conversation,
                "call_session_id" to callSessionId,
                "persona" to persona,
                "profile_display_name" to profileDisplayName,
                "relation_template" to relationTemplate,
                "creator_display_name" to creatorDisplayName,
                "address_user_as" to addressUserAs,
            )
        val frame = StringBuilder(2048)
        frame.append('{')
        // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
        // characters, so each key and value is a valid JSON string.
        fields.forEachIndexed { index, (key, value) ->
            if (index > 0) frame.append(',')
            frame.append(JSONObject.quote(key)).append(':').append(JSONObject.quote(value))
        }
        frame.append(',').append(JSONObject.quote("memory_enabled")).append(':').append(memoryEnabled.toString())
        frame.append('}')
        val value = frame.toString()
        // The limit is 64 KiB inclusive and counts UTF-8 bytes after escaping, so escapes in a 32
        // KiB persona add to the total.
        require(value.toByteArray(Charsets.UTF_8).size <= MAXIMUM_FRAME_BYTES) { "Voice context frame is too large" }
        return value
    }

    private fun validate() {
        validateSelector(profile, "profile", 256)
        validateSelector(conversation, "conv", 256)
        validateSelector(callSessionId, "call_session_id", 64)
        // UUID.fromString also accepts forms such as uppercase hex, and comparing with toString
        // rejects them, because toString gives lowercase canonical text.
        val uuid = runCatching { UUID.fromString(callSessionId) }.getOrNull()
        require(uuid != null && uuid.version() == 4 && callSessionId == uuid.toString()) {
            "call_session_id must be a lowercase UUID v4"
        }
        validateText(persona, "persona", 32 * 1024)
        validateText(profileDisplayName, "profile_display_name", 256)
        validateText(relationTemplate, "relation_template", 256)
        validateText(creatorDisplayName, "creator_display_name", 256)
        validateText(addressUserAs, "address_user_as", 256)
        // A null or whitespace-only dialect counts as absent; any other value is trimmed before
        // the selector check.
        initialDialectCode?.trim()?.takeIf { it.isNotEmpty() }?.let { value ->
            validateSelector(value, "initial_dialect_code", 64)
        }
    }

    private fun validateSelector(value: String, field: String, maximumBytes: Int) {
        require(value.isNotEmpty() && value == value.trim()) { "$field is invalid" }
        require(value.toByteArray(Charsets.UTF_8).size <= maximumBytes) { "$field is too large" }
        // isLetterOrDigit also accepts non-ASCII letters, which the byte limit then counts as
        // several bytes each.
        require(value.all { character -> character.isLetterOrDigit() || character in "-._:" }) {
            "$field contains unsupported characters"
        }
    }

    private fun validateText(value: String, field: String, maximumBytes: Int) {
        // Unlike selectors, text may be empty. Tab and newline are allowed inside the text, but
        // trim also strips them from the ends.
        require(value == value.trim()) { "$field has surrounding whitespace" }
        require(value.all { character -> character.code >= 0x20 || character == '\t' || character == '\n' }) {
            "$field contains control characters"
        }
        require(value.toByteArray(Charsets.UTF_8).size <= maximumBytes) { "$field is too large" }
    }

    companion object {
        const val DEVICE_TOKEN_HEADER = "X-Oki-Device-Token"
        const val CONTEXT_MODE = "frame_v1"
        const val FRAME_TYPE = "session_context_v1"
        const val MAXIMUM_FRAME_BYTES = 64 * 1024
    }
}
