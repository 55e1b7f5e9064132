/*
 * Compose effect result that unregisters the broadcast receiver from its context when the effect
 * is disposed.
 */
package cn.fenroren.okichat.android

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class ReceiverUnregisterEffect(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception from unregisterReceiver, for example when the receiver is already
        // unregistered, is swallowed, so dispose never throws.
        kotlin.runCatching {
            context.unregisterReceiver(receiver)
        }
    }
}
