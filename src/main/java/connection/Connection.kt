package connection

/**
 * A persistent ELS connection, multiplexed by business id.
 */
interface Connection {
    val connectionName: String

    /** Whether the native side reports the connection as connected now. */
    val isConnected: Boolean

    /**
     * Sends a business message and waits for the peer's answer.
     *
     * @throws ElsException when the connection is closed or the answer does not come in time.
     */
    @Throws(ElsException::class)
    fun sendMessage(bizId: Int, data: ByteArray, timeoutSeconds: Int = 10): ByteArray

    /** Confirms a received message to the peer. */
    @Throws(ElsException::class)
    fun ack(message: Message2)

    fun addMessageHandler(bizId: Int, handler: MessageHandler)

    fun removeMessageHandler(bizId: Int)
}
