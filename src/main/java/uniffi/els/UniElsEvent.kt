package uniffi.els

/**
 * 连接事件
 */
enum class UniElsEvent {
    /**
     * 连接关闭
     */
    ON_CLOSED,
    /**
     * 断开连接
     */
    ON_DIS_CONNECTED,
    /**
     * 正在连接
     */
    ON_CONNECTING,
    /**
     * 连接成功
     */
    ON_CONNECTED;
    /**
     * Kept empty so extensions can be declared on UniElsEvent.Companion elsewhere.
     */
    companion object
}
