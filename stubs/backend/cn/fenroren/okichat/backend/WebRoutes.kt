// Part of the backend stand-in (see BackendStandIn): the Little World's web side. It publishes
// small plain web packages (the hall, a life board, the express tracker, one for each storefront
// capability and each catalogue game) in a manifest
// whose packages it signs with its own Ed25519 key over each package's canonical digest, serves
// their files, proxies a package's HTTP call to the hosts it answers, streams session events,
// and answers telemetry, companion reactions, container AI completion and dialect speech.
package cn.fenroren.okichat.backend

import mockwebserver3.MockResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Publishes a fixed set of small web packages at load time, signs each package's manifest with a
 * key pair made on that load, and serves those manifests and files along with a proxy,
 * session-event streams and fixed replies for telemetry, companion reactions, AI completion and
 * dialect speech.
 */
object WebRoutes : RouteSet {
    /** The key id the stand-in signs with; the app trusts it only where a run says so. */
    const val KEY_ID = "stand-in-web-assets-ed25519"

    /**
     * The key pair is generated anew each time this object is loaded, so a manifest signature
     * verifies only against the publicKey of the same run.
     */
    private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /** The raw 32-byte public key (the last 32 bytes of its X.509 encoding). */
    val publicKey: ByteArray = keyPair.public.encoded.let { it.copyOfRange(it.size - 32, it.size) }

    /**
     * One published release. Its manifest lists each file's digest as published; [files] holds
     * the bytes served now, which a run may change afterwards.
     */
    class WebPackage(
        val packageId: String,
        val displayName: String,
        val version: String,
        val files: MutableMap<String, ByteArray>,
        val storefrontItems: JSONArray = JSONArray(),
        val backendScopes: List<String> = emptyList(),
        val companionOverlay: Boolean = false,
        val minimumClientBuild: Int = 1,
        val uiEntryPath: String = "ui/index.html",
    ) {
        val packageHost = packageId.replace('.', '-')
        val releaseId = "rel-$packageId-$version"
        val published: List<Triple<String, Int, String>> = files.entries.sortedBy { it.key }.map { (path, bytes) -> Triple(path, bytes.size, sha256(bytes)) }

        fun manifest(base: String): JSONObject {
            val canonical = buildString {
                append(packageId).append('\n').append(packageHost).append('\n').append(version).append('\n')
                append(uiEntryPath).append('\n').append(backendScopes.sorted().joinToString(",")).append('\n')
                published.forEach { (path, size, digest) -> append(path).append(' ').append(digest).append(' ').append(size).append('\n') }
            }
            val digest = sha256(canonical.toByteArray())
            val signature = Signature.getInstance("Ed25519").apply {
                initSign(keyPair.private)
                update("OKI-WORLD-PKG-V4:$digest".toByteArray())
            }.sign()
            return JSONObject()
                .put("releaseId", releaseId)
                .put("packageId", packageId)
                .put("packageHost", packageHost)
                .put("packageType", if (packageId.contains(".game.")) "game" else "capability")
                .put("displayName", displayName)
                .put("version", version)
                .put("minimumClientBuild", minimumClientBuild)
                .put("env", "normal")
                .put("sourceKind", "official")
                .put("platform", "android")
                .put("entry", JSONObject().put("uiEntryPath", uiEntryPath).put("hasBrain", false).put("companionOverlay", companionOverlay))
                .put("storefront", JSONObject().put("items", storefrontItems))
                .put("permissions", JSONObject()
                    .put("readCollections", JSONArray()).put("writeCollections", JSONArray())
                    .put("backendScopes", JSONArray(backendScopes)))
                .put("manifestSHA256", digest)
                .put("signature", JSONObject().put("algorithm", "ed25519").put("keyId", KEY_ID)
                    .put("valueBase64", Base64.getEncoder().encodeToString(signature)))
                .put("files", JSONArray(published.map { (path, size, digest) ->
                    JSONObject().put("path", path).put("sizeBytes", size).put("sha256", digest)
                        .put("url", "$base/v1/little-world/web-assets/files/$packageId/$releaseId/$path")
                }))
        }
    }

    /** The published packages by id; a run may publish more or replace one. */
    val packages = ConcurrentHashMap<String, WebPackage>()

    private val telemetry = CopyOnWriteArrayList<JSONObject>()
    private val sessionStreams = ConcurrentHashMap<String, MutableList<LinkedBlockingQueue<String>>>()
    private val proxyClient by lazy { OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).build() }

    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun page(title: String, body: String) =
        "<!doctype html><html lang=\"zh\"><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>".toByteArray()

    private fun item(itemId: String, title: String, shortLabel: String, category: String, showInChatBar: Boolean) =
        JSONObject().put("itemId", itemId).put("title", title).put("shortLabel", shortLabel).put("category", category)
            .put("route", "/$itemId").put("showInChatBar", showInChatBar).put("accentHex", "#FF9500")

    fun publish(pkg: WebPackage) {
        packages[pkg.packageId] = pkg
    }

    init {
        publish(WebPackage("com.oki.world-hall", "小小世界", "1.0.0", mutableMapOf(
            "ui/index.html" to page("小小世界", "<main id=\"hall\"></main><script src=\"hall.js\"></script>"),
            "ui/hall.js" to "window.OkiHall = { ready: true };".toByteArray(),
        )))
        publish(WebPackage("com.oki.cap.life-board", "生活看板", "1.0.0", mutableMapOf(
            "ui/index.html" to page("生活看板", "<main id=\"board\"></main>"),
        ), JSONArray()
            .put(item("travel_packing", "出行助手", "出行", "efficiency", true))
            .put(item("expense_ledger", "随手记账", "记账", "lifestyle", true))
            .put(item("care_reminder", "贴心提醒与纪念日", "提醒", "lifestyle", false)),
            backendScopes = listOf("ai:complete", "dialect:tts")))
        publish(WebPackage("com.oki.cap.express-tracker", "查快递", "1.0.0", mutableMapOf(
            "ui/index.html" to page("查快递", "<main id=\"express\"></main>"),
        ), JSONArray().put(item("express_tracker", "查快递", "快递", "efficiency", true)), backendScopes = listOf("express:bind")))
        publish(WebPackage("com.oki.game.gomoku", "五子棋", "1.0.0", mutableMapOf(
            "ui/index.html" to page("五子棋", "<canvas id=\"board\"></canvas>"),
        ), JSONArray().put(item("game_gomoku", "五子棋", "五子棋", "game", false)), companionOverlay = true))
        // The storefront's capabilities, each in the package the app names for it, and the other catalogue games.
        mapOf(
            "com.oki.cap.kids-academy" to listOf("kids_mandarin", "kids_english", "kids_brain_quest"),
            "com.oki.cap.mijia-iot" to listOf("iot_mijia_home"),
            "com.oki.cap.food-helper" to listOf("what_to_eat"),
            "com.oki.cap.dialect-master" to listOf("dialect_master"),
        ).forEach { (packageId, itemIds) ->
            val capabilities = itemIds.map { id -> SkillRoutes.catalog.first { it.capabilityId == id } }
            val title = capabilities.first().title
            publish(WebPackage(packageId, title, "1.0.0", mutableMapOf("ui/index.html" to page(title, "<main id=\"${itemIds.first()}\"></main>")),
                JSONArray(capabilities.map { item(it.capabilityId, it.title, it.shortLabel, "lifestyle", false) })))
        }
        SkillRoutes.bundledGames.forEach { (itemId, gameId, title) ->
            val packageId = "com.oki.game." + itemId.removePrefix("game_").replace('_', '-')
            if (!packages.containsKey(packageId)) {
                publish(WebPackage(packageId, title, "1.0.0", mutableMapOf("ui/index.html" to page(title, "<main id=\"$gameId\"></main>")),
                    JSONArray().put(item(itemId, title, title, "game", false)), companionOverlay = true))
            }
        }
    }

    /** How many session-event streams the account holds open now. */
    fun sessionStreamCount(accountId: String): Int = sessionStreams[accountId]?.size ?: 0

    /** Hands [event] to the session-event streams open for the account. */
    fun publishSessionEvent(accountId: String, event: JSONObject) {
        sessionStreams[accountId]?.forEach { it.offer("data: $event\n\n") }
    }

    /** A short mono 16 kHz WAV of silence, a tenth of a second per character of [text]. */
    private fun speechWav(text: String): ByteArray {
        // Each character gives 1,600 samples (0.1 s at 16 kHz), with the count clamped to 1–60
        // characters: "你好" gives 3,200 samples, 6,400 data bytes and a 6,444-byte file. Every
        // sample is zero, so this stub returns silence in place of synthesised dialect speech.
        val samples = 1_600 * text.length.coerceIn(1, 60)
        val out = ByteArrayOutputStream()
        fun int(v: Int, bytes: Int) = repeat(bytes) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + samples * 2, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(16_000, 4); int(32_000, 4); int(2, 2); int(16, 2)
        out.write("data".toByteArray()); int(samples * 2, 4); out.write(ByteArray(samples * 2))
        return out.toByteArray()
    }

    override fun register(backend: BackendStandIn) {
        backend.route("GET", "/v1/little-world/web-assets/manifest") { call ->
            if (call.header("x-oki-device-token") != null && call.account == null) return@route unauthorized()
            val base = "https://" + call.request.url.host
            val clientBuild = call.query("clientBuild")?.toIntOrNull() ?: Int.MAX_VALUE
            val env = call.query("env") ?: "normal"
            val published = packages.values.sortedBy { it.packageId }.filter { it.minimumClientBuild <= clientBuild }
            val chatBar = JSONArray()
            published.forEach { pkg ->
                for (i in 0 until pkg.storefrontItems.length()) {
                    val item = pkg.storefrontItems.getJSONObject(i)
                    if (!item.optBoolean("showInChatBar")) continue
                    chatBar.put(JSONObject().put("packageId", pkg.packageId).put("releaseId", pkg.releaseId).put("version", pkg.version)
                        .put("itemId", item.getString("itemId")).put("title", item.getString("title"))
                        .put("shortLabel", item.getString("shortLabel")).put("route", item.getString("route"))
                        .put("accentHex", item.getString("accentHex")))
                }
            }
            val account = call.account
            ok(JSONObject()
                .put("schemaVersion", 1)
                .put("littleWorldContainerEnabled", true)
                .put("executionEnv", env)
                .put("accountRole", if (account != null) "user" else "guest")
                .put("sandboxDeveloperId", "")
                .put("hidePublicOperationalModules", false)
                .put("clientBuild", clientBuild.takeIf { it != Int.MAX_VALUE } ?: JSONObject.NULL)
                .put("packages", JSONArray(published.map { it.manifest(base) }))
                .put("chatBarItems", chatBar))
        }
        backend.route("GET", "/v1/little-world/web-assets/files/([^/]+)/([^/]+)/(.+)") { call ->
            val pkg = packages[call.group(1)]
            val bytes = pkg?.takeIf { it.releaseId == call.group(2) }?.files?.get(call.group(3))
            if (bytes == null) {
                json(404, JSONObject().put("error", "file_not_found"))
            } else {
                MockResponse.Builder().code(200).setHeader("Content-Type", "application/octet-stream")
                    .body(okio.Buffer().write(bytes)).build()
            }
        }
        backend.route("POST", "/v1/little-world/proxy") { call ->
            call.authed { _ ->
                val body = call.json
                val url = body.optString("url").ifBlank { body.optString("targetUrl") }
                val host = runCatching { java.net.URI(url).host }.getOrNull()
                // Only the hosts this stand-in answers are reachable through the proxy.
                if (!url.startsWith("https://") || host !in BackendStandIn.HOSTS) {
                    return@authed json(400, JSONObject().put("error", JSONObject().put("message", "proxy_target_not_allowed")))
                }
                val method = body.optString("method", "GET").uppercase()
                val payload = body.opt("body")?.takeIf { it != JSONObject.NULL }?.toString()
                val request = Request.Builder().url(url)
                    .method(method, payload?.toRequestBody("application/json; charset=utf-8".toMediaType())
                        ?: if (method == "GET" || method == "HEAD") null else "".toRequestBody())
                    .build()
                proxyClient.newCall(request).execute().use { response ->
                    val text = response.body.string()
                    val data: Any = runCatching { JSONObject(text) }.getOrNull() ?: runCatching { JSONArray(text) }.getOrNull() ?: text
                    ok(JSONObject().put("ok", response.isSuccessful).put("status", response.code).put("data", data))
                }
            }
        }
        backend.route("GET", "/v1/little-world/session-events") { call ->
            call.authed { account ->
                val queue = LinkedBlockingQueue<String>()
                queue.offer("data: " + JSONObject().put("type", "connected")
                    .put("conversationId", call.query("conversation_id") ?: JSONObject.NULL)
                    .put("callSessionId", call.query("call_session_id") ?: JSONObject.NULL) + "\n\n")
                MockResponse.Builder().code(200).setHeader("Content-Type", "text/event-stream")
                    .body(PhysicalRoutes.SseBody(sessionStreams.getOrPut(account.accountId) { CopyOnWriteArrayList() }, queue))
                    .build()
            }
        }
        backend.route("POST", "/v1/little-world/telemetry") { call ->
            call.authed { account ->
                val event = call.json
                telemetry += JSONObject(event.toString()).put("accountId", account.accountId)
                ok(JSONObject().put("ok", true).put("received", telemetry.count { it.optString("accountId") == account.accountId }))
            }
        }
        backend.route("POST", "/v1/little-world/companion/react") { call ->
            call.authed { account ->
                val body = call.json
                val react = JSONObject()
                    .put("expression", body.optString("expression", "smile"))
                    .put("sentenceMarker", body.optString("sentenceMarker"))
                    .put("servoMotion", body.optString("servoMotion"))
                val turnEffects = JSONObject().put("character_react", react)
                publishSessionEvent(account.accountId, JSONObject().put("type", "turn_effects").put("turnEffects", turnEffects))
                ok(JSONObject().put("ok", true).put("turnEffects", turnEffects))
            }
        }
        backend.route("POST", "/v1/little-world/container/ai-complete") { call ->
            call.authed { _ ->
                val body = call.json
                val prompt = body.optString("prompt").ifBlank {
                    body.optJSONArray("messages")?.let { messages ->
                        (messages.length() - 1 downTo 0).asSequence().mapNotNull { messages.optJSONObject(it) }
                            .firstOrNull { it.optString("role") == "user" }?.optString("content")
                    }.orEmpty()
                }.trim()
                if (prompt.isEmpty()) return@authed json(400, JSONObject().put("error", JSONObject().put("message", "missing_prompt")))
                val packageId = call.header("x-oki-container-package-id").orEmpty()
                // The completion is always one fixed sentence that quotes the prompt; this stub
                // calls no model.
                ok(JSONObject().put("ok", true).put("packageId", packageId).put("text", "好的，关于「$prompt」，我们一起来看看。"))
            }
        }
        listOf("/v1/little-world/dialect/synthesize", "/v1/little-world/tts/dialect").forEach { path ->
            backend.route("POST", path) { call ->
                call.authed { _ ->
                    val body = call.json
                    val text = body.optString("text").trim()
                    if (text.isEmpty()) return@authed json(400, JSONObject().put("error", JSONObject().put("message", "missing_text")))
                    ok(JSONObject().put("ok", true)
                        .put("dialect", body.optString("dialectCode").ifBlank { body.optString("dialect", "mandarin") })
                        .put("mimeType", "audio/wav")
                        .put("audioBase64", Base64.getEncoder().encodeToString(speechWav(text))))
                }
            }
        }
    }
}
