package connection

/**
 * Optional SDK tuning knobs for an ELS connection, such as log
 * verbosity and connect timeout.
 */
class ConnectionOptions(
    val logLevel: LogLevel = LogLevel.INFO,
    val connectTimeout: Int = 5 // default is 5 seconds
) {

    /**
     * Value equality over both fields, so separately built default options equal DEFAULT.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectionOptions) return false
        return logLevel == other.logLevel &&
               connectTimeout == other.connectTimeout
    }

    /**
     * Combines the same fields equals compares, so equal options hash alike.
     */
    override fun hashCode(): Int {
        var result = logLevel.hashCode()
        result = 31 * result + connectTimeout.hashCode()
        return result
    }

    override fun toString(): String =
        "ElsConnectionOptions(logLevel=$logLevel, connectTimeout=$connectTimeout)"

    companion object {
        /** Options with all defaults applied. */
        @JvmField
        val DEFAULT: ConnectionOptions = ConnectionOptions()
    }
}
