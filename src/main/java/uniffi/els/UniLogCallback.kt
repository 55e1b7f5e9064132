/*
 * Receives each log entry with its level, tag and message.
 */
package uniffi.els

/**
 * 日志回调
 */
interface UniLogCallback {
    /**
     * 当前日志回调 
     */
    fun `onLog`(`level`: UniLogLevel, `tag`: kotlin.String, `message`: kotlin.String)
    
    companion object
}
