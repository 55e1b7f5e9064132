// Part of the backend stand-in (see BackendStandIn): the voice sockets. wss://voice.service.example/ws
// carries real-time calls; wss://voice.example/ws carries dictation (purpose "dictation") and the
// voice-cloning control (?token&profile). No recogniser or voice model is rebuilt: what the socket
// "hears" is told by the length of the 16 kHz PCM it received, and the replies it speaks are a
// 24 kHz tone as long as their text.
package cn.fenroren.okichat.backend

import mockwebserver3.MockResponse
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

object VoiceRoutes : RouteSet {
    private const val UPLINK_RATE = 16_000
    private const val DOWNLINK_RATE = 24_000
    /** Voiced speech followed by this much quiet ends an utterance. */
    private const val END_OF_UTTERANCE_MS = 600
    private val ENVELOPE_MAGIC = byteArrayOf(0x4f, 0x4b, 0x49, 0x41, 0x55, 0x44, 0x31, 0x00)

    /** Each account's voice: the mode and system voice chosen, and the clone it uploaded. */
    class VoiceRecord {
        @Volatile var mode = "system"
        @Volatile var voiceId = ""
        @Volatile var cloneWav: ByteArray? = null
        /** Seconds of call audio the account may still stream; null is unmetered. */
        @Volatile var secondsLeft: Double? = null
        /** The camera frames calls sent when asked for one (need_frame). */
        val frames = CopyOnWriteArrayList<JSONObject>()
    }

    /** Call sockets open now, so a run can drop them as a network would. */
    private val openCalls = CopyOnWriteArrayList<WebSocket>()

    /** While true, call handshakes are refused (503), as when the service cannot be reached. */
    @Volatile var refuseCalls = false

    /**
     * What the next stretch of call speech says, when a test gives it words (a tone carries none);
     * otherwise speech is heard as its length.
     */
    @Volatile var heardWords: String? = null

    /** The rate the call socket labels its reply audio with; the app plays only 24 kHz. */
    @Volatile var replySampleRate = DOWNLINK_RATE

    fun voice(account: BackendState.Account): VoiceRecord =
        account.records.getOrPut("voice") { VoiceRecord() } as VoiceRecord

    /** Breaks every open call socket's connection, without a closing handshake. */
    fun dropCalls() {
        openCalls.toList().forEach { (it as RealWebSocket).failWebSocket(IOException("connection dropped"), null, false) }
        openCalls.clear()
    }

    override fun register(backend: BackendStandIn) {
        backend.route("GET", "/ws") { call ->
            val purpose = call.header("x-oki-voice-purpose")
            when {
                // Voice messages are the chat area's socket on the same path.
                purpose == "voice_message" -> null
                call.query("context_mode") == "frame_v1" -> call.authed { account ->
                    val profile = call.query("profile").orEmpty()
                    val conv = call.query("conv").orEmpty()
                    val callSessionId = call.query("call_session_id").orEmpty()
                    when {
                        profile.isBlank() || conv.isBlank() || callSessionId.isBlank() ->
                            json(400, JSONObject().put("error", "voice_selectors_missing"))
                        purpose == "dictation" -> upgrade(DictationSocket(profile, conv, callSessionId))
                        refuseCalls -> json(503, JSONObject().put("error", "voice_service_unavailable"))
                        else -> upgrade(CallSocket(account, profile, conv, callSessionId))
                    }
                }
                call.query("token") != null -> call.authed { account ->
                    if (call.query("token") != call.header("x-oki-device-token") || call.query("profile").isNullOrBlank()) {
                        unauthorized()
                    } else {
                        upgrade(ControlSocket(account))
                    }
                }
                else -> json(400, JSONObject().put("error", "voice_request_invalid"))
            }
        }
    }

    private fun upgrade(listener: WebSocketListener): MockResponse =
        MockResponse.Builder().webSocketUpgrade(listener).build()

    private fun WebSocket.sendJson(type: String, fill: JSONObject.() -> Unit = {}) {
        send(JSONObject().put("type", type).apply(fill).toString())
    }

    private fun voiceState(record: VoiceRecord): JSONObject.() -> Unit = {
        put("mode", record.mode)
        put("engine", "doubao")
        put("voice", if (record.mode == "clone") "" else record.voiceId)
        put("has_clone", record.cloneWav != null)
    }

    /** The context frame must name the same profile, conversation and call as the URL did. */
    private fun contextMatches(frame: JSONObject, profile: String, conv: String, callSessionId: String): Boolean =
        frame.optString("profile") == profile && frame.optString("conv") == conv &&
            frame.optString("call_session_id") == callSessionId

    /** The PCM of one uplink frame: raw 16 kHz PCM16, or the OKIAUD1 envelope around it. */
    private class Uplink(val pcm: ByteArray, val sampleRate: Int)

    private fun uplink(bytes: ByteArray): Uplink? {
        if (bytes.size >= 44 && bytes.copyOfRange(0, 8).contentEquals(ENVELOPE_MAGIC)) {
            val header = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            val sampleRate = header.getInt(36)
            val samples = header.getInt(40)
            if (samples < 0 || bytes.size != 44 + samples * 2) return null
            return Uplink(bytes.copyOfRange(44, bytes.size), sampleRate)
        }
        return if (bytes.size % 2 == 0) Uplink(bytes, UPLINK_RATE) else null
    }

    /** Splits the heard PCM into utterances: voiced frames, then a stretch of quiet. */
    private class Ears {
        var voicedMs = 0.0
        var quietMs = 0.0
        var lastPartialMs = 0.0

        /** Returns the utterance length in seconds once one has ended, else null. */
        fun hear(pcm: ByteArray, onPartial: (Double) -> Unit): Double? {
            val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            var sum = 0.0
            val count = samples.remaining()
            while (samples.hasRemaining()) {
                val value = samples.get().toDouble()
                sum += value * value
            }
            val ms = count * 1000.0 / UPLINK_RATE
            val voiced = count > 0 && sqrt(sum / count) > 500.0
            if (voiced) {
                voicedMs += ms
                quietMs = 0.0
                if (voicedMs - lastPartialMs >= 400.0) {
                    lastPartialMs = voicedMs
                    onPartial(voicedMs / 1000.0)
                }
                return null
            }
            if (voicedMs <= 0.0) return null
            quietMs += ms
            if (quietMs < END_OF_UTTERANCE_MS) return null
            val seconds = voicedMs / 1000.0
            voicedMs = 0.0
            quietMs = 0.0
            lastPartialMs = 0.0
            return seconds
        }
    }

    private fun heardText(seconds: Double): String = "一段 %.1f 秒的话".format(seconds)

    /** A 24 kHz PCM16 tone, 60 ms per character of [text], between 0.3 and 2 seconds. */
    private fun spokenTone(text: String): ByteArray {
        val seconds = (text.length * 0.06).coerceIn(0.3, 2.0)
        val samples = (DOWNLINK_RATE * seconds).toInt()
        val pitch = 180.0 + (text.hashCode() and 0x7f)
        val out = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (index in 0 until samples) {
            out.putShort((sin(2 * PI * pitch * index / DOWNLINK_RATE) * 6_000).toInt().toShort())
        }
        return out.array()
    }

    /**
     * One real-time call: context frame, voice_state; then capabilities, mode, vision state and
     * greet; mic PCM in, captions and reply audio out. Typed or scripted text is answered from its
     * words, and a request for a reminder, a picture or a song comes back as an action.
     */
    private class CallSocket(
        private val account: BackendState.Account,
        private val profile: String,
        private val conv: String,
        private val callSessionId: String,
    ) : WebSocketListener() {
        private val record = voice(account)
        private val ears = Ears()
        private var context: JSONObject? = null
        private var turn = 0
        private var actions = 0
        private var quotaSpent = false
        private var visionGeneration: Long? = null

        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            openCalls += webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            val type = frame.optString("type")
            if (context == null && type != "session_context_v1") {
                webSocket.sendJson("error") { put("code", "VOICE_CONTEXT_REQUIRED") }
                webSocket.close(1008, "context required")
                return
            }
            when (type) {
                "session_context_v1" -> {
                    if (context != null || !contextMatches(frame, profile, conv, callSessionId)) {
                        webSocket.sendJson("error") { put("code", "VOICE_CONTEXT_MISMATCH") }
                        webSocket.close(1008, "context mismatch")
                        return
                    }
                    context = frame
                    webSocket.sendJson("voice_state", voiceState(record))
                }
                "client_capabilities" -> webSocket.sendJson("runtime_capabilities") {
                    put("capabilities", JSONArray(listOf("audio_envelope_v1", "reply_audio_complete_v1")))
                }
                "set_mode" -> {
                    val mode = frame.optString("mode")
                    if (mode == "clone" && record.cloneWav == null) {
                        webSocket.sendJson("error") { put("msg", "音色切换失败：还没有克隆音色") }
                    } else if (mode == "system" || mode == "clone") {
                        record.mode = mode
                        frame.optString("voice").takeIf { it.isNotBlank() }?.let { record.voiceId = it }
                        webSocket.sendJson("voice_state", voiceState(record))
                    }
                }
                "greet" -> speak(webSocket, "你好呀，我是${context?.optString("profile_display_name").orEmpty().ifBlank { "小奥" }}，我在听。")
                "say" -> speak(webSocket, frame.optString("text"))
                "text" -> answer(webSocket, frame.optString("text").trim())
                "interrupt" -> webSocket.sendJson("stop_audio") { put("turn", turn) }
                "ping" -> webSocket.sendJson("pong")
                // Once the camera is on, the call asks for a look and keeps the frame it is sent; an
                // empty answer (no fresh frame yet) is asked again while that camera stays on.
                "vision_session_state" -> {
                    visionGeneration = frame.optLong("generation").takeIf { frame.optBoolean("active") }
                    visionGeneration?.let { askForFrame(webSocket, it) }
                }
                "vision_frame" -> if (!frame.isNull("image")) {
                    record.frames += frame
                } else if (frame.optLong("session_generation") == visionGeneration) {
                    askForFrame(webSocket, frame.optLong("session_generation"))
                }
            }
        }

        private fun askForFrame(webSocket: WebSocket, generation: Long) = webSocket.sendJson("need_frame") {
            put("request_id", "frame-$generation")
            put("session_generation", generation)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (context == null || quotaSpent) return
            val frame = uplink(bytes.toByteArray()) ?: return
            if (frame.sampleRate != UPLINK_RATE) {
                webSocket.sendJson("error") { put("code", "AUDIO_SAMPLE_RATE_UNSUPPORTED") }
                return
            }
            record.secondsLeft?.let { left ->
                val remaining = left - frame.pcm.size / 2.0 / UPLINK_RATE
                record.secondsLeft = remaining.coerceAtLeast(0.0)
                if (remaining <= 0.0) {
                    quotaSpent = true
                    webSocket.sendJson("quota_exceeded")
                    return
                }
            }
            val seconds = ears.hear(frame.pcm) { sofar ->
                webSocket.sendJson("asr_partial") { put("text", heardText(sofar)) }
            } ?: return
            webSocket.sendJson("listening_stopped") { put("reason", "end_of_speech") }
            heardWords?.let { words ->
                heardWords = null
                return answer(webSocket, words)
            }
            val heard = heardText(seconds)
            webSocket.sendJson("asr") { put("text", heard) }
            speak(webSocket, "我听见你说了$heard。")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            openCalls.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            openCalls.remove(webSocket)
        }

        private fun answer(webSocket: WebSocket, words: String) {
            if (words.isEmpty()) return
            // Scripted theater openings and other bracketed directives are acted on, not quoted.
            if (words.startsWith("【")) {
                speak(webSocket, stageLine(words))
                return
            }
            webSocket.sendJson("asr") { put("text", words) }
            // A reminder, a picture or a song the words ask for comes back as an action, as in the chat.
            actions += 1
            val found = ChatRoutes.actionsFor(words, "$callSessionId:action:$actions").filter { it.getString("type") != "music.lyrics_review" }
            if (found.isNotEmpty()) webSocket.sendJson("capability_actions") { put("actions", JSONArray(found)) }
            speak(webSocket, ChatRoutes.replyFor(found, words))
        }

        /**
         * Oki's line for a directive: in a theater turn it plays on the person's stage line; an
         * opening names the play and speaks its first line; otherwise it says what the directive is about.
         */
        private fun stageLine(directive: String): String {
            Regex("接戏台词：「(.+)」").find(directive)?.let { line ->
                return "「${line.groupValues[1]}」？好，就顺着这句演下去！接下来你是想先四处看看，还是直接往前走呢？轮到你了！"
            }
            val play = Regex("《(.+?)》").find(directive)?.groupValues?.get(1)
            val opening = Regex("(?:台词|示范)：“(.+?)”").find(directive)?.groupValues?.get(1)?.trim('“', '”')
            if (play == null && opening == null) return "好的，${directive.substringAfter('】').take(20)}"
            return listOfNotNull(play?.let { "《$it》开演！" }, opening).joinToString("") + "轮到你了！"
        }

        /** One reply turn: its text in pieces, its audio, the end of its text and of its audio. */
        private fun speak(webSocket: WebSocket, text: String) {
            if (text.isBlank()) return
            turn += 1
            text.chunked(8).forEach { piece ->
                webSocket.sendJson("reply_text") { put("text", piece); put("done", false) }
            }
            spokenTone(text).toList().chunked(9_600).forEach { chunk ->
                webSocket.sendJson("audio_pcm") {
                    put("sr", replySampleRate)
                    put("turn", turn)
                    put("data", Base64.getEncoder().encodeToString(chunk.toByteArray()))
                }
            }
            webSocket.sendJson("reply_text") { put("text", ""); put("done", true) }
            webSocket.sendJson("reply_audio_complete") { put("turn", turn) }
            webSocket.sendJson("listening")
        }
    }

    /**
     * Dictation: context frame, voice_state, voice_message_begin and ready, then raw 16 kHz PCM;
     * the partial and final transcripts tell how long each stretch of speech was.
     */
    private class DictationSocket(
        private val profile: String,
        private val conv: String,
        private val callSessionId: String,
    ) : WebSocketListener() {
        private val ears = Ears()
        private var begun = false
        private var context = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (frame.optString("type")) {
                "session_context_v1" -> {
                    if (!contextMatches(frame, profile, conv, callSessionId)) {
                        webSocket.close(1008, "context mismatch")
                        return
                    }
                    context = true
                    webSocket.sendJson("voice_state") { put("mode", "system"); put("engine", "doubao"); put("has_clone", false) }
                }
                "voice_message_begin" -> if (context) {
                    begun = true
                    webSocket.sendJson("voice_message_ready")
                }
                "voice_message_cancel" -> begun = false
                "ping" -> webSocket.sendJson("pong")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!begun) return
            val frame = uplink(bytes.toByteArray()) ?: return
            val seconds = ears.hear(frame.pcm) { sofar ->
                webSocket.sendJson("asr_partial") { put("text", heardText(sofar)) }
            } ?: return
            webSocket.sendJson("asr") { put("text", heardText(seconds)) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    /**
     * Voice cloning control: on open the account's voice state; set_mode, reset_voice and set_voice
     * change it and answer with status, voice_set and the new state.
     */
    private class ControlSocket(account: BackendState.Account) : WebSocketListener() {
        private val record = voice(account)

        private fun state(): JSONObject.() -> Unit = {
            voiceState(record)(this)
            put("custom", record.mode == "clone")
        }

        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            webSocket.sendJson("voice_state", state())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (frame.optString("type")) {
                "set_mode" -> when (frame.optString("mode")) {
                    "system" -> {
                        val voiceId = frame.optString("voice").trim()
                        if (voiceId.isEmpty()) return webSocket.sendJson("error") { put("msg", "缺少系统音色") }
                        record.mode = "system"
                        record.voiceId = voiceId
                        webSocket.sendJson("voice_state", state())
                    }
                    "clone" -> {
                        if (record.cloneWav == null) return webSocket.sendJson("error") { put("msg", "还没有克隆音色") }
                        record.mode = "clone"
                        webSocket.sendJson("voice_state", state())
                    }
                }
                "reset_voice" -> {
                    record.cloneWav = null
                    record.mode = "system"
                    webSocket.sendJson("status") { put("msg", "克隆音色已删除") }
                    webSocket.sendJson("voice_state", state())
                }
                "set_voice" -> {
                    val wav = runCatching { Base64.getDecoder().decode(frame.optString("data")) }.getOrNull()
                    val seconds = wav?.let(::wavSeconds)
                    when {
                        frame.optString("format") != "audio/wav" || seconds == null ->
                            webSocket.sendJson("error") { put("msg", "音频格式不支持，请重新录制") }
                        seconds < 10.0 -> webSocket.sendJson("error") { put("msg", "录音太短，至少需要 10 秒") }
                        else -> {
                            webSocket.sendJson("status") { put("msg", "正在克隆音色…") }
                            record.cloneWav = wav
                            record.mode = "clone"
                            webSocket.sendJson("voice_set")
                            webSocket.sendJson("voice_state", state())
                        }
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        /** Seconds of 16 kHz mono PCM16 in a WAV clip, or null when it is not one. */
        private fun wavSeconds(wav: ByteArray): Double? {
            if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" || String(wav, 8, 4, Charsets.US_ASCII) != "WAVE") return null
            val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
            if (header.getShort(22).toInt() != 1 || header.getInt(24) != UPLINK_RATE || header.getShort(34).toInt() != 16) return null
            return header.getInt(40) / 2.0 / UPLINK_RATE
        }
    }
}
