/*
 * Declares the suspending connection API used from coroutines: generating message IDs, sending
 * business messages, ACKs, app events and pings, registering message and event callbacks, querying
 * the current UniElsEvent, and disconnecting. sendBizMessage returns the reply as a ByteArray and
 * takes the business ID as UByte, the message ID as UInt and both timeouts as UInt.
 */
package uniffi.els

/**
 * 连接接口
 */
interface UniElsConnectionInterface {
    /**
     * 生成消息ID
     */
    suspend fun `genMessageId`(): kotlin.UInt
    
    /**
     * 断开连接
     */
    suspend fun `disconnect`()
    
    /**
     * 发送业务消息
     */
    suspend fun `sendBizMessage`(`bizId`: kotlin.UByte, `data`: kotlin.ByteArray, `serializeAlg`: UniSerializeAlg, `bizMode`: UniBizMode, `msgId`: kotlin.UInt, `writeTimeout`: kotlin.UInt, `readTimeout`: kotlin.UInt): kotlin.ByteArray
    
    /**
     * 发送ACK消息
     * bizId 业务ID
     * messageId 消息ID
     */
    suspend fun `sendAck`(`bizId`: kotlin.UByte, `messageId`: kotlin.UInt, `writeTimeout`: kotlin.UInt)
    
    /**
     * 设置消息回调
     */
    suspend fun `setUniMsgCallBack`(`uniMsgCallback`: UniMsgCallback)
    
    /**
     * 设置连接事件回调
     */
    suspend fun `setUniEventCallBack`(`uniEventCallback`: UniEventCallback)
    
    /**
     * 获取当前连接事件
     */
    suspend fun `queryCurrentEvent`(): UniElsEvent
    
    /**
     * 上报应用事件
     */
    suspend fun `reportAppEvent`(`eventType`: UniAppEventType, `writeTimeout`: kotlin.UInt)
    
    /**
     * 发送心跳
     */
    suspend fun `sendPing`(`writeTimeout`: kotlin.UInt, `readTimeout`: kotlin.UInt)
    
    /**
     * The empty companion lets callers attach extension functions to the interface type itself.
     */
    companion object
}
