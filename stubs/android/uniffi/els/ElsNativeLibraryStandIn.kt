// Stand-in for the native "els" library (Rust, bound through JNA by UniffiLib; not served here).
// It implements the library's C functions on the JVM: buffers, futures, the connection object and
// the callback vtables. A connection is a socket to the host it is built with, carrying one JSON
// object per line: hello/welcome or closed, biz (a business message, pushed either way), answer,
// ack, ping/pong, event, bye and kicked_out. The peer on the other end is a stand-in on this
// machine too. UniffiLib uses this class when the system property
// "uniffi.component.els.libraryStandIn" names it.
package uniffi.els

import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

internal class ElsNativeLibraryStandIn : UniffiLib {
    private val buffers = ConcurrentHashMap<Long, Memory>()
    private val futures = ConcurrentHashMap<Long, CompletableFuture<Any?>>()
    private val links = ConcurrentHashMap<Long, Link>()
    private val handles = AtomicLong(0x1000)
    private val worker = Executors.newCachedThreadPool { Thread(it, "els-stand-in").apply { isDaemon = true } }
    private var eventVtable: UniffiVTableCallbackInterfaceUniEventCallback? = null
    private var logVtable: UniffiVTableCallbackInterfaceUniLogCallback? = null
    private var msgVtable: UniffiVTableCallbackInterfaceUniMsgCallback? = null
    @Volatile private var logHandle: Long? = null

    /** One connection: its socket, the answers it waits for and the callbacks it reports to. */
    private inner class Link(val socket: Socket) {
        val writer: Writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
        val nextMessageId = AtomicInteger(1)
        val answers = ConcurrentHashMap<Int, CompletableFuture<ByteArray>>()
        @Volatile var pong = CompletableFuture<Unit>()
        @Volatile var state = UniElsEvent.ON_CONNECTED
        @Volatile var eventHandle: Long? = null
        @Volatile var msgHandle: Long? = null

        @Synchronized
        fun send(json: JSONObject) {
            writer.write(json.toString())
            writer.write("\n")
            writer.flush()
        }

        fun read(reader: BufferedReader) {
            try {
                while (true) {
                    val line = reader.readLine() ?: break
                    val frame = JSONObject(line)
                    when (frame.optString("t")) {
                        "answer" -> answers.remove(frame.getInt("msgId"))?.complete(decode(frame))
                        "pong" -> pong.complete(Unit)
                        "biz" -> msgHandle?.let { handle ->
                            msgVtable?.onBizMessageReceived?.callback(
                                handle, frame.getInt("msgId"), frame.getInt("bizId").toByte(),
                                FfiConverterByteArray.lower(decode(frame)),
                                FfiConverterTypeUniBizMode.lower(UniBizMode.valueOf(frame.optString("mode", "NEED_ACK"))),
                                Memory(8), UniffiRustCallStatus(),
                            )
                        }
                        "kicked_out" -> {
                            close(UniElsCloseReason.KICKED_OUT)
                            return
                        }
                    }
                }
                if (state != UniElsEvent.ON_CLOSED) {
                    state = UniElsEvent.ON_DIS_CONNECTED
                    eventHandle?.let { h ->
                        eventVtable?.onDisconnected?.callback(h, FfiConverterString.lower("peer closed the connection"), Memory(8), UniffiRustCallStatus())
                    }
                }
            } catch (_: IOException) {
                // A socket closed by close() ends the reader.
            }
        }

        fun close(reason: UniElsCloseReason) {
            if (state == UniElsEvent.ON_CLOSED) return
            state = UniElsEvent.ON_CLOSED
            runCatching { socket.close() }
            log(UniLogLevel.INFO, "connection closed: $reason")
            eventHandle?.let { h ->
                eventVtable?.onClosed?.callback(h, FfiConverterTypeUniElsCloseReason.lower(reason), Memory(8), UniffiRustCallStatus())
            }
        }
    }

    private fun decode(frame: JSONObject): ByteArray = Base64.getDecoder().decode(frame.optString("data"))

    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private fun log(level: UniLogLevel, message: String) {
        val handle = logHandle ?: return
        logVtable?.onLog?.callback(
            handle, FfiConverterTypeUniLogLevel.lower(level), FfiConverterString.lower("els"),
            FfiConverterString.lower(message), Memory(8), UniffiRustCallStatus(),
        )
    }

    private fun link(ptr: Pointer): Link =
        links[Pointer.nativeValue(ptr)] ?: throw UniElsException.SessionAlreadyClosed("SessionAlreadyClosed: unknown connection")

    private fun async(work: () -> Any?): Long {
        val handle = handles.incrementAndGet()
        futures[handle] = CompletableFuture.supplyAsync(work, worker)
        return handle
    }

    private fun poll(handle: Long, callback: UniffiRustFutureContinuationCallback, data: Long) {
        // Wakes the continuation once, with READY, when the work ends; uniffi's Rust futures may
        // also wake it with MAYBE_READY, asking the caller to poll again.
        futures.getValue(handle).whenComplete { _, _ -> callback.callback(data, UNIFFI_RUST_FUTURE_POLL_READY) }
    }

    /** The future's value, or the error it ended with written into the call status. */
    private fun <T> complete(handle: Long, status: UniffiRustCallStatus, fallback: T): T = try {
        @Suppress("UNCHECKED_CAST")
        futures.getValue(handle).get() as T
    } catch (e: ExecutionException) {
        // Any throwable other than a UniElsException becomes an InternalException under the
        // ordinary error code, whereas uniffi's scaffolding reports a Rust panic under the
        // unexpected-error code with a message.
        val cause = e.cause as? UniElsException ?: UniElsException.InternalException(e.cause.toString())
        status.code = UNIFFI_CALL_ERROR
        status.error_buf = FfiConverterTypeUniElsError.lower(cause)
        fallback
    }

    private fun <T> await(future: CompletableFuture<T>, seconds: Int, what: String): T = try {
        future.get(seconds.toLong().coerceAtLeast(1), TimeUnit.SECONDS)
    } catch (_: TimeoutException) {
        throw UniElsException.ReadTimeOutException("ReadTimeOut: $what timed out")
    }

    /**
     * Hands back the same pointer and adds no reference, so the first free of any copy closes the
     * connection; uniffi's Rust scaffolding instead counts references and drops the object only
     * when the last one is freed.
     */
    override fun uniffi_els_fn_clone_unielsconnection(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer = ptr

    override fun uniffi_els_fn_free_unielsconnection(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) {
        links.remove(Pointer.nativeValue(ptr))?.close(UniElsCloseReason.USER)
    }

    override fun uniffi_els_fn_constructor_unielsconnection_build_connection(
        host: RustBuffer.ByValue,
        appKey: Long,
        isHttp: Byte,
        deviceId: RustBuffer.ByValue,
        clientVersion: RustBuffer.ByValue,
        packageName: RustBuffer.ByValue,
        osPlatform: RustBuffer.ByValue,
        network: RustBuffer.ByValue,
        secret: RustBuffer.ByValue,
        brand: RustBuffer.ByValue,
        deviceModel: RustBuffer.ByValue,
        logLevel: RustBuffer.ByValue,
        connectTimeoutSpinnerSeconds: Int,
        supportSdkLeastVersion: RustBuffer.ByValue,
    ): Long {
        val hello = JSONObject()
            .put("t", "hello")
            .put("appKey", appKey)
            .put("deviceId", FfiConverterString.lift(deviceId))
            .put("clientVersion", FfiConverterString.lift(clientVersion))
            .put("packageName", FfiConverterString.lift(packageName))
            .put("osPlatform", FfiConverterString.lift(osPlatform))
            .put("network", FfiConverterString.lift(network))
            .put("secret", FfiConverterString.lift(secret))
            .put("brand", FfiConverterString.lift(brand))
            .put("deviceModel", FfiConverterString.lift(deviceModel))
            .put("sdkLeastVersion", FfiConverterString.lift(supportSdkLeastVersion))
        val address = FfiConverterString.lift(host)
        FfiConverterTypeUniLogLevel.lift(logLevel)
        return async {
            val socket = Socket()
            val reader = try {
                socket.connect(
                    InetSocketAddress(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()),
                    connectTimeoutSpinnerSeconds.coerceAtLeast(1) * 1000,
                )
                socket.soTimeout = connectTimeoutSpinnerSeconds.coerceAtLeast(1) * 1000
                BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            } catch (e: IOException) {
                throw UniElsException.SessionCreationFailed("SessionCreationFailed: connect to $address failed: $e")
            }
            val link = Link(socket)
            val reply = try {
                link.send(hello)
                JSONObject(reader.readLine() ?: throw IOException("closed during handshake"))
            } catch (e: IOException) {
                socket.close()
                throw UniElsException.SessionCreationFailed("SessionCreationFailed: handshake with $address failed: $e")
            }
            if (reply.optString("t") != "welcome") {
                socket.close()
                when (reply.optString("reason")) {
                    "BLACK_LIST_DEVICE_ID" -> throw UniElsException.BlackListDeviceIdException("BlackListDeviceId: device id is blacklisted")
                    "INVALID_DEVICE_ID" -> throw UniElsException.InvalidDeviceIdException("InvalidDeviceId: device id is invalid")
                    else -> throw UniElsException.SessionCreationFailed("SessionCreationFailed: refused: $reply")
                }
            }
            socket.soTimeout = 0
            val handle = handles.incrementAndGet()
            links[handle] = link
            Thread({ link.read(reader) }, "els-stand-in-reader-$handle").apply { isDaemon = true }.start()
            log(UniLogLevel.INFO, "connected to $address")
            Pointer(handle)
        }
    }

    override fun uniffi_els_fn_method_unielsconnection_gen_message_id(ptr: Pointer): Long {
        val link = link(ptr)
        return async { link.nextMessageId.getAndIncrement() }
    }

    override fun uniffi_els_fn_method_unielsconnection_disconnect(ptr: Pointer): Long {
        val link = link(ptr)
        return async {
            runCatching { link.send(JSONObject().put("t", "bye")) }
            link.close(UniElsCloseReason.USER)
        }
    }

    override fun uniffi_els_fn_method_unielsconnection_send_biz_message(
        ptr: Pointer,
        bizId: Byte,
        data: RustBuffer.ByValue,
        serializeAlg: RustBuffer.ByValue,
        bizMode: RustBuffer.ByValue,
        msgId: Int,
        writeTimeout: Int,
        readTimeout: Int,
    ): Long {
        val link = link(ptr)
        val bytes = FfiConverterByteArray.lift(data)
        FfiConverterTypeUniSerializeAlg.lift(serializeAlg)
        val mode = FfiConverterTypeUniBizMode.lift(bizMode)
        return async {
            if (link.state != UniElsEvent.ON_CONNECTED) throw UniElsException.SessionAlreadyClosed("SessionAlreadyClosed: connection is closed")
            val answer = CompletableFuture<ByteArray>()
            if (mode == UniBizMode.NEED_ANSWER) link.answers[msgId] = answer
            try {
                link.send(JSONObject().put("t", "biz").put("bizId", bizId.toInt() and 0xFF).put("msgId", msgId)
                    .put("mode", mode.name).put("data", encode(bytes)))
            } catch (e: IOException) {
                throw UniElsException.WriteTimeOutException("WriteTimeOut: write failed: $e")
            }
            val reply = if (mode == UniBizMode.NEED_ANSWER) await(answer, readTimeout, "answer to $msgId") else ByteArray(0)
            FfiConverterByteArray.lower(reply)
        }
    }

    override fun uniffi_els_fn_method_unielsconnection_send_ack(ptr: Pointer, bizId: Byte, messageId: Int, writeTimeout: Int): Long {
        val link = link(ptr)
        return async { link.send(JSONObject().put("t", "ack").put("bizId", bizId.toInt() and 0xFF).put("msgId", messageId)) }
    }

    override fun uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(ptr: Pointer, uniMsgCallback: Long): Long {
        val link = link(ptr)
        return async { link.msgHandle = uniMsgCallback }
    }

    override fun uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(ptr: Pointer, uniEventCallback: Long): Long {
        val link = link(ptr)
        return async { link.eventHandle = uniEventCallback }
    }

    override fun uniffi_els_fn_method_unielsconnection_query_current_event(ptr: Pointer): Long {
        val link = link(ptr)
        return async { FfiConverterTypeUniElsEvent.lower(link.state) }
    }

    override fun uniffi_els_fn_method_unielsconnection_report_app_event(ptr: Pointer, eventType: RustBuffer.ByValue, writeTimeout: Int): Long {
        val link = link(ptr)
        val event = FfiConverterTypeUniAppEventType.lift(eventType)
        return async { link.send(JSONObject().put("t", "event").put("event", event.name)) }
    }

    override fun uniffi_els_fn_method_unielsconnection_send_ping(ptr: Pointer, writeTimeout: Int, readTimeout: Int): Long {
        val link = link(ptr)
        return async {
            link.pong = CompletableFuture()
            link.send(JSONObject().put("t", "ping"))
            await(link.pong, readTimeout, "ping")
        }
    }

    override fun uniffi_els_fn_func_set_uni_log_call_back(callback: Long, uniffi_out_err: UniffiRustCallStatus) {
        logHandle = callback
    }

    override fun uniffi_els_fn_init_callback_vtable_unieventcallback(vtable: UniffiVTableCallbackInterfaceUniEventCallback) {
        eventVtable = vtable
    }

    override fun uniffi_els_fn_init_callback_vtable_unilogcallback(vtable: UniffiVTableCallbackInterfaceUniLogCallback) {
        logVtable = vtable
    }

    override fun uniffi_els_fn_init_callback_vtable_unimsgcallback(vtable: UniffiVTableCallbackInterfaceUniMsgCallback) {
        msgVtable = vtable
    }

    override fun ffi_els_rustbuffer_alloc(size: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue {
        val memory = Memory(size.coerceAtLeast(1))
        buffers[Pointer.nativeValue(memory)] = memory
        return RustBuffer.create(size.toULong(), size.toULong(), memory)
    }

    override fun ffi_els_rustbuffer_free(buf: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) {
        buf.data?.let { buffers.remove(Pointer.nativeValue(it))?.close() }
    }

    override fun ffi_els_rust_future_poll_u32(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long) =
        poll(handle, callback, callbackData)

    override fun ffi_els_rust_future_complete_u32(handle: Long, uniffi_out_err: UniffiRustCallStatus): Int = complete(handle, uniffi_out_err, 0)

    override fun ffi_els_rust_future_free_u32(handle: Long) {
        futures.remove(handle)
    }

    override fun ffi_els_rust_future_poll_pointer(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long) =
        poll(handle, callback, callbackData)

    override fun ffi_els_rust_future_complete_pointer(handle: Long, uniffi_out_err: UniffiRustCallStatus): Pointer =
        complete(handle, uniffi_out_err, Pointer(0))

    override fun ffi_els_rust_future_free_pointer(handle: Long) {
        futures.remove(handle)
    }

    override fun ffi_els_rust_future_poll_rust_buffer(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long) =
        poll(handle, callback, callbackData)

    override fun ffi_els_rust_future_complete_rust_buffer(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue =
        complete(handle, uniffi_out_err, RustBuffer.ByValue())

    override fun ffi_els_rust_future_free_rust_buffer(handle: Long) {
        futures.remove(handle)
    }

    override fun ffi_els_rust_future_poll_void(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long) =
        poll(handle, callback, callbackData)

    override fun ffi_els_rust_future_complete_void(handle: Long, uniffi_out_err: UniffiRustCallStatus) {
        complete(handle, uniffi_out_err, Unit)
    }

    override fun ffi_els_rust_future_free_void(handle: Long) {
        futures.remove(handle)
    }
}
