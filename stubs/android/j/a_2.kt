// Stand-in for an internal class of Alibaba EMAS push (obfuscated package "j"; the vendor SDK is
// not served here): when the cached messages were last cleared; a() says a day has passed since,
// b() records a clearing.
package j

import android.content.Context

object a_2 {
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    @JvmStatic
    fun a(context: Context, now: Long): Boolean = now - preferences(context).getLong("last_clear", 0L) >= DAY_MILLIS

    @JvmStatic
    fun b(context: Context, now: Long) {
        preferences(context).edit().putLong("last_clear", now).apply()
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences("emas_push_stand_in_messages", Context.MODE_PRIVATE)
}
