package cn.fenroren.okichat.android

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.WebRoutes
import cn.fenroren.okichat.start.ComposeScreen
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidLittleWorldHubScreenTest {
    private lateinit var screen: ComposeScreen
    private lateinit var hallView: WebView
    private lateinit var bridge: AndroidWorldWebBridge
    private lateinit var accountId: String

    /** Signs a device in at the stand-in, installs the signed packages and opens the hub. */
    private fun openHub() {
        BackendStandIn.start()
        val app = RuntimeEnvironment.getApplication()
        val persistence = AndroidDeviceAuthPersistence(app)
        val account = BackendStandIn.state.newAccount()
        accountId = account.accountId
        val token = BackendStandIn.state.issueToken(account, persistence.ensureDeviceId()!!, "Robolectric")
        persistence.persistIssuedIdentity(IssuedDeviceIdentity(token, "credential", account.accountId, System.currentTimeMillis() / 1000.0 + 3_600))
        AndroidWebAssetCache.getInstance(app).refresh(token, mapOf(WebRoutes.KEY_ID to WebRoutes.publicKey))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val profile = AndroidChatProfile("p1", "conversation.p1", "小奥", JSONObject())
        activity.setContent { AndroidLittleWorldHubScreen(account.accountId, profile, onBack = {}, onOpenCall = {}) }
        screen = ComposeScreen(activity)
        screen.advance(300)
        val hall = AndroidWebViewInstanceGovernor.shared.obtainRetainedMasterHall("master_hall:master_hall:${account.accountId}:p1")!!
        hallView = hall.first
        bridge = hall.second!!
    }

    /** Leaving the account releases every kept WebView, as an account switch does. */
    @After
    fun leave() {
        AndroidWebViewInstanceGovernor.shared.evictAllKeepAliveAndResetEnvironment()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Posts one message as the page would and returns the result or error the bridge answers. */
    private fun call(action: String, payload: JSONObject): JSONObject {
        val requestId = UUID.randomUUID().toString()
        bridge.postMessage(JSONObject().put("requestId", requestId).put("action", action).put("payload", payload).toString())
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadowOf(hallView).lastEvaluatedJavascript.orEmpty()
            if (script.contains("\"requestId\":\"$requestId\"")) {
                return JSONObject(script.substringAfter("__OKI_WORLD_BRIDGE_CALLBACK__(").substringAfter("__OKI_WORLD_BRIDGE_CALLBACK__(").substringBeforeLast(");"))
            }
            Thread.sleep(10)
        }
        throw AssertionError("no reply to $action")
    }

    private fun hallRequest(url: String) = shadowOf(hallView).webViewClient.shouldInterceptRequest(hallView, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })!!

    @Test
    fun theHallServesItsPageAndLaunchesAPackageIntoTheSheet() {
        openHub()
        val page = hallRequest("https://appassets.oki.local/com-oki-world-hall/ui/index.html")
        assertEquals(200, page.statusCode)
        assertTrue(page.data.readBytes().decodeToString().contains("小小世界"))
        // A path that climbs out of the hall's package is refused, even toward another package.
        assertEquals(403, hallRequest("https://appassets.oki.local/com-oki-world-hall/../com-oki-cap-life-board/ui/index.html").statusCode)

        val reply = call("navigation.openPackage", JSONObject().put("itemId", "travel_packing")).getJSONObject("result")
        assertEquals("com.oki.cap.life-board", reply.getString("packageId"))
        screen.advance(300)
        assertTrue(screen.shows("出行助手"))
        assertTrue(AndroidWebViewInstanceGovernor.shared.trackedKeys().any { it.startsWith("sheet:com.oki.cap.life-board:") })
    }

    @Test
    fun aKvValueSetByThePageIsReadBackAfterTheMemoryCacheIsCleared() {
        openHub()
        assertTrue(call("kv.set", JSONObject().put("key", "streak").put("value", 3)).getJSONObject("result").getBoolean("ok"))
        assertEquals(3, call("kv.get", JSONObject().put("key", "streak")).getInt("result"))
        AndroidWebLocalCollectionStore.clearMemoryKVCache()
        assertEquals(3, call("kv.get", JSONObject().put("key", "streak")).getInt("result"))
        call("kv.remove", JSONObject().put("key", "streak"))
        assertTrue(call("kv.get", JSONObject().put("key", "streak")).isNull("result"))
    }

    @Test
    fun anHttpRequestGoesThroughTheProxyAndPathsOutsideTheContainerScopesAreRefused() {
        openHub()
        val proxied = call(
            "http.request",
            JSONObject().put("method", "POST").put("path", "/v1/little-world/proxy")
                .put("body", JSONObject().put("url", "https://api.service.example/v1/little-world/web-assets/manifest").put("method", "GET")),
        ).getJSONObject("result")
        assertEquals(200, proxied.getInt("status"))
        assertEquals(1, proxied.getJSONObject("data").getJSONObject("data").getInt("schemaVersion"))

        assertEquals("disallowed_backend_path:/v1/oki/portrait", call("http.request", JSONObject().put("path", "/v1/oki/portrait")).getString("error"))
        // The hall holds no ai:complete scope, so the container AI endpoint stays closed to it.
        assertEquals(
            "backend_scope_denied:ai:complete",
            call("http.request", JSONObject().put("method", "POST").put("path", "/v1/little-world/container/ai-complete")).getString("error"),
        )
        assertEquals("disallowed_external_origin:example.org", call("http.request", JSONObject().put("url", "https://example.org/x")).getString("error"))
    }

    @Test
    fun aCompanionReactionReachesTheShownHallThroughTheSessionEvents() {
        openHub()
        assertTrue(screen.waitUntil { WebRoutes.sessionStreamCount(accountId) > 0 })
        call(
            "http.request",
            JSONObject().put("method", "POST").put("path", "/v1/little-world/companion/react").put("body", JSONObject().put("expression", "laugh")),
        )
        assertTrue(screen.waitUntil { AndroidTurnEffectsExecutor.shared.lastCharacterExpression == "laugh" })
    }
}
