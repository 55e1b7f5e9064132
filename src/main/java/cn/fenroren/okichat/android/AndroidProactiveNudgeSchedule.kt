/*
 * Holds when a nudge was scheduled and its delay, summing them into a due time; the nonce defaults
 * to a random UUID.
 */
package cn.fenroren.okichat.android

import java.util.UUID

internal data class AndroidProactiveNudgeSchedule(
    val nonce: String = UUID.randomUUID().toString(),
    val scheduledAtEpochMillis: Long,
    val delayMillis: Long,
) {
    val dueAtEpochMillis: Long
        get() = scheduledAtEpochMillis + delayMillis
}
