/*
 * Runs one tick of pairing polling. It tries to deliver the secret until delivery succeeds, then
 * marks the entity as responded once the delivery status is displayed or completed. Last, it
 * reloads the intent and refetches bindings when the intent is claimed. State shared with the
 * caller lives in the Ref holders and the Compose MutableState, which this step both reads and
 * updates.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PairingPollStep(
    private val delivered: Ref.BooleanRef,
    private val secret: String?,
    private val pollIdx: Int,
    private val context: Context,
    private val latest: Ref.ObjectRef<AndroidPhysicalPairingIntentResult>,
    private val deliveryKey: String,
    private val entityResponded: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        if (!delivered.element) {
            // Delivery is retried only on every fourth poll
            if (!secret.isNullOrBlank() && pollIdx % 4 == 0) {
                // A false result leaves delivered unset, so a later qualifying poll tries again.
                delivered.element = AndroidPhysicalDataStore.submitPairingDeliverySync(
                    context,
                    latest.element.intentId,
                    secret,
                    deliveryKey
                )
            }
        }
        val deliveryStatus = AndroidPhysicalDataStore.fetchDeliveryStatusSync(
            context,
            latest.element.intentId
        )
        if (deliveryStatus in setOf("displayed", "completed")) {
            // The Compose state is written on the main dispatcher.
            withContext(Dispatchers.Main) {
                entityResponded.value = true
            }
        }
        val loaded = AndroidPhysicalDataStore.pollPairingIntentSync(context, latest.element.intentId)
        // A null reload keeps the previous result, so its intentId stays usable on the next tick.
        latest.element = loaded ?: latest.element
        if (latest.element.status == "claimed") {
            AndroidPhysicalDataStore.fetchBindingsSync(context)
        }
    }
}
