package connection

/**
 * A message on an ELS connection: the business it belongs to, its payload and the id the
 * connection gave it.
 */
interface Message2 {
    val bizId: Int
    val data: ByteArray
    val messageId: Int
}
