/*
 * Runs one pairing attempt for a physical device. It optionally sends Wi-Fi credentials through
 * the device's soft AP, then creates a pairing intent on the server with retries, submits delivery
 * of the claim secret, and polls the intent until it reaches a final status or about 45 seconds
 * pass. The MutableState inputs are only read, never written. Rejected credentials throw through
 * error(). An interruption during delivery or polling returns the latest known intent as Success.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.InterruptedIOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun attemptPairingOutcome(
    context: Context,
    profileId: String,
    dev: AndroidPhysicalDevice,
    initialChatSyncEnabled: Boolean,
    inlineProfileSnapshot: JSONObject?,
    onEnsureProfileSnapshotSynced: (suspend () -> Boolean)?,
    submitSoftApInStep3: MutableState<Boolean>,
    wifiSsid: MutableState<String>,
    openWifiNetwork: MutableState<Boolean>,
    wifiPassword: MutableState<String>,
    qrInput: MutableState<String>,
): AndroidPhysicalPairingAttemptOutcome {
    // Credentials are sent only when the step-3 flag is set and the SSID is not blank. The SSID is
    // trimmed, and an open network sends an empty password.
    if (submitSoftApInStep3.value && wifiSsid.value.isNotBlank()) {
        val credentialOutcome = AndroidPhysicalSoftApClient.submitCredentialsWithRecoverySync(
            context,
            wifiSsid.value.trim(),
            if (openWifiNetwork.value) "" else wifiPassword.value,
        )
        // An accepted submit releases the hotspot and waits 2.2 s before the server call. Outcomes
        // other than Accepted and Rejected fall through to pairing unchanged.
        when (credentialOutcome) {
            is AndroidSoftApSubmitOutcome.Accepted -> {
                AndroidPhysicalSoftApClient.releaseHotspot()
                delay(2200)
            }
            is AndroidSoftApSubmitOutcome.Rejected -> error(credentialOutcome.userMessage)
            else -> Unit
        }
    }
    // The loop below always runs at least once, so this seed failure is always replaced.
    var createOutcome: AndroidPhysicalPairingAttemptOutcome = AndroidPhysicalPairingAttemptOutcome.Failure(
        AndroidPhysicalPairingError(0, "network_error", null, "网络连接异常，请检查网络后重试。"),
    )
    // 遇到网络错误时最多尝试 6 次，每次间隔 1.2 秒。
    for (index in 0 until 6) {
        if (index > 0) delay(1200L)
        createOutcome = AndroidPhysicalDataStore.createPairingIntentDetailedSync(
            context,
            profileId,
            dev.physicalDeviceId,
            initialChatSyncEnabled,
            qrInput.value,
            inlineProfileSnapshot,
        )
        // Only the code "network_error" causes another try. Success or any other failure ends the
        // loop, and after the sixth network failure the last outcome is kept.
        val networkError = (createOutcome as? AndroidPhysicalPairingAttemptOutcome.Failure)?.error?.code == "network_error"
        if (!networkError) break
    }
    // The reason is preferred and the code is the fallback. On success both are null, which
    // becomes "" and cannot match below.
    val failureReason = (createOutcome as? AndroidPhysicalPairingAttemptOutcome.Failure)?.error?.reason
        ?: (createOutcome as? AndroidPhysicalPairingAttemptOutcome.Failure)?.error?.code
    val normalizedReason = failureReason.orEmpty().lowercase(Locale.ROOT)
    // For source_incomplete in any letter case, the callback runs on the Main dispatcher. Creation
    // is repeated once only if it returns true, and that result replaces the old one without
    // another check.
    if (normalizedReason == "source_incomplete" && onEnsureProfileSnapshotSynced != null) {
        val synced = withContext(Dispatchers.Main) { onEnsureProfileSnapshotSynced() }
        if (synced) {
            createOutcome = AndroidPhysicalDataStore.createPairingIntentDetailedSync(
                context,
                profileId,
                dev.physicalDeviceId,
                initialChatSyncEnabled,
                qrInput.value,
                inlineProfileSnapshot,
            )
        }
    }
    // A failure ends the attempt here, with no delivery or polling.
    val out = when (createOutcome) {
        is AndroidPhysicalPairingAttemptOutcome.Failure -> return createOutcome
        is AndroidPhysicalPairingAttemptOutcome.Success -> createOutcome.result
    }
    var latest = out
    val claimToken = out.claimSecret
    // One nonce is made per attempt and reused by every delivery submit, both here and inside the
    // polling loop.
    val deliveryClientNonce = UUID.randomUUID().toString().lowercase(Locale.ROOT)
    var deliverySubmitted = false
    // With no claim secret, delivery is skipped and polling starts at once.
    if (!claimToken.isNullOrBlank()) {
        // 最多提交 3 次，每次间隔 0.8 秒。
        for (attempt in 0 until 3) {
            if (attempt > 0) delay(800L)
            // Cancellation is rethrown so it is not swallowed. An interrupted I/O call ends the
            // attempt as Success with the creation result.
            deliverySubmitted = try {
                AndroidPhysicalDataStore.submitPairingDeliverySync(context, out.intentId, claimToken, deliveryClientNonce)
            } catch (e: CancellationException) {
                throw e
            } catch (_: InterruptedIOException) {
                return AndroidPhysicalPairingAttemptOutcome.Success(latest)
            }
            if (deliverySubmitted) break
        }
    }
    // 最多约 45 秒。
    for (i in 0 until 45) {
        try {
            delay(1000)
        } catch (e: CancellationException) {
            throw e
        } catch (_: java.io.InterruptedIOException) {
            // 延迟被中断时返回最新结果。
            return AndroidPhysicalPairingAttemptOutcome.Success(latest)
        }
        try {
            // While delivery is still not accepted, it is retried on iterations 0, 4, 8 and so on,
            // about every 4 s.
            if (!deliverySubmitted && !claimToken.isNullOrBlank() && i % 4 == 0) {
                deliverySubmitted = AndroidPhysicalDataStore.submitPairingDeliverySync(
                    context,
                    out.intentId,
                    claimToken,
                    deliveryClientNonce,
                )
            }
            // A null poll keeps the previous intent.
            val p = AndroidPhysicalDataStore.pollPairingIntentSync(context, out.intentId)
            if (p != null) latest = p
        } catch (e: CancellationException) {
            throw e
        } catch (_: java.io.InterruptedIOException) {
            return AndroidPhysicalPairingAttemptOutcome.Success(latest)
        }
        when (latest.status) {
            // 仅在 claimed/expired/cancelled 时退出
            "claimed", "expired", "cancelled" -> return AndroidPhysicalPairingAttemptOutcome.Success(latest)
        }
    }
    // Reached only when no final status was seen, so the returned status may still be pending.
    return AndroidPhysicalPairingAttemptOutcome.Success(latest)
}
