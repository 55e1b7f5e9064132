/*
 * Builds the JSON text frames sent upstream and returns them as strings for the caller to send.
 * Each frame is an object whose "type" field names the message. Messages with fixed fields go
 * through the private json helper. Those with optional or computed fields build a JSONObject
 * directly.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object VoiceUplink {
    fun ping(): String = json("type" to "ping")

    fun say(text: String, source: String = "native_system_line"): String =
        json("type" to "say", "text" to text, "source" to source)

    fun greet(source: String = "okilink"): String =
        json("type" to "greet", "source" to source)

    fun text(text: String): String = json("type" to "text", "text" to text)

    fun interrupt(): String = json("type" to "interrupt")

    // Voice message lifecycle: begin, then commit or cancel.
    fun voiceMessageBegin(): String = json("type" to "voice_message_begin")

    fun voiceMessageCommit(): String = json("type" to "voice_message_commit")

    fun voiceMessageCancel(): String = json("type" to "voice_message_cancel")

    fun visionSessionState(
        active: Boolean,
        generation: Long,
        callSessionId: String,
        source: String,
    ): String = JSONObject()
        .put("type", "vision_session_state")
        .put("active", active)
        .put("generation", generation)
        .put("call_session_id", callSessionId)
        .put("source", source)
        .toString()

    @Throws(JSONException::class)
    fun clientCapabilities(
        capabilities: Set<String>,
        interactionV2: Boolean,
    ): String {
        // Copying keeps the caller's set unchanged when the interaction names are added, and the
        // set drops duplicates.
        val payload = capabilities.toMutableSet()
        if (interactionV2) {
            payload += "interaction_v2_20260807"
            payload += "reply_audio_complete_v1"
        }
        return JSONObject()
        .put("type", "client_capabilities")
            .put("capabilities", JSONArray(payload.sorted()))
            .toString()
    }

    fun setMode(mode: String, voice: String?): String = JSONObject()
        .put("type", "set_mode")
        .put("mode", mode)
        .put("engine", "doubao")
        .put("source", "okilink")
        .apply { if (!voice.isNullOrBlank()) put("voice", voice) }
        .toString()

    /**
     * Values must be non-null, and if a key appears twice the later pair wins in toMap.
     */
    private fun json(vararg fields: Pair<String, Any>): String = JSONObject(fields.toMap()).toString()
}
