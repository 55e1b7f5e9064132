/*
 * Close reasons for onClosed: closed by the user, invalid or blacklisted device ID, or kicked out.
 */
package uniffi.els

enum class UniElsCloseReason {
    /**
     * 用户手动关闭连接
     */
    USER,
    /**
     * 无效的设备ID
     */
    INVALID_DEVICE_ID,
    /**
     * 黑名单设备ID
     */
    BLACK_LIST_DEVICE_ID,
    /**
     * 被踢下线
     */
    KICKED_OUT;
    companion object
}
