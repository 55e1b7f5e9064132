/*
 * Declares four log verbosities and maps each one onto the native UniLogLevel constant of the same
 * name.
 */
package connection

import uniffi.els.UniLogLevel

/**
 * Log verbosity of an ELS connection.
 */
enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}

fun LogLevel.toNativeLevel(): UniLogLevel = when (this) {
    LogLevel.DEBUG -> UniLogLevel.DEBUG
    LogLevel.INFO -> UniLogLevel.INFO
    LogLevel.WARN -> UniLogLevel.WARN
    LogLevel.ERROR -> UniLogLevel.ERROR
}
