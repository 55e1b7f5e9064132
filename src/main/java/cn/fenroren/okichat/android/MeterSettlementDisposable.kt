/*
 * When the composition leaves, this settles any voice-call time that has not been billed yet. The
 * time is split into wall-clock slots and each slot is reported separately.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import kotlin.math.max

class MeterSettlementDisposable(
    // [0] start epoch seconds, [1] slot length in seconds, [2] next slot index
    private val meterState: IntArray,
    private val preview: Boolean,
    private val accountId: String,
    private val deviceName: String,
    private val authRepository: DeviceAuthRepository,
    private val currentCallPhaseState: State<AndroidVoiceCallPhase>,
) : DisposableEffectResult {
    override fun dispose() {
        val start = meterState[0]
        // Nothing is settled in preview mode, when the meter never started (start at or below
        // zero), or while the quota is paused.
        if (!preview && start > 0 && currentCallPhaseState.value != AndroidVoiceCallPhase.QUOTA_PAUSED) {
            // The slot length is clamped to between 5 and 120 seconds.
            val slotSeconds = meterState[1].coerceIn(5, 120)
            // If the clock reads earlier than start, the end is held at start, so no negative span
            // is counted.
            val wallEnd = max(start, (System.currentTimeMillis() / 1000L).toInt())
            val endSlot = wallEnd / slotSeconds
            // Example: start 100, length 30, next slot 3, now 170. Slot 3 charges 100 to 120,
            // which is 20 seconds. Slot 4 charges 120 to 150, which is 30. Slot 5 charges 150 to
            // 170, which is 20. The next slot then becomes 6.
            while (meterState[2] <= endSlot) {
                val slot = meterState[2]
                meterState[2] = slot + 1
                val chargeStart = max(start, slot * slotSeconds)
                val chargeEnd = minOf(wallEnd, (slot + 1) * slotSeconds)
                val seconds = chargeEnd - chargeStart
                // Slots that fall before start give a zero or negative span and are skipped, but
                // the index still moves past them.
                if (seconds >= 1) {
                    AndroidCompanionQuotaStore.reportVoiceUsageSeconds(
                        accountId = accountId,
                        deviceName = deviceName,
                        authRepository = authRepository,
                        seconds = seconds,
                        source = "app_virtual",
                        idempotencyKey = "voice_slot_$slot",
                        slotIndex = slot,
                    )
                }
            }
            // Resetting start makes any later dispose do nothing.
            meterState[0] = 0
        }
    }
}
