package connection

/**
 * Receives the messages of one business id on a connection.
 */
fun interface MessageHandler {
    fun onMessage(connection: Connection, message: Message2)
}
