/*
 * Wraps one native UniFFI connection behind the blocking Connection interface. Incoming business
 * messages reach msgCallback and go to the handler registered for their business id. Lifecycle
 * events reach eventCallback and go to the optional listener. start must run to install both
 * callbacks, and close frees the native object. The closed flag is set either by close or by a
 * native onClosed event, and once set it makes every later send or ack fail before any native
 * call. Suspending native calls run under runBlocking, so each public call blocks its calling
 * thread.
 */
package connection

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import uniffi.els.UniBizMode
import uniffi.els.UniElsCloseReason
import uniffi.els.UniElsConnection
import uniffi.els.UniElsEvent
import uniffi.els.UniEventCallback
import uniffi.els.UniMsgCallback
import uniffi.els.UniSerializeAlg

/**
 * [Connection] over one native UniFFI connection. Messages are routed to the handler registered
 * for their business id; connection events go to the listener.
 */
class ConnectionImpl(
    override val connectionName: String,
    private val nativeConnection: UniElsConnection,
    val config: ElsConnectionConfig,
    private val connectionListener: ConnectionListener?,
) : Connection {
    /**
     * Holds one handler per business id, and adding a handler for an id that already has one
     * replaces it.
     */
    private val handlers = ConcurrentHashMap<Int, MessageHandler>()
    private val closed = AtomicBoolean(false)
    /**
     * closed stops new calls, while destroyed makes sure the native object is freed only once. A
     * native onClosed sets closed but leaves freeing to close.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * Blocks on a native query on every read, and any failure of that query counts as not
     * connected.
     */
    override val isConnected: Boolean
        get() = !closed.get() &&
            runCatching { runBlocking { nativeConnection.queryCurrentEvent() } }.getOrNull() == UniElsEvent.ON_CONNECTED

    private val msgCallback = object : UniMsgCallback {
        override fun onBizMessageReceived(messageId: UInt, bizId: UByte, data: ByteArray, bizMode: UniBizMode) {
            val message = ElsMessage(bizId.toInt(), data, messageId.toInt())
            val handler = handlers[message.bizId]
            // A message for an id with no handler is logged and dropped, and no ack is sent for it
            // here.
            if (handler == null) {
                LogInitializer.logger.w("[$connectionName] no handler for bizId=${message.bizId}, dropped $message")
                return
            }
            handler.onMessage(this@ConnectionImpl, message)
        }
    }

    private val eventCallback = object : UniEventCallback {
        override fun onConnected() {
            connectionListener?.onConnected(this@ConnectionImpl)
        }

        override fun onConnecting() {
            connectionListener?.onConnecting(this@ConnectionImpl)
        }

        override fun onDisconnected(reason: String) {
            connectionListener?.onDisconnected(this@ConnectionImpl, reason)
        }

        override fun onClosed(reason: UniElsCloseReason) {
            // A close from the native side is final: later sends fail at once.
            closed.set(true)
            // Because this when is an expression over the enum, it must cover every close reason
            // to compile.
            val code = when (reason) {
                UniElsCloseReason.USER -> ErrorCode.CONNECTION_ALREADY_CLOSED
                UniElsCloseReason.INVALID_DEVICE_ID -> ErrorCode.INVALID_DEVICE_ID
                UniElsCloseReason.BLACK_LIST_DEVICE_ID -> ErrorCode.BLACK_LIST_DEVICE_ID
                UniElsCloseReason.KICKED_OUT -> ErrorCode.KICKED_OUT
            }
            connectionListener?.onClosed(this@ConnectionImpl, code)
        }
    }

    /**
     * Installs the callbacks. The build already connected, so the listener hears of it here.
     */
    fun start() {
        runBlocking {
            nativeConnection.setUniMsgCallBack(msgCallback)
            nativeConnection.setUniEventCallBack(eventCallback)
            if (nativeConnection.queryCurrentEvent() == UniElsEvent.ON_CONNECTED) {
                connectionListener?.onConnected(this@ConnectionImpl)
            }
        }
    }

    override fun addMessageHandler(bizId: Int, handler: MessageHandler) {
        handlers[bizId] = handler
    }

    override fun removeMessageHandler(bizId: Int) {
        handlers.remove(bizId)
    }

    @Throws(ElsException::class)
    override fun sendMessage(bizId: Int, data: ByteArray, timeoutSeconds: Int): ByteArray = call {
        // Each send gets a fresh message id. The same timeout is passed for both timeout
        // arguments.
        val messageId = nativeConnection.genMessageId()
        // toUByte keeps only the low eight bits, so a bizId of 256 is sent as 0.
        nativeConnection.sendBizMessage(
            bizId.toUByte(), data, UniSerializeAlg.NONE, UniBizMode.NEED_ANSWER, messageId,
            timeoutSeconds.toUInt(), timeoutSeconds.toUInt(),
        )
    }

    @Throws(ElsException::class)
    override fun ack(message: Message2) = call {
        nativeConnection.sendAck(message.bizId.toUByte(), message.messageId.toUInt(), ACK_WRITE_TIMEOUT_SECONDS)
    }

    /**
     * Once closed, this throws CONNECTION_ALREADY_CLOSED without touching native code. Otherwise
     * it runs block on the caller's thread and passes any Exception through
     * ElsException.fromThrowable.
     */
    private fun <T> call(block: suspend () -> T): T {
        if (closed.get()) {
            throw ElsException(ErrorCode.CONNECTION_ALREADY_CLOSED, "Connection '$connectionName' is closed.")
        }
        return try {
            runBlocking { block() }
        } catch (e: Exception) {
            throw ElsException.fromThrowable(e)
        }
    }

    /**
     * Disconnects and frees the native connection; a second close does nothing.
     */
    fun close(connectionName: String) {
        // Only the first caller passes this compareAndSet, so a repeated close returns at once.
        if (!destroyed.compareAndSet(false, true)) return
        closed.set(true)
        // The connectionName argument shadows the property here, so the log shows whatever name
        // the caller passed in.
        LogInitializer.logger.i("[$connectionName] closing")
        // A failure to disconnect is ignored, so destroy still runs.
        runCatching { runBlocking { nativeConnection.disconnect() } }
        nativeConnection.destroy()
    }

    private companion object {
        /**
         * The ack write timeout in seconds, kept as a UInt for the native sendAck call.
         */
        val ACK_WRITE_TIMEOUT_SECONDS = 5u
    }
}
