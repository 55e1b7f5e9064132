// Stand-in for Alibaba EMAS push's AdapterUtilityImpl (the vendor SDK is not served here): the
// device and network facts AgooInnerService logs and reports.
package com.alibaba.sdk.android.push.oldagoo.utl

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory

object AdapterUtilityImpl {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    /** The device id the push service made when registering. */
    @JvmStatic
    fun getDeviceId(context: Context): String? = runCatching {
        PushServiceFactory.getCloudPushService().deviceId
    }.getOrNull()

    @JvmStatic
    fun isNotificationEnabled(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
}
