// Stand-in for an internal class of Alibaba EMAS push (obfuscated package "m"; the vendor SDK is
// not served here): what NotificationActionService does with a tap on a posted notification. It
// takes the notification away and tells the app's receiver, under the push permission, that it
// was opened.
package m

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.alibaba.sdk.android.push.EmasPushStandIn

class e_2 {
    fun a(intent: Intent, context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(intent.getIntExtra("notificationId", 0))
        val opened = Intent(EmasPushStandIn.ACTION_NOTIFICATION_OPENED)
            .setPackage(context.packageName)
            .putExtra("msgId", intent.getStringExtra("msgId"))
            .putExtra("title", intent.getStringExtra("title"))
            .putExtra("summary", intent.getStringExtra("summary"))
            .putExtra("extraMap", intent.getStringExtra("extraMap"))
        context.sendBroadcast(opened, context.packageName + ".AGOO")
    }
}
