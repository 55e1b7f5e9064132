/*
 * Exercises the capability storefront inside the little world through a SkillsWalk, whose oki,
 * account, screen, context and web views the tests use. The tests cover the kids growth card's
 * flower count, the row layout, switching a cloud capability on and off both locally and on the
 * backend, and running a capability from its detail sheet into the chat. They also cover the daily
 * check-in that unlocks capabilities. The last test renders the storefront alone for a second
 * account id, to show that the flower count follows the account it was opened for.
 */
package cn.fenroren.okichat.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.SkillRoutes
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import java.time.Instant
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidCapabilityStoreScreenTest {
    @Test
    fun theStorefrontOpensFromTheLittleWorldListsTheKidsFlowersAndSwitchesACapabilityOnAndOff() {
        val walk = SkillsWalk()
        val profileId = walk.oki.profileId
        // A flower kept in the honors collection counts in the storefront's kids growth card.
        SkillRoutes.collections(walk.account).getOrPut("kids_honors_wall") { ConcurrentHashMap() }["h-1"] =
            SkillRoutes.Record("h-1", profileId, JSONObject().put("flowers", 3).put("capabilityId", "kids_mandarin"), Instant.now())
        walk.openStore(AndroidLittleWorldTab.CAPABILITY)
        val screen = walk.screen
        // Waits until both the flower count from the seeded record and a cloud row are on screen.
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("3 朵") && screen.shows("米家全屋智控") })
        assertTrue(screen.shows("随手记账"))
        // Life-skill and cloud rows start with their feature's 44 dp picture, 10 dp before the
        // title; a creation row has none.
        assertEquals(54f, walk.leftOf("随手记账") - walk.leftOf("拍照"), 0.5f)
        assertEquals(54f, walk.leftOf("米家全屋智控") - walk.leftOf("拍照"), 0.5f)

        assertTrue(screen.tapText("乡音方言"))
        // Choosing the category narrows the list: the dialect row appears and the bookkeeping row
        // is gone.
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("方言大师") && !screen.shows("随手记账") })
        assertFalse("dialect_master" in AndroidLittleWorldCapabilityStore.enabledCloudCapabilityIds(walk.context, profileId))
        assertTrue(screen.tapText("方言大师"))
        // The local switch flips at once, with no wait. The backend toggle, keyed
        // profileId:dialect_master, is waited for because it arrives later.
        assertTrue("dialect_master" in AndroidLittleWorldCapabilityStore.enabledCloudCapabilityIds(walk.context, profileId))
        assertTrue(screen.waitUntil { SkillRoutes.toggles(walk.account)["$profileId:dialect_master"] == true })
        // A second tap on the same row turns the capability off again, locally and then on the
        // backend.
        assertTrue(screen.tapText("方言大师"))
        assertTrue(screen.waitUntil { SkillRoutes.toggles(walk.account)["$profileId:dialect_master"] == false })

        // Back leaves the storefront for the hall, not for home.
        @Suppress("DEPRECATION") walk.activity.onBackPressed()
        assertTrue(screen.waitUntil { !screen.shows("能力馆") })
        // Neither the store title nor home's title is left, so back landed in the hall.
        assertFalse(screen.shows("aolinu 体验版"))
    }

    @Test
    fun aCloudCapabilityRunFromItsDetailSheetIsSentInTheChatUnderItsChip() {
        val walk = SkillsWalk()
        walk.openStore(AndroidLittleWorldTab.CAPABILITY)
        val screen = walk.screen
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.scrollToText("小小播音员") })
        // The row's line, as its title also labels its switch.
        assertTrue(screen.tapText("绕口令、平翘舌与少儿朗诵闯关"))
        // A second web view is the detail sheet; the bridge message below goes to the last one.
        assertTrue(screen.texts().toString(), screen.waitUntil { walk.webViews().size > 1 })
        // Plays the sheet's bridge call asking to open the chat with this text and send it at
        // once.
        walk.post(
            walk.webViews().last(),
            "navigation.openChatWithIntent",
            JSONObject().put("itemId", "kids_mandarin").put("initialText", "来一段绕口令").put("autoSend", true),
        )
        // Spaces are removed before matching, so spacing in the shown reply does not matter.
        assertTrue(screen.texts().toString(), screen.waitUntil(15_000) { screen.texts().any { it.replace(" ", "").contains("你说的是：「来一段绕口令」") } })
        // The backend counts exactly one run for this profile's kids_mandarin, the item id the
        // sheet sent.
        assertTrue(screen.waitUntil { SkillRoutes.executions(walk.account)["${walk.oki.profileId}:kids_mandarin"] == 1 })
    }

    @Test
    fun theHallsCheckInUnlocksOneDayAtATimeAndTheStorefrontSaysWhat() {
        val walk = SkillsWalk()
        val store = AndroidLittleWorldCapabilityStore
        // A new profile starts with web_search alone.
        assertEquals(setOf("web_search"), store.enabledCapabilities(walk.context, walk.oki.profileId))
        val checkIn = JSONObject().put("category", "checkin")
        // handledByNative true and checkInDay 1 mark the first claim of the day.
        val first = walk.call(walk.hall(), "navigation.openNativeFeature", checkIn).getJSONObject("result")
        assertEquals(listOf(true, 1), listOf(first.getBoolean("handledByNative"), first.getInt("checkInDay")))
        // A second claim the same day is refused and unlocks nothing more.
        val again = walk.call(walk.hall(), "navigation.openNativeFeature", checkIn).getJSONObject("result")
        assertEquals(listOf(false, 1), listOf(again.getBoolean("handledByNative"), again.getInt("checkInDay")))
        // Day one added photo_studio and weather; the refused second claim added nothing.
        assertEquals(setOf("web_search", "photo_studio", "weather"), store.enabledCapabilities(walk.context, walk.oki.profileId))
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis
        // A day-1 claim made yesterday allows a new claim today.
        assertTrue(store.canClaim(1, yesterday))

        walk.openStore(AndroidLittleWorldTab.CAPABILITY)
        // The storefront names what today's check-in unlocked.
        assertTrue(walk.screen.texts().toString(), walk.screen.shows("已解锁「天气」"))
    }

    @Test
    fun theKidsGrowthCardCountsTheFlowersOfTheAccountTheStorefrontIsOpenedFor() {
        // Seven flowers kept on this device for the account the storefront is opened for, not
        // for the device's signed-in default account.
        BackendStandIn.start()
        StartAccount.signedInWithOneOki()
        val context = RuntimeEnvironment.getApplication()
        // Kept locally only (emitSync false) under ACCOUNT2, which is not the signed-in account.
        AndroidWebLocalCollectionStore.upsertRecord(
            context, "kids_honors_wall", "p-1", "h-1", JSONObject().put("flowers", 7), emitSync = false, accountId = "ACCOUNT2",
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Renders the storefront directly for ACCOUNT2 and profile p-1, with callbacks that do
        // nothing.
        activity.setContent { AndroidCapabilityStoreScreen("ACCOUNT2", "p-1", "小奥", onBack = {}, onGoToChat = {}, onOpenPackage = {}) }
        val screen = ComposeScreen(activity)
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("7 朵") })
    }
}
