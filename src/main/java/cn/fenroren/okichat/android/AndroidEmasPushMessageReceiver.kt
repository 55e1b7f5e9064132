/*
 * Handles callbacks from the Alibaba push SDK's MessageReceiver. When a notification arrives, it
 * ensures the notification channel exists. When the user opens a notification, it parses the extra
 * map into a launch target and starts MainActivity with the target's fields as intent extras. Data
 * messages and removals are ignored.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.Intent

import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage

class AndroidEmasPushMessageReceiver : MessageReceiver() {
    override fun onMessage(context: Context?, cPushMessage: CPushMessage?) = Unit

    override fun onNotification(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: Map<String, String>?
    ) {
        if (context == null) return
        AndroidProactivePushCoordinator.ensureNotificationChannel(context)
    }

    override fun onNotificationOpened(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: Map<String, String>?
    ) {
        if (context == null) return
        // A notification whose extras do not parse into a target is dropped without opening
        // anything.
        val target = AndroidProactivePushLaunchTarget.fromExtraMap(extraMap) ?: return
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "cn.fenroren.okichat.android.action.OPEN_PROACTIVE_PUSH"
            // NEW_TASK is required because this context is not an Activity. CLEAR_TOP together
            // with SINGLE_TOP reuses an existing MainActivity, which then gets the intent through
            // onNewIntent.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            putExtra("cn.fenroren.okichat.android.extra.PUSH_DELIVERY_ID", target.deliveryId)
            putExtra("cn.fenroren.okichat.android.extra.PUSH_PROFILE_ID", target.profileId)
            putExtra("cn.fenroren.okichat.android.extra.PUSH_CONVERSATION_ID", target.conversationId)
            // The message id is optional, so when there is none the extra is left out rather than
            // set to null.
            target.messageId?.let { putExtra("cn.fenroren.okichat.android.extra.PUSH_MESSAGE_ID", it) }
            putExtra("cn.fenroren.okichat.android.extra.PUSH_NONCE", target.nonce)
        }
        context.startActivity(intent)
    }

    override fun onNotificationRemoved(context: Context?, messageId: String?) = Unit
}
