package connection

/**
 * Error categories of the ELS SDK; the last three also say why the native side closed a
 * connection.
 */
enum class ErrorCode {
    CONNECTION_ALREADY_EXISTED,
    CONNECTION_ALREADY_CLOSED,
    CONNECTION_CREATION_FAILED,
    READ_TIMEOUT,
    WRITE_TIMEOUT,
    INTERNAL_ERROR,
    INVALID_DEVICE_ID,
    BLACK_LIST_DEVICE_ID,
    KICKED_OUT,
}
