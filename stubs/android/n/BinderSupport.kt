// Stand-in for an internal class of Alibaba EMAS push (obfuscated package "n"; the vendor SDK is
// not served here): whether intents go to the app's message service through a bound binder. The
// stand-in has none, so IntentDispatch starts the service.
package n

import android.content.Context

object BinderSupport {
    @JvmStatic
    fun isSupported(context: Context): Boolean = false
}
