/*
 * Joins an OKI SoftAP hotspot and provisions it by passing each call to
 * AndroidPhysicalHotspotTransport (hotspot) or AndroidPhysicalSoftApPortalClient (portal). Many
 * methods come in layers: a detailed or Result variant returns the delegate's outcome, and a
 * plainer variant reduces that outcome to a Boolean, list or null. The two properties keep no
 * state here and act on the portal client's settings.
 */
package cn.fenroren.okichat.android

import android.content.Context
import okhttp3.OkHttpClient

/**
 * 物理 OKI SoftAP 的联网与配网门面。
 *
 * Portal 细节见 [AndroidPhysicalSoftApPortalClient]，热点连接见 [AndroidPhysicalHotspotTransport]。
 */
object AndroidPhysicalSoftApClient {
    fun openSystemWifiPanel(context: Context): Boolean =
        AndroidPhysicalHotspotTransport.openSystemWifiPanel(context)

    fun bringAppToForegroundForProvisioning(
        context: Context,
        ssid: String,
    ) = AndroidPhysicalHotspotTransport.bringAppToForegroundForProvisioning(context, ssid)

    fun dismissProvisioningNotification(context: Context?) =
        AndroidPhysicalHotspotTransport.dismissProvisioningNotification(context)

    fun joinHotspotDetailedSync(
        context: Context,
        ssid: String,
        timeoutMs: Long = 35000L
    ): AndroidHotspotJoinOutcome =
        AndroidPhysicalHotspotTransport.joinHotspotSync(context, ssid, timeoutMs)

    /**
     * Returns true only for Joined or AlreadyConnected, so callers cannot tell the other outcomes
     * apart.
     */
    fun joinHotspotSync(
        context: Context,
        ssid: String,
        timeoutMs: Long = 35000L
    ): Boolean =
        when (joinHotspotDetailedSync(context, ssid, timeoutMs)) {
            AndroidHotspotJoinOutcome.Joined,
            AndroidHotspotJoinOutcome.AlreadyConnected -> true
            else -> false
        }

    fun releaseHotspot() = AndroidPhysicalHotspotTransport.release()

    /**
     * A Failure becomes null, so it stays distinct from a successful but empty list.
     */
    fun savedNetworksSync(context: Context? = null): List<String>? =
        when (val r = AndroidPhysicalSoftApPortalClient.fetchSavedNetworks(context)) {
            is AndroidSoftApPortalResult.Success -> r.value
            is AndroidSoftApPortalResult.Failure -> null
        }

    fun isSoftApReachableSync(context: Context? = null): Boolean =
        AndroidPhysicalSoftApPortalClient.isReachableSync(context)

    fun scanNetworksResultSync(context: Context? = null): AndroidSoftApPortalResult<List<AndroidPhysicalSoftApNetwork>> =
        AndroidPhysicalSoftApPortalClient.scanNetworks(context)

    /**
     * A Failure becomes an empty list, so a failed scan looks the same as a scan that found
     * nothing.
     */
    fun scanNetworksDetailedSync(context: Context? = null): List<AndroidPhysicalSoftApNetwork> =
        when (val r = scanNetworksResultSync(context)) {
            is AndroidSoftApPortalResult.Success -> r.value
            is AndroidSoftApPortalResult.Failure -> emptyList()
        }

    /**
     * Keeps only the SSIDs, in scan order, and does not remove duplicates.
     */
    fun scanNetworksSync(context: Context? = null): List<String> =
        scanNetworksDetailedSync(context).map { it.ssid }

    fun submitCredentialsResultSync(
        context: Context? = null,
        ssid: String,
        password: String
    ): AndroidSoftApPortalResult<Unit> =
        AndroidPhysicalSoftApPortalClient.submitCredentials(context, ssid, password)

    /**
     * 提交凭据；若板子 AP 随后掉线，由 [AndroidPhysicalSoftApPortalClient] 尝试接回。
     */
    fun submitCredentialsWithRecoverySync(
        context: Context? = null,
        ssid: String,
        password: String
    ): AndroidSoftApSubmitOutcome =
        AndroidPhysicalSoftApPortalClient.submitCredentialsWithApDropRecovery(context, ssid, password)

    /**
     * Context comes last here but first in submitCredentialsResultSync, so named arguments avoid
     * mixing them up.
     */
    fun submitCredentialsSync(
        ssid: String,
        password: String,
        context: Context? = null
    ): Boolean =
        submitCredentialsResultSync(context, ssid, password) is AndroidSoftApPortalResult.Success

    /**
     * There is no backing field, so a write changes the URL that the portal client uses for every
     * caller.
     */
    var portalBaseUrl: String
        get() = AndroidPhysicalSoftApPortalClient.portalBaseUrl
        set(value) { AndroidPhysicalSoftApPortalClient.portalBaseUrl = value }

    /**
     * This forwards to the portal client in the same way as portalBaseUrl.
     */
    var httpClientOverride: OkHttpClient?
        get() = AndroidPhysicalSoftApPortalClient.httpClientOverride
        set(value) { AndroidPhysicalSoftApPortalClient.httpClientOverride = value }
}
