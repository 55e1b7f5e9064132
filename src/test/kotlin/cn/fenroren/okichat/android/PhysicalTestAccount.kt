package cn.fenroren.okichat.android

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.fenroren.okichat.backend.PhysicalRoutes
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The device signed in with a first Oki (StartAccount), MainActivity walked to from the launcher,
 * and a device paired through the store, as a finished onboarding leaves it.
 */
internal class PhysicalTestAccount {
    val context = RuntimeEnvironment.getApplication()
    val oki = StartAccount.signedInWithOneOki()
    val tokenProvider: DeviceTokenProvider = DeviceAuthRepository(AndroidDeviceAuthPersistence(context))

    /** Pairs [device] for the Oki through the store. */
    fun bind(device: PhysicalRoutes.Device, sharesChat: Boolean = true): AndroidPhysicalBoundRecord {
        device.online = true
        AndroidPhysicalDataStore.activeTokenProvider = tokenProvider
        val intent = (AndroidPhysicalDataStore.createPairingIntentDetailedSync(context, oki.profileId, device.physicalDeviceId, sharesChat, device.qrPayload)
            as AndroidPhysicalPairingAttemptOutcome.Success).result
        assertTrue(AndroidPhysicalDataStore.submitPairingDeliverySync(context, intent.intentId, intent.claimSecret!!, "nonce"))
        return AndroidPhysicalDataStore.fetchBindingsSync(context).single { it.physicalDeviceId == device.physicalDeviceId }
    }

    lateinit var activity: MainActivity

    /** Launches MainActivity and waits for home. */
    fun launchHome(): ComposeScreen {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        activity = controller!!.get()
        return ComposeScreen(activity).also { it.waitFor("aolinu 体验版") }
    }

    private var controller: ActivityController<MainActivity>? = null

    /** Closes the launched activity, so that its camera and screens leave with the test. */
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }
}

internal fun ComposeScreen.waitFor(text: String, millis: Long = 20_000) =
    assertTrue("no \"$text\" in ${texts()}", waitUntil(millis) { shows(text) })

/** A closing dialog swallows a tap right after it, so the screen settles first. */
internal fun ComposeScreen.press(text: String) {
    advance(300)
    assertTrue("no \"$text\" to tap in ${texts()}", tapText(text))
}

internal fun ComposeScreen.type(field: Int, text: String) = assertTrue("no field $field in ${texts()}", typeInto(field, text))

/** Taps the switch in the row that shows [label]. */
internal fun ComposeScreen.toggle(label: String) {
    advance(300)
    val nodes = nodes()
    val text = nodes.first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
    val switch = nodes.filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        .minBy { kotlin.math.abs(it.boundsInRoot.center.y - text.boundsInRoot.center.y) }
    tap(switch.boundsInRoot.center.x, switch.boundsInRoot.center.y)
}

/** Scrolls the tallest scrolling list up by [pixels]. */
internal fun ComposeScreen.scrollUp(pixels: Float = 3_000f) {
    val list = nodes()
        .filter { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.ScrollBy) != null }
        .maxBy { it.boundsInRoot.height }
    list.config[androidx.compose.ui.semantics.SemanticsActions.ScrollBy].action?.invoke(0f, -pixels)
    advance(600)
}
