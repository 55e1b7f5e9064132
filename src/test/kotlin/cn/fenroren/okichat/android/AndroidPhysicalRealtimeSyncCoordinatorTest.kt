/*
 * Checks how chat turns made on a bound physical device reach the app's chat, both through
 * MainActivity and through direct calls to AndroidPhysicalDataStore's synchronous methods. Turns
 * are put on the device through PhysicalRoutes. The screen tests wait for the account's stream or
 * for the chat to show those turns, while the direct tests count pulled and paged messages in an
 * in-memory ChatMessageStore. The last test covers turning chat sync off and on with a single gap
 * decision, and revoking a binding once the device is offline. Every running sync is stopped after
 * each test.
 */
package cn.fenroren.okichat.android

import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.PhysicalRoutes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Chat sync between the device and the app, as home and the chat screen run it from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidPhysicalRealtimeSyncCoordinatorTest {
    private val backend = BackendStandIn.start()
    private val test = PhysicalTestAccount()
    private val context = test.context
    /**
     * The device starts online; the last test takes it offline to check unbinding.
     */
    private val device = PhysicalRoutes.manufacture(appearanceRoleId = "xiaoning").apply { online = true }

    @After
    fun stop() = AndroidPhysicalRealtimeSyncCoordinator.stopAll("test")

    @Test
    fun chatSyncTurnedOnOnTheDashboardBringsTheDevicesChatIntoTheChatScreen() {
        // Bound with chat sharing off, so the turn made before launch comes in only after 聊天同步 is
        // switched on and the gap is synced.
        test.bind(device, sharesChat = false)
        PhysicalRoutes.deviceTurn(device, "关灯", "好的，已经关灯啦")
        val screen = test.launchHome()
        // The account's stream must be open before the dashboard is used, and the later device
        // turn then shows up without reopening the chat.
        assertTrue(screen.waitUntil(15_000) { PhysicalRoutes.streamOpen(test.oki.accountId) })
        screen.press("实体")
        screen.waitFor("聊天同步")
        screen.toggle("聊天同步")
        screen.waitFor("同步这段聊天")
        screen.press("同步这段聊天")
        assertTrue(screen.waitUntil(15_000) { !screen.shows("同步这段聊天") })
        screen.press("返回")
        screen.press("聊天")
        screen.waitFor("好的，已经关灯啦")

        PhysicalRoutes.deviceTurn(device, "讲个笑话", "企鹅为什么不怕冷？因为它穿着燕尾服")
        // A turn made after sync is on shows both its question and its reply.
        screen.waitFor("企鹅为什么不怕冷")
        assertTrue(screen.shows("讲个笑话"))
    }

    @Test
    fun olderPagesOfTheDevicesChatLoadIntoTheChatScreen() {
        test.bind(device, sharesChat = true)
        // Thirty turns make sixty messages, more than the first pull takes.
        repeat(30) { PhysicalRoutes.deviceTurn(device, "问题 $it", "回答 $it") }
        val screen = test.launchHome()
        screen.press("聊天")
        screen.waitFor("回答 29")
        // The first pull brings the newest 50 messages; the page before them loads at the top.
        var scrolls = 0
        // Scrolls up at most 30 times, giving earlier pages the chance to load, until the oldest
        // question appears.
        while (!screen.shows("问题 0") && scrolls++ < 30) screen.scrollUp()
        screen.waitFor("问题 0")
        assertTrue(screen.shows("没有更早的消息了"))
    }

    @Test
    fun pagesAreCountedOnceAndAPullForAnotherAccountIsDropped() {
        val tokenProvider = test.tokenProvider
        val accountId = test.oki.accountId
        val profileId = test.oki.profileId
        test.bind(device, sharesChat = true)
        repeat(30) { PhysicalRoutes.deviceTurn(device, "问题 $it", "回答 $it") }
        // An in-memory store. @Volatile makes a save done on another thread visible to the
        // assertions.
        val store = object : ChatMessageStore {
            @Volatile var messages: List<AndroidChatMessage> = emptyList()
            override fun load() = messages
            override fun save(messages: List<AndroidChatMessage>): Boolean {
                this.messages = messages
                return true
            }
        }
        val first = AndroidPhysicalDataStore.pullCanonicalChatIntoStoreSync(context, accountId, profileId, store, tokenProvider)!!
        // Of the 60 messages, the first pull imports the newest 50.
        assertEquals(50, first.importedCount)
        // The first older-page fetch brings the remaining 10, after which the oldest question is
        // first in the store. A second fetch brings 0, so no message is counted twice.
        assertEquals(Pair(10, false), AndroidPhysicalDataStore.fetchOlderCanonicalPageIntoStoreSync(context, accountId, profileId, null, store, tokenProvider))
        assertEquals("问题 0", store.messages.first().text)
        assertEquals(Pair(0, false), AndroidPhysicalDataStore.fetchOlderCanonicalPageIntoStoreSync(context, accountId, profileId, null, store, tokenProvider))
        // Nothing new: the cursor stays; another account's pull is dropped.
        assertEquals(AndroidPhysicalPullResult(0, 60, false), AndroidPhysicalDataStore.pullCanonicalChatIntoStoreSync(context, accountId, profileId, store, tokenProvider))
        assertNull(AndroidPhysicalDataStore.pullCanonicalChatIntoStoreSync(context, accountId, profileId, store, tokenProvider) { false })
    }

    @Test
    fun anOfflineDeviceIsUnboundOnlyByForceAndAGapIsDecidedOnce() {
        val record = test.bind(device, sharesChat = true)
        // Turning sync off, then calling again without enabled, leaves exactly one gap. Choosing
        // skip for it succeeds, and a second choice for the same gap returns null.
        val off = AndroidPhysicalDataStore.changeChatSyncSync(context, record, enabled = false)!!
        val on = AndroidPhysicalDataStore.changeChatSyncSync(context, off)!!
        val gap = AndroidPhysicalDataStore.fetchChatSyncStateSync(context, on).single()
        AndroidPhysicalDataStore.chooseChatHistorySync(context, on, gap.gapId, "skip")!!
        assertNull(AndroidPhysicalDataStore.chooseChatHistorySync(context, on, gap.gapId, "sync"))

        device.online = false
        // Offline, an unforced revoke returns false and records its reason. The next revoke passes
        // true and the binding's local revocation key, succeeds, drops the binding from the local
        // records and leaves its cleanup pending.
        assertFalse(AndroidPhysicalDataStore.syncRevokeSync(context, record.bindingId, force = false, clearWifi = false))
        assertEquals("device_offline_unbind_forbidden", AndroidPhysicalDataStore.lastRevokeErrorReason)
        assertTrue(AndroidPhysicalDataStore.revokeBindingSync(context, record.bindingId, null, true, false, record.localBindingRevocationKey))
        assertTrue(AndroidPhysicalDataStore.boundRecords(context).none { it.bindingId == record.bindingId })
        assertEquals("pending", AndroidPhysicalDataStore.lastRevokeCleanupStatus)
    }
}
