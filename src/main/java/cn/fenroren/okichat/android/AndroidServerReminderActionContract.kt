/*
 * Turns a server capability action marked as a reminder into a pending notebook task, then stores
 * it, mirrors it into the chat conversation and schedules its delivery on the device. prepare
 * checks the fields and takes the reminder time either from the action's epoch seconds or by
 * parsing its free-text time against a given clock and zone. It then builds an item whose id comes
 * from the profile and action ids. execute calls prepare, then writes the notebook, the
 * conversation and the scheduler in that order, and undoes earlier writes when a later step fails.
 * The clock and zone are parameters, so callers can pin them.
 */
package cn.fenroren.okichat.android

import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Converts only structured reminder-specific actions into local Android work.
 */
internal object AndroidServerReminderActionContract {
    /**
     * Marker tokens. If any of them appears in the text, an hour counts as an explicit morning
     * time, and the afternoon shift after a passed hour is blocked.
     */
    private val MORNING_TOKENS = listOf("", "", "", "", "", "", "")
    /**
     * Marker tokens. If any of them appears in the text, an hour from 1 to 11 is moved to the
     * afternoon, so 3 becomes 15.
     */
    private val AFTERNOON_TOKENS = listOf("", "", "", "", "", "")

    /**
     * Validates an action without side effects and returns either a Ready item or a Failure
     * carrying a fixed code. The checks run in order, so the first failing one decides the code.
     */
    fun prepare(
        action: AndroidServerCapabilityAction,
        profileId: String,
        fallbackActionId: String,
        nowEpochMillis: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): AndroidServerReminderPreparation {
        if (!action.isReminderAction || profileId.isBlank()) {
            return AndroidServerReminderPreparation.Failure("REMINDER_ACTION_INVALID")
        }
        // Title and time text are trimmed and capped at 2000 characters. A null value counts as
        // empty and fails the next check.
        val title = (action.title?.trim() ?: "").take(2000)
        val atText = (action.atText?.trim() ?: "").take(2000)
        if (title.isEmpty() || atText.isEmpty()) {
            return AndroidServerReminderPreparation.Failure("REMINDER_ACTION_FIELDS_MISSING")
        }
        // A structured epoch-seconds value wins over the free text. The text is parsed only when
        // that value is absent.
        val resolveAtSeconds = action.resolveAtEpochSeconds
        val reminderAt = if (resolveAtSeconds != null) {
            // multiplyExact throws on overflow. runCatching turns that into null, which is
            // reported as REMINDER_ACTION_TIME_INVALID rather than a wrapped time.
            runCatching { Math.multiplyExact(resolveAtSeconds, 1_000L) }.getOrNull()
        } else {
            parseFallbackReminderTime(atText, nowEpochMillis, zoneId)
        }
        if (reminderAt == null) {
            return AndroidServerReminderPreparation.Failure("REMINDER_ACTION_TIME_INVALID")
        }
        // A time equal to now is rejected too, so a reminder always lies strictly in the future.
        if (reminderAt <= nowEpochMillis) {
            return AndroidServerReminderPreparation.Failure("REMINDER_ACTION_TIME_PAST")
        }
        val actionId = action.resolvedActionId(fallbackActionId).trim()
        if (actionId.isEmpty()) {
            return AndroidServerReminderPreparation.Failure("REMINDER_ACTION_ID_MISSING")
        }
        // The same profile and action id always give the same item id. A repeated delivery of one
        // action therefore targets the existing notebook item.
        val identitySeed = "$profileId|$actionId"
        // The digest string is cut to 32 characters. If it comes back empty, the raw seed is used
        // as the suffix instead.
        val stableId = "server-reminder-${sha256(identitySeed.toByteArray(Charsets.UTF_8)).take(32).ifEmpty { identitySeed }}"
        // Only the exact mode value "alarm" selects alarm delivery. Any other value, including
        // null, falls back to a notification.
        val deliveryMode = if (action.mode == "alarm") {
            AndroidReminderDeliveryMode.ALARM
        } else {
            AndroidReminderDeliveryMode.NOTIFICATION
        }
        val item = AndroidNotebookItem(
            id = stableId,
            profileId = profileId,
            kind = AndroidNotebookKind.TASK,
            title = title,
            body = title,
            source = AndroidNotebookSource.USER_REMINDER,
            reminderAtEpochMillis = reminderAt,
            taskStatus = AndroidNotebookTaskStatus.PENDING,
            reminderDeliveryMode = deliveryMode,
        )
        return AndroidServerReminderPreparation.Ready(item)
    }

    fun execute(
        action: AndroidServerCapabilityAction,
        fallbackActionId: String,
        accountId: String,
        profile: AndroidChatProfile,
        store: AndroidNotebookStoring,
        scheduler: AndroidNotebookReminderScheduling,
        conversationStore: ChatMessageStore,
        nowEpochMillis: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): AndroidServerReminderOutcome = when (
        val prepared = prepare(action, profile.profileId, fallbackActionId, nowEpochMillis, zoneId)
    ) {
        is AndroidServerReminderPreparation.Failure -> AndroidServerReminderOutcome.Failure(prepared.code, false)
        is AndroidServerReminderPreparation.Ready -> {
            // Looks up an earlier copy of this item by its stable id, so a replayed action can be
            // recognised.
            val previous = store.load().firstOrNull { it.id == prepared.item.id }
            // A prior item that is no longer pending counts as already handled. Only its chat
            // message is rewritten, and nothing is re-added or rescheduled.
            if (previous?.taskStatus != null && previous.taskStatus != AndroidNotebookTaskStatus.PENDING) {
                val chatMessage = AndroidScheduledReminderMessageContract.message(profile, previous)
                    ?: return AndroidServerReminderOutcome.Failure("REMINDER_CHAT_MESSAGE_INVALID", true)
                val previousConversation = conversationStore.load()
                val conversationSaved = conversationStore.save(
                    AndroidScheduledReminderMessageContract.upsert(previousConversation, chatMessage),
                )
                return if (conversationSaved) {
                    AndroidServerReminderOutcome.Scheduled(previous, false, alreadyHandled = true)
                } else {
                    AndroidServerReminderOutcome.Failure("REMINDER_CHAT_WRITE_FAILED", true)
                }
            }
            // The notebook write comes first. Its failure code is passed on unchanged, and no chat
            // or scheduler state has been touched yet.
            when (val notebookMutation = store.add(prepared.item)) {
                is AndroidNotebookMutationOutcome.Failure -> AndroidServerReminderOutcome.Failure(
                    notebookMutation.code,
                    false,
                )
                is AndroidNotebookMutationOutcome.Saved -> {
                    val item = notebookMutation.item
                    val chatMessage = AndroidScheduledReminderMessageContract.message(profile, item)
                        ?: return AndroidServerReminderOutcome.Failure("REMINDER_CHAT_MESSAGE_INVALID", true)

                    // The conversation is loaded before the upsert so it can be restored if
                    // scheduling fails later.
                    val previousConversation = conversationStore.load()
                    val conversationSaved = conversationStore.save(
                        AndroidScheduledReminderMessageContract.upsert(previousConversation, chatMessage),
                    )
                    // The chat save failed, so the conversation is unchanged. Only the notebook
                    // and any schedule need undoing.
                    if (!conversationSaved) {
                        rollbackNotebook(previous, item, store, scheduler, accountId, profile.displayName)
                        return AndroidServerReminderOutcome.Failure(
                            "REMINDER_CHAT_WRITE_FAILED",
                            previous != null,
                        )
                    }

                    val result = scheduler.schedule(item, accountId, profile.displayName)
                    if (result.scheduled) {
                        // The second flag is true when scheduling worked but notification
                        // permission is missing.
                        AndroidServerReminderOutcome.Scheduled(item, !result.notificationPermissionGranted)
                    } else {
                        // Scheduling failed after both writes. The conversation snapshot is
                        // written back first, then the notebook is rolled back. The scheduler's
                        // own error code is used when it gives one.
                        conversationStore.save(previousConversation)
                        rollbackNotebook(previous, item, store, scheduler, accountId, profile.displayName)
                        AndroidServerReminderOutcome.Failure(
                            result.errorCode ?: "REMINDER_SCHEDULE_FAILED",
                            previous != null,
                        )
                    }
                }
            }
        }
    }

    /**
     * Restores the notebook to its state before execute. It cancels the schedule for the stored
     * item, then deletes the item if it was new, or puts the previous item back.
     */
    private fun rollbackNotebook(
        previous: AndroidNotebookItem?,
        stored: AndroidNotebookItem,
        store: AndroidNotebookStoring,
        scheduler: AndroidNotebookReminderScheduling,
        accountId: String,
        okiName: String,
    ) {
        scheduler.cancel(stored, accountId)
        if (previous == null) {
            store.delete(stored.id)
        } else {
            store.upsert(previous)
            // A restored pending item is rescheduled only if its time is still ahead. This check
            // uses the real clock, not the clock passed to execute.
            if (previous.taskStatus == AndroidNotebookTaskStatus.PENDING) {
                val rolledBackAt = previous.reminderAtEpochMillis
                if (rolledBackAt != null && rolledBackAt > System.currentTimeMillis()) {
                    scheduler.schedule(previous, accountId, okiName)
                }
            }
        }
    }

    /**
     * Tries the rules in order and returns at the first hit: relative seconds, relative minutes, a
     * fixed 30-minute marker, relative hours, a clock time, and then two day-level keywords. Zero
     * or negative relative amounts are skipped.
     */
    internal fun parseFallbackReminderTime(text: String, nowEpochMillis: Long, zoneId: ZoneId): Long? {
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowEpochMillis), zoneId)
        relativeValue(text, "")?.takeIf { it > 0 }?.let {
            return now.plusSeconds(it.toLong()).toInstant().toEpochMilli()
        }
        relativeValue(text, "")
            ?.takeIf { it > 0 }
            ?.let { return now.plusMinutes(it.toLong()).toInstant().toEpochMilli() }
        // Either marker gives a time exactly 30 minutes after now.
        if (text.contains("") || text.contains("")) {
            return now.plusMinutes(30).toInstant().toEpochMilli()
        }
        relativeValue(text, "")
            ?.takeIf { it > 0 }
            ?.let { return now.plusHours(it.toLong()).toInstant().toEpochMilli() }

        // The hour and minute are set on today's date with seconds and nanoseconds cleared. The
        // result is then moved forward as needed.
        firstHourMinute(text)?.let { (rawHour, minute) ->
                val mentionedMorning = MORNING_TOKENS.any(text::contains)
                val mentionedAfternoon = AFTERNOON_TOKENS.any(text::contains)
                val hour = when {
                    mentionedAfternoon && rawHour in 1..11 -> rawHour + 12
                    else -> rawHour
                }
                var candidate = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
                // A next-day marker always moves the time to tomorrow, even when today's time is
                // still ahead.
                if (text.contains("") || text.contains("")) {
                    candidate = candidate.plusDays(1)
                } else if (!candidate.isAfter(now)) {
                    // An unqualified hour that already passed this morning may still be ahead this afternoon.
                    if (hour == rawHour && rawHour in 1..11 && !mentionedMorning && now.hour >= 12) {
                        val afternoon = rawHour + 12
                        val afternoonCandidate = now.withHour(afternoon).withMinute(minute).withSecond(0).withNano(0)
                        if (afternoonCandidate.isAfter(now)) {
                            return afternoonCandidate.toInstant().toEpochMilli()
                        }
                    }
                    candidate = candidate.plusDays(1)
                }
                return if (hour in 0..23) candidate.toInstant().toEpochMilli() else null
        }

        // This keyword gives 08:00 on the following day.
        if (text.contains("")) {
            return now.plusDays(1)
                .withHour(8).withMinute(0).withSecond(0).withNano(0)
                .toInstant().toEpochMilli()
        }
        // This keyword gives 20:00 today, or 20:00 tomorrow once that time has passed.
        if (text.contains("")) {
            val candidate = now.withHour(20).withMinute(0).withSecond(0).withNano(0)
            return (if (candidate.isAfter(now)) candidate else candidate.plusDays(1))
                .toInstant().toEpochMilli()
        }
        return null
    }

    /**
     * Finds the first hour and minute in the text. A pattern whose match is out of range falls
     * through to the next pattern instead of ending the search.
     */
    private fun firstHourMinute(text: String): Pair<Int, Int>? {
        // The four patterns differ only in whether the hour and minute parts are read as Arabic
        // digits or through localizedInteger.
        val numericPatterns: List<Pair<Regex, (List<String>) -> Pair<Int?, Int?>>> = listOf(
            Regex("") to { parts ->
                parts[0].toIntOrNull() to parts[1].toIntOrNull()
            },
            Regex("") to { parts ->
                parts[0].toIntOrNull() to localizedInteger(parts[1])
            },
            Regex("") to { parts ->
                localizedInteger(parts[0]) to parts[1].toIntOrNull()
            },
            Regex("") to { parts ->
                localizedInteger(parts[0]) to localizedInteger(parts[1])
            },
        )
        numericPatterns.forEach { (pattern, mapper) ->
            val match = pattern.find(text)
            if (match != null) {
                val (rawHour, minute) = mapper(match.groupValues.drop(1))
                if (rawHour != null && minute != null && rawHour in 0..23 && minute in 0..59) {
                    return rawHour to minute
                }
            }
        }
        // The half-hour forms come next and always give minute 30. Example: 三点半 gives 3:30.
        Regex("").find(text)?.groupValues?.get(1)?.toIntOrNull()
            ?.takeIf { it in 0..23 }?.let { return it to 30 }
        Regex("""([零〇一二两兩三四五六七八九十]{1,3})\s*点半""").find(text)?.groupValues?.get(1)
            ?.let(::localizedInteger)?.takeIf { it in 0..23 }?.let { return it to 30 }
        // The whole-hour forms come last and give minute 0.
        Regex("").find(text)?.groupValues?.get(1)?.toIntOrNull()
            ?.takeIf { it in 0..23 }?.let { return it to 0 }
        Regex("""([零〇一二两兩三四五六七八九十]{1,3})\s*点""").find(text)?.groupValues?.get(1)
            ?.let(::localizedInteger)?.takeIf { it in 0..23 }?.let { return it to 0 }
        return null
    }

    /**
     * Returns the first capture group parsed by localizedInteger. It returns null when nothing
     * matches or the group is missing.
     */
    private fun relativeValue(text: String, pattern: String): Int? =
        Regex(pattern).find(text)?.groupValues?.getOrNull(1)?.let(::localizedInteger)

    /**
     * Reads Arabic digits directly, otherwise Chinese numerals up to the hundreds, with 兩 treated
     * as 两. Example: 三百二十 gives 3*100 plus 二十, which is 2*10+0, for 320. 十五 has no tens digit, so
     * tens defaults to 1, giving 15.
     */
    private fun localizedInteger(raw: String): Int? {
        val trimmed = raw.trim()
        trimmed.toIntOrNull()?.let { return it }
        val normalized = trimmed.replace('兩', '两')
        val digits = mapOf(
            '零' to 0, '〇' to 0, '一' to 1, '二' to 2, '两' to 2,
            '三' to 3, '四' to 4, '五' to 5, '六' to 6, '七' to 7,
            '八' to 8, '九' to 9,
        )
        if (normalized == "") return 10
        if ('百' in normalized) {
            val parts = normalized.split('百', limit = 2)
            val hundreds = parts.firstOrNull()?.takeIf { it.isNotEmpty() }?.let(::localizedInteger) ?: 1
            val remainder = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let(::localizedInteger) ?: 0
            return hundreds * 100 + remainder
        }
        if ('十' in normalized) {
            val parts = normalized.split('十', limit = 2)
            val tens = parts.firstOrNull()?.takeIf { it.isNotEmpty() }?.let(::localizedInteger) ?: 1
            val units = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let(::localizedInteger) ?: 0
            return tens * 10 + units
        }
        // Without 百 or 十, only a single known numeral character converts. Anything else gives
        // null.
        return normalized.singleOrNull()?.let(digits::get)
    }

    /**
     * SHA-256 digest of the bytes. Each byte is formatted and the pieces are joined into one
     * string.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
}
