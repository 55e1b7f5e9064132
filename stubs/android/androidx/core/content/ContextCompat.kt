// Stand-in for androidx.core.content (Google's AndroidX, not served here): the ContextCompat
// members and the SharedPreferences.edit {} extension that the app calls.
package androidx.core.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import java.util.concurrent.Executor

object ContextCompat {
    const val RECEIVER_NOT_EXPORTED = 0x4

    // Before Android 13 an unexported receiver is one that only senders holding the app's own
    // signature permission (declared in the manifest) can reach.
    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, flags: Int) =
        if (android.os.Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, flags)
        else context.registerReceiver(receiver, filter, "${context.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)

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
