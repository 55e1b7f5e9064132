package cn.fenroren.okichat.android

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.view.PreviewView
import cn.fenroren.okichat.start.ComposeScreen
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
@Config(application = android.app.Application::class)
class CameraSpikeControllerTest {
    private fun activityWithCamera(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        return activity
    }

    @Test
    fun theSpikeScreenSeesFramesFromBothLensesAndPasses() {
        val activity = activityWithCamera()
        activity.setContent { CameraSpikeScreen() }
        val screen = ComposeScreen(activity)
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("G1_CAMERA_PASS") })
        assertTrue(screen.shows("lens=back"))
    }

    @Test
    fun aWorldCameraFrameAnswersOnlyItsOwnGeneration() {
        val activity = activityWithCamera()
        activity.setContent { }
        val screen = ComposeScreen(activity)
        var state = AndroidWorldCameraState()
        val controller = AndroidWorldCameraController(activity, activity, PreviewView(activity)) { state = it }
        controller.start()
        assertTrue(screen.waitUntil(10_000) { state.ready })

        var frame: AndroidWorldCameraFrame? = null
        var answered = false
        controller.captureFrame(state.generation) { frame = it; answered = true }
        assertTrue(screen.waitUntil(10_000) { answered })
        val captured = frame!!
        assertTrue(captured.imageDataUrl.startsWith("data:image/jpeg;base64,"))
        assertEquals(listOf(640, 480, CameraLens.FRONT), listOf(captured.pixelWidth, captured.pixelHeight, captured.lens))
        assertTrue(captured.mirrored)

        // A flip starts a new generation: a request for the old one gets no frame.
        val oldGeneration = state.generation
        controller.flip()
        assertTrue(screen.waitUntil(10_000) { state.ready && state.lens == CameraLens.BACK })
        answered = false
        controller.captureFrame(oldGeneration) { frame = it; answered = true }
        assertTrue(screen.waitUntil(10_000) { answered })
        assertNull(frame)
        controller.close()
    }
}
