/*
 * Helps the phone reach a device's SoftAP during provisioning without joining or binding the
 * network itself. candidateWifiNetworks ranks networks for portal traffic and puts any leased
 * boundNetwork first. joinHotspotSync checks whether the portal is reachable and otherwise sends
 * the user to the system Wi-Fi panel. bringAppToForegroundForProvisioning posts a notification
 * under one shared id, and dismissProvisioningNotification cancels it. Lease fields are written
 * under leaseLock and marked volatile, so readers such as candidateWifiNetworks see release's
 * clearing without taking the lock.
 */
package cn.fenroren.okichat.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object AndroidPhysicalHotspotTransport {
    /**
     * Lease state is the held network, its ConnectivityManager and its callback, and release
     * clears all three together under leaseLock.
     */
    @Volatile private var boundNetwork: Network? = null
    @Volatile private var activeConnectivityManager: ConnectivityManager? = null
    @Volatile private var activeCallback: ConnectivityManager.NetworkCallback? = null
    private val leaseLock = Any()
    private const val PROVISIONING_CHANNEL_ID = "oki_physical_provisioning"
    /**
     * Used as both the notification id and the PendingIntent request code, so repeated posts
     * replace a single notification and pending intent, and one cancel removes it.
     */
    private const val PROVISIONING_NOTIFICATION_ID = 48021

    /** Network held by the current lease, if any. */
    fun currentBoundNetwork(): Network? = boundNetwork

    /**
     * Ordered candidates for portal I/O: bound lease first, then Wi-Fi networks without
     * NET_CAPABILITY_VALIDATED, then validated Wi-Fi networks.
     */
    fun candidateWifiNetworks(context: Context?): List<Network> {
        val out = ArrayList<Network>()
        // Networks are deduplicated by Network.toString(), so a bound network that also appears in
        // allNetworks is listed once, in its first position. Example: bound A, validated A and
        // unvalidated B give [A, B].
        val seen = HashSet<String>()
        fun add(n: Network?) {
            if (n == null) return
            if (seen.add(n.toString())) out.add(n)
        }
        add(boundNetwork)
        // Without a context or a ConnectivityManager, the list holds only the bound network, or
        // nothing.
        val cm = context?.applicationContext
            ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return out
        // allNetworks is deprecated; if the call throws, the loop sees an empty list instead of
        // failing.
        val nets = runCatching { @Suppress("DEPRECATION") cm.allNetworks }.getOrNull().orEmpty()
        val internetWifi = ArrayList<Network>()
        val lanWifi = ArrayList<Network>()
        for (net in nets) {
            // Networks whose capabilities can't be read are skipped rather than aborting the scan.
            val caps = runCatching { cm.getNetworkCapabilities(net) }.getOrNull() ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
            // Wi-Fi without internet validation goes in the earlier group, ahead of validated
            // Wi-Fi, to give the portal-first ordering.
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                lanWifi.add(net)
            } else {
                internetWifi.add(net)
            }
        }
        lanWifi.forEach { add(it) }
        internetWifi.forEach { add(it) }
        return out
    }

    fun openSystemWifiPanel(context: Context): Boolean {
        // Settings.Panel exists only from Android Q, and any launch failure there falls through to
        // the full settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val panelOk = runCatching {
                context.startActivity(
                    Intent(Settings.Panel.ACTION_WIFI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.isSuccess
            if (panelOk) return true
        }
        // Fall back to the full Wi-Fi settings screen.
        return runCatching {
            context.startActivity(
                Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
    }

    /**
     * Best-effort return to OkiChat after the user joins the hotspot in the system Wi‑Fi panel.
     * Tries [Context.startActivity] directly, which may be blocked from the background, and also
     * posts a high-priority "return to app" notification.
     */
    fun bringAppToForegroundForProvisioning(context: Context, ssid: String) {
        val app = context.applicationContext
        // The same intent serves the direct launch and the notification tap; SINGLE_TOP and
        // REORDER_TO_FRONT bring an existing activity forward instead of stacking a new one.
        val launch = Intent(app, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        )
        // A blocked launch is only logged, and the notification below is still attempted.
        runCatching { app.startActivity(launch) }
            .onFailure {
                Log.w(
                    "OkiSoftApProvisioning",
                    "Background auto-return blocked: ${it.javaClass.simpleName}: ${it.message}"
                )
            }

        runCatching {
            val manager = app.getSystemService(NotificationManager::class.java)
            if (manager != null) {
                // Creating a channel with an existing id is allowed on every call, and an existing
                // channel keeps the importance it already has.
                val channel = NotificationChannel(
                    PROVISIONING_CHANNEL_ID,
                    "实体配网提醒",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "连上实体热点后提醒快速返回应用完成配网"
                }
                manager.createNotificationChannel(channel)
            }
            // Because runCatching is inline, this return exits the whole function, so nothing is
            // posted when notifications are disabled.
            if (!NotificationManagerCompat.from(app).areNotificationsEnabled()) return
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions, and
            // FLAG_UPDATE_CURRENT refreshes any earlier one with the same request code.
            val pending = PendingIntent.getActivity(
                app,
                PROVISIONING_NOTIFICATION_ID,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // A blank SSID falls back to a generic hotspot label in the title.
            val target = ssid.trim().ifEmpty { "实体热点" }
            val notification = NotificationCompat.Builder(app, PROVISIONING_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("已连上实体热点「$target」")
                .setContentText("点击立即返回 aolinu 选择路由器 Wi-Fi")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            // The notification cancels itself when tapped; otherwise
            // dismissProvisioningNotification removes it.
            NotificationManagerCompat.from(app).notify(PROVISIONING_NOTIFICATION_ID, notification)
        }
    }

    fun dismissProvisioningNotification(context: Context?) {
        val app = context?.applicationContext ?: return
        runCatching {
            NotificationManagerCompat.from(app).cancel(PROVISIONING_NOTIFICATION_ID)
        }
    }

    /**
     * Does **not** join or bind anything itself: reports [AndroidHotspotJoinOutcome.AlreadyConnected]
     * when the portal is already reachable, otherwise opens the system Wi-Fi panel so the user can
     * join the SoftAP SSID.
     */
    fun joinHotspotSync(
        context: Context,
        ssid: String,
        @Suppress("UNUSED_PARAMETER") timeoutMs: Long = 35_000,
    ): AndroidHotspotJoinOutcome {
        val trimmedSsid = ssid.trim()
        // A blank SSID fails at once, before any reachability check or panel launch.
        if (trimmedSsid.isEmpty()) {
            return AndroidHotspotJoinOutcome.Failed("未获取到本台实体的有效热点信息，请重新扫码。")
        }
        // Phone already on SoftAP with portal reachable — skip a redundant system-panel tap.
        if (AndroidPhysicalSoftApPortalClient.isReachableSync(context)) {
            Log.i("OkiSoftApProvisioning", "SoftAP portal already reachable; skipping panel")
            return AndroidHotspotJoinOutcome.AlreadyConnected
        }
        // Let the user join through the system Wi-Fi panel.
        val panelOk = openSystemWifiPanel(context)
        // A panel that opens is reported as DeniedOrUnavailable, not as connected. Failed is
        // returned only when neither settings screen could be started.
        if (panelOk) {
            return AndroidHotspotJoinOutcome.DeniedOrUnavailable()
        }
        return AndroidHotspotJoinOutcome.Failed(
            "暂时无法打开系统 WLAN 设置，请手动在手机 WLAN 中连接「$trimmedSsid」。",
        )
    }

    fun release() {
        val manager: ConnectivityManager?
        val callback: ConnectivityManager.NetworkCallback?
        synchronized(leaseLock) {
            // The fields are copied and cleared inside the lock, and the callback is unregistered
            // outside it, so a second release sees nulls and does nothing.
            manager = activeConnectivityManager
            callback = activeCallback
            activeConnectivityManager = null
            activeCallback = null
            boundNetwork = null
        }
        if (manager != null && callback != null) {
            // Errors from unregistering, for example an already removed callback, are ignored.
            runCatching { manager.unregisterNetworkCallback(callback) }
        }
    }
}
