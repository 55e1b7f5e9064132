/*
 * Turns pending notebook tasks that have a future reminder time into wake-up alarms that broadcast
 * to the reminder receiver, and records each one in the encrypted registry first. schedule writes
 * the registry, then sets the alarm, and removes the registry entry again if the alarm call
 * throws. Each cancel path clears the alarms before removing the registry entries. rescheduleAll
 * reads the registry back to re-arm the alarms for one account and moves past-due entries a few
 * seconds ahead. To cancel an alarm, the code rebuilds a matching PendingIntent from the same
 * three ids.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

internal class AndroidNotebookReminderScheduler(
    private val context: Context,
    private val registry: AndroidNotebookReminderRegistry = AndroidNotebookReminderRegistry(context),
) : AndroidNotebookReminderScheduling {
    private val applicationContext = context.applicationContext
    private val alarmManager = applicationContext.getSystemService(AlarmManager::class.java)

    override fun schedule(
        item: AndroidNotebookItem,
        accountId: String,
        okiName: String,
    ): AndroidNotebookReminderScheduleResult {
        val normalizedAccountId = normalizeAccountId(accountId)
        val reminderAt = item.reminderAtEpochMillis
        // A done task, a note, or a reminder time at or before now all give REMINDER_INVALID.
        // Notification permission is still reported in that case.
        if (
            normalizedAccountId == null ||
            item.kind != AndroidNotebookKind.TASK ||
            item.taskStatus != AndroidNotebookTaskStatus.PENDING ||
            reminderAt == null ||
            reminderAt <= System.currentTimeMillis()
        ) {
            return AndroidNotebookReminderScheduleResult(
                scheduled = false,
                notificationPermissionGranted = hasNotificationPermission(),
                errorCode = "REMINDER_INVALID",
            )
        }

        // The body is used when it is non-blank, otherwise the title. Truncating okiName and the
        // text keeps them within the registry's length checks, but blank values still fail
        // validation.
        val registration = AndroidNotebookReminderRegistration(
            accountId = normalizedAccountId,
            profileId = item.profileId,
            taskId = item.id,
            okiName = okiName.take(120),
            title = (if (item.body.isBlank()) item.title else item.body).take(2_000),
            reminderAtEpochMillis = reminderAt,
        )
        // The registry entry is written before the alarm, so a failed write leaves no alarm set.
        if (!registry.upsert(registration)) {
            return AndroidNotebookReminderScheduleResult(
                scheduled = false,
                notificationPermissionGranted = hasNotificationPermission(),
                errorCode = "REMINDER_REGISTRY_WRITE_FAILED",
            )
        }
        // Any exception from AlarmManager rolls back the registry entry just written, so the
        // registry holds no task without an alarm.
        return runCatching {
            scheduleAlarm(registration)
            AndroidNotebookReminderScheduleResult(
                scheduled = true,
                notificationPermissionGranted = hasNotificationPermission(),
            )
        }.getOrElse {
            registry.remove(normalizedAccountId, item.profileId, item.id)
            AndroidNotebookReminderScheduleResult(
                scheduled = false,
                notificationPermissionGranted = hasNotificationPermission(),
                errorCode = "REMINDER_ALARM_FAILED",
            )
        }
    }

    override fun cancel(item: AndroidNotebookItem, accountId: String): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        // The alarm is found by an equal PendingIntent, built from the same request code and the
        // same intent action and component.
        alarmManager.cancel(pendingIntent(normalizedAccountId, item.profileId, item.id))
        return registry.remove(normalizedAccountId, item.profileId, item.id)
    }

    override fun cancelProfile(accountId: String, profileId: String): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        // Loads before removing so the task ids are known and each alarm can be cancelled by its
        // own PendingIntent.
        registry.load()
            .filter { it.accountId == normalizedAccountId && it.profileId == profileId }
            .forEach { registration ->
                alarmManager.cancel(pendingIntent(normalizedAccountId, profileId, registration.taskId))
            }
        return registry.removeProfile(normalizedAccountId, profileId)
    }

    fun cancelAll(): Boolean {
        // Cancels every registered alarm across all accounts, then clears the stored blob.
        registry.load().forEach { registration ->
            alarmManager.cancel(
                pendingIntent(
                    accountId = registration.accountId,
                    profileId = registration.profileId,
                    taskId = registration.taskId,
                ),
            )
        }
        return registry.clearAll()
    }

    fun rescheduleAll(activeAccountId: String? = null) {
        // Without an argument, the stored account id is used. A failure there, or a null id after
        // normalization, returns without re-arming anything.
        val normalizedAccountId = normalizeAccountId(
            activeAccountId
                ?: runCatching { AndroidDeviceAuthPersistence(applicationContext).accountId() }.getOrNull(),
        ) ?: return
        val now = System.currentTimeMillis()
        registry.load()
            .filter { it.accountId == normalizedAccountId }
            .forEach { registration ->
                val triggerAt = if (registration.reminderAtEpochMillis > now) {
                    registration.reminderAtEpochMillis
                } else {
                    now + MISSED_REMINDER_RETRY_DELAY_MILLIS
                }
                // A failure on one entry is ignored, so the rest are still scheduled.
                runCatching { scheduleAlarm(registration, triggerAt = triggerAt) }
            }
    }

    private fun scheduleAlarm(
        registration: AndroidNotebookReminderRegistration,
        triggerAt: Long = registration.reminderAtEpochMillis,
    ) {
        val pendingIntent = pendingIntent(
            accountId = registration.accountId,
            profileId = registration.profileId,
            taskId = registration.taskId,
        )
        // RTC_WAKEUP uses wall-clock time and wakes the device. setAndAllowWhileIdle may deliver
        // later than triggerAt.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            pendingIntent,
        )
    }

    private fun pendingIntent(
        accountId: String,
        profileId: String,
        taskId: String,
    ): PendingIntent {
        // Extras do not count when PendingIntents are matched, so separate alarms depend on the
        // request code differing. FLAG_UPDATE_CURRENT then replaces the extras on a match.
        val intent = Intent(applicationContext, AndroidNotebookReminderReceiver::class.java)
            .setAction("cn.fenroren.okichat.android.action.NOTEBOOK_REMINDER")
            .putExtra("account_id", accountId)
            .putExtra("profile_id", profileId)
            .putExtra("task_id", taskId)
        return PendingIntent.getBroadcast(
            applicationContext,
            AndroidNotebookReminderContract.requestCode(accountId, profileId, taskId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Below Android 13 no runtime notification permission exists, so this reports true.
     */
    private fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    private companion object {
        const val MISSED_REMINDER_RETRY_DELAY_MILLIS = 5_000L
    }
}
