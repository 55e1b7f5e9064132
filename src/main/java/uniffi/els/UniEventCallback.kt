/*
 * Connection-state callbacks, one per state; onDisconnected gets a free-text reason, onClosed an
 * enumerated UniElsCloseReason.
 */
package uniffi.els

interface UniEventCallback {
    /**
     * 连接成功回调
     */
    fun `onConnected`()
    
    /**
     * 正在连接回调
     */
    fun `onConnecting`()
    
    /**
     * 断开连接回调
     */
    fun `onDisconnected`(`reason`: kotlin.String)
    
    /**
     * 连接关闭回调
     */
    fun `onClosed`(`reason`: UniElsCloseReason)
    
    companion object
}
