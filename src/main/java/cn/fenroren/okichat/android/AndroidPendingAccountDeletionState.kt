/*
 * Tracks a scheduled account purge as an absolute epoch-millisecond deadline plus a grace length,
 * and derives countdown seconds and a 0 to 1 progress value from the current clock. fromServer
 * builds it from server data, preferring the server's remaining seconds, then an ISO timestamp,
 * then a fallback count. toJson persists it and fromJson restores it, returning null on malformed
 * input.
 */
package cn.fenroren.okichat.android

import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.ceil
import org.json.JSONObject

data class AndroidPendingAccountDeletionState(
    val requestId: String,
    val scheduledPurgeAtMillis: Long,
    val accountIdentifier: String?,
    val graceDurationSeconds: Long
) {
    fun remainingSeconds(nowMillis: Long = System.currentTimeMillis()): Int {
        val millis = scheduledPurgeAtMillis - nowMillis
        if (millis <= 0L) {
            return 0
        }
        // Partial seconds round up, so 1 ms left still shows 1 and 1,500 ms shows 2.
        return ceil(millis / 1_000.0).toInt().coerceAtLeast(0)
    }

    fun progressFraction(nowMillis: Long = System.currentTimeMillis()): Float {
        // Clamped to at least 1 so a zero or negative grace length never divides by zero; for
        // example, 150 seconds left of 300 gives 0.5.
        val total = graceDurationSeconds.coerceAtLeast(1)
        return (remainingSeconds(nowMillis).toFloat() / total.toFloat()).coerceIn(0f, 1f)
    }

    fun toJson(): String {
        return JSONObject()
            .put("requestId", requestId)
            .put("scheduledPurgeAtMillis", scheduledPurgeAtMillis)
            .apply {
                // Null or blank identifiers are left out, and fromJson reads a missing key back as
                // null through optString and the blank check.
                accountIdentifier?.takeIf { it.isNotBlank() }?.let { value -> put("accountIdentifier", value) }
            }
            .put("graceDurationSeconds", graceDurationSeconds)
            .toString()
    }

    companion object {
        fun fromJson(raw: String): AndroidPendingAccountDeletionState? {
            // A missing requestId or scheduledPurgeAtMillis, or unparseable text, throws inside
            // runCatching and yields null; a missing grace length defaults to 300 seconds.
            return runCatching {
                val json = JSONObject(raw)
                AndroidPendingAccountDeletionState(
                    requestId = json.getString("requestId"),
                    scheduledPurgeAtMillis = json.getLong("scheduledPurgeAtMillis"),
                    accountIdentifier = json.optString("accountIdentifier").takeIf { it.isNotBlank() },
                    graceDurationSeconds = json.optLong("graceDurationSeconds", 300L).coerceAtLeast(1L)
                )
            }.getOrNull()
        }

        fun fromServer(
            requestId: String,
            scheduledPurgeAtIso: String?,
            fallbackRemainingSeconds: Int,
            accountIdentifier: String?,
            nowMillis: Long = System.currentTimeMillis(),
            serverRemainingSeconds: Int? = null
        ): AndroidPendingAccountDeletionState {
            // Negative server counts clamp to 0, which puts the deadline at nowMillis.
            val effectiveRemainingSeconds = serverRemainingSeconds?.coerceAtLeast(0)
            val scheduledPurgeAtMillis = when {
                // Prefer the server's remaining seconds if provided
                effectiveRemainingSeconds != null -> {
                    nowMillis + (effectiveRemainingSeconds.toLong() * 1_000L)
                }
                // Fall back to parsing ISO timestamp if no server remaining seconds
                else -> parseIso8601Millis(scheduledPurgeAtIso)
                    ?: nowMillis + (fallbackRemainingSeconds.coerceAtLeast(1).toLong() * 1_000L)
            }
            // Grace duration is the largest of the server's remaining seconds, the fallback and 300 seconds
            val derivedGraceDuration = maxOf((effectiveRemainingSeconds ?: fallbackRemainingSeconds).toLong(), maxOf(fallbackRemainingSeconds.toLong(), 300L))
            return AndroidPendingAccountDeletionState(
                requestId = requestId,
                scheduledPurgeAtMillis = scheduledPurgeAtMillis,
                accountIdentifier = accountIdentifier,
                graceDurationSeconds = derivedGraceDuration
            )
        }

        /**
         * Blank or null input returns null; otherwise Instant parsing is tried first and
         * OffsetDateTime parsing second, with null if both fail.
         */
        fun parseIso8601Millis(raw: String?): Long? {
            val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
        }
    }
}
