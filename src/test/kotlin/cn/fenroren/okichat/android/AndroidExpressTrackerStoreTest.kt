/*
 * Exercises AndroidExpressTrackerStore for an account signed in on the backend from
 * BackendStandIn: binding a phone through a chat turn and the bind modal, querying parcels, and
 * unbinding. Before each test the device identity is stored and the Robolectric application is
 * attached to the shared AndroidLifeSkillCoordinator, whose state, such as the modal flag, the
 * assertions read. Each result is checked both in the local store and in the records SkillRoutes
 * keeps per account.
 */
package cn.fenroren.okichat.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.SkillRoutes
import cn.fenroren.okichat.start.ComposeScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidExpressTrackerStoreTest {
    private val backend = BackendStandIn.start()
    private val account = backend.state.newAccount()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Profile ids are derived as p- plus the account id, so each fresh account has its own
     * profile.
     */
    private val profileId = "p-" + account.accountId
    /**
     * This is the shared instance rather than a fresh one, so signIn must attach the context to it
     * before each test.
     */
    private val coordinator = AndroidLifeSkillCoordinator.shared

    @Before
    fun signIn() {
        // Stores the device identity before attaching the context, so both tests start signed in.
        signInForSkills(context, backend, account)
        coordinator.attachContext(context)
    }

    @Test
    fun aPhoneBoundInTheModalLetsAChatTurnQueryAParcel() {
        // Asking about parcels unbound offers the binding, and a yes opens the modal.
        val ask = coordinator.evaluateTurn(context, "我的快递到哪了", AndroidLifeSkillCapability.EXPRESS_TRACKER, profileId)!!
        assertTrue(ask.promptAugmentation.contains("尚未绑定"))
        // A plain affirmative right after the unbound offer is what sets the modal flag.
        coordinator.evaluateTurn(context, "好的", AndroidLifeSkillCapability.EXPRESS_TRACKER, profileId)
        assertTrue(coordinator.isExpressPhoneBindModalPresented)

        // The modal host is set into a bare ComponentActivity, so only the bind modal is composed,
        // not the app's screens.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AndroidExpressPhoneBindModalHost() }
        val screen = ComposeScreen(activity)
        assertTrue(screen.waitUntil { screen.shows("绑定手机号查快递") })
        // Advances the clock 300 ms before typing into the first text field, index 0.
        screen.advance(300)
        assertTrue(screen.typeInto(0, "13812345678"))
        assertTrue(screen.tapText("一键绑定"))
        assertTrue(screen.waitUntil { !coordinator.isExpressPhoneBindModalPresented })
        // Locally only a masked form is saved, keeping the first three and last four digits around
        // four stars, while the backend keeps the full number: 13812345678 becomes 138****5678.
        assertEquals("138****5678", AndroidExpressTrackerStore.savedPhoneNumber(context, profileId))
        assertEquals("13812345678", SkillRoutes.phoneBinding(account)[profileId])

        coordinator.evaluateTurn(context, "帮我查一下快递 SF1234567890123", AndroidLifeSkillCapability.EXPRESS_TRACKER, profileId)
        // The parcel query started by the chat turn finishes later, so the store is polled until
        // it lists a package.
        assertTrue(screen.waitUntil { AndroidExpressTrackerStore.packages(context, profileId).isNotEmpty() })
        val parcel = AndroidExpressTrackerStore.packages(context, profileId).single()
        assertEquals(listOf("SF1234567890123", "顺丰速运"), listOf(parcel.trackingNumber, parcel.courierName))
        // The server records only the last four digits of the bound phone as the parcel's
        // recipient.
        assertEquals("5678", SkillRoutes.parcels(account)["SF1234567890123"]!!.recipientLast4)
    }

    @Test
    fun bindingRejectsAWrongNumberAndUnbindingClearsTheParcels() {
        // 12345 is refused and leaves nothing saved, while a bare last four, 5678, is accepted and
        // shown as tail-only text.
        assertTrue(AndroidExpressTrackerStore.bindPhoneDirect(context, profileId, "12345").isFailure)
        assertNull(AndroidExpressTrackerStore.savedPhoneNumber(context, profileId))

        assertTrue(AndroidExpressTrackerStore.bindPhoneDirect(context, profileId, "5678").isSuccess)
        assertEquals("尾号 5678", AndroidExpressTrackerStore.savedPhoneNumber(context, profileId))
        // A query returns a parcel once any binding exists; unbinding then clears the saved
        // number, the local parcel list and the server binding together.
        assertTrue(AndroidExpressTrackerStore.queryPackageFromBackendSync(context, profileId, "YT9876543210") != null)
        assertTrue(AndroidExpressTrackerStore.unbindPhoneSync(context, profileId).isSuccess)
        assertNull(AndroidExpressTrackerStore.savedPhoneNumber(context, profileId))
        assertTrue(AndroidExpressTrackerStore.packages(context, profileId).isEmpty())
        assertFalse(SkillRoutes.phoneBinding(account).containsKey(profileId))
    }
}
