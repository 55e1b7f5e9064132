/*
 * Resolves the end time of a pomodoro card. It first looks for a positive targetEndAtMs in the
 * care_reminder_timers records, then in an in-process map, then in SharedPreferences. If none is
 * found, it computes the end from the creation time and saves it in both stores, so later calls
 * with the same key return the same deadline.
 */
package cn.fenroren.okichat.android

import android.content.Context

object AndroidPomodoroDeadlineRegistry {
    private const val PREFS_NAME = "oki_pomodoro_card_deadlines_v1"
    private val inMemoryDeadlines = mutableMapOf<String, Long>()

    fun resolveOrPersistEndAtEpochMs(
        context: Context,
        profileId: String,
        messageId: String,
        title: String,
        remainingSeconds: Int,
        createdAtMs: Long = System.currentTimeMillis(),
    ): Long {
        // A negative remaining time is treated as 0.
        val safeRemaining = remainingSeconds.coerceAtLeast(0)
        // Any failure while querying or parsing the records is swallowed, and lookup falls through
        // to the cached stores.
        runCatching {
            val records = AndroidWebLocalCollectionStore.queryRecords(
                context,
                "care_reminder_timers",
                profileId,
                20,
            )
            for (index in 0 until records.length()) {
                val record = records.optJSONObject(index) ?: continue
                // A record without a payload object is read as its own payload.
                val payload = record.optJSONObject("payload") ?: record
                val timers = payload.optJSONArray("timers")
                if (timers != null) {
                    for (timerIndex in 0 until timers.length()) {
                        val timer = timers.optJSONObject(timerIndex) ?: continue
                        val timerTitle = timer.optString("title")
                        val end = timer.optLong("targetEndAtMs", 0L)
                        // The first timer with a positive end always matches, even if its title
                        // differs. For example, titles A and B with an end of 5000 at index 0
                        // return 5000.
                        if (end > 0L && (title.isBlank() || timerTitle == title || timerIndex == 0)) {
                            return end
                        }
                    }
                } else {
                    val end = payload.optLong("targetEndAtMs", 0L)
                    if (end > 0L) {
                        return end
                    }
                }
            }
        }
        val id = messageId.ifBlank { title.ifBlank { "pomodoro" } }
        // The remaining seconds are part of the key, so the same message with a different
        // remaining time gets a new deadline.
        val key = "$profileId:$id:$safeRemaining"
        synchronized(inMemoryDeadlines) {
            inMemoryDeadlines[key]?.takeIf { it > 0L }?.let { return it }
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val persisted = prefs.getLong(key, 0L)
        if (persisted > 0L) {
            synchronized(inMemoryDeadlines) { inMemoryDeadlines[key] = persisted }
            return persisted
        }
        // For example, createdAtMs 1_000 and 1500 seconds remaining give 1_501_000. The
        // multiplication is done in Long.
        val end = createdAtMs + safeRemaining * 1000L
        // apply writes asynchronously; the in-memory map covers reads made before the write lands.
        prefs.edit().putLong(key, end).apply()
        synchronized(inMemoryDeadlines) { inMemoryDeadlines[key] = end }
        return end
    }
}
