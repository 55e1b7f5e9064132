/*
 * Sealed error hierarchy for connection failures, one subclass per case, each carrying a message.
 * Its companion serves as the error handler for native calls, turning an error RustBuffer into the
 * matching subclass through FfiConverterTypeUniElsError. Because the class is sealed, a when over
 * it can cover all seven subclasses exhaustively.
 */
package uniffi.els

/**
 * 连接异常类型
 * SessionCreationFailed    会话创建失败
 * WriteTimeOutException    写入超时
 * ReadTimeOutException     读取超时
 * InternalException        内部错误
 * BlackListDeviceIdException 黑名单设备ID
 * InvalidDeviceIdException 无效的设备ID
 * SessionAlreadyClosed     会话已经关闭
 */
sealed class UniElsException(message: String): Exception(message) {
    class SessionCreationFailed(message: String) : UniElsException(message)
    
    class WriteTimeOutException(message: String) : UniElsException(message)
    
    class ReadTimeOutException(message: String) : UniElsException(message)
    
    /**
     * Inside this class the name means this nested type, not the top-level
     * uniffi.els.InternalException.
     */
    class InternalException(message: String) : UniElsException(message)
    
    class BlackListDeviceIdException(message: String) : UniElsException(message)
    
    class InvalidDeviceIdException(message: String) : UniElsException(message)
    
    class SessionAlreadyClosed(message: String) : UniElsException(message)
    
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<UniElsException> {
        override fun lift(error_buf: RustBuffer.ByValue): UniElsException = FfiConverterTypeUniElsError.lift(error_buf)
    }
}
