// Part of the Alibaba EMAS push stand-in (the vendor SDK is not served here): the vendor's channel
// as a run sees it. It builds the intent with which the channel hands a pushed message or
// notification to the app's AgooInnerService; a run starts that service with it. The body is the
// stand-in's JSON {type, title, content, channelId, ext}, Base64-"encrypted" (flag "4").
package com.alibaba.sdk.android.push

import android.content.Context
import android.content.Intent
import android.util.Base64
import org.json.JSONObject
import java.util.UUID

object EmasPushStandIn {
    const val ACTION_AGOO_RECEIVE = "org.agoo.android.intent.action.RECEIVE"
    const val ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE"
    const val ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED"
    const val ACTION_NOTIFICATION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED"
    const val TYPE_NOTIFY = "notify"
    const val TYPE_MESSAGE = "msg"

    /** A notification with [extras] (the app's extraMap), posted on [channelId]. */
    fun notificationIntent(
        context: Context,
        title: String,
        summary: String,
        extras: Map<String, String>,
        channelId: String? = null,
        messageId: String = UUID.randomUUID().toString(),
    ): Intent = agooIntent(
        context,
        messageId,
        TYPE_NOTIFY,
        JSONObject()
            .put("type", TYPE_NOTIFY)
            .put("title", title)
            .put("content", summary)
            .put("channelId", channelId.orEmpty())
            .put("ext", JSONObject(extras)),
    )

    /** A message passed to the receiver's onMessage without a notification. */
    fun messageIntent(
        context: Context,
        title: String,
        content: String,
        messageId: String = UUID.randomUUID().toString(),
    ): Intent = agooIntent(
        context,
        messageId,
        TYPE_MESSAGE,
        JSONObject().put("type", TYPE_MESSAGE).put("title", title).put("content", content),
    )

    private fun agooIntent(context: Context, messageId: String, type: String, body: JSONObject): Intent =
        Intent(ACTION_AGOO_RECEIVE)
            .setClassName(context.packageName, "com.alibaba.sdk.android.push.oldagoo.AgooInnerService")
            .putExtra("id", messageId)
            .putExtra("type", type)
            .putExtra("message_source", "accs")
            .putExtra("encrypted", "4")
            .putExtra("body", Base64.encodeToString(body.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
}
