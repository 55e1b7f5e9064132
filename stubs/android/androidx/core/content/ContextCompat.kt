// Stand-in for androidx.core.content (Google's AndroidX, not served here): the ContextCompat
// members and the SharedPreferences.edit {} extension that the app calls.
package androidx.core.content

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.Executor

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    @JvmStatic
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}

inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    action(editor)
    if (commit) editor.commit() else editor.apply()
}
