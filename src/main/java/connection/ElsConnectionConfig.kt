/*
 * Holds the immutable settings for a connection and assembles them through a mutable builder.
 * Callers get a Builder from newBuilder, chain setters in any order, then call build, which checks
 * the required values and copies all six into this data class.
 */
package connection

data class ElsConnectionConfig(
    val host: String,
    val appKey: Long,
    val deviceId: String,
    val appVersion: String,
    val appSecret: String,
    val bundleId: String
) {
    companion object {
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    /**
     * Each field starts empty or zero, and build reads those defaults as unset only for host,
     * appKey and deviceId.
     */
    class Builder {
        private var host: String = ""
        private var appKey: Long = 0
        private var deviceId: String = ""
        private var appVersion: String = ""
        private var appSecret: String = ""
        private var bundleId: String = ""

        fun setAppKey(appKey: Long): Builder {
            this.appKey = appKey
            return this
        }

        fun setAppVersion(appVersion: String): Builder {
            this.appVersion = appVersion
            return this
        }

        fun setBundleId(bundleId: String): Builder {
            this.bundleId = bundleId
            return this
        }

        fun setDeviceId(deviceId: String): Builder {
            this.deviceId = deviceId
            return this
        }

        fun setHost(host: String): Builder {
            this.host = host
            return this
        }

        fun setAppSecret(appSecret: String): Builder {
            this.appSecret = appSecret
            return this
        }

        /**
         * require throws IllegalArgumentException on the first missing value, while appVersion,
         * appSecret and bundleId may stay empty. For example,
         * setHost("h").setDeviceId("d").build() fails with "appKey is required".
         */
        fun build(): ElsConnectionConfig {
            require(host.isNotEmpty()) { "host is required" }
            require(appKey != 0L) { "appKey is required" }
            require(deviceId.isNotEmpty()) { "deviceId is required" }

            return ElsConnectionConfig(
                host = host,
                appKey = appKey,
                deviceId = deviceId,
                appVersion = appVersion,
                appSecret = appSecret,
                bundleId = bundleId
            )
        }
    }
}
