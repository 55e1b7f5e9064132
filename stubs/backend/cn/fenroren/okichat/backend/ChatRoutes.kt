// Part of the backend stand-in (see BackendStandIn): the chat area's endpoints. Chat turns with the
// SSE stream and their capability actions (each turn and picture counted against the day's quota),
// prewarm and a recall's held reply; the conversation log and its pages; uploads with their
// presigned PUT; the image worker; music jobs; documents; notebook events; portrait and memories;
// the voice-message socket. No model is rebuilt: replies, pictures, tunes and transcripts are made
// from what each request carries.
package cn.fenroren.okichat.backend

import mockwebserver3.MockResponse
import mockwebserver3.MockResponseBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.BufferedSink
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

object ChatRoutes : RouteSet {
    private const val CHAT_API = "2026-05-09.chat.v1"
    private const val UPLOAD_API = "2026-05-09.upload.v1"
    private const val IMAGE_API = "2026-05-10.image_worker.v0"
    private const val MEDIA_HOST = "https://api.media-service.example"
    private const val MAX_UPLOAD_BYTES = 20 * 1024 * 1024
    private val UPLOAD_TYPES = setOf(
        "image/jpeg", "image/png", "image/webp", "image/heic", "audio/wav", "audio/mpeg", "audio/mp4",
        "text/plain", "text/markdown", "application/json", "application/pdf",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    )
    private val MUSIC_PIPELINES = setOf("vocal_song", "instrumental_music", "environment_sfx", "animal_sfx")

    /** One account's chat records: conversations by id, and per profile notebook, portrait, memories. */
    class Records {
        val conversations = ConcurrentHashMap<String, Conversation>()
        val events = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()
        val portraits = ConcurrentHashMap<String, JSONObject>()
        val memories = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()
        val pendingRecalls = ConcurrentHashMap<String, String>()
        val repliesByIdempotencyKey = ConcurrentHashMap<String, JSONObject>()
    }

    /** A conversation's canonical messages, each with its sequence (1, 2, 3, ...). */
    class Conversation(val id: String) {
        val messages = CopyOnWriteArrayList<JSONObject>()

        fun append(senderRole: String, text: String, clientMessageId: String?, surface: String): JSONObject = synchronized(messages) {
            val sequence = messages.size + 1
            val message = JSONObject()
                .put("id", "msg_" + hex(UUID.randomUUID().toString()).take(16))
                .put("senderRole", senderRole)
                .put("sequence", sequence)
                .put("createdAt", Instant.now().plusMillis(sequence.toLong()).toString())
                .put("payload", JSONObject().put("kind", "text").put("text", text))
                .put("attachments", JSONArray())
                .put("sourceSurface", surface)
            clientMessageId?.let { message.put("clientMessageId", it) }
            messages += message
            message
        }
    }

    class Upload(val accountId: String, val uploadId: String, val init: JSONObject, val conversationId: String, val objectKey: String)
    class StoredObject(val bytes: ByteArray, val mimeType: String)
    class Job(val accountId: String, val id: String, val request: JSONObject, val readyAtMillis: Long)

    private val uploads = ConcurrentHashMap<String, Upload>()
    private val objects = ConcurrentHashMap<String, StoredObject>()
    private val imageJobs = ConcurrentHashMap<String, Job>()
    private val musicJobs = ConcurrentHashMap<String, Job>()
    private val outages = ConcurrentHashMap<String, AtomicInteger>()

    /** Makes the next [count] requests to [path] answer 503, as a server that is briefly down would. */
    fun failNext(path: String, count: Int) {
        outages[path] = AtomicInteger(count)
    }

    fun records(account: BackendState.Account): Records = account.records.getOrPut("chat") { Records() } as Records

    fun conversation(account: BackendState.Account, conversationId: String): Conversation =
        records(account).conversations.getOrPut(conversationId) { Conversation(conversationId) }

    override fun register(backend: BackendStandIn) {
        backend.route("POST", "/v1/chat") { call -> outage(call) ?: call.authed { account -> chat(call, account) } }
        backend.route("POST", "/v1/chat/prewarm") { call -> call.authed { ok(JSONObject().put("prewarmed", true)) } }
        backend.route("GET", "/v1/oki/pending-recall-reply") { call ->
            call.authed { account ->
                val after = call.query("after_server_message_id").orEmpty()
                val reply = records(account).pendingRecalls.remove(after)
                ok(JSONObject().apply { reply?.let { put("reply", JSONObject().put("text", it)) } })
            }
        }
        backend.route("GET", "(?:/v1)?/conversations/([^/]+)/messages") { call ->
            call.authed { account -> page(call, records(account).conversations[call.group(1)]) }
        }
        backend.route("POST", "/v1/uploads/init") { call -> outage(call) ?: call.authed { account -> uploadInit(call, account) } }
        backend.route("PUT", "/v1/uploads/objects/([0-9a-f]+)") { call -> uploadPut(call) }
        backend.route("POST", "/v1/uploads/complete") { call -> call.authed { account -> uploadComplete(call, account) } }
        backend.route("GET", "/v1/objects/(.+)") { call ->
            val stored = objects[call.group(1)]
            if (stored == null || call.query("sig") != signature(call.group(1))) json(404, error("OBJECT_NOT_FOUND"))
            else MockResponse.Builder().code(200).setHeader("Content-Type", stored.mimeType)
                .body(okio.Buffer().write(stored.bytes)).build()
        }
        backend.route("POST", "/v1/image-worker/submit") { call -> call.authed { account -> submit(call, account, imageJobs, "img") } }
        backend.route("GET", "/v1/image-worker/jobs/([^/]+)") { call -> call.authed { account -> imageJob(call, account) } }
        backend.route("POST", "/v1/music/jobs") { call -> outage(call) ?: call.authed { account -> submit(call, account, musicJobs, "mus") } }
        backend.route("GET", "/v1/music/jobs/([^/]+)") { call -> call.authed { account -> musicJob(call, account) } }
        backend.route("POST", "/v1/documents/extract") { call -> call.authed { documentExtract(call) } }
        backend.route("POST", "/v1/documents/write") { call -> call.authed { documentWrite(call) } }
        backend.route("GET", "/v1/oki/notebook/events") { call ->
            call.authed { account -> ok(JSONObject().put("events", JSONArray(events(call, account)))) }
        }
        backend.route("POST", "/v1/oki/notebook/events") { call -> call.authed { account -> addEvent(call, account) } }
        backend.route("POST", "/v1/oki/notebook/events/delete") { call ->
            call.authed { account ->
                val id = call.json.optString("id")
                ok(JSONObject().put("deleted", events(call, account).removeIf { it.getString("id") == id }))
            }
        }
        backend.route("GET", "/v1/oki/portrait") { call -> call.authed { account -> portrait(call, account) } }
        backend.route("POST", "/v1/oki/portrait") { call ->
            call.authed { account ->
                records(account).portraits[profileOf(call)] = JSONObject()
                    .put("content", call.json.optString("content")).put("updatedAt", Instant.now().toString())
                ok()
            }
        }
        backend.route("POST", "/v1/oki/portrait/clear") { call ->
            call.authed { account -> records(account).portraits.remove(profileOf(call)); ok() }
        }
        backend.route("GET", "/v1/oki/memories") { call ->
            call.authed { account -> ok(JSONObject().put("memories", JSONArray(memories(call, account)))) }
        }
        backend.route("POST", "/v1/oki/memories/forget") { call ->
            call.authed { account ->
                val id = call.json.optString("id")
                ok(JSONObject().put("deleted", if (memories(call, account).removeIf { it.getString("id") == id }) 1 else 0))
            }
        }
        backend.route("GET", "/ws") { call ->
            if (call.header("x-oki-voice-purpose") != "voice_message") null
            else call.authed { account -> MockResponse.Builder().webSocketUpgrade(VoiceMessageSocket(account)).build() }
        }
    }

    fun outage(call: Call): MockResponse? {
        val left = outages[call.request.url.encodedPath] ?: return null
        return if (left.getAndDecrement() > 0) json(503, error("SERVICE_UNAVAILABLE")) else null
    }

    // ---- Chat ----

    /** The user's own words: the request's input without its first line, the "【用户原话】" label. */
    private fun userText(request: JSONObject): String =
        request.optString("input").substringAfter('\n').trim()

    /** The reply is made from the user's words: two short lines, which the app shows as two bubbles. */
    private fun replyText(userText: String): String =
        "我在听。\n你说的是：「${userText.take(60)}」"

    private fun chat(call: Call, account: BackendState.Account): MockResponse {
        if (call.query("prewarm") == "1") return ok(JSONObject().put("prewarmed", true))
        val request = call.json
        val text = userText(request)
        if (request.optString("apiVersion") != CHAT_API || text.isEmpty()) return json(400, error("CHAT_REQUEST_INVALID"))
        val records = records(account)
        val key = call.header("X-Idempotency-Key")
        // A retried request carries the key of its first attempt and gets the same answer.
        val envelope = key?.let { records.repliesByIdempotencyKey[it] } ?: run {
            // Each of the person's turns spends a text round of the day; none is left past the limit.
            if (request.optString("runtime_mode") != "text_internal_generation" && !AccountRoutes.spend(account, "text_chat_rounds")) {
                return json(429, error("TEXT_QUOTA_EXCEEDED"))
            }
            envelope(request, account, text).also { made -> key?.let { records.repliesByIdempotencyKey[it] = made } }
        }
        if (call.query("stream") != "1") return ok(envelope)
        val reply = envelope.getJSONObject("message").getString("text")
        val frames = reply.chunked(4).map { JSONObject().put("delta", it).toString() } +
            JSONObject(envelope.toString()).put("done", true).toString()
        return MockResponse.Builder().code(200)
            .setHeader("Content-Type", "text/event-stream; charset=utf-8")
            .body(SseBody(frames))
            .build()
    }

    private fun envelope(request: JSONObject, account: BackendState.Account, text: String): JSONObject {
        val conversation = conversation(account, request.optString("conversationID"))
        // An internal generation's input is the app's instruction, not the person's words: only
        // Oki's line, made from what the person last said, is logged.
        val internal = request.optString("runtime_mode") == "text_internal_generation"
        if (!internal) conversation.append("user", text, request.optString("clientMessageID").ifEmpty { null }, "chat")
        val capability = request.optString("active_capability")
        val fields = request.optJSONObject("creation_fields") ?: JSONObject()
        val zone = runCatching { ZoneId.of(request.optString("timezone")) }.getOrDefault(ZoneId.systemDefault())
        val actions = if (internal) emptyList() else actionsFor(text, "act_" + hex(text + System.nanoTime()).take(12), capability, fields, zone)
        val profileId = request.optString("profile_id")
        // A question about something said before is held while the memories are looked through.
        val recall = !internal && "还记得" in text
        val reply = when {
            internal -> {
                val history = request.optJSONArray("history") ?: JSONArray()
                val lastUserLine = (history.length() - 1 downTo 0).map(history::getJSONObject)
                    .firstOrNull { it.optString("sender") == "user" }?.optString("text").orEmpty()
                "刚才说到「${lastUserLine.take(20)}」，后来怎么样了？"
            }
            recall -> "让我想想……"
            capability == "weather" -> fields.optString("location").ifBlank { text }.let { place -> WeatherRoutes.report(place) ?: "没有查到「$place」的天气。" }
            else -> replyFor(actions, text)
        }
        val stored = conversation.append("oki", reply, null, "chat")
        // A profile whose memory consent is off writes no memory.
        val memoryEnabled = request.optJSONObject("persona_context")?.optBoolean("memoryEnabled", true) != false
        if (recall) records(account).pendingRecalls[stored.getString("id")] = recalled(account, profileId, text)
        if (!internal && memoryEnabled) remember(account, profileId, text)
        return JSONObject()
            .put("apiVersion", CHAT_API)
            .put("message", JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("sender", "oki")
                .put("text", reply)
                .put("timestamp", Instant.now().toString())
                .put("attachments", JSONArray()))
            .put("serverMessageID", stored.getString("id"))
            .put("recallPending", recall)
            .put("capabilityActions", JSONArray(actions))
            .put("rest_state", AccountRoutes.restState(account))
    }

    /** The held reply: the memory of this profile that shares the most words with the question. */
    private fun recalled(account: BackendState.Account, profileId: String, text: String): String {
        val asked = text.substringAfter("还记得").trim('我', '吗', '？', '?', ' ')
        val memory = records(account).memories[profileId].orEmpty()
            .map { it.getString("topic") }
            .maxByOrNull { topic -> asked.windowed(2).count(topic::contains) }
            ?.takeIf { topic -> asked.windowed(2).any(topic::contains) }
        return if (memory != null) "想起来了，那次你对我说：「$memory」" else "我翻了翻我们聊过的，没找到「$asked」这件事，再跟我说说？"
    }

    /** Oki's words for a turn: a reminder it set is confirmed, anything else is answered from the words. */
    fun replyFor(actions: List<JSONObject>, text: String): String =
        actions.firstOrNull { it.getString("type") == "reminder.set" }
            ?.let { "好的，${it.getString("at_text")}提醒你${it.getString("title")}。" }
            ?: replyText(text)

    /**
     * The capability actions a turn asks for. The composer's creation mode ([capability], with the
     * form's [fields]) decides first; otherwise the words, the way the app's own phrases put them: a
     * reminder at a time, a picture to draw or a selfie, a song (its lyrics first when asked to see
     * them) or a sound, a document to write.
     */
    fun actionsFor(text: String, id: String, capability: String = "", fields: JSONObject = JSONObject(), zone: ZoneId = ZoneId.systemDefault()): List<JSONObject> {
        fun action(type: String) = JSONObject().put("type", type).put("action_id", id)
        val content = fields.optString("content").ifBlank { text }
        val song = "歌" in text || "音乐" in text
        return listOfNotNull(when {
            capability == "drawing" -> action("create_image.generate").put("prompt", content)
            capability == "photo_studio" -> action("oki_selfie.capture").apply { fields.optString("content").takeIf(String::isNotBlank)?.let { put("scene", it) } }
            capability == "music" -> action("music.generate").put("pipeline", fields.optString("music_pipeline").ifBlank { "vocal_song" })
                .put("brief", content).put("title", content.take(12)).put("duration_seconds", 4)
                .apply { fields.optString("music_gender").takeIf(String::isNotBlank)?.let { put("oki_gender", it) } }
            // The other modes (weather, web search) are answered in words.
            capability.isNotBlank() -> null
            "提醒我" in text -> reminder(text, zone)?.put("action_id", id)
            "画" in text || "图片" in text -> action("create_image.generate").put("prompt", text)
            "自拍" in text -> action("oki_selfie.capture")
            "音效" in text -> action("music.generate").put("pipeline", "environment_sfx").put("brief", text).put("duration_seconds", 3)
            song && "歌词" in text && ("先" in text || "看" in text) -> {
                val theme = Regex("关于(.+?)的").find(text)?.groupValues?.get(1) ?: text.substringBefore('，').take(12)
                action("music.lyrics_review").put("title", theme)
                    .put("brief", "《$theme》\n主歌：把${theme}轻轻写进今天\n副歌：${theme}，${theme}，唱给你听")
            }
            song -> action("music.generate").put("pipeline", "instrumental_music").put("brief", text).put("title", text.take(12)).put("duration_seconds", 4)
            "文档" in text -> action("write_doc.generate").put("instruction", text)
            else -> null
        })
    }

    /**
     * The reminder "提醒我" asks for, with its time in [zone]: N 分钟/小时后, or [今天|明天|后天][早上…晚上]H点[半|M分]
     * (the next such time when no day is named). Null without a time or a thing to be reminded of.
     */
    private fun reminder(text: String, zone: ZoneId): JSONObject? {
        val now = ZonedDateTime.now(zone)
        val relative = Regex("(\\d+)\\s*(分钟|个?小时)后").find(text)
        val clock = Regex("(今天|明天|后天)?(早上|上午|中午|下午|晚上)?(\\d{1,2})[点:：](半|(\\d{1,2})分?)?").find(text)
        val at = when {
            relative != null -> now.plusMinutes(relative.groupValues[1].toLong() * if (relative.groupValues[2] == "分钟") 1 else 60)
            clock != null -> {
                val (day, period, hour, half, minute) = clock.destructured
                val hour24 = hour.toInt() % 24 + if (period in setOf("下午", "晚上") && hour.toInt() < 12) 12 else 0
                val time = now.toLocalDate().plusDays(listOf("今天", "明天", "后天").indexOf(day).coerceAtLeast(0).toLong())
                    .atTime(hour24 % 24, if (half == "半") 30 else minute.toIntOrNull()?.coerceAtMost(59) ?: 0).atZone(zone)
                if (day.isEmpty() && !time.isAfter(now)) time.plusDays(1) else time
            }
            else -> return null
        }
        val phrase = (relative ?: clock)!!.value
        val title = text.replace(phrase, "").substringAfter("提醒我").trim().trim('。', '！', '!', '，', ',')
        if (title.isEmpty()) return null
        return JSONObject().put("type", "reminder.set").put("title", title).put("at_text", phrase)
            .put("resolve_at", at.toEpochSecond()).put("mode", "notification")
    }

    /** Writes SSE frames one by one with a short pause, so the client reads them as they come. */
    private class SseBody(private val frames: List<String>) : MockResponseBody {
        override val contentLength: Long = -1L
        override fun writeTo(sink: BufferedSink) {
            frames.forEach { frame ->
                sink.writeUtf8("data: ").writeUtf8(frame).writeUtf8("\n\n")
                sink.flush()
                Thread.sleep(15)
            }
        }
    }

    private fun page(call: Call, conversation: Conversation?): MockResponse {
        // A conversation nobody wrote to yet reads as an empty one.
        val log = conversation?.messages?.toList().orEmpty()
        val limit = call.query("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val after = call.query("afterSequence")?.toIntOrNull()
        val before = call.query("beforeSequence")?.toIntOrNull()
        val page = when {
            after != null -> log.filter { it.getInt("sequence") > after }.take(limit)
            before != null -> log.filter { it.getInt("sequence") < before }.takeLast(limit)
            else -> log.takeLast(limit)
        }
        val first = page.firstOrNull()?.getInt("sequence")
        val last = page.lastOrNull()?.getInt("sequence")
        val older = first != null && first > 1
        val newer = last != null && last < log.size
        return ok(JSONObject().put("payload", JSONObject()
            .put("messages", JSONArray(page))
            .put("hasMore", if (after != null) newer else older)
            .put("hasMoreOlder", older)
            .put("nextBeforeSequence", first ?: JSONObject.NULL)
            .put("nextAfterSequence", last ?: after ?: JSONObject.NULL)
            .put("latestSequence", log.size)))
    }

    // ---- Uploads ----

    /** The canonical id the media service files a conversation under. */
    private fun canonicalConversation(accountId: String, conversationId: String): String =
        if (Regex("^conversation_(?:scope_)?[0-9a-f]{32}$").matches(conversationId)) conversationId
        else "conversation_" + hex("$accountId|$conversationId").take(32)

    private fun signature(objectKey: String): String = hex("object|$objectKey|" + BackendStandIn.address.hostAddress).take(24)

    private fun objectUrl(objectKey: String) = "$MEDIA_HOST/v1/objects/$objectKey?sig=${signature(objectKey)}"

    private fun uploadInit(call: Call, account: BackendState.Account): MockResponse {
        val init = call.json
        val mimeType = init.optString("mimeType")
        val byteSize = init.optInt("byteSize", -1)
        if (init.optString("apiVersion") != UPLOAD_API || init.optString("assetID").isBlank()) {
            return json(400, error("MEDIA_UPLOAD_INIT_REJECTED"))
        }
        if (mimeType !in UPLOAD_TYPES) return json(415, error("MEDIA_UPLOAD_TYPE_UNSUPPORTED"))
        if (byteSize !in 1..MAX_UPLOAD_BYTES) return json(413, error("MEDIA_UPLOAD_TOO_LARGE"))
        val conversationId = canonicalConversation(account.accountId, init.optString("conversationID"))
        val uploadId = hex(UUID.randomUUID().toString()).take(24)
        val objectKey = "${account.accountId.lowercase()}/$conversationId/${init.getString("assetID")}"
        uploads[uploadId] = Upload(account.accountId, uploadId, init, conversationId, objectKey)
        return ok(JSONObject()
            .put("apiVersion", UPLOAD_API)
            .put("conversationID", conversationId)
            .put("assetID", init.getString("assetID"))
            .put("remoteObjectKey", objectKey)
            .put("uploadURL", "$MEDIA_HOST/v1/uploads/objects/$uploadId")
            .put("uploadMethod", "PUT")
            .put("requiredHeaders", JSONObject().put("Content-Type", mimeType))
            .put("maxByteSize", MAX_UPLOAD_BYTES))
    }

    /** The presigned PUT: the upload id in the path is the grant, so no device token is needed. */
    private fun uploadPut(call: Call): MockResponse {
        val upload = uploads[call.group(1)] ?: return json(403, error("UPLOAD_URL_EXPIRED"))
        val bytes = call.request.body?.toByteArray() ?: ByteArray(0)
        if (bytes.size != upload.init.optInt("byteSize")) return json(400, error("UPLOAD_SIZE_MISMATCH"))
        objects[upload.objectKey] = StoredObject(bytes, upload.init.optString("mimeType"))
        return MockResponse.Builder().code(200).build()
    }

    private fun uploadComplete(call: Call, account: BackendState.Account): MockResponse {
        val request = call.json
        val upload = uploads[request.optString("uploadID")]?.takeIf { it.accountId == account.accountId }
            ?: return json(404, error("MEDIA_UPLOAD_NOT_FOUND"))
        val stored = objects[upload.objectKey] ?: return json(409, error("MEDIA_UPLOAD_OBJECT_MISSING"))
        if (sha256(stored.bytes) != upload.init.optString("sha256").lowercase()) {
            return json(422, error("MEDIA_UPLOAD_CHECKSUM_MISMATCH"))
        }
        val init = upload.init
        val attachment = JSONObject()
            .put("assetID", init.getString("assetID"))
            .put("kind", init.optString("kind"))
            .put("mimeType", init.optString("mimeType"))
            .put("byteSize", stored.bytes.size)
            .put("sha256", sha256(stored.bytes))
            .put("remoteObjectKey", upload.objectKey)
            .put("remoteURL", objectUrl(upload.objectKey))
            .put("uploadStatus", "uploaded")
        listOf("width", "height", "durationSeconds", "source").forEach { key -> if (init.has(key)) attachment.put(key, init.get(key)) }
        return ok(JSONObject().put("apiVersion", UPLOAD_API).put("conversationID", upload.conversationId).put("attachment", attachment))
    }

    /** Keeps made media like an upload, so it is fetched by the same signed object URL. */
    private fun storeMade(accountId: String, name: String, bytes: ByteArray, mimeType: String): String {
        val objectKey = "${accountId.lowercase()}/made/$name"
        objects[objectKey] = StoredObject(bytes, mimeType)
        return objectKey
    }

    // ---- Image worker and music jobs ----

    private fun submit(call: Call, account: BackendState.Account, jobs: MutableMap<String, Job>, prefix: String): MockResponse {
        val request = call.json
        if (prefix == "img" && !AccountRoutes.spend(account, "image_generation_count")) return json(429, error("IMAGE_QUOTA_EXCEEDED"))
        val id = "${prefix}_" + hex(UUID.randomUUID().toString()).take(20)
        // A job takes a little while, as a real one does; polls before then see it running.
        jobs[id] = Job(account.accountId, id, request, System.currentTimeMillis() + 300)
        return if (prefix == "img") ok(JSONObject().put("jobId", id))
        else ok(JSONObject().put("job", JSONObject().put("jobID", id).put("status", "queued")))
    }

    private fun imageJob(call: Call, account: BackendState.Account): MockResponse {
        val job = imageJobs[call.group(1)]?.takeIf { it.accountId == account.accountId }
            ?: return json(404, error("IMAGE_JOB_NOT_FOUND"))
        if (System.currentTimeMillis() < job.readyAtMillis) return ok(JSONObject().put("status", "running"))
        val prompt = job.request.optString("userText")
        val png = picture(prompt)
        val assetId = "img-" + job.id.removePrefix("img_")
        val objectKey = storeMade(account.accountId, "$assetId.png", png, "image/png")
        return ok(JSONObject().put("status", "done").put("result", JSONObject()
            .put("apiVersion", IMAGE_API)
            .put("status", "success")
            .put("messageText", "画好了：${prompt.take(40)}")
            .put("imageAttachment", JSONObject()
                .put("assetID", assetId)
                .put("kind", "image")
                .put("mimeType", "image/png")
                .put("byteSize", png.size)
                .put("sha256", sha256(png))
                .put("width", 180)
                .put("height", 320)
                .put("remoteObjectKey", objectKey)
                .put("remoteURL", objectUrl(objectKey))
                .put("uploadStatus", "uploaded")
                .put("source", "image_worker")
                .put("aiGenerated", true))))
    }

    /** A 180×320 PNG in one colour taken from the prompt, with a lighter band, so prompts tell apart. */
    private fun picture(prompt: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256").digest(prompt.toByteArray())
        val colour = Color(digest[0].toInt() and 0xff, digest[1].toInt() and 0xff, digest[2].toInt() and 0xff)
        val image = BufferedImage(180, 320, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = colour
        graphics.fillRect(0, 0, 180, 320)
        graphics.color = colour.brighter()
        graphics.fillRect(0, 120, 180, 80)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun musicJob(call: Call, account: BackendState.Account): MockResponse {
        val job = musicJobs[call.group(1)]?.takeIf { it.accountId == account.accountId }
            ?: return json(404, error("MUSIC_JOB_NOT_FOUND"))
        val action = job.request.optJSONObject("action") ?: JSONObject()
        val base = JSONObject().put("jobID", job.id)
        if (System.currentTimeMillis() < job.readyAtMillis) return ok(JSONObject().put("job", base.put("status", "running")))
        val pipeline = action.optString("pipeline")
        if (pipeline !in MUSIC_PIPELINES) {
            return ok(JSONObject().put("job", base.put("status", "failed").put("error", "不支持的制作方式：$pipeline")))
        }
        val seconds = action.optDouble("duration_seconds", 4.0).coerceIn(0.5, 30.0)
        val wav = tune(action.optString("brief"), seconds)
        val objectKey = storeMade(account.accountId, "${job.id}.wav", wav, "audio/wav")
        return ok(JSONObject().put("job", base.put("status", "completed")
            .put("title", action.optString("title"))
            .put("pipeline", pipeline)
            .put("attachment", JSONObject()
                .put("assetID", "music-" + job.id.removePrefix("mus_"))
                .put("mimeType", "audio/wav")
                .put("remoteObjectKey", objectKey)
                .put("remoteURL", objectUrl(objectKey))
                .put("sha256", sha256(wav))
                .put("byteSize", wav.size)
                .put("durationSeconds", seconds))))
    }

    /** A WAV of [seconds] at 24 kHz: a sine whose pitch is taken from the brief. */
    private fun tune(brief: String, seconds: Double, sampleRate: Int = 24_000): ByteArray {
        val pitch = 220.0 + (brief.hashCode().toLong() and 0x1ff)
        val samples = (seconds * sampleRate).toInt()
        val pcm = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val value = (sin(2 * PI * pitch * i / sampleRate) * 6000).toInt()
            pcm[2 * i] = value.toByte()
            pcm[2 * i + 1] = (value shr 8).toByte()
        }
        return wav(pcm, sampleRate)
    }

    private fun wav(pcm: ByteArray, sampleRate: Int): ByteArray {
        val out = ByteArrayOutputStream()
        fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        out.write("RIFF".toByteArray()); int(36 + pcm.size); out.write("WAVEfmt ".toByteArray())
        int(16); short(1); short(1); int(sampleRate); int(sampleRate * 2); short(2); short(16)
        out.write("data".toByteArray()); int(pcm.size); out.write(pcm)
        return out.toByteArray()
    }

    // ---- Documents ----

    private fun documentExtract(call: Call): MockResponse {
        val request = call.json
        val stored = objects[request.optString("remoteObjectKey")]
            ?: return ok(JSONObject().put("payload", JSONObject().put("status", "failed").put("reason", "DOCUMENT_OBJECT_MISSING")))
        val text = stored.bytes.toString(Charsets.UTF_8).trim()
        if (stored.mimeType !in setOf("text/plain", "text/markdown", "application/json") || text.isEmpty()) {
            return ok(JSONObject().put("payload", JSONObject().put("status", "failed").put("reason", "DOCUMENT_TEXT_UNREADABLE")))
        }
        val answer = "这份文件共 ${text.length} 个字，开头是：「${text.take(40)}」。\n（${request.optString("instruction")}）"
        return ok(JSONObject().put("payload", JSONObject().put("status", "success").put("answer", answer)))
    }

    private fun documentWrite(call: Call): MockResponse {
        val request = call.json
        val instruction = request.optString("instruction").trim()
        if (instruction.isEmpty()) return json(400, error("DOCUMENT_WRITE_INSTRUCTION_EMPTY"))
        val title = instruction.take(16)
        val source = request.optString("sourceContext").trim()
        val content = buildString {
            append("# ").append(title).append("\n\n")
            append("## 要求\n\n").append(instruction).append("\n")
            if (source.isNotEmpty()) append("\n## 依据\n\n").append(source).append("\n")
        }
        return ok(JSONObject().put("payload", JSONObject().put("status", "success").put("title", title).put("content", content)))
    }

    // ---- Notebook, portrait and memories ----

    private fun profileOf(call: Call): String = call.header("x-oki-profile-id").orEmpty()

    private fun events(call: Call, account: BackendState.Account) =
        records(account).events.getOrPut(profileOf(call)) { CopyOnWriteArrayList() }

    private fun addEvent(call: Call, account: BackendState.Account): MockResponse {
        val content = call.json.optString("content").trim()
        if (content.isEmpty()) return json(400, error("NOTEBOOK_EVENT_EMPTY"))
        val events = events(call, account)
        // The same words make the same event id, so adding them again keeps one event.
        val id = "event_" + sha256("${profileOf(call)}|$content").take(32)
        events.firstOrNull { it.getString("id") == id }?.let { return ok(JSONObject().put("saved", true).put("event", it)) }
        if (events.size >= 30) return ok(JSONObject().put("saved", false).put("reason", "NOTEBOOK_EVENT_LIMIT"))
        val event = JSONObject().put("id", id).put("content", content).put("source", "user_explicit")
            .put("createdAt", Instant.now().toString())
        events += event
        return ok(JSONObject().put("saved", true).put("event", event))
    }

    private fun portrait(call: Call, account: BackendState.Account): MockResponse {
        val records = records(account)
        val portrait = records.portraits[profileOf(call)]
        // The topic is the latest thing the user said to this profile, as the chat log has it.
        val topic = records.memories[profileOf(call)]?.lastOrNull()
        val body = JSONObject()
        if (portrait != null || topic != null) {
            body.put("portrait", JSONObject(portrait?.toString() ?: "{}").apply {
                if (!has("content")) put("content", "")
                topic?.let { put("conversationTopic", JSONObject().put("content", it.getString("topic")).put("updatedAt", it.getString("updatedAt"))) }
            })
        }
        return ok(body)
    }

    private fun memories(call: Call, account: BackendState.Account) =
        records(account).memories.getOrPut(profileOf(call)) { CopyOnWriteArrayList() }

    /** Each chat turn leaves a story the role keeps of it. */
    private fun remember(account: BackendState.Account, profileId: String, text: String) {
        if (profileId.isBlank()) return
        records(account).memories.getOrPut(profileId) { CopyOnWriteArrayList() } += JSONObject()
            .put("id", "mem_" + hex(UUID.randomUUID().toString()).take(16))
            .put("kind", "role_story")
            .put("summary", "那次你对我说：「${text.take(40)}」")
            .put("topic", text.take(40))
            .put("updatedAt", Instant.now().toString())
    }

    // ---- Voice messages ----

    /**
     * One hold-to-talk turn: context frame, voice_state, mode and begin, ready, 16 kHz PCM, commit;
     * then the transcript, the reply text and the reply audio. No recogniser is rebuilt: the
     * transcript tells how long the speech was.
     */
    private class VoiceMessageSocket(private val account: BackendState.Account) : WebSocketListener() {
        private val pcm = ByteArrayOutputStream()
        private var contextFrame: JSONObject? = null
        private var begun = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (frame.optString("type")) {
                "session_context_v1" -> {
                    contextFrame = frame
                    webSocket.send(JSONObject().put("type", "voice_state").put("mode", "system").put("engine", "doubao")
                        .put("has_clone", false).put("voice", "").toString())
                }
                "voice_message_begin" -> {
                    begun = true
                    pcm.reset()
                    webSocket.send(JSONObject().put("type", "voice_message_ready").toString())
                }
                "voice_message_cancel" -> begun = false
                "voice_message_commit" -> if (begun) answer(webSocket)
                "ping" -> webSocket.send(JSONObject().put("type", "pong").toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (begun) synchronized(pcm) { pcm.write(bytes.toByteArray()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun answer(webSocket: WebSocket) {
            begun = false
            val received = synchronized(pcm) { pcm.size() }
            val seconds = received / 32_000.0
            if (received < 3_200) {
                webSocket.send(JSONObject().put("type", "voice_message_error").put("code", "empty_transcript").toString())
                return
            }
            val spoken = "一段 %.1f 秒的语音".format(seconds)
            val reply = "我听到了你说的${spoken}。"
            webSocket.send(JSONObject().put("type", "asr").put("text", spoken).toString())
            webSocket.send(JSONObject().put("type", "reply_text").put("text", reply).put("done", false).toString())
            val tone = tune(spoken, 1.0).copyOfRange(44, 44 + 48_000)
            tone.toList().chunked(9_600).forEach { chunk ->
                webSocket.send(JSONObject().put("type", "audio_pcm").put("sr", 24_000).put("turn", 1)
                    .put("data", Base64.getEncoder().encodeToString(chunk.toByteArray())).toString())
            }
            webSocket.send(JSONObject().put("type", "reply_text").put("text", "").put("done", true).toString())
            contextFrame?.optString("conv")?.takeIf { it.isNotBlank() }?.let { conversationId ->
                val conversation = conversation(account, conversationId)
                conversation.append("user", spoken, null, "voice_message")
                conversation.append("oki", reply, null, "voice_message")
            }
        }
    }

    // ---- Helpers ----

    private fun error(code: String) = JSONObject().put("error", JSONObject().put("code", code))

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun sha256(text: String): String = sha256(text.toByteArray())

    private fun hex(text: String): String = sha256(text)
}
