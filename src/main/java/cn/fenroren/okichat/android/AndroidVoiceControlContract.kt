/*
 * Turns each voice control command into an initial status text, an optional JSON frame, and a
 * completion text. It also builds the authenticated websocket request and parses incoming server
 * JSON into messages. A caller sends the frame from payload, which is absent for Sync. Each reply
 * goes through parse, and isComplete is checked against each parsed state to decide when to report
 * completionMessage. Upload never finishes through that state check.
 */
package cn.fenroren.okichat.android

import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

internal object AndroidVoiceControlContract {
    const val PRODUCTION_BASE_URL = "wss://voice.example/ws"
    const val CLIENT_HEADER = "x-oki-client"
    const val CLIENT_VALUE = "okichat-android"
    const val TIMEOUT_MILLIS = 45_000L

    fun initialStatus(command: AndroidVoiceControlCommand): String = when (command) {
        AndroidVoiceControlCommand.Sync -> "正在同步音色状态…"
        is AndroidVoiceControlCommand.SetSystem -> "正在切回系统音色…"
        AndroidVoiceControlCommand.SetClone -> "正在切换克隆音色…"
        AndroidVoiceControlCommand.Reset -> "正在删除克隆音色…"
        is AndroidVoiceControlCommand.Upload -> "正在上传并克隆音色…"
    }

    /**
     * Sync yields null, so no frame is sent for it. SetSystem trims voiceId here and again in
     * isComplete, so the sent id and the awaited id match.
     */
    fun payload(command: AndroidVoiceControlCommand): String? = when (command) {
        AndroidVoiceControlCommand.Sync -> null
        is AndroidVoiceControlCommand.SetSystem -> JSONObject()
            .put("type", "set_mode")
            .put("mode", "system")
            .put("voice", command.voiceId.trim())
            .toString()
        AndroidVoiceControlCommand.SetClone -> JSONObject()
            .put("type", "set_mode")
            .put("mode", "clone")
            .toString()
        AndroidVoiceControlCommand.Reset -> JSONObject().put("type", "reset_voice").toString()
        is AndroidVoiceControlCommand.Upload -> JSONObject()
            .put("type", "set_voice")
            .put("format", command.audio.mimeType.ifBlank { "audio/wav" })
            .put("data", Base64.getEncoder().encodeToString(command.audio.data))
            .put("prompt_text", command.promptText)
            .toString()
    }

    /**
     * Throws IllegalArgumentException for a blank token, for a profile id that is blank or longer
     * than 256 characters, and for an unparsable base URL. The token travels both as a query
     * parameter and as a header.
     */
    fun request(baseUrl: String, token: String, profileId: String): Request {
        require(token.isNotBlank()) { "device token is required" }
        require(profileId.isNotBlank() && profileId.length <= 256) { "profile is invalid" }
        // HttpUrl only parses http(s), so map the websocket schemes first.
        val httpBase = when {
            baseUrl.startsWith("wss://") -> "https://${baseUrl.removePrefix("wss://")}"
            baseUrl.startsWith("ws://") -> "http://${baseUrl.removePrefix("ws://")}"
            else -> baseUrl
        }
        val url = httpBase.toHttpUrlOrNull()
            ?.newBuilder()
            ?.setQueryParameter("token", token)
            ?.setQueryParameter("profile", profileId)
            ?.build()
            ?: throw IllegalArgumentException("Voice base URL is invalid")
        return Request.Builder()
            .url(url)
            .header("x-oki-device-token", token)
            .header(CLIENT_HEADER, CLIENT_VALUE)
            .build()
    }

    /**
     * runCatching turns malformed JSON, or any exception while building the message, into Ignored,
     * so this method never throws.
     */
    fun parse(text: String): AndroidVoiceControlMessage = runCatching {
        val json = JSONObject(text)
        when (json.optString("type")) {
            "voice_state" -> AndroidVoiceControlMessage.State(
                AndroidVoiceServiceState(
                    mode = json.optString("mode", "system"),
                    voiceId = json.optString("voice"),
                    voices = parseVoices(json.optJSONArray("voices"))
                        .ifEmpty { AndroidSystemVoiceCatalog.all },
                    hasClone = json.optBoolean("has_clone"),
                    custom = json.optBoolean("custom"),
                ),
            )
            "voice_set" -> AndroidVoiceControlMessage.VoiceSet
            "status" -> AndroidVoiceControlMessage.Status(json.optString("msg"))
            "error" -> AndroidVoiceControlMessage.Error(
                json.optString("msg").ifBlank { "音色设置失败。" },
                json.optString("code"),
            )
            else -> AndroidVoiceControlMessage.Ignored
        }
    }.getOrDefault(AndroidVoiceControlMessage.Ignored)

    /**
     * Sync completes on the first state it sees. SetSystem needs system mode with the trimmed
     * voice id. SetClone needs clone mode and an existing clone.
     */
    fun isComplete(
        command: AndroidVoiceControlCommand,
        state: AndroidVoiceServiceState,
        sawStatus: Boolean,
    ): Boolean = when (command) {
        AndroidVoiceControlCommand.Sync -> true
        is AndroidVoiceControlCommand.SetSystem -> state.mode == "system" && state.voiceId == command.voiceId.trim()
        AndroidVoiceControlCommand.SetClone -> state.mode == "clone" && state.hasClone
        // Also requiring sawStatus means a state that already shows system mode without a clone
        // does not complete a reset by itself.
        AndroidVoiceControlCommand.Reset -> sawStatus && state.mode == "system" && !state.hasClone
        is AndroidVoiceControlCommand.Upload -> false
    }

    fun completionMessage(command: AndroidVoiceControlCommand): String = when (command) {
        AndroidVoiceControlCommand.Sync -> "音色状态已同步。"
        is AndroidVoiceControlCommand.SetSystem -> "已切回系统音色。"
        AndroidVoiceControlCommand.SetClone -> "已切换到克隆音色。"
        AndroidVoiceControlCommand.Reset -> "已删除克隆音色。"
        is AndroidVoiceControlCommand.Upload -> "音色已克隆，可以打开使用克隆音色。"
    }

    /**
     * Keeps the order of the entries and any duplicates. Non-object entries and entries whose
     * trimmed id or name is empty are skipped.
     */
    private fun parseVoices(array: JSONArray?): List<AndroidSystemVoiceOption> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id").trim()
                val name = item.optString("name").trim()
                if (id.isNotEmpty() && name.isNotEmpty()) add(AndroidSystemVoiceOption(id, name))
            }
        }
    }
}
