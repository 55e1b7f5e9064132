/*
 * Builds OkHttp clients that all share one connection pool and one dispatcher, so the limits of 64
 * concurrent requests and 12 per host apply across every client made here. init stores the
 * application context and optional providers, which the correlation interceptor later reads to
 * fill the device and version headers. API and WebSocket clients add that interceptor, while the
 * raw external builder does not. If init has not run, the device id lookup receives a null
 * context.
 */
package cn.fenroren.okichat.android

import android.content.Context
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object AndroidHttpClientFactory {
    /**
     * Volatile so that values written by init are visible to the interceptor when it runs on
     * dispatcher threads.
     */
    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var deviceIdOverride: (() -> String?)? = null

    @Volatile
    private var appVersionOverride: (() -> String?)? = null

    private val sharedConnectionPool = ConnectionPool(
        maxIdleConnections = 16,
        keepAliveDuration = 5,
        timeUnit = TimeUnit.MINUTES,
    )
    private val sharedDispatcher = Dispatcher().apply {
        maxRequests = 64
        maxRequestsPerHost = 12
    }

    fun init(
        context: Context,
        deviceIdProvider: (() -> String?)? = null,
        appVersionProvider: (() -> String?)? = null,
    ) {
        // Keeps the application context rather than the one passed in, so this singleton never
        // holds an Activity.
        appContext = context.applicationContext
        deviceIdOverride = deviceIdProvider
        appVersionOverride = appVersionProvider
    }

    /**
     * Shared API client profile for OkiChat business APIs.
     * Keeps a common pool/dispatcher and request correlation headers.
     */
    fun newApiClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .connectionPool(sharedConnectionPool)
            .dispatcher(sharedDispatcher)
            .addInterceptor(correlationInterceptor)

    /**
     * A call timeout of zero disables the overall call limit, which a long-lived socket needs.
     */
    fun newWebSocketClient(): OkHttpClient =
        newApiClientBuilder()
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .build()

    /**
     * Raw client on the shared pool/dispatcher.
     * Does not inject correlation headers.
     */
    fun newExternalRawClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .connectionPool(sharedConnectionPool)
            .dispatcher(sharedDispatcher)

    /**
     * The idempotency key is decided first. After that, each header is set only when it is missing
     * or blank, so a value the caller supplied always wins.
     */
    internal val correlationInterceptor = Interceptor { chain ->
        val original = AndroidIdempotencyHeaders.ensureIfHighCostWrite(chain.request())
        val builder = original.newBuilder()
        if (original.header("X-Device-Id").isNullOrBlank()) {
            builder.header("X-Device-Id", resolveDeviceId())
        }
        if (original.header("X-App-Version").isNullOrBlank()) {
            builder.header("X-App-Version", resolveAppVersion())
        }
        if (original.header("X-Trace-Id").isNullOrBlank()) {
            // The trace id is "trc_" plus the first 16 hex characters of a dashless lowercase
            // UUID, 20 characters in all.
            val compact = UUID.randomUUID().toString().replace("-", "").lowercase()
            builder.header("X-Trace-Id", "trc_" + compact.take(16))
        }
        if (original.header("X-Platform").isNullOrBlank()) {
            builder.header("X-Platform", "android")
        }
        chain.proceed(builder.build())
    }

    /**
     * A null or blank override result counts as absent and falls through to AndroidObservability.
     */
    private fun resolveDeviceId(): String =
        deviceIdOverride?.invoke()?.takeIf { it.isNotBlank() }
            ?: AndroidObservability.currentDeviceId(appContext)

    private fun resolveAppVersion(): String =
        appVersionOverride?.invoke()?.takeIf { it.isNotBlank() }
            ?: AndroidObservability.appVersionHeader()
}
