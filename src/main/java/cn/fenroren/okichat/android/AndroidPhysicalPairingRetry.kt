/*
 * Creates a pairing intent for the profile and device and leaves the latest outcome in
 * createOutcome for the caller to read. Transient failures are retried in a loop. If the outcome
 * left by that loop is a source_incomplete failure, a profile snapshot sync runs on the main
 * thread, and one extra create attempt follows only if the sync succeeds.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun androidPhysicalPairingRetry(
    createOutcome: Ref.ObjectRef<AndroidPhysicalPairingAttemptOutcome?>,
    context: Context,
    profile: AndroidChatProfile,
    device: AndroidPhysicalDevice,
    onEnsureProfileSnapshotSynced: (suspend () -> Boolean)?,
    sharesChat: MutableState<Boolean>,
    resolvedQrPayload: MutableState<String?>,
) {
    // Up to 10 attempts while the failure is transient, pausing between attempts.
    var createRetry = 0
    do {
        // There is no pause before the first attempt, so ten attempts have at most nine 1500 ms
        // pauses.
        if (createRetry > 0) delay(1500L)
        createOutcome.element = AndroidPhysicalDataStore.createPairingIntentDetailedSync(
            context = context,
            operatorProfileId = profile.profileId,
            physicalDeviceId = device.physicalDeviceId,
            sharesChat = sharesChat.value,
            qrPayload = resolvedQrPayload.value,
        )
        // A failure is transient when its code is network_error, or when its reason (or its code
        // if there is no reason) equals cleanup_required ignoring case; a success or null outcome
        // is not transient and ends the loop.
        val transientFailure = createOutcome.element?.let { it as? AndroidPhysicalPairingAttemptOutcome.Failure }?.error?.let { error ->
            error.code == "network_error" || (error.reason ?: error.code).orEmpty().lowercase().let { it == "cleanup_required" }
        } == true
        if (!transientFailure) break
        createRetry += 1
    } while (createRetry < 10)

    val codeL = createOutcome.element?.let { it as? AndroidPhysicalPairingAttemptOutcome.Failure }?.error?.let { error ->
        (error.reason ?: error.code).orEmpty().lowercase()
    }.orEmpty()
    // This check sees only the outcome the retry loop left; if the callback is missing or the sync
    // fails, that failure outcome stays as it is.
    if (codeL == "source_incomplete" && onEnsureProfileSnapshotSynced != null) {
        val syncOk = withContext(Dispatchers.Main) {
            onEnsureProfileSnapshotSynced()
        }
        if (syncOk) {
            createOutcome.element = AndroidPhysicalDataStore.createPairingIntentDetailedSync(
                context = context,
                operatorProfileId = profile.profileId,
                physicalDeviceId = device.physicalDeviceId,
                sharesChat = sharesChat.value,
                qrPayload = resolvedQrPayload.value,
            )
        }
    }
}
