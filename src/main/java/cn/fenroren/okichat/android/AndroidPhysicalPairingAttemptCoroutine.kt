/*
 * Runs the third step of a device pairing flow, reading and writing the Compose state holders that
 * the caller shares. The pairing attempt runs on the IO dispatcher, and then the binding list is
 * refreshed. The flow moves to step 4 if the device shows up in that list, or if the status is
 * "claimed", in which case a local binding record is written first; otherwise an error message is
 * set.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun runPairingAttempt(
    onEnsureProfileSnapshotSynced: (suspend () -> Boolean)?,
    expectedRoleKey: String,
    profileDisplayName: String,
    profileId: String,
    initialChatSyncEnabled: Boolean,
    context: Context,
    step: MutableState<Int>,
    stepError: MutableState<String?>,
    resolvedDevice: MutableState<AndroidPhysicalDevice?>,
    inlineProfileSnapshot: JSONObject?,
    submitSoftApInStep3: MutableState<Boolean>,
    wifiSsid: MutableState<String>,
    openWifiNetwork: MutableState<Boolean>,
    wifiPassword: MutableState<String>,
    qrInput: MutableState<String>,
    pairingIntentResult: MutableState<AndroidPhysicalPairingIntentResult?>,
) {
    // The attempt runs only on step 3 with no pending error, so a shown error blocks retries until
    // the caller clears it.
    if (step.value != 3 || stepError.value != null) return
    // Without a verified device nothing is sent; the error is shown and the step stays at 3.
    val device = resolvedDevice.value ?: run {
        stepError.value = "缺少已校验的实体信息，请重新扫码识别。"
        return
    }
    onEnsureProfileSnapshotSynced?.invoke()
    // Cancellation or interrupted IO ends the attempt silently and leaves the step and the error
    // unchanged.
    val outcome = try {
        withContext(Dispatchers.IO) {
            attemptPairingOutcome(
                context, profileId, device, initialChatSyncEnabled, inlineProfileSnapshot,
                onEnsureProfileSnapshotSynced, submitSoftApInStep3, wifiSsid,
                openWifiNetwork, wifiPassword, qrInput,
            )
        }
    } catch (_: CancellationException) {
        return
    } catch (_: InterruptedIOException) {
        return
    }
    if (outcome is AndroidPhysicalPairingAttemptOutcome.Failure) {
        // 仅在仍停留于第三步时显示配对错误
        if (step.value == 3) stepError.value = outcome.error.message
        return
    }
    // Any outcome other than Failure is cast to Success; another subtype would throw
    // ClassCastException here.
    val result = (outcome as AndroidPhysicalPairingAttemptOutcome.Success).result
    pairingIntentResult.value = result
    // A cancelled or interrupted refresh gives null, which falls through to the status checks
    // below instead of aborting.
    val bindings = try {
        withContext(Dispatchers.IO) { refreshBindings(context) }
    } catch (_: CancellationException) {
        null
    } catch (_: InterruptedIOException) {
        null
    }
    val bound = bindings?.firstOrNull { it.physicalDeviceId == device.physicalDeviceId }
    if (bound != null) {
        stepError.value = null
        step.value = 4
    } else if (result.status == "claimed") {
        // 设备已确认但绑定列表尚未同步时，先在本地写入绑定记录
        val record = AndroidPhysicalBoundRecord(
            device.physicalDeviceId,
            device.model,
            expectedRoleKey.ifBlank { profileId },
            profileId,
            profileDisplayName,
            true,
            "嗨$profileDisplayName",
            bindingId = result.bindingId ?: device.physicalDeviceId,
            chatSyncEnabled = initialChatSyncEnabled,
        )
        // The record above stores profileId when expectedRoleKey is blank, and physicalDeviceId
        // when bindingId is null.
        AndroidPhysicalDataStore.bindDevice(context, record)
        stepError.value = null
        step.value = 4
    } else {
        if (result.status == "expired") {
            stepError.value = "实体屏幕上的绑定二维码或配对请求已过期，请点击「重新扫码」扫描最新二维码。"
        } else if (step.value == 3) {
            stepError.value = "暂未收到实体确认回执，请确认实体开机并保持 Wi-Fi 联网后重试。"
        }
    }
}
