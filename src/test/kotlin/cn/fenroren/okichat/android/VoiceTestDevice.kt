package cn.fenroren.okichat.android

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sin

/**
 * The phone the voice tests run on: signed in with a first Oki against the backend stand-in, on
 * Wi-Fi, with microphone permission and a microphone that hears what [say] is given. [launch]
 * starts MainActivity on home.
 */
internal class VoiceTestDevice {
    val backend = BackendStandIn.start()
    val app: Application = RuntimeEnvironment.getApplication()
    private val frames = LinkedBlockingQueue<ByteArray>()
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
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Speech and silence come at the pace of a real microphone; stop() interrupts the read.
                val frame = try {
                    Thread.sleep(20)
                    frames.poll() ?: ByteArray(sizeInBytes)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return 0
                }
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, 0)
                System.arraycopy(frame, 0, audioData, offsetInBytes, minOf(frame.size, sizeInBytes))
                return sizeInBytes
            }
        })
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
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

    /** Every semantics node the activity's screen has now. */
    fun nodes(): Sequence<SemanticsNode> {
        fun walk(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::walk)
        return requireNotNull(activity.composeScene).semanticsOwners.asSequence().flatMap { walk(it.unmergedRootSemanticsNode) }
    }

    /** Taps the node whose text is exactly [text] (tapText takes any that contains it). */
    fun tapExactly(screen: ComposeScreen, text: String) {
        val node = nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        screen.tap(node.boundsInRoot.center.x, node.boundsInRoot.center.y)
    }

    /** Speech for the microphone: a voiced tone of [seconds]. */
    fun say(seconds: Double) {
        val samples = (16_000 * seconds).toInt()
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (index in 0 until samples) pcm.putShort((sin(index * 0.12) * 9_000).toInt().toShort())
        pcm.array().toList().chunked(640).forEach { frames.add(it.toByteArray()) }
    }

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
        ShadowAudioRecord.clearSource()
    }
}
