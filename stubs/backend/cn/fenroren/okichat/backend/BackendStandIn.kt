// Stand-in for OKichat's backend and the public services the app calls (open-meteo, ipwho.is):
// one HTTPS and WebSocket server on this machine answers every placeholder host of the code. It is
// reached through the JVM's hosts file (-Djdk.net.hosts.file) and trusted through the trust store
// (-Djavax.net.ssl.trustStore) that the argLine names; start() writes both. Its state is kept in
// memory and each answer is computed from the request; the route files of each area register
// their endpoints in ROUTE_SETS.
package cn.fenroren.okichat.backend

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ThreadLocalRandom

object BackendStandIn {
    /** Every host name of the code that the app reaches over the network. */
    val HOSTS = listOf(
        "api.service.example", "api-beta.service.example", "api.app.example", "api.companion.example",
        "api.chat-backend.example", "api.chat-service.example", "api.chatservice.example",
        "api.memory-service.example", "api.vendor.example", "api.media-service.example",
        "api.game-host.example", "api.game-catalog.example", "api.express-service.example",
        "api.release-host.example", "www.release-host.example", "api.backend.example", "api.coach.example",
        "api.restore.example", "api.profiles.example", "api.music-service.example", "api.imageworker.example",
        "api.samplevendor.example", "api.sampleapp.example", "api.fixture.example",
        "api-beta.fallback.example", "api-beta.betahost.example", "registry.example", "images.example",
        "app-assets.example", "legacy-assets.example", "voice.service.example", "voice.example",
        "geocoding-api.open-meteo.com", "api.open-meteo.com", "ipwho.is",
        "ha.api.io.mi.com", "account.xiaomi.com",
    )

    /** The area route sets, each registering its endpoints once at start. */
    private val ROUTE_SETS: List<RouteSet> = listOf(
        PhysicalRoutes,
        PushRoutes,
        HomeRoutes,
        AuthRoutes,
        ProfileRoutes,
        AccountRoutes,
        AssetRoutes,
        CreationRoutes,
        ChatRoutes,
        VoiceRoutes,
        WebRoutes,
        SkillRoutes,
        MijiaRoutes,
        WeatherRoutes,
    )

    val state = BackendState()
    private val routes = ArrayList<Route>()
    private var server: MockWebServer? = null

    /** The loopback address the server listens on; random so that runs on one machine do not meet. */
    lateinit var address: InetAddress
        private set

    @Synchronized
    fun start(): BackendStandIn {
        if (server != null) return this
        val random = ThreadLocalRandom.current()
        address = InetAddress.getByAddress(byteArrayOf(127, random.nextInt(1, 255).toByte(), random.nextInt(1, 255).toByte(), random.nextInt(2, 255).toByte()))
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("OKichat stand-in CA").build()
        val leaf = HeldCertificate.Builder().signedBy(root).commonName(HOSTS.first())
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
        writeTrustStore(root)
        writeHostsFile()
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
        ROUTE_SETS.forEach { it.register(this) }
        server = MockWebServer().apply {
            useHttps(serverCertificates.sslSocketFactory())
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
            }
            start(address, 443)
        }
        return this
    }

    /** A handler that answers null passes the request on to the next route of the same path. */
    fun route(method: String, path: String, handler: (Call) -> MockResponse?) {
        routes += Route(method, Regex(path), handler)
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        return try {
            routes.firstNotNullOfOrNull { route ->
                if (route.method != request.method) null
                else route.path.matchEntire(path)?.let { route.handler(Call(request, it, state)) }
            } ?: json(404, JSONObject().put("error", "not_found").put("path", path))
        } catch (failure: Throwable) {
            json(500, JSONObject().put("error", "stand_in_failure").put("message", failure.toString()))
        }
    }

    private fun writeTrustStore(root: HeldCertificate) {
        val path = System.getProperty("javax.net.ssl.trustStore") ?: return
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "").toCharArray()
        val store = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType") ?: KeyStore.getDefaultType())
        store.load(null, null)
        store.setCertificateEntry("okichat-stand-in", root.certificate)
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { store.store(it, password) }
    }

    private fun writeHostsFile() {
        val path = System.getProperty("jdk.net.hosts.file") ?: return
        val ip = address.hostAddress
        val lines = listOf("127.0.0.1 localhost") + HOSTS.map { "$ip $it" }
        File(path).apply { parentFile?.mkdirs() }.writeText(lines.joinToString("\n", postfix = "\n"))
    }

    private class Route(val method: String, val path: Regex, val handler: (Call) -> MockResponse?)
}

fun interface RouteSet {
    fun register(backend: BackendStandIn)
}

/** One request as a route sees it: the path match, the JSON body, and the account its token names. */
class Call(val request: RecordedRequest, val match: MatchResult, val state: BackendState) {
    val body: String get() = request.body?.utf8().orEmpty()
    val json: JSONObject get() = body.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
    fun query(name: String): String? = request.url.queryParameter(name)
    fun header(name: String): String? = request.headers[name]
    fun group(index: Int): String = match.groupValues[index]

    /** The account of the device token the request carries, or null for none or one not issued here. */
    val account: BackendState.Account?
        get() = header("x-oki-device-token")?.let { state.accountForToken(it) }
}

fun json(code: Int, body: Any): MockResponse = MockResponse.Builder()
    .code(code)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .body(body.toString())
    .build()

fun ok(body: JSONObject = JSONObject().put("ok", true)): MockResponse = json(200, body)

fun unauthorized(): MockResponse = json(401, JSONObject().put("error", "device_token_invalid"))

/** Runs [block] with the caller's account, or answers 401 when its token was not issued here. */
fun Call.authed(block: (BackendState.Account) -> MockResponse): MockResponse = account?.let(block) ?: unauthorized()

fun jsonArray(items: Iterable<Any>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
