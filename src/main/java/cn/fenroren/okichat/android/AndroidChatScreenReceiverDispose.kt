/*
 * Unregisters a broadcast receiver when its Compose effect leaves composition. The receiver must
 * have been registered on this same context.
 */
package cn.fenroren.okichat.android

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class AndroidChatScreenReceiverDispose(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
