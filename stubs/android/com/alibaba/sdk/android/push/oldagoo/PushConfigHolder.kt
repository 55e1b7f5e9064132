// Stand-in for Alibaba EMAS push's PushConfigHolder (the vendor SDK is not served here): no custom
// message service is configured, so AgooInnerService broadcasts what it receives.
package com.alibaba.sdk.android.push.oldagoo

object PushConfigHolder {
    /** The action NotificationActionService handles: a tap on a notification the stand-in posted. */
    const val SERVICE_CONTAINER_ACTION = "com.alibaba.sdk.android.push.action.NOTIFICATION_CONTAINER"

    @JvmStatic
    fun getCustomMessageIntentService(): Class<*>? = null
}
