// Stand-in for internal classes of Alibaba EMAS push (obfuscated package "l"; the vendor SDK is
// not served here): a connection to the app's message service and the dispatcher that hands
// intents to it. The stand-in starts the service with the intent.
package l

import android.content.Context
import android.content.Intent

class ServiceConnector(internal val context: Context)

class BinderDispatcher(private val connector: ServiceConnector) {
    fun dispatch(action: String, intent: Intent) {
        connector.context.startService(intent)
    }
}
