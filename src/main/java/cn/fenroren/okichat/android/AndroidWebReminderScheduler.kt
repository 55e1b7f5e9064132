/*
 * Keeps one list of reminder records per account as a JSON array in SharedPreferences, and sets an
 * AlarmManager broadcast for each reminder so that AndroidNotebookReminderReceiver gets it with a
 * custom action. schedule saves or replaces the record first and then sets the alarm. cancel and
 * cancelAll clear the alarms and drop the records. fireNotification posts the notification and
 * then calls rescheduleIfRecurring, which works out the next time and calls schedule again with
 * the same id. The account id goes through AndroidWebLocalCollectionStore.resolvedAccountId both
 * for the storage key and for the alarm request code, so scheduling and cancelling must pass the
 * same account.
 */
package cn.fenroren.okichat.android

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * 小小世界前哨页专用提醒调度器。
 * 使用独立 SharedPreferences key、独立 requestCode、独立 AlarmManager action。
 */
object AndroidWebReminderScheduler {

    // 独立存储空间
    private const val PREFS_NAME = "okichat.web_reminders.v1"
    /**
     * The full key is this prefix followed by the resolved account id, so each account has its own
     * separate list.
     */
    private const val KEY_LIST_PREFIX = "reminders_json_"
    // 独立通知渠道
    const val CHANNEL_ID = "okichat_web_reminders"
    // 独立 AlarmManager action
    const val ACTION_FIRE_WEB_REMINDER = "cn.fenroren.okichat.android.action.WEB_REMINDER"
    // 独立 Intent extras
    const val EXTRA_WEB_REMINDER_ID = "web_reminder_id"
    const val EXTRA_WEB_REMINDER_TITLE = "web_reminder_title"
    const val EXTRA_WEB_REMINDER_BODY = "web_reminder_body"
    const val EXTRA_WEB_REMINDER_ACCOUNT_ID = "web_reminder_account_id"

    /**
     * loadList, saveList and cancelAll all build the key here, so all three read and write the
     * same entry for a given account.
     */
    private fun listKeyFor(context: Context, accountId: String?): String {
        return KEY_LIST_PREFIX + AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
    }

    fun schedule(
        context: Context,
        reminderId: String,
        title: String,
        body: String,
        triggerAtMs: Long,
        packageId: String,
        repeats: Boolean = false,
        repeatInterval: String? = null,
        intervalSeconds: Long? = null,
        accountId: String? = null
    ): JSONObject {
        val ctx = context.applicationContext ?: context
        val resolvedAccountId = AndroidWebLocalCollectionStore.resolvedAccountId(ctx, accountId)
        // A blank id is replaced with "rem_" plus the first 8 characters of a random UUID. The
        // chosen id is returned in the record so the caller can cancel it later.
        val id = reminderId.ifBlank { "rem_${UUID.randomUUID().toString().take(8)}" }
        // Input is trimmed and lowercased. A value outside the allowed set becomes null, so "
        // Daily " becomes "daily" and "fortnightly" becomes null.
        val normalizedRepeatInterval = repeatInterval
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it in setOf("hourly", "interval", "daily", "weekly", "monthly", "yearly") }
        // Zero or negative values are dropped, and values from 1 to 59 are raised to 60, so 30
        // becomes 60 and 0 becomes null.
        val normalizedIntervalSeconds = intervalSeconds?.takeIf { it > 0L }?.coerceAtLeast(60L)
        // A valid interval of either kind turns the reminder into a repeating one, even when
        // repeats is false.
        val effectiveRepeats = repeats || normalizedRepeatInterval != null || normalizedIntervalSeconds != null

        // Any record that already has this id is removed first, so rescheduling replaces the
        // record instead of adding a duplicate. This match checks only "id".
        val existing = loadList(ctx, resolvedAccountId).filter { it.optString("id") != id }.toMutableList()
        val record = JSONObject()
            .put("id", id)
            .put("reminderId", id)
            .put("accountId", resolvedAccountId)
            .put("title", title.ifBlank { "OKi 提醒" })
            .put("body", body.ifBlank { title })
            .put("triggerAtMs", triggerAtMs)
            .put("packageId", packageId)
            .put("repeats", effectiveRepeats)
        if (normalizedRepeatInterval != null) {
            record.put("repeatInterval", normalizedRepeatInterval)
        }
        if (normalizedIntervalSeconds != null) {
            record.put("intervalSeconds", normalizedIntervalSeconds)
        }
        existing.add(record)
        saveList(ctx, existing, resolvedAccountId)

        // A trigger time that is not in the future is still saved, but no alarm is set for it.
        // Alarm failures are swallowed, and the record stays saved either way.
        if (triggerAtMs > System.currentTimeMillis()) {
            runCatching {
                val alarmManager = ctx.getSystemService(AlarmManager::class.java)
                // setAndAllowWhileIdle can fire while the device is in Doze, but the firing time
                // may be delayed.
                alarmManager?.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMs,
                    reminderPendingIntent(ctx, id, title, body, resolvedAccountId)
                )
                Unit
            }
        }

        // The permission flag is returned so the page can tell that the reminder may not show when
        // it fires.
        return JSONObject().put("ok", true).put("reminder", record)
            .put("notificationPermissionGranted", hasNotificationPermission(ctx))
    }

    /**
     * The PendingIntent is matched by action, component and request code, not by extras. That is
     * why blank title and body still find the alarm that schedule set.
     */
    fun cancel(context: Context, reminderId: String, accountId: String? = null): JSONObject {
        val ctx = context.applicationContext ?: context
        val resolvedAccountId = AndroidWebLocalCollectionStore.resolvedAccountId(ctx, accountId)
        runCatching {
            val alarmManager = ctx.getSystemService(AlarmManager::class.java)
            alarmManager?.cancel(reminderPendingIntent(ctx, reminderId, "", "", resolvedAccountId))
            Unit
        }
        // A record is removed if either its "id" or its "reminderId" field matches.
        val remaining = loadList(ctx, resolvedAccountId).filter {
            it.optString("id") != reminderId && it.optString("reminderId") != reminderId
        }
        saveList(ctx, remaining, resolvedAccountId)
        return JSONObject().put("ok", true).put("cancelledId", reminderId)
    }

    fun cancelAll(context: Context, accountId: String? = null) {
        val ctx = context.applicationContext ?: context
        val resolvedAccountId = AndroidWebLocalCollectionStore.resolvedAccountId(ctx, accountId)
        // If AlarmManager cannot be obtained, no alarms are cancelled, but the stored list is
        // still deleted.
        val alarmManager = runCatching { ctx.getSystemService(AlarmManager::class.java) }.getOrNull()
        loadList(ctx, resolvedAccountId).forEach { record ->
            val id = record.optString("id").ifBlank { record.optString("reminderId") }
            if (id.isNotBlank()) {
                runCatching {
                    alarmManager?.cancel(reminderPendingIntent(ctx, id, "", "", resolvedAccountId))
                }
            }
        }
        // commit writes synchronously, unlike the apply used in saveList, so the key is gone by
        // the time this returns.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(listKeyFor(ctx, resolvedAccountId))
            .commit()
    }

    /** Detail of the host's containerLifecycle event sent to a package page. */
    fun hostLifecycleDetail(booting: Boolean, ready: Boolean): JSONObject =
        JSONObject().put("booting", booting).put("ready", ready).put("atMs", System.currentTimeMillis())

    /**
     * The raw accountId is passed through, and loadList resolves it through listKeyFor.
     */
    fun list(context: Context, accountId: String? = null): JSONObject {
        val ctx = context.applicationContext ?: context
        return JSONObject()
            .put("ok", true)
            .put("reminders", JSONArray(loadList(ctx, accountId)))
            .put("notificationPermissionGranted", hasNotificationPermission(ctx))
    }

    /** 发送提醒通知，之后按需重新调度重复提醒 */
    fun fireNotification(context: Context, title: String, body: String, reminderId: String, accountId: String? = null) {
        val ctx = context.applicationContext ?: context
        // Without notification permission nothing is posted. The recurring chain is still moved
        // on, so the next time is set.
        if (!hasNotificationPermission(ctx)) {
            rescheduleIfRecurring(ctx, reminderId, accountId)
            return
        }
        val notificationManager = NotificationManagerCompat.from(ctx)
        val systemNotificationManager = runCatching {
            ctx.getSystemService(NotificationManager::class.java)
        }.getOrNull()
        // This runs on every firing. Creating a channel that already exists does not reset the
        // importance the user chose for it.
        systemNotificationManager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "小小世界提醒", NotificationManager.IMPORTANCE_HIGH)
        )
        val launchIntent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Both the request code and the notification id use reminderId.hashCode(). Each reminder
        // gets its own launch intent, and a repeat firing replaces that reminder's earlier
        // notification.
        val pendingIntent = PendingIntent.getActivity(
            ctx,
            reminderId.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title.ifBlank { "OKi 提醒" })
            .setContentText(body.ifBlank { title })
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        runCatching {
            notificationManager.notify(reminderId.hashCode(), notification)
        }
        // This also runs when notify failed, so a repeating reminder is never dropped because of a
        // posting error.
        rescheduleIfRecurring(ctx, reminderId, accountId)
    }

    /** 如果是重复提醒，触发后自动重新调度下一次 */
    private fun rescheduleIfRecurring(context: Context, reminderId: String, accountId: String? = null) {
        if (reminderId.isBlank()) return
        val resolvedAccountId = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val list = loadList(context, resolvedAccountId)
        val record = list.firstOrNull { it.optString("id") == reminderId || it.optString("reminderId") == reminderId } ?: return
        val repeats = record.optBoolean("repeats", false)
        val repeatInterval = record.optString("repeatInterval").trim().lowercase(Locale.ROOT)
        val intervalSeconds = record.optLong("intervalSeconds", 0L)
        // A one-shot reminder ends here. Its record stays in the list after it fires.
        if (!repeats && repeatInterval.isEmpty() && intervalSeconds <= 0L) return
        // The next time is counted from the later of the stored trigger and now, so a late firing
        // never gives a time in the past. For example, with a stored time of 10:00, a firing at
        // 10:05 and intervalSeconds of 600, the next time is 10:15.
        val previousTriggerAt = maxOf(record.optLong("triggerAtMs", System.currentTimeMillis()), System.currentTimeMillis())
        // intervalSeconds takes priority over repeatInterval, and it is raised to at least 60
        // seconds here too.
        val nextTrigger = if (intervalSeconds > 0L) {
            previousTriggerAt + intervalSeconds.coerceAtLeast(60L) * 1000L
        } else {
            val cal = java.util.Calendar.getInstance()
            cal.timeInMillis = previousTriggerAt
            // "interval" without seconds, an empty value and any unknown value all fall to the
            // one-day step.
            when (repeatInterval) {
                "hourly" -> cal.add(java.util.Calendar.HOUR_OF_DAY, 1)
                "weekly" -> cal.add(java.util.Calendar.WEEK_OF_YEAR, 1)
                "monthly" -> cal.add(java.util.Calendar.MONTH, 1)
                "yearly" -> cal.add(java.util.Calendar.YEAR, 1)
                else -> cal.add(java.util.Calendar.DAY_OF_YEAR, 1)
            }
            cal.timeInMillis
        }
        // The fallback applies only when the "title" key is missing, not when it holds a blank
        // string.
        val title = record.optString("title", titleFallback(record))
        val body = record.optString("body", "")
        val packageId = record.optString("packageId")
        // Calling schedule again replaces the record with the new trigger and sets a fresh alarm.
        // A missing interval is saved as "interval" or "daily", so later firings still count as
        // repeating.
        schedule(
            context,
            reminderId,
            title,
            body,
            nextTrigger,
            packageId,
            repeats = true,
            repeatInterval = repeatInterval.ifEmpty { if (intervalSeconds > 0L) "interval" else "daily" },
            intervalSeconds = intervalSeconds.takeIf { it > 0L },
            accountId = resolvedAccountId
        )
    }

    private fun titleFallback(record: JSONObject): String {
        return record.optString("title").ifBlank { "OKi 提醒" }
    }

    private fun reminderPendingIntent(
        context: Context,
        reminderId: String,
        title: String,
        body: String,
        accountId: String? = null
    ): PendingIntent {
        val resolvedAccountId = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val intent = Intent(context, AndroidNotebookReminderReceiver::class.java)
            .setAction(ACTION_FIRE_WEB_REMINDER)
            .putExtra(EXTRA_WEB_REMINDER_ID, reminderId)
            .putExtra(EXTRA_WEB_REMINDER_TITLE, title)
            .putExtra(EXTRA_WEB_REMINDER_BODY, body)
            .putExtra(EXTRA_WEB_REMINDER_ACCOUNT_ID, resolvedAccountId)
        // The request code hashes "account|id", so the same reminder id in two accounts gets two
        // separate alarms.
        return PendingIntent.getBroadcast(
            context,
            "$resolvedAccountId|$reminderId".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun hasNotificationPermission(context: Context): Boolean {
        // Before API 33, posting notifications needs no runtime permission. From API 33 on, a
        // failed check counts as not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return runCatching {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
    }

    private fun loadList(context: Context, accountId: String? = null): List<JSONObject> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = listKeyFor(context, accountId)
        // A missing key or unparsable JSON gives an empty list, and entries that are not objects
        // are skipped.
        val raw = prefs.getString(key, null) ?: return emptyList()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { index -> arr.optJSONObject(index) }
    }

    /**
     * apply writes in the background, and later loadList calls in the same process already see the
     * new value.
     */
    private fun saveList(context: Context, items: List<JSONObject>, accountId: String? = null) {
        val arr = JSONArray(items)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(listKeyFor(context, accountId), arr.toString())
            .apply()
    }
}
