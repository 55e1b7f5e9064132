// Stand-in for the ELS long-connection server, on this machine: the peer the stand-in of the
// native "els" library (ElsNativeLibraryStandIn) connects to, one JSON object per line. It refuses
// device ids it was told to, answers each business message with the reply computed by `answer`,
// records acks and app events, answers pings, and can push a message to a device or kick it out.
package cn.fenroren.okichat.backend

import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Writer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class ElsPeerStandIn(
    private val blacklistedDeviceIds: Set<String> = emptySet(),
    private val answer: (bizId: Int, data: ByteArray) -> ByteArray,
) {
    private val server = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    private val devices = ConcurrentHashMap<String, Pair<Socket, Writer>>()
    private val pushIds = AtomicInteger(1_000)

    /** Acks received, as (bizId, messageId). */
    val acks = CopyOnWriteArrayList<Pair<Int, Int>>()

    val host: String get() = "127.0.0.1:${server.localPort}"

    fun start(): ElsPeerStandIn {
        Thread({
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                Thread({ serve(socket) }, "els-peer-client").apply { isDaemon = true }.start()
            }
        }, "els-peer").apply { isDaemon = true }.start()
        return this
    }

    fun close() = server.close()

    /** Sends a message that asks for an ack; returns its message id. */
    fun push(deviceId: String, bizId: Int, data: ByteArray): Int {
        val id = pushIds.incrementAndGet()
        write(deviceId, JSONObject().put("t", "biz").put("bizId", bizId).put("msgId", id).put("mode", "NEED_ACK")
            .put("data", Base64.getEncoder().encodeToString(data)))
        return id
    }

    /** Another login took the device's place: the device is told and dropped. */
    fun kickOut(deviceId: String) {
        write(deviceId, JSONObject().put("t", "kicked_out"))
        devices.remove(deviceId)?.first?.close()
    }

    private fun write(deviceId: String, frame: JSONObject) {
        val (_, writer) = devices[deviceId] ?: error("device $deviceId is not connected")
        synchronized(writer) {
            writer.write(frame.toString() + "\n")
            writer.flush()
        }
    }

    private fun serve(socket: Socket) {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
        fun reply(frame: JSONObject) = synchronized(writer) {
            writer.write(frame.toString() + "\n")
            writer.flush()
        }
        socket.use {
            val hello = JSONObject(reader.readLine() ?: return)
            val deviceId = hello.optString("deviceId")
            if (deviceId in blacklistedDeviceIds) {
                reply(JSONObject().put("t", "closed").put("reason", "BLACK_LIST_DEVICE_ID"))
                return
            }
            devices[deviceId] = socket to writer
            reply(JSONObject().put("t", "welcome"))
            while (true) {
                val frame = JSONObject(runCatching { reader.readLine() }.getOrNull() ?: break)
                when (frame.optString("t")) {
                    "biz" -> if (frame.optString("mode") == "NEED_ANSWER") {
                        val data = answer(frame.getInt("bizId"), Base64.getDecoder().decode(frame.optString("data")))
                        reply(JSONObject().put("t", "answer").put("msgId", frame.getInt("msgId"))
                            .put("data", Base64.getEncoder().encodeToString(data)))
                    }
                    "ack" -> acks += frame.getInt("bizId") to frame.getInt("msgId")
                    "ping" -> reply(JSONObject().put("t", "pong"))
                    "bye" -> break
                }
            }
            devices.remove(deviceId, socket to writer)
        }
    }
}
