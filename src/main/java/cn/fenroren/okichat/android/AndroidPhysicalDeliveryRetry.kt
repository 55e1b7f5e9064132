/*
 * Submits the pairing delivery for the intent currently held in latest, retrying on failure, and
 * returns whether the last submit succeeded.
 */
package cn.fenroren.okichat.android

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun androidPhysicalDeliveryRetry(
    context: Context,
    latest: Ref.ObjectRef<AndroidPhysicalPairingIntentResult>,
    secret: String,
    deliveryKey: String,
): Boolean {
    var attempt = 0
    var deliveryOk = false
    do {
        deliveryOk = AndroidPhysicalDataStore.submitPairingDeliverySync(
            context,
            latest.element.intentId,
            secret,
            deliveryKey,
        )
        // Submits run at attempt 0, 1 and 2, so there are at most three submits; breaking at 2
        // skips a pointless trailing 700 ms delay.
        if (deliveryOk || attempt == 2) break
        attempt += 1
        delay(700L)
    } while (attempt < 3)
    return deliveryOk
}
