package cn.fenroren.okichat.android

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import cn.fenroren.okichat.start.StartPhone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The phone the voice tests run on: signed in with a first Oki against the backend stand-in, on
 * Wi-Fi, with microphone permission and a microphone that hears what [say] is given. [launch]
 * starts MainActivity on home.
 */
internal class VoiceTestDevice {
    val backend = BackendStandIn.start()
    val app: Application = RuntimeEnvironment.getApplication()
    val oki = StartAccount.signedInWithOneOki()
    val account = requireNotNull(backend.state.accounts[oki.accountId])
    val auth = DeviceAuthRepository(AndroidDeviceAuthPersistence(app))
    val token: String = requireNotNull(AndroidDeviceAuthPersistence(app).cachedToken(System.currentTimeMillis() / 1000.0))
    val profile: AndroidChatProfile
    val role: AndroidRoleOption
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = requireNotNull(controller).get()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StartPhone.connectWifi()
        StartPhone.attachMicrophone()
        val stores = AndroidProductAppStores(app)
        val published = requireNotNull(stores.publishedStore.load(oki.accountId))
        profile = requireNotNull(stores.publishedStore.profile(published, oki.profileId))
        role = requireNotNull(AndroidRoleCatalog.option(published.snapshotBundle.profileSnapshots.first().roleId))
    }

    /** Launches MainActivity as the launcher would and waits for home. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ComposeScreen {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val screen = ComposeScreen(activity)
        check(screen.waitUntil(20_000) { screen.shows("aolinu 体验版") }) { screen.texts().toString() }
        return screen
    }

    /** Goes back one screen, as the system back key does. */
    fun back(screen: ComposeScreen) {
        @Suppress("DEPRECATION") activity.onBackPressed()
        screen.advance(400)
    }

    /** Taps the node whose text is exactly [text] (tapText takes any that contains it). */
    fun tapExactly(screen: ComposeScreen, text: String) {
        val node = screen.nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        screen.tap(node.boundsInRoot.center.x, node.boundsInRoot.center.y)
    }

    /** Speech for the microphone: a voiced tone of [seconds]. */
    fun say(seconds: Double) = StartPhone.say(seconds)

    /** Runs the main looper until [condition] holds, letting the sockets' threads work meanwhile. */
    fun idleUntil(condition: () -> Boolean): Boolean {
        repeat(1_000) {
            if (condition()) return true
            Thread.sleep(5)
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
        return condition()
    }

    fun close() {
        controller?.pause()?.stop()?.destroy()
        StartPhone.detachMicrophone()
    }
}
