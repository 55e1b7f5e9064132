// The start harness (not the app): launches MainActivity through Robolectric, as the launcher
// would, with the backend stand-in answering the app's hosts, and writes the screens it shows as
// PNG files under target/screens. Run by `mvn -Pstart test` (see README).
package cn.fenroren.okichat.start

import androidx.activity.ComponentActivity
import android.content.Intent
import cn.fenroren.okichat.backend.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OKichatStart {
    @Test
    fun start() {
        BackendStandIn.start()
        val screens = File(System.getProperty("okichat.screens") ?: "target/screens")
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName("cn.fenroren.okichat.android.MainActivity") as Class<out ComponentActivity>
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val screen = ComposeScreen(activity)
        screen.advance(2_000)
        val file = screen.savePng(File(screens, "01-start.png"))
        println("OKichat start: wrote ${file.path}; it shows ${screen.texts()}")
    }
}
