/*
 * Builds scheduled reminder chat messages from notebook tasks and keeps a message list in step
 * with them. message turns one task into a deferred message whose id is derived from the profile
 * and task. upsert and remove edit a list by that id or by task id, and reconcile combines them to
 * match the current tasks. visibleMessages hides messages until their visible-after time, and
 * nextVisibleAt reports when the next hidden one appears. The list functions return new lists
 * instead of changing their input.
 */
package cn.fenroren.okichat.android

import java.util.UUID

object AndroidScheduledReminderMessageContract {
    const val SOURCE = "notebook_task_scheduled_message"

    fun message(
        profile: AndroidChatProfile,
        task: AndroidNotebookItem,
    ): AndroidChatMessage? {
        // Tasks without a reminder time produce no message.
        val reminderAt = task.reminderAtEpochMillis ?: return null
        if (
            profile.profileId.isBlank() ||
            task.profileId != profile.profileId ||
            task.kind != AndroidNotebookKind.TASK ||
            task.taskStatus == AndroidNotebookTaskStatus.CANCELLED ||
            reminderAt <= 0L
        ) {
            return null
        }
        // The body is used unless it is blank, in which case the title is used.
        val subject = task.body.ifBlank { task.title }.trim()
        if (subject.isEmpty()) return null
        // Stable id per profile and task, so re-creating the reminder replaces the previous one.
        val id = UUID.nameUUIDFromBytes(
            "scheduled-reminder:${profile.profileId}:${task.id}".toByteArray(Charsets.UTF_8)
        ).toString()
        return AndroidChatMessage(
            id = id,
            text = "${profile.displayName}来提醒你：$subject。",
            sender = AndroidChatSender.OKI,
            timestampEpochMillis = reminderAt,
            source = SOURCE,
            visibleAfterEpochMillis = reminderAt,
            reminderTaskId = task.id,
        )
    }

    fun upsert(
        messages: List<AndroidChatMessage>,
        reminder: AndroidChatMessage,
    ): List<AndroidChatMessage> {
        // Only messages shaped like message() output are accepted, since matching depends on the
        // task id.
        require(reminder.source == SOURCE && !reminder.reminderTaskId.isNullOrBlank())
        // Matching on task id as well as id also catches an older reminder for the same task whose
        // id differs; only the first match is replaced.
        val index = messages.indexOfFirst {
            it.id == reminder.id || (
                it.source == SOURCE && it.reminderTaskId == reminder.reminderTaskId
            )
        }
        return if (index < 0) messages + reminder else messages.toMutableList()
            .also { it[index] = reminder }
            .toList()
    }

    fun remove(
        messages: List<AndroidChatMessage>,
        taskId: String,
    ): List<AndroidChatMessage> = messages.filterNot {
        it.source == SOURCE && it.reminderTaskId == taskId
    }

    fun visibleMessages(
        messages: List<AndroidChatMessage>,
        nowEpochMillis: Long,
    ): List<AndroidChatMessage> = messages.filter {
        // User messages that are internal voice directives are always hidden, and messages with no
        // visible-after time are always shown.
        !(
            it.sender == AndroidChatSender.USER &&
                AndroidVoiceCallContextContract.isInternalVoiceDirective(it.text)
            ) &&
            (it.visibleAfterEpochMillis?.let { visibleAt -> visibleAt <= nowEpochMillis } ?: true)
    }

    /**
     * With now 100 and visible times 50, 200 and 150, this returns 150, or null when no time lies
     * in the future.
     */
    fun nextVisibleAt(
        messages: List<AndroidChatMessage>,
        nowEpochMillis: Long,
    ): Long? = messages.mapNotNull { it.visibleAfterEpochMillis }
        .filter { it > nowEpochMillis }
        .minOrNull()

    fun reconcile(
        messages: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        tasks: List<AndroidNotebookItem>,
    ): List<AndroidChatMessage> {
        // If two tasks share an id, associateBy keeps the later one.
        val expected = tasks.mapNotNull { message(profile, it) }.associateBy {
            requireNotNull(it.reminderTaskId)
        }
        // Reminders for tasks no longer expected are dropped first, then each expected reminder is
        // upserted in task id order, so new ones are appended sorted by task id.
        return expected.toSortedMap().values.fold(
            messages.filterNot {
                it.source == SOURCE && it.reminderTaskId !in expected
            },
        ) { current, reminder -> upsert(current, reminder) }
    }
}
