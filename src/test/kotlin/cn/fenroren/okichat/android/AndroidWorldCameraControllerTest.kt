/*
 * Tests the world camera two ways: through the full app, where a call's "看世界" entry makes the
 * camera send frames that the backend records for the account, and directly on
 * AndroidWorldCameraController. The controller reports readiness, lens and a generation number
 * through the state callback it is given. captureFrame answers with a frame only for the current
 * generation; after flip, a request for the old one gets null. Each test waits with bounded
 * ComposeScreen.waitUntil timeouts and ends by hanging up or closing the controller.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.view.PreviewView
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.VoiceRoutes
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import cn.fenroren.okichat.start.StartPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidWorldCameraControllerTest {
    private val backend = BackendStandIn.start()

    @Test
    fun inACallFromHomeTheWorldCameraAnswersTheServersNeedFrame() {
        val oki = StartAccount.signedInWithOneOki()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN))
        // Permissions go on the application before setup, since the call needs both microphone and
        // camera once home opens.
        shadowOf(controller.get().application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // On Wi-Fi, so the call does not hold for the network.
        StartPhone.connectWifi()
        val screen = ComposeScreen(controller.setup().get())
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("aolinu 体验版") })
        screen.tapText("通话")
        // The condition is the tap itself, so waitUntil retries tapText until the entry exists and
        // the tap succeeds.
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.tapText("看世界") })
        // The list is taken before any frame arrives and is then watched for entries, so the
        // backend's voice state fills this same collection as frames come in.
        val frames = VoiceRoutes.voice(backend.state.accounts.getValue(oki.accountId)).frames
        assertTrue(screen.texts().toString(), screen.waitUntil(20_000) { frames.isNotEmpty() })
        val frame = frames.first()
        assertTrue(frame.getString("image").startsWith("data:image/jpeg;base64,"))
        // The three values are compared as one list, so a failure shows all of them at once.
        assertEquals(listOf("front", 640, 480), listOf(frame.getString("camera_position"), frame.getInt("pixel_width"), frame.getInt("pixel_height")))
        // The call ends before the next test: a call still marked active would keep another from starting.
        screen.tapText("挂断")
        // The wait ends only when the runtime guard no longer reports an active call.
        assertTrue(screen.waitUntil(10_000) { !AndroidVoiceCallRuntimeGuard.isVoiceCallActive() })
        controller.pause().stop().destroy()
    }

    @Test
    fun aWorldCameraFrameAnswersOnlyItsOwnGeneration() {
        // A bare activity with empty content runs the controller outside MainActivity;
        // ComposeScreen here only drives the waits.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.setContent { }
        val screen = ComposeScreen(activity)
        var state = AndroidWorldCameraState()
        // Each state the controller reports replaces the local copy, so ready, lens and generation
        // always show the latest report.
        val controller = AndroidWorldCameraController(activity, activity, PreviewView(activity)) { state = it }
        controller.start()
        assertTrue(screen.waitUntil(10_000) { state.ready })

        var frame: AndroidWorldCameraFrame? = null
        var answered = false
        // The answer flag is kept apart from the frame because null is a valid answer.
        controller.captureFrame(state.generation) { frame = it; answered = true }
        assertTrue(screen.waitUntil(10_000) { answered })
        val captured = frame!!
        assertTrue(captured.imageDataUrl.startsWith("data:image/jpeg;base64,"))
        assertEquals(listOf(640, 480, CameraLens.FRONT), listOf(captured.pixelWidth, captured.pixelHeight, captured.lens))
        // The front lens gives a mirrored frame.
        assertTrue(captured.mirrored)

        // A flip starts a new generation: a request for the old one gets no frame.
        val oldGeneration = state.generation
        controller.flip()
        assertTrue(screen.waitUntil(10_000) { state.ready && state.lens == CameraLens.BACK })
        answered = false
        // The generation is stale after the flip, so this request still answers, but with null.
        controller.captureFrame(oldGeneration) { frame = it; answered = true }
        assertTrue(screen.waitUntil(10_000) { answered })
        assertNull(frame)
        controller.close()
    }
}
