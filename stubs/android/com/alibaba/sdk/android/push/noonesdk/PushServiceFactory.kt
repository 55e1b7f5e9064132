// Stand-in for Alibaba EMAS push's PushServiceFactory and CloudPushService (the vendor SDK is not
// served here). Registering makes a device id once per installation, keeps it in the app's own
// preferences and reports it through the callback on the main thread, as the vendor service does
// after reaching its channel. Messages and notifications reach the app through AgooInnerService
// (see EmasPushStandIn).
package com.alibaba.sdk.android.push.noonesdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.sdk.android.push.CommonCallback
import java.util.UUID

object PushServiceFactory {
    private var service: CloudPushService? = null

    @JvmStatic
    fun init(context: Context) {
        if (service == null) service = CloudPushService(context.applicationContext)
    }

    @JvmStatic
    fun getCloudPushService(): CloudPushService =
        checkNotNull(service) { "PushServiceFactory.init was not called" }
}

class CloudPushService internal constructor(private val context: Context) {
    private val preferences get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The id made by register; null until the first registration. */
    val deviceId: String?
        get() = preferences.getString(KEY_DEVICE_ID, null)

    /** The stand-in posts its notifications with the channel's own sound, so the path is not kept. */
    fun setNotificationSoundFilePath(path: String) = Unit

    fun register(context: Context, callback: CommonCallback) {
        val id = deviceId ?: UUID.randomUUID().toString().replace("-", "").also {
            preferences.edit().putString(KEY_DEVICE_ID, it).apply()
        }
        Handler(Looper.getMainLooper()).post { callback.onSuccess("success:$id") }
    }

    internal companion object {
        const val PREFS_NAME = "emas_push_stand_in"
        const val KEY_DEVICE_ID = "device_id"
    }
}
