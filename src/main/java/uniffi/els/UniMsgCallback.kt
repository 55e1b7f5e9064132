/*
 * Receives incoming business messages with message ID, business ID, payload and mode.
 */
package uniffi.els

/**
 * 消息回调
 */
interface UniMsgCallback {
    /**
     * 当前收到 业务消息
     */
    fun `onBizMessageReceived`(`messageId`: kotlin.UInt, `bizId`: kotlin.UByte, `data`: kotlin.ByteArray, `bizMode`: UniBizMode)
    
    companion object
}
