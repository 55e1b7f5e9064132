// Stand-in for Alibaba EMAS push's MessageReceiver (the vendor SDK is not served here): the app's
// push receiver. A message forwarded by AgooInnerService (RECEIVE) is either passed on as a message
// or posted as a notification whose tap goes to NotificationActionService; the tap and the removal
// come back as NOTIFICATION_OPENED and NOTIFICATION_REMOVED. Body format: see EmasPushStandIn.
package com.alibaba.sdk.android.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.alibaba.sdk.android.push.oldagoo.PushConfigHolder
import org.json.JSONObject

abstract class MessageReceiver : BroadcastReceiver() {
    abstract fun onMessage(context: Context?, cPushMessage: CPushMessage?)

    abstract fun onNotification(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?)

    abstract fun onNotificationOpened(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?)

    abstract fun onNotificationRemoved(context: Context?, messageId: String?)

    final override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            EmasPushStandIn.ACTION_RECEIVE -> {
                val body = runCatching { JSONObject(intent.getStringExtra("body").orEmpty()) }.getOrNull() ?: return
                val messageId = intent.getStringExtra("id")
                val title = body.optString("title")
                val content = body.optString("content")
                if (body.optString("type") == EmasPushStandIn.TYPE_NOTIFY) {
                    val extraMap = body.optJSONObject("ext")?.toStringMap().orEmpty()
                    postNotification(context, messageId, title, content, body.optString("channelId"), extraMap)
                    onNotification(context, title, content, extraMap)
                } else {
                    onMessage(context, CPushMessage(messageId, title, content))
                }
            }
            EmasPushStandIn.ACTION_NOTIFICATION_OPENED -> onNotificationOpened(
                context,
                intent.getStringExtra("title"),
                intent.getStringExtra("summary"),
                runCatching { JSONObject(intent.getStringExtra("extraMap").orEmpty()).toStringMap() }.getOrNull(),
            )
            EmasPushStandIn.ACTION_NOTIFICATION_REMOVED -> onNotificationRemoved(context, intent.getStringExtra("msgId"))
        }
    }

    private fun postNotification(
        context: Context,
        messageId: String?,
        title: String,
        summary: String,
        channelId: String,
        extraMap: Map<String, String>,
    ) {
        val notificationId = (messageId ?: title).hashCode()
        val tap = Intent(PushConfigHolder.SERVICE_CONTAINER_ACTION)
            .setClassName(context.packageName, "com.alibaba.sdk.android.push.oldagoo.NotificationActionService")
            .putExtra("msgId", messageId)
            .putExtra("notificationId", notificationId)
            .putExtra("title", title)
            .putExtra("summary", summary)
            .putExtra("extraMap", JSONObject(extraMap).toString())
        val notification = Notification.Builder(context, channelId.ifBlank { "default" })
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(summary)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getService(
                    context,
                    notificationId,
                    tap,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        context.getSystemService(NotificationManager::class.java)?.notify(notificationId, notification)
    }

    private fun JSONObject.toStringMap(): Map<String, String> =
        keys().asSequence().associateWith { optString(it) }
}
