/*
 * Turns one JSON text frame from the voice server into a typed VoiceDownlink value. parse reads
 * the top-level "type" string and builds the matching case from top-level fields, with defaults
 * filled in where fields are missing. Types it does not recognise become Unknown. Any exception
 * thrown while parsing, such as malformed JSON or invalid Base64 in an audio frame, is caught and
 * turned into a null result instead of propagating.
 */
package cn.fenroren.okichat.android

import java.util.Base64

import org.json.JSONObject

sealed interface VoiceDownlink {
    data class ReplyText(val text: String, val done: Boolean, val activeDialect: String? = null) : VoiceDownlink {
        /**
         * True only for a done frame with empty text; a done frame that still carries text is not
         * a termination.
         */
        val isTermination: Boolean get() = done && text.isEmpty()
    }
    data class AsrPartial(val text: String) : VoiceDownlink
    data class AsrFinal(val text: String) : VoiceDownlink
    /**
     * mimeType falls back to "audio/mpeg" when the frame has no "format" field.
     */
    data class AudioEncoded(val data: ByteArray, val mimeType: String, val turn: Int?) : VoiceDownlink
    /**
     * sampleRate falls back to 24,000 when the frame has no "sr" field.
     */
    data class AudioPcm(val pcm: ByteArray, val sampleRate: Int, val turn: Int?) : VoiceDownlink
    /**
     * turn is -1 when the frame lacks "turn", and the same applies to ReplyAudioComplete.
     */
    data class StopAudio(val turn: Int) : VoiceDownlink
    data class ReplyAudioComplete(val turn: Int) : VoiceDownlink
    /**
     * A missing "actions" array gives an empty list, and entries that are not objects or that
     * parseCapabilityAction maps to null are dropped.
     */
    data class CapabilityActions(val actions: List<AndroidServerCapabilityAction>) : VoiceDownlink
    data class ServerError(val message: String) : VoiceDownlink
    data class VoiceState(val mode: String, val engine: String, val hasClone: Boolean, val voice: String = "") : VoiceDownlink
    data class RuntimeCapabilities(val capabilities: Set<String>) : VoiceDownlink
    data object VoiceMessageReady : VoiceDownlink
    data class VoiceMessageError(val code: String, val message: String) : VoiceDownlink
    data object Listening : VoiceDownlink
    data class ListeningStopped(val reason: String) : VoiceDownlink
    /**
     * requestId is null when "request_id" is blank, and sessionGeneration is 0 when
     * "session_generation" is absent.
     */
    data class NeedFrame(val requestId: String?, val sessionGeneration: Long) : VoiceDownlink
    /**
     * Holds the whole root object, including "type", not only a payload.
     */
    data class BehaviorFrame(val raw: JSONObject) : VoiceDownlink
    data object Pong : VoiceDownlink
    /**
     * activeDialect is set only for language_state, session_language_state and turn_meta frames,
     * and stays null for every other unrecognised type.
     */
    data class Unknown(val type: String, val activeDialect: String? = null) : VoiceDownlink

    companion object {
        /**
         * A frame without "type" reads as "" and so becomes Unknown("") rather than null.
         */
        fun parse(text: String): VoiceDownlink? = runCatching {
            val root = JSONObject(text)
            val payload = root.optJSONObject("payload")
            // Tries top-level "activeDialect", then "active_dialect", then the same two keys
            // inside "payload", trimming each, and keeps the first non-empty one. For example,
            // root activeDialect "  " with payload activeDialect "x" gives "x". If all four are
            // empty, the result is null.
            val dialect = root.optString("activeDialect").trim()
                .ifEmpty { root.optString("active_dialect").trim() }
                .ifEmpty { payload?.optString("activeDialect")?.trim().orEmpty() }
                .ifEmpty { payload?.optString("active_dialect")?.trim().orEmpty() }
                .takeIf { it.isNotEmpty() }
            // reply_text reads its dialect only from the two top-level keys and ignores "payload".
            when (val type = root.optString("type")) {
                "reply_text" -> ReplyText(
                    text = root.optString("text"),
                    done = root.optBoolean("done"),
                    activeDialect = root.optString("activeDialect").trim()
                        .ifEmpty { root.optString("active_dialect").trim() }
                        .takeIf { it.isNotEmpty() },
                )
                "asr_partial" -> AsrPartial(root.optString("text"))
                "asr" -> AsrFinal(root.optString("text"))
                "audio" -> AudioEncoded(
                    Base64.getDecoder().decode(root.optString("data")),
                    root.optString("format", "audio/mpeg"),
                    root.optionalInt("turn"),
                )
                "audio_pcm" -> AudioPcm(
                    Base64.getDecoder().decode(root.optString("data")),
                    root.optInt("sr", 24_000),
                    root.optionalInt("turn"),
                )
                "stop_audio" -> StopAudio(root.optInt("turn", -1))
                "reply_audio_complete" -> ReplyAudioComplete(root.optInt("turn", -1))
                "capability_actions" -> CapabilityActions(
                    root.optJSONArray("actions")
                        ?.let { array ->
                            (0 until array.length()).mapNotNull { index ->
                                array.optJSONObject(index)?.let(AndroidChatContract::parseCapabilityAction)
                            }
                        }.orEmpty(),
                )
                "error" -> {
                    val code = root.optString("code")
                    // A "quota_exceeded" frame also yields a ServerError, carrying the fixed text
                    // "VOICE_QUOTA_EXCEEDED".
                    ServerError(
                        if (AndroidCompanionQuotaPolicy.isVoiceQuotaExceededSignal(code)) {
                            // The raw code is passed through as the message so that callers can
                            // recognise the quota signal.
                            code
                        } else {
                            // Fallback order is "msg", then "message", then "code", then
                            // "VOICE_SERVER_ERROR"; blank values are skipped at each step.
                            root.optString("msg").ifBlank { root.optString("message").ifBlank { code.ifBlank { "VOICE_SERVER_ERROR" } } }
                        },
                    )
                }
                "voice_state" -> VoiceState(
                    root.optString("mode"),
                    root.optString("engine"),
                    root.optBoolean("has_clone"),
                    root.optString("voice"),
                )
                "runtime_capabilities" -> RuntimeCapabilities(root.stringSet("capabilities"))
                "quota_exceeded" -> ServerError("VOICE_QUOTA_EXCEEDED")
                "voice_message_ready" -> VoiceMessageReady
                "voice_message_error" -> VoiceMessageError(
                    code = root.optString("code"),
                    message = root.optString("message").ifBlank {
                        // This fallback order is the reverse of the "error" branch: "message" is
                        // tried before "msg", and "code" comes last.
                        root.optString("msg").ifBlank { root.optString("code") }
                    },
                )
                "listening" -> Listening
                "listening_stopped" -> ListeningStopped(root.optString("reason"))
                "need_frame" -> NeedFrame(
                    root.optString("request_id").takeIf { it.isNotBlank() },
                    root.optLong("session_generation", 0L),
                )
                "behavior_frame" -> BehaviorFrame(root)
                "pong" -> Pong
                "language_state", "session_language_state", "turn_meta" -> Unknown(type, dialect)
                else -> Unknown(type)
            }
        }.getOrNull()
    }
}
