package cn.fenroren.okichat.android

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.fenroren.okichat.start.ComposeScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app does not open the camera spike; the world camera in a call is AndroidWorldCameraControllerTest. */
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
}
