package cn.fenroren.okichat.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.SkillRoutes
import cn.fenroren.okichat.start.ComposeScreen
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidCapabilityStoreScreenTest {
    private val backend = BackendStandIn.start()
    private val account = backend.state.newAccount()
    private val context = RuntimeEnvironment.getApplication()
    private val profileId = "p-" + account.accountId

    @Before
    fun signIn() = signInForSkills(context, backend, account)

    @Test
    fun switchingOnACloudCapabilityInTheStorefrontSavesItHereAndOnTheServer() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            AndroidCapabilityStoreScreen(account.accountId, profileId, "小宁", onBack = {}, onGoToChat = {}, onOpenPackage = {})
        }
        val screen = ComposeScreen(activity)
        assertTrue(screen.waitUntil { screen.shows("能力馆") })
        screen.advance(300)
        assertTrue(screen.tapText("乡音方言"))
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("方言大师") })
        assertFalse("dialect_master" in AndroidLittleWorldCapabilityStore.enabledCloudCapabilityIds(context, profileId))

        assertTrue(screen.tapText("toggle:dialect_master"))
        assertTrue("dialect_master" in AndroidLittleWorldCapabilityStore.enabledCloudCapabilityIds(context, profileId))
        assertTrue(screen.waitUntil { SkillRoutes.toggles(account)["$profileId:dialect_master"] == true })

        assertTrue(screen.tapText("toggle:dialect_master"))
        assertTrue(screen.waitUntil { SkillRoutes.toggles(account)["$profileId:dialect_master"] == false })
    }

    @Test
    fun theCheckInUnlocksOneDayAtATime() {
        val store = AndroidLittleWorldCapabilityStore
        assertEquals(setOf("web_search"), store.enabledCapabilities(context, profileId))
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis
        assertTrue(store.canClaim(0, 0L))
        assertTrue(store.canClaim(1, yesterday))
        assertFalse(store.canClaim(1, System.currentTimeMillis()))

        store.recordClaim(context, profileId, 1, System.currentTimeMillis())
        store.setCapabilityEnabled(context, "weather", profileId, true)
        store.notifyCapabilityUnlocked("weather")
        assertEquals(1, store.claimedDays(context, profileId))
        assertTrue("weather" in store.enabledCapabilities(context, profileId))
        assertTrue(store.unlockNotice!!.message.contains("天气"))
        assertEquals(listOf(AndroidCreationCapability.WEATHER), AndroidCreationCapability.visibleCases(context, profileId))
    }
}
