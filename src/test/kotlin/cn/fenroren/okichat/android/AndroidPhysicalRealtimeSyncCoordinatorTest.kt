package cn.fenroren.okichat.android

import android.os.Looper
import cn.fenroren.okichat.backend.PhysicalRoutes
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidPhysicalRealtimeSyncCoordinatorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val test = PhysicalTestAccount()
    private val account = test.account
    private val tokenProvider = test.tokenProvider
    private val profileId = test.profileId
    private val device = PhysicalRoutes.manufacture().apply { online = true }

    private class MemoryStore : ChatMessageStore {
        @Volatile var messages: List<AndroidChatMessage> = emptyList()
        override fun load() = messages
        override fun save(messages: List<AndroidChatMessage>): Boolean {
            this.messages = messages
            return true
        }
    }

    private fun bind(sharesChat: Boolean) = test.bind(context, device, sharesChat)

    private fun waitUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return true
    }

    @After
    fun stop() = AndroidPhysicalRealtimeSyncCoordinator.stopAll("test")

    @Test
    fun turningChatSyncOnPullsTheDevicesChatIntoTheStore() {
        val record = bind(sharesChat = false)
        PhysicalRoutes.deviceTurn(device, "关灯", "好的，已经关灯啦")
        val store = MemoryStore()
        val updates = CopyOnWriteArrayList<AndroidPhysicalSyncUpdateEvent>()
        val unsubscribe = AndroidPhysicalRealtimeSyncCoordinator.addUpdateListener { updates += it }
        AndroidPhysicalRealtimeSyncCoordinator.attachForeground(context, "chat", account.accountId, profileId, tokenProvider, store, "chat_open")
        assertTrue(waitUntil { PhysicalRoutes.streamOpen(account.accountId) })

        val enabled = AndroidPhysicalDataStore.changeChatSyncSync(context, record, restoreStoredSelection = true)!!
        assertTrue(enabled.chatSyncEnabled)
        val gap = AndroidPhysicalDataStore.fetchChatSyncStateSync(context, enabled).single { it.needsChoice }
        assertEquals(emptyList<AndroidPhysicalChatSyncGap>(), AndroidPhysicalDataStore.chooseChatHistorySync(context, enabled, gap.gapId, "sync")!!.filter { it.needsChoice })
        assertTrue(waitUntil { store.messages.any { it.text == "好的，已经关灯啦" } })

        PhysicalRoutes.deviceTurn(device, "讲个笑话", "企鹅为什么不怕冷？因为它穿着燕尾服")
        assertTrue(waitUntil { store.messages.any { it.text.startsWith("企鹅") } })
        val pulled = store.messages.first { it.text == "讲个笑话" }
        assertEquals(AndroidChatSender.USER, pulled.sender)
        assertTrue(pulled.physicalOrigin!!.isEntityArchive)
        assertTrue(waitUntil { updates.any { it.importedCount > 0 && it.profileId == profileId } })
        unsubscribe()
    }

    @Test
    fun olderPagesOfTheConversationFillTheChatStore() {
        bind(sharesChat = true)
        repeat(30) { PhysicalRoutes.deviceTurn(device, "问题 $it", "回答 $it") }
        val store = MemoryStore()
        val first = AndroidPhysicalDataStore.pullCanonicalChatIntoStoreSync(context, account.accountId, profileId, store, tokenProvider)!!
        assertEquals(50, first.importedCount)
        assertEquals(Pair(10, false), AndroidPhysicalDataStore.fetchOlderCanonicalPageIntoStoreSync(context, account.accountId, profileId, null, store, tokenProvider))
        assertEquals("问题 0", store.messages.first().text)
        assertEquals(Pair(0, false), AndroidPhysicalDataStore.fetchOlderCanonicalPageIntoStoreSync(context, account.accountId, profileId, null, store, tokenProvider))
        // Nothing new: the cursor stays; another account's pull is dropped.
        assertEquals(AndroidPhysicalPullResult(0, 60, false), AndroidPhysicalDataStore.pullCanonicalChatIntoStoreSync(context, account.accountId, profileId, store, tokenProvider))
        assertNull(AndroidPhysicalDataStore.pullCanonicalChatIntoStoreSync(context, account.accountId, profileId, store, tokenProvider) { false })
    }

    @Test
    fun anOfflineDeviceIsUnboundOnlyByForceAndAGapIsDecidedOnce() {
        val record = bind(sharesChat = true)
        val off = AndroidPhysicalDataStore.changeChatSyncSync(context, record, enabled = false)!!
        val on = AndroidPhysicalDataStore.changeChatSyncSync(context, off)!!
        val gap = AndroidPhysicalDataStore.fetchChatSyncStateSync(context, on).single()
        AndroidPhysicalDataStore.chooseChatHistorySync(context, on, gap.gapId, "skip")!!
        assertNull(AndroidPhysicalDataStore.chooseChatHistorySync(context, on, gap.gapId, "sync"))

        device.online = false
        assertFalse(AndroidPhysicalDataStore.syncRevokeSync(context, record.bindingId, force = false, clearWifi = false))
        assertEquals("device_offline_unbind_forbidden", AndroidPhysicalDataStore.lastRevokeErrorReason)
        assertTrue(AndroidPhysicalDataStore.revokeBindingSync(context, record.bindingId, null, true, false, record.localBindingRevocationKey))
        assertTrue(AndroidPhysicalDataStore.boundRecords(context).none { it.bindingId == record.bindingId })
        assertEquals("pending", AndroidPhysicalDataStore.lastRevokeCleanupStatus)
    }
}
