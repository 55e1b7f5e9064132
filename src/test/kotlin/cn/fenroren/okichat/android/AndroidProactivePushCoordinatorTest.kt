/*
 * Robolectric tests of proactive push, run against a freshly started BackendStandIn and checked
 * through the server-side state that PushRoutes reads. The first test signs in, launches
 * MainActivity and waits until the push SDK's device id is registered for the account. The second
 * sends a push intent through the SDK's AgooInnerService and taps the notification it posts. That
 * starts NotificationActionService, which opens MainActivity on the conversation and reports the
 * open back to the server. The third shows the Oki's server preference overriding the device's own
 * switch, the settings toggle turning it off, and a blank profile id asking the server nothing.
 */
package cn.fenroren.okichat.android

import android.app.NotificationManager
import android.content.Intent
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.PushRoutes
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import com.alibaba.sdk.android.push.EmasPushStandIn
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.oldagoo.AgooInnerService
import com.alibaba.sdk.android.push.oldagoo.NotificationActionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidProactivePushCoordinatorTest {
    /**
     * Set in a field initializer, and JUnit 4 builds a new instance for each test method, so every
     * test gets a started backend before its body runs; its state is where the tests look up
     * accounts.
     */
    private val backend = BackendStandIn.start()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theStartedAppRegistersItsPushDeviceOnceSignedIn() {
        // Runs whatever the application's start posted to the main looper before the device id is
        // read, so the id check does not race that work.
        ShadowLooper.idleMainLooper()
        val pushToken = PushServiceFactory.getCloudPushService().deviceId
        assertTrue("EMAS gave no device id", !pushToken.isNullOrBlank())

        val oki = StartAccount.signedInWithOneOki()
        val screen = launch(Intent(Intent.ACTION_MAIN))
        // The map is fetched once and then polled, so the wait below only succeeds if this is a
        // live view that the app's registration later fills.
        val devices = PushRoutes.devices(backend.state.accounts.getValue(oki.accountId))
        assertTrue(screen.waitUntil { devices.isNotEmpty() })
        val registration = devices.values.single()
        // Reads the three fields by mapping the key names through getString, so the expected list
        // must keep the same order: token, "emas", "android".
        assertEquals(listOf(pushToken, "emas", "android"), listOf("pushToken", "pushProvider", "platform").map(registration::getString))
    }

    @Test
    fun aTappedProactiveNotificationOpensItsConversationWithTheNewMessage() {
        val oki = StartAccount.signedInWithOneOki()
        val account = backend.state.accounts.getValue(oki.accountId)
        // The account's only published profile supplies the conversation; single() fails the test
        // if the bundle holds more than one profile, and !! fails it if nothing is published.
        val conversationId = AndroidProductAppStores(context).publishedStore.load(oki.accountId)!!
            .snapshotBundle.profileSnapshots.single().conversationNamespace
        // Null would mean the server refused to queue the message; the returned extras also carry
        // the deliveryId checked at the end.
        val extras = PushRoutes.proactiveMessage(account, oki.profileId, conversationId, "今天降温了，出门记得加件外套。")!!

        // The vendor's channel hands the notification over; the person taps it.
        Robolectric.buildService(
            AgooInnerService::class.java,
            EmasPushStandIn.notificationIntent(context, oki.displayName, "今天降温了", extras, AndroidProactivePushCoordinator.NOTIFICATION_CHANNEL_ID),
        ).create().startCommand(0, 1)
        // Lets the service's posted work finish so that the notification exists before it is read.
        ShadowLooper.idleMainLooper()
        // single() also checks that exactly one notification was posted; sending its content
        // intent only records a service start, which the next line runs by hand.
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent.send()
        // The recorded intent is handed to NotificationActionService, started with start id 2
        // because id 1 went to the first service.
        Robolectric.buildService(NotificationActionService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 2)
        ShadowLooper.idleMainLooper()
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)

        // Launching with the very intent the action service produced lets the activity read the
        // target conversation from it.
        val screen = launch(opened)
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("出门记得加件外套") })
        // The tap is reported back to the server, where the delivery gains an openedAt field.
        assertTrue(PushRoutes.deliveries(account).getValue(extras.getValue("deliveryId")).has("openedAt"))
    }

    @Test
    fun settingsReadTheOkisPreferenceAndItsSwitchTurnsItOff() {
        val oki = StartAccount.signedInWithOneOki()
        val account = backend.state.accounts.getValue(oki.accountId)
        // The device's own switch says off; the Oki's preference on the server (on) wins once read.
        AndroidComplianceSafetyCenter.setAllowProactiveMessages(context, false)
        val screen = launch(Intent(Intent.ACTION_MAIN))
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.tapText("aolinu 体验版") })
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("基本档案") })
        // The settings tab sits past the right edge of the tab row.
        assertTrue(screen.scrollToText("设置") && screen.tapText("设置"))
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.scrollToText("允许 Oki 主动找你") })
        assertTrue(screen.waitUntil { AndroidComplianceSafetyCenter.isAllowProactiveMessages(context) })

        assertTrue(screen.tapToggleAfter("允许 Oki 主动找你"))
        assertTrue(screen.waitUntil { !PushRoutes.enabled(account, oki.profileId) })
        // With the preference off, the server returns no extras for a new proactive message.
        assertNull(PushRoutes.proactiveMessage(account, oki.profileId, "c", "在吗"))
        // A blank profile id asks nothing.
        val repository = DeviceAuthRepository(AndroidDeviceAuthPersistence(context))
        // The profile id is a single space; await hands back whatever fetchPreference passes to
        // onResult, and the answer must be null.
        assertNull(StartAccount.await<Boolean?> { done -> AndroidProactivePushCoordinator.fetchPreference(context, " ", repository, onResult = done) })
    }

    /**
     * setup() takes the activity through create, start and resume; the screen is then advanced by
     * 500 before any test reads it.
     */
    private fun launch(intent: Intent): ComposeScreen {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return ComposeScreen(activity).also { it.advance(500) }
    }
}
