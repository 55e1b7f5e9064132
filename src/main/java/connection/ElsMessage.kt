package connection

/**
 * Implementation of [Message2] interface.
 * 
 * Represents a message carrying a business id, a payload and a message id.
 */
class ElsMessage(
    override val bizId: Int,
    override val data: ByteArray,
    override val messageId: Int
) : Message2 {

    /**
     * Arrays use identity equality, so the payload is compared by content instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ElsMessage) return false
        return messageId == other.messageId &&
               bizId == other.bizId &&
               data.contentEquals(other.data)
    }

    /**
     * Uses the payload's content hash to stay consistent with the content-based equals.
     */
    override fun hashCode(): Int {
        var result = messageId
        result = 31 * result + bizId
        result = 31 * result + data.contentHashCode()
        return result
    }

    override fun toString(): String {
        // Prints only the payload size, never its bytes.
        return "ElsMessage(messageId=$messageId, bizId=$bizId, dataSize=${data.size})"
    }
}
