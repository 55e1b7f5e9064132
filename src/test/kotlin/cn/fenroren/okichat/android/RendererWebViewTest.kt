/*
 * Tests the renderer screens. OKichatApp shows a G0 state while no model file exists. After a
 * 20-byte GLB header is written under filesDir/spike, it shows a G1 loading state.
 * RendererWarmSessionCache holds one session per model file and face root (null here). acquire
 * with the same key returns the session the screen created, and its bridge takes page events as
 * JSON. A firstFrame event with animationCount and activeAnimation is summarised as "N animations
 * · name", on screen or through onEvent. When RendererWebView is given another model, the first
 * model's session is replaced.
 */
package cn.fenroren.okichat.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import cn.fenroren.okichat.start.ComposeScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RendererWebViewTest {
    @Test
    fun theSpikeShowsG0WithoutAModelAndTheRenderersFirstFrameWithOne() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { OKichatApp() }
        val screen = ComposeScreen(activity)
        screen.advance()
        assertTrue(screen.texts().toString(), screen.shows("G0 指纹档案中"))

        // A GLB 2.0 header whose length matches the file passes the preflight.
        val model = File(activity.filesDir, "spike/xiaoshu.glb").apply { parentFile!!.mkdirs() }
        // Five little-endian ints: the third, 20, equals the buffer's 20 bytes, which is the
        // length that must match the file.
        model.writeBytes(ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(0x46546C67).putInt(2).putInt(20).putInt(0).putInt(0).array())
        // Content is set again so the app checks the file that now exists.
        activity.setContent { OKichatApp() }
        val spike = ComposeScreen(activity)
        spike.advance()
        assertTrue(spike.texts().toString(), spike.shows("G1 · 真实 GLB") && spike.shows("加载中"))

        // The page reports through the AndroidRenderer interface; its first frame reaches the screen.
        val entry = RendererWarmSessionCache.acquire(activity, RendererWarmSessionCache.key(model, null), Any())!!
        entry.bridge.onEvent("""{"type":"firstFrame","animationCount":3,"activeAnimation":"idle"}""")
        // waitUntil lets the event reach the screen before the text is checked.
        assertTrue(spike.texts().toString(), spike.waitUntil { spike.shows("3 animations · idle") })
    }

    @Test
    fun aRendererGivenAnotherModelLoadsThatModel() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val glb = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(0x46546C67).putInt(2).putInt(20).putInt(0).putInt(0).array()
        val first = File(activity.filesDir, "models/first.glb").apply { parentFile!!.mkdirs(); writeBytes(glb) }
        val second = File(activity.filesDir, "models/second.glb").apply { writeBytes(glb) }
        // Compose state, so setting value recomposes RendererWebView with the new file.
        val model = mutableStateOf(first)
        val events = mutableListOf<String>()
        activity.setContent { RendererWebView(modelFile = model.value, onEvent = { events += it.summary }) }
        val screen = ComposeScreen(activity)
        screen.advance()
        assertTrue(RendererWarmSessionCache.hasLiveSession(first, null))

        // The same place now shows the second model: its own page is loaded, the first one leaves.
        model.value = second
        screen.advance()
        assertTrue(RendererWarmSessionCache.hasLiveSession(second, null))
        // The session for the first model is gone once the second one is live.
        assertFalse(RendererWarmSessionCache.hasLiveSession(first, null))
        val entry = RendererWarmSessionCache.acquire(activity, RendererWarmSessionCache.key(second, null), Any())!!
        entry.bridge.onEvent("""{"type":"firstFrame","animationCount":2,"activeAnimation":"wave"}""")
        assertTrue(events.toString(), screen.waitUntil { "2 animations · wave" in events })
    }
}
