package uniffi.els

/**
 * 消息序列化方式
 */
enum class UniSerializeAlg {
    /**
     * 消息序列化方式 ->> 不序列化
     */
    NONE,
    /**
     * 消息序列化方式 ->> ProtoBuf
     */
    PROTO_BUF,
    /**
     * 消息序列化方式 ->> Json
     */
    JSON;
    /**
     * Entry order above fixes the wire code as ordinal plus one: NONE 1, JSON 3.
     */
    companion object
}
