/*
 * Installs a native log callback once per process that forwards each record to the "ELS" AmsLogger
 * at the matching level, with the tag as a bracketed prefix.
 */
package connection

import com.alibaba.sdk.android.ams.common.logger.AmsLogger
import java.util.concurrent.atomic.AtomicBoolean
import uniffi.els.UniLogCallback
import uniffi.els.UniLogLevel
import uniffi.els.setUniLogCallBack

/**
 * Installs the UniFFI log bridge once.
 * Maps native logs directly into the AmsLogger framework.
 */
object LogInitializer {
    private val initialized = AtomicBoolean(false)
    val logger = AmsLogger.getLogger("ELS")

    fun initialize() {
        // compareAndSet lets only the first caller install the callback; later and concurrent
        // calls return at once.
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        setUniLogCallBack(LogCallbackAdapter())
    }

    private class LogCallbackAdapter : UniLogCallback {
        override fun onLog(level: UniLogLevel, tag: String, message: String) {
            // Every Throwable is swallowed, so a logging failure never escapes back into the
            // native caller.
            try {
                val formattedMsg = "[$tag] $message"
                when (level) {
                    UniLogLevel.DEBUG -> logger.d(formattedMsg)
                    UniLogLevel.INFO -> logger.i(formattedMsg)
                    UniLogLevel.WARN -> logger.w(formattedMsg)
                    UniLogLevel.ERROR -> logger.e(formattedMsg)
                }
            } catch (_: Throwable) {
                // Logging failures are ignored
            }
        }
    }
}
