// Stand-in for an internal class of Alibaba EMAS push (obfuscated package "i"; the vendor SDK is
// not served here): the count of intents the push service handled, and whether the process was
// started by the push service rather than by the app.
package i

import java.util.concurrent.atomic.AtomicInteger

object a_2 {
    @JvmField
    val f = AtomicInteger()

    /** The stand-in never starts the app's process itself. */
    @JvmStatic
    fun b(): Boolean = false
}
