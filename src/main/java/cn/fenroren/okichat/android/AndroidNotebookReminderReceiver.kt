/*
 * Handles three kinds of broadcast. After boot it reschedules every notebook alarm. For a web
 * reminder it checks the account and passes the reminder to AndroidWebReminderScheduler. For a
 * notebook alarm it checks the account, finds the matching registration, posts a notification,
 * then marks the task reminded and drops the registration. An alarm whose account differs from the
 * stored one is cancelled instead of shown. The request code from AndroidNotebookReminderContract
 * serves as the alarm's PendingIntent code, the tap PendingIntent's code and the notification id.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

class AndroidNotebookReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            AndroidNotebookReminderScheduler(context).rescheduleAll()
            return
        }
        // A blank or missing account extra skips the account check; otherwise a mismatch drops the
        // broadcast silently.
        if (intent.action == "cn.fenroren.okichat.android.action.WEB_REMINDER") {
            val expectedAccountId = intent.getStringExtra("web_reminder_account_id")?.trim().orEmpty()
            val currentAccountId = AndroidWebLocalCollectionStore.resolvedAccountId(context)
            if (expectedAccountId.isNotEmpty() && expectedAccountId != currentAccountId) return
            // A missing id or title falls back to a default, and a missing body falls back to the
            // title.
            val reminderId = intent.getStringExtra("web_reminder_id") ?: "web_rem"
            val title = intent.getStringExtra("web_reminder_title") ?: "OKi 提醒"
            val body = intent.getStringExtra("web_reminder_body") ?: title
            AndroidWebReminderScheduler.fireNotification(
                context = context,
                title = title,
                body = body,
                reminderId = reminderId,
                accountId = expectedAccountId.ifEmpty { currentAccountId },
            )
            return
        }
        // Missing action or any missing id extra ends handling with no notification and no
        // cleanup.
        if (intent.action != ACTION_FIRE) return
        val accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID) ?: return
        val profileId = intent.getStringExtra(EXTRA_PROFILE_ID) ?: return
        val taskId = intent.getStringExtra(EXTRA_TASK_ID) ?: return
        // Any exception while reading the stored account becomes null instead of propagating; the
        // normalized value is then compared with the alarm's account.
        val currentAccountId = runCatching {
            AndroidDeviceAuthPersistence(context.applicationContext ?: context).accountId()
        }.getOrNull()
        if (normalizeAccountId(currentAccountId) != accountId) {
            // The alarm belongs to another account: cancel it instead of notifying.
            val app = context.applicationContext ?: context
            val alarmManager = app.getSystemService(AlarmManager::class.java)
            // Cancellation matches a PendingIntent by request code and intent equality, which
            // ignores extras, so this rebuilt one matches any alarm set with the same action,
            // receiver and request code.
            val pending = PendingIntent.getBroadcast(
                app,
                AndroidNotebookReminderContract.requestCode(accountId, profileId, taskId),
                Intent(app, AndroidNotebookReminderReceiver::class.java)
                    .setAction(ACTION_FIRE)
                    .putExtra(EXTRA_ACCOUNT_ID, accountId)
                    .putExtra(EXTRA_PROFILE_ID, profileId)
                    .putExtra(EXTRA_TASK_ID, taskId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // A missing AlarmManager or a failing cancel is ignored.
            runCatching { alarmManager?.cancel(pending) }
            return
        }

        val registry = AndroidNotebookReminderRegistry(context)
        // Without a stored registration for this exact account, profile and task, nothing is shown
        // and nothing is cleaned up.
        val registration = registry.load().firstOrNull {
            it.accountId == accountId && it.profileId == profileId && it.taskId == taskId
        } ?: return
        // The task is marked reminded and its registration removed only after a successful post,
        // so a denied permission or a failure leaves both in place.
        if (!publishNotification(context, registration)) return
        AndroidEncryptedNotebookStore(context, accountId, profileId).markTaskReminded(taskId)
        registry.remove(accountId, profileId, taskId)
    }

    private fun publishNotification(
        context: Context,
        registration: AndroidNotebookReminderRegistration,
    ): Boolean {
        // On Android 13 and later, a missing POST_NOTIFICATIONS grant counts as an unposted
        // reminder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        // Any exception from channel creation, intent building or notify becomes false, so the
        // caller keeps the registration.
        return runCatching {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(
                    AndroidNotebookReminderContract.CHANNEL_ID,
                    "OKi 提醒",
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
            // Extras carry the target ids to MainActivity; the nonce joins them with the reminder
            // time, e.g. a:p:t:1700000000000.
            val launchIntent = Intent(context, MainActivity::class.java)
                .setAction("cn.fenroren.okichat.android.action.OPEN_REMINDER_CHAT")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("cn.fenroren.okichat.android.extra.TARGET_ACCOUNT_ID", registration.accountId)
                .putExtra("cn.fenroren.okichat.android.extra.TARGET_PROFILE_ID", registration.profileId)
                .putExtra("cn.fenroren.okichat.android.extra.TARGET_TASK_ID", registration.taskId)
                .putExtra(
                    "cn.fenroren.okichat.android.extra.TARGET_NONCE",
                    "${registration.accountId}:${registration.profileId}:" +
                        "${registration.taskId}:${registration.reminderAtEpochMillis}",
                )
            // Shares the alarm's request code but is an activity PendingIntent, so the two do not
            // collide; FLAG_UPDATE_CURRENT refreshes the extras for a repeated task.
            val pending = PendingIntent.getActivity(
                context,
                AndroidNotebookReminderContract.requestCode(
                    registration.accountId,
                    registration.profileId,
                    registration.taskId,
                ),
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = Notification.Builder(context, AndroidNotebookReminderContract.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("${registration.okiName}提醒你")
                .setContentText(registration.title)
                .setStyle(Notification.BigTextStyle().bigText(registration.title))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            // Using the request code as the notification id means a later reminder for the same
            // task replaces the earlier notification.
            manager.notify(
                AndroidNotebookReminderContract.requestCode(
                    registration.accountId,
                    registration.profileId,
                    registration.taskId,
                ),
                notification,
            )
            true
        }.getOrDefault(false)
    }

    /**
     * The action and extra keys have to match the intents that set the alarms, or onReceive
     * returns early.
     */
    companion object {
        const val ACTION_FIRE = "cn.fenroren.okichat.android.action.NOTEBOOK_REMINDER"
        const val EXTRA_ACCOUNT_ID = "account_id"
        const val EXTRA_PROFILE_ID = "profile_id"
        const val EXTRA_TASK_ID = "task_id"
    }
}
