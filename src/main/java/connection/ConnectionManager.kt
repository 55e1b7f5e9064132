/*
 * Keeps one process-wide registry of named native connections, guarded by the manager's own lock.
 * connect checks that the name is free, installs the native log bridge, builds the native
 * connection synchronously, wires the initial handlers, registers the connection and then starts
 * it. If start fails, the entry is removed and closed again. getConnection reads the same map, and
 * disconnect removes the entry under the lock and closes it outside.
 */
package connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import kotlinx.coroutines.runBlocking
import uniffi.els.UniElsConnection

/**
 * Singleton manager for all connections.
 * Thread-safe connection registry keyed by connectionName.
 */
class ConnectionManager private constructor() {

    companion object {
        @Volatile
        private var instance: ConnectionManager? = null

        fun getInstance(): ConnectionManager {
            return instance ?: synchronized(this) {
                // The second null check inside the lock keeps two racing first callers from each
                // constructing a manager.
                instance ?: ConnectionManager().also { instance = it }
            }
        }
    }

    // Map<connectionName, Connection>
    private val connections = mutableMapOf<String, ConnectionImpl>()

    /**
     * Establishes a persistent connection for the given connectionName.
     *
     * @throws ElsException with [ErrorCode.CONNECTION_ALREADY_EXISTED] if a connection with the same name
     *   already exists, or a converted native error if the connection cannot be built.
     */
    @Throws(ElsException::class)
    fun connect(
        context: Context,
        connectionName: String,
        config: ElsConnectionConfig,
        options: ConnectionOptions,
        connectionListener: ConnectionListener?,
        initMessageHandlers: Map<Int, MessageHandler>?
    ): Connection {
        // The whole body runs under the manager lock, including the blocking native build, so the
        // duplicate check and the insert are atomic, and getConnection and disconnect on other
        // threads wait until connect returns.
        synchronized(this) {
            if (connections.containsKey(connectionName)) {
                throw ElsException(ErrorCode.CONNECTION_ALREADY_EXISTED, "Connection '$connectionName' already exists.")
            }

            val networkType = getNetworkType(context)
            val osPlatform = Build.VERSION.SDK_INT.toString()
            val brand = android.os.Build.BRAND
            val model = android.os.Build.MODEL

            // The duplicate-name error above is thrown as is, while any failure inside this try
            // goes through fromThrowable, which reassigns the code by message text, even for an
            // ElsException.
            try {
                // Route native logs into the AMS logger
                LogInitializer.initialize()

                // Call native UniFFI to establish connection
                val nativeConnection = runBlocking {
                    // runBlocking holds the calling thread, and the lock, until the native build
                    // returns or throws.
                    UniElsConnection.buildConnection(
                        host = config.host,
                        appKey = config.appKey,
                        isHttp = false,
                        deviceId = config.deviceId,
                        clientVersion = config.appVersion,
                        packageName = config.bundleId,
                        osPlatform = osPlatform,
                        network = networkType,
                        secret = config.appSecret,
                        brand = brand,
                        deviceModel = model,
                        logLevel = options.logLevel.toNativeLevel(),
                        connectTimeoutSpinnerSeconds = options.connectTimeout.toUInt(),
                        supportSdkLeastVersion = "1.0.0"
                    )
                }

                // Initial handlers are attached before the connection is registered or started.
                val impl = ConnectionImpl(connectionName, nativeConnection, config, connectionListener)
                
                // Wire up initial message handlers
                initMessageHandlers?.forEach { (bizId, handler) ->
                    impl.addMessageHandler(bizId, handler)
                }
                
                // The entry is registered before start, so a start failure must undo it before the
                // error propagates to the outer catch.
                connections[connectionName] = impl
                try {
                    impl.start()
                } catch (e: Exception) {
                    connections.remove(connectionName)
                    // runCatching keeps a failure while closing from replacing the original start
                    // error.
                    runCatching { impl.close(connectionName) }
                    throw e
                }
                return impl
            } catch (e: Exception) {
                throw ElsException.fromThrowable(e)
            }
        }
    }

    /**
     * Retrieves an existing connection.
     */
    fun getConnection(connectionName: String): Connection? {
        synchronized(this) {
            return connections[connectionName]
        }
    }

    /**
     * Disconnects and removes the persistent connection.
     */
    fun disconnect(connectionName: String) {
        // Only the removal takes the lock, so a slow close does not block other manager calls; an
        // unknown name gives null and nothing is closed.
        val conn = synchronized(this) {
            connections.remove(connectionName)
        }
        conn?.close(connectionName)
    }

    /**
     * Reports the active network's transport, checking Wi-Fi before cellular and ethernet, so a
     * network with both Wi-Fi and cellular gives "wifi"; no active network, no capabilities or any
     * exception, such as a SecurityException, gives "unknown".
     */
    private fun getNetworkType(context: Context): String {
        try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network: Network = connectivityManager.activeNetwork ?: return "unknown"
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "unknown"
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        } catch (e: Exception) {
            return "unknown"
        }
    }
}
