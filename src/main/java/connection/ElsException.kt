/*
 * Carries an ErrorCode alongside the message, and fromThrowable sorts any Throwable into a code by
 * searching its message text, keeping the original as the cause.
 */
package connection

/**
 * Exception thrown by Els SDK operations.
 * Carries an [ErrorCode] that identifies the error category.
 */
class ElsException : Exception {

    val errorCode: ErrorCode

    constructor(errorCode: ErrorCode, message: String) : super(message) {
        this.errorCode = errorCode
    }

    constructor(errorCode: ErrorCode, message: String, cause: Throwable) : super(message, cause) {
        this.errorCode = errorCode
    }

    override fun toString(): String {
        return "ElsException(errorCode=$errorCode, message=$message)"
    }

    companion object {
        /**
         * Converts a native UniFFI exception to an ElsException.
         */
        fun fromThrowable(error: Throwable): ElsException {
            val message = error.message ?: "Unknown error"
            // Matching is by substring and the first match wins, so "SessionCreationFailed: x"
            // gives CONNECTION_CREATION_FAILED. Three different markers share that code, and a
            // null message becomes "Unknown error" and so INTERNAL_ERROR.
            val errorCode = when {
                message.contains("SessionAlreadyClosed") -> ErrorCode.CONNECTION_ALREADY_CLOSED
                message.contains("SessionCreationFailed") -> ErrorCode.CONNECTION_CREATION_FAILED
                message.contains("ReadTimeOut") -> ErrorCode.READ_TIMEOUT
                message.contains("WriteTimeOut") -> ErrorCode.WRITE_TIMEOUT
                message.contains("BlackListDeviceId") -> ErrorCode.CONNECTION_CREATION_FAILED
                message.contains("InvalidDeviceId") -> ErrorCode.CONNECTION_CREATION_FAILED
                else -> ErrorCode.INTERNAL_ERROR
            }
            return ElsException(errorCode, message, error)
        }
    }
}
