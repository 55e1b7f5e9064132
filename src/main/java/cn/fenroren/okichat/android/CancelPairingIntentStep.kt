/*
 * Wraps the store's synchronous pairing-intent cancellation as a suspend callable and returns the
 * store's Boolean result unchanged.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal class CancelPairingIntentStep(
    private val context: Context,
    private val pendingIntentId: String
) {
    suspend operator fun invoke(): Boolean =
        AndroidPhysicalDataStore.cancelPairingIntentSync(context, pendingIntentId)
}
