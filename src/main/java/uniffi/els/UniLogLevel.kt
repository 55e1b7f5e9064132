package uniffi.els

/**
 * 日志等级
 */
enum class UniLogLevel {
    /**
     * 调试日志等级
     */
    DEBUG,
    /**
     * 信息日志等级
     */
    INFO,
    /**
     * 警报日志等级
     */
    WARN,
    /**
     * 错误日志等级
     */
    ERROR;
    /**
     * Entry order above fixes the wire code as ordinal plus one: DEBUG 1, ERROR 4.
     */
    companion object
}
