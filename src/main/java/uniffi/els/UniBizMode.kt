/*
 * Business message modes: awaiting an answer, awaiting an ACK, no reply, or a special reply.
 */
package uniffi.els

enum class UniBizMode {
    /**
     * 消息发送模式，需要应答
     */
    NEED_ANSWER,
    /**
     * 消息发送模式，需要ACK
     */
    NEED_ACK,
    /**
     * 消息发送模式，无回包消息
     */
    SEND_ONLY,
    /**
     * 消息模式,特殊回复消息
     */
    REPLY_ANSWER;
    companion object
}
