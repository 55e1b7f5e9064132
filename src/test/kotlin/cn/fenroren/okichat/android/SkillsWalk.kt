package cn.fenroren.okichat.android

import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import cn.fenroren.okichat.start.StartWeb
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity signed in with a first Oki and walked from home through its [entry] (the Little
 * World unless named). The pages run no JavaScript here, so [call] posts to a page's bridge what
 * its script would.
 */
internal class SkillsWalk(entry: String = "小世界") {
    val backend = BackendStandIn.start()
    val oki = StartAccount.signedInWithOneOki()
    val account = backend.state.accounts.getValue(oki.accountId)
    val context = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
    val screen = ComposeScreen(activity)

    init {
        StartAccount.installWebPackages()
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("aolinu 体验版") })
        assertTrue(screen.tapText(entry))
        screen.advance(500)
    }

    /** Sends [text] from the chat's composer. */
    fun send(text: String) {
        assertTrue(screen.typeInto(0, text))
        assertTrue(screen.tapText("发送"))
    }

    /** Every WebView in the window, in the order they were attached. */
    fun allWebViews(): List<WebView> = StartWeb.webViews(activity.window.decorView)

    /** The page WebViews in the window: the hall, then those opened over it. */
    fun webViews(): List<WebView> = allWebViews().filter { shadowOf(it).getJavascriptInterface("OkiAndroidBridge") != null }

    fun hall(): WebView = webViews().first()

    /** Posts one message to [view]'s bridge and returns the result or error it answers. */
    fun call(view: WebView, action: String, payload: JSONObject = JSONObject()): JSONObject {
        val requestId = post(view, action, payload)
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            screen.advance(16)
            val script = shadowOf(view).lastEvaluatedJavascript.orEmpty()
            if (script.contains("\"requestId\":\"$requestId\"")) {
                return JSONObject(script.substringAfter("__OKI_WORLD_BRIDGE_CALLBACK__(").substringBeforeLast(");"))
            }
            Thread.sleep(10)
        }
        throw AssertionError("no reply to $action")
    }

    /** Posts one message to [view]'s bridge and returns its request id. */
    fun post(view: WebView, action: String, payload: JSONObject = JSONObject()): String {
        val bridge = shadowOf(view).getJavascriptInterface("OkiAndroidBridge") as AndroidWorldWebBridge
        val requestId = UUID.randomUUID().toString()
        bridge.postMessage(JSONObject().put("requestId", requestId).put("action", action).put("payload", payload).toString())
        return requestId
    }

    private fun SemanticsNode.says(text: String) = config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }

    /** How far from the screen's left edge the text [label] starts, in dp, scrolled into view or not. */
    fun leftOf(label: String): Float = screen.nodes().first { it.says(label) }.positionInRoot.x / context.resources.displayMetrics.density

    /** Taps the [button] that sits in the same row as the text [label]. */
    fun tapInRowOf(label: String, button: String) {
        val nodes = screen.nodes()
        val row = nodes.first { it.says(label) }.boundsInRoot.center.y
        val target = nodes.filter { it.says(button) }.minBy { kotlin.math.abs(it.boundsInRoot.center.y - row) }.boundsInRoot.center
        screen.tap(target.x, target.y)
    }

    /** The hall asks for the storefront on [tab], as its native-feature entry does. */
    fun openStore(tab: AndroidLittleWorldTab) {
        call(hall(), "navigation.openNativeFeature", JSONObject().put("featureId", tab.wireValue))
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("小世界") && screen.shows(tab.title) })
        screen.advance(300)
    }
}
