// The start harness (not the app): launches MainActivity through Robolectric, as the launcher
// would, with the backend stand-in answering the app's hosts, and writes the screens it shows as
// PNG files under target/screens. Run by `mvn -Pstart test` (see README). After the first screen
// (the sign-in entry of a fresh install) it signs the device in with a first Oki, installs the
// stand-in's web packages, puts the phone on Wi-Fi with a microphone, starts the device portal
// stand-in, launches again and walks home's entries, one PNG each.
package cn.fenroren.okichat.start

import android.Manifest
import androidx.activity.ComponentActivity
import android.content.Intent
import cn.fenroren.okichat.android.AndroidPhysicalSoftApPortalClient
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.PhysicalPortalStandIn
import cn.fenroren.okichat.backend.PhysicalRoutes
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
        StartAccount.installWebPackages()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StartPhone.connectWifi()
        StartPhone.attachMicrophone()
        val portal = PhysicalPortalStandIn(PhysicalRoutes.manufacture(), mapOf("Home-2.4G" to "okichat")).start()
        AndroidPhysicalSoftApPortalClient.portalBaseUrl = portal.baseUrl
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val home = ComposeScreen(activity)
        home.waitUntil(10_000) { home.shows("aolinu 体验版") }
        println("OKichat start: wrote ${home.savePng(File(screens, "02-home.png")).path}; it shows ${home.texts()}")
        HOME_ENTRIES.forEachIndexed { index, (label, name) ->
            if (!home.tapText(label)) return@forEachIndexed
            when (name) {
                "call" -> {
                    home.waitUntil(20_000) { home.shows("在听你说") }
                    println("OKichat start: the call shows ${home.texts()}; the microphone hears 0.8 s of speech")
                    StartPhone.say(0.8)
                    home.waitUntil(20_000) { home.shows("我听见你说了一段") }
                }
                "little-world" -> println("OKichat start: 小世界's hall page ${loadHall(activity, home)}")
                else -> home.advance(1_500)
            }
            val shot = home.savePng(File(screens, "%02d-%s.png".format(index + 3, name)))
            println("OKichat start: wrote ${shot.path}; it shows ${home.texts().take(20)}")
            @Suppress("DEPRECATION") activity.onBackPressed()
            home.waitUntil(3_000) { home.shows("aolinu 体验版") }
        }
        portal.close()
        StartPhone.detachMicrophone()
    }

    /**
     * Plays the web engine, which does not run here, for the hall's WebView once 小世界 made it:
     * fetches its page through the app's client and, when served, tells the client the page
     * finished loading. Returns what was served.
     */
    private fun loadHall(activity: ComponentActivity, screen: ComposeScreen): String {
        fun hall() = StartWeb.webViews(activity.window.decorView).firstOrNull { it.url.orEmpty().contains("com-oki-world-hall") }
        screen.waitUntil(10_000) { hall() != null }
        val view = hall() ?: return "did not open"
        val url = view.url.orEmpty()
        val page = StartWeb.fetch(view, url) ?: return "$url was not served"
        if (page.statusCode == 200) shadowOf(view).webViewClient.onPageFinished(view, url)
        screen.advance(500)
        val title = page.data.readBytes().decodeToString().substringAfter("<title>", "").substringBefore("</title>")
        return "$url: ${page.statusCode} ${page.reasonPhrase}, titled $title"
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
