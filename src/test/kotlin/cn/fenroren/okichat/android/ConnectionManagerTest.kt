/*
 * Tests ConnectionManager against a local peer that answers each sent message through a reply
 * function, pushes messages to a device id, records acks, kicks devices out and refuses
 * blacklisted ones. One listener turns every lifecycle callback into a string in a shared queue.
 * The tests poll that queue with 5-second timeouts, so each assertion takes the next event in the
 * order the callbacks fired. Connections are made and dropped by name through the shared
 * ConnectionManager instance. A name reused while its connection exists fails with
 * CONNECTION_ALREADY_EXISTED.
 */
package cn.fenroren.okichat.android

import org.robolectric.RuntimeEnvironment
import cn.fenroren.okichat.backend.ElsPeerStandIn
import connection.Connection
import connection.ConnectionListener
import connection.ConnectionManager
import connection.ConnectionOptions
import connection.ElsConnectionConfig
import connection.ElsException
import connection.ErrorCode
import connection.Message2
import connection.MessageHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConnectionManagerTest {
    /**
     * Callbacks may come from other threads; the blocking queue lets the test thread wait for them
     * in order.
     */
    private val events = LinkedBlockingQueue<String>()
    private val listener = object : ConnectionListener {
        override fun onConnected(connection: Connection) { events += "connected" }
        override fun onConnecting(connection: Connection) { events += "connecting" }
        override fun onDisconnected(connection: Connection, reason: String) { events += "disconnected" }
        // The error code is written into the event, so tests compare strings such as
        // "closed:KICKED_OUT".
        override fun onClosed(connection: Connection, reason: ErrorCode) { events += "closed:$reason" }
    }

    @Before
    fun useTheNativeStandIn() {
        // Set before each test, ahead of any connect call; the value is a fully qualified class
        // name.
        System.setProperty("uniffi.component.els.libraryStandIn", "uniffi.els.ElsNativeLibraryStandIn")
    }

    /**
     * Only host and device id vary. The peer pushes to, kicks and blacklists by that device id.
     */
    private fun config(host: String, deviceId: String) = ElsConnectionConfig.newBuilder()
        .setHost(host).setAppKey(334455L).setDeviceId(deviceId).setAppSecret("secret").setAppVersion("1.0").setBundleId("cn.fenroren.okichat.android")
        .build()

    /**
     * Handlers are keyed by biz id; the default null registers none.
     */
    private fun connect(name: String, host: String, deviceId: String, handlers: Map<Int, MessageHandler>? = null): Connection =
        ConnectionManager.getInstance().connect(RuntimeEnvironment.getApplication(), name, config(host, deviceId), ConnectionOptions.DEFAULT, listener, handlers)

    @Test
    fun aConnectionSendsAMessageAndReceivesOne() {
        // The reply function puts "收到：" before the sent bytes, so sending "你好" comes back as
        // "收到：你好".
        val peer = ElsPeerStandIn { _, data -> "收到：".toByteArray() + data }.start()
        val received = LinkedBlockingQueue<Message2>()
        // The handler for biz id 7 queues each message and acks it; that ack is what the peer
        // records in acks.
        val connection = connect("chat", peer.host, "device-a", mapOf(7 to MessageHandler { c, m -> received += m; c.ack(m) }))
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS))

        assertEquals("收到：你好", String(connection.sendMessage(7, "你好".toByteArray())))

        // push returns the message id it assigned, which the received message must carry.
        val pushedId = peer.push("device-a", 7, "早安".toByteArray())
        val message = received.poll(5, TimeUnit.SECONDS)!!
        assertEquals(listOf(7, pushedId, "早安"), listOf(message.bizId, message.messageId, String(message.data)))
        // The ack reaches the peer on another thread. The loop checks every 10 ms for up to 5 s,
        // and the assertion after it fails the test on timeout.
        val deadline = System.currentTimeMillis() + 5_000
        while ((7 to pushedId) !in peer.acks && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(peer.acks.contains(7 to pushedId))

        ConnectionManager.getInstance().disconnect("chat")
        // An ordinary disconnect closes with CONNECTION_ALREADY_CLOSED as its reason.
        assertEquals("closed:CONNECTION_ALREADY_CLOSED", events.poll(5, TimeUnit.SECONDS))
        peer.close()
    }

    @Test
    fun aKickedOutConnectionClosesAndARefusedOrRepeatedOneFails() {
        val peer = ElsPeerStandIn(blacklistedDeviceIds = setOf("device-banned")) { _, data -> data }.start()
        val connection = connect("kick", peer.host, "device-b")
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS))
        // If the second connect succeeded, exceptionOrNull would give null and the cast would
        // throw, failing the test.
        val repeated = runCatching { connect("kick", peer.host, "device-b") }.exceptionOrNull() as ElsException
        assertEquals(ErrorCode.CONNECTION_ALREADY_EXISTED, repeated.errorCode)

        peer.kickOut("device-b")
        assertEquals("closed:KICKED_OUT", events.poll(5, TimeUnit.SECONDS))
        // After the kick, sending fails with CONNECTION_ALREADY_CLOSED instead of reaching the
        // peer.
        val afterKick = runCatching { connection.sendMessage(1, byteArrayOf(1)) }.exceptionOrNull() as ElsException
        assertEquals(ErrorCode.CONNECTION_ALREADY_CLOSED, afterKick.errorCode)
        ConnectionManager.getInstance().disconnect("kick")

        val refused = runCatching { connect("banned", peer.host, "device-banned") }.exceptionOrNull() as ElsException
        // The blacklisted device fails at creation, and the peer's refusal reason appears in the
        // message.
        assertEquals(ErrorCode.CONNECTION_CREATION_FAILED, refused.errorCode)
        assertTrue(refused.message!!.contains("BlackListDeviceId"))
        peer.close()
    }
}
