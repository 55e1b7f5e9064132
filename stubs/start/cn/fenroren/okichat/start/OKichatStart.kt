// The start harness (not the app): launches MainActivity through Robolectric, as the launcher
// would, with the backend stand-in answering the app's hosts, and writes the screens it shows as
// PNG files under target/screens. Run by `mvn -Pstart test` (see README). After the first screen
// (the sign-in entry of a fresh install) it signs the device in with a first Oki, launches again
// and walks home's entries, one PNG each.
package cn.fenroren.okichat.start

import android.Manifest
import androidx.activity.ComponentActivity
import android.content.Intent
import cn.fenroren.okichat.backend.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        val first = Robolectric.buildActivity(activityClass, launch).setup()
        val screen = ComposeScreen(first.get())
        screen.advance(2_000)
        val file = screen.savePng(File(screens, "01-start.png"))
        println("OKichat start: wrote ${file.path}; it shows ${screen.texts()}")
        first.pause().stop().destroy()

        StartAccount.signedInWithOneOki()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val home = ComposeScreen(activity)
        home.waitUntil(10_000) { home.shows("aolinu 体验版") }
        println("OKichat start: wrote ${home.savePng(File(screens, "02-home.png")).path}; it shows ${home.texts()}")
        HOME_ENTRIES.forEachIndexed { index, (label, name) ->
            if (!home.tapText(label)) return@forEachIndexed
            home.advance(1_500)
            val shot = home.savePng(File(screens, "%02d-%s.png".format(index + 3, name)))
            println("OKichat start: wrote ${shot.path}; it shows ${home.texts().take(20)}")
            @Suppress("DEPRECATION") activity.onBackPressed()
            home.waitUntil(3_000) { home.shows("aolinu 体验版") }
        }
    }

    private companion object {
        val HOME_ENTRIES = listOf(
            "聊天" to "chat",
            "通话" to "call",
            "记事本" to "notebook",
            "角色" to "profiles",
            "新建" to "create",
            "小世界" to "little-world",
            "实体" to "physical",
            "设置" to "settings",
        )
    }
}
