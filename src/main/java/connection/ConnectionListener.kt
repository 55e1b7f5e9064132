package connection

/**
 * Connection state changes, called on the native side's thread.
 */
interface ConnectionListener {
    fun onConnected(connection: Connection)

    fun onConnecting(connection: Connection)

    fun onDisconnected(connection: Connection, reason: String)

    /**
     * The connection ended for good: closed by the app ([ErrorCode.CONNECTION_ALREADY_CLOSED]),
     * refused for its device id, or kicked out by another login.
     */
    fun onClosed(connection: Connection, reason: ErrorCode)
}
