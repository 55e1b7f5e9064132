/*
 * Talks HTTP to a device's soft access point portal to list the networks it has saved, scan nearby
 * access points and submit Wi-Fi credentials. Every call builds one request and tries it on each
 * client from candidateClients in turn, returning on the first readable answer and otherwise
 * reporting the failure kind set by the last attempt. submitCredentialsWithApDropRecovery builds
 * on submitCredentials and fetchSavedNetworks, turning a missing verdict into a rejection or an
 * inferred acceptance. All calls block the calling thread, and the two volatile settings are read
 * fresh on each call.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.net.Network
import android.util.Log

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

object AndroidPhysicalSoftApPortalClient {
    /**
     * Read through normalizedBase on every request, so a new value applies from the next call on.
     */
    @Volatile
    var portalBaseUrl: String = "http://192.168.4.1"

    /** When set, used verbatim instead of per-Wi-Fi-network clients. */
    @Volatile
    var httpClientOverride: OkHttpClient? = null

    /**
     * Created on first use, and every per-call client is derived from it with newBuilder, so they
     * share its connection pool and dispatcher while each adds its own call timeout and, where
     * present, network binding.
     */
    private val baseClient: OkHttpClient by lazy {
        AndroidHttpClientFactory.newExternalRawClientBuilder()
            .proxy(java.net.Proxy.NO_PROXY)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private fun normalizedBase(): String = portalBaseUrl.trim().trimEnd('/')

    /**
     * One client per candidate Wi-Fi network. Sockets and DNS lookups are bound to that
     * android.net.Network, so calls reach the soft-AP even when another network holds the
     * default route. See [AndroidPhysicalHotspotTransport.candidateWifiNetworks].
     */
    private fun candidateClients(context: Context?, callTimeoutMs: Long): List<OkHttpClient> {
        // The override is returned unchanged, so the callTimeoutMs passed by the caller is not
        // applied to it.
        httpClientOverride?.let { return listOf(it) }
        val networks = AndroidPhysicalHotspotTransport.candidateWifiNetworks(context)
        // With no candidate network there is still exactly one client, unbound and using the
        // default route, so callers' loops always run at least once.
        if (networks.isEmpty()) {
            return listOf(
                baseClient.newBuilder()
                    .proxy(java.net.Proxy.NO_PROXY)
                    .callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
                    .build(),
            )
        }
        // The client order follows the order of candidateWifiNetworks, which decides which network
        // is tried first.
        return networks.map { network ->
            baseClient.newBuilder()
                .proxy(java.net.Proxy.NO_PROXY)
                .socketFactory(network.socketFactory)
                .dns { host -> network.getAllByName(host).toList() }
                .callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
                .build()
        }
    }

    fun fetchSavedNetworks(
        context: Context? = null,
    ): AndroidSoftApPortalResult<List<String>> {
        val request = Request.Builder()
            .url("${normalizedBase()}/saved/list")
            .get()
            .build()
        var lastError = AndroidSoftApPortalFailure.OFFLINE
        for (client in candidateClients(context, callTimeoutMs = 3_500L)) {
            try {
                // On a non-2xx status, return@use null leaves the use block, which closes the
                // response, and the loop moves on to the next client.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w("OkiSoftApProvisioning", "GET /saved/list HTTP ${response.code}")
                        lastError = AndroidSoftApPortalFailure.UNREADABLE
                        return@use null
                    }
                    // A null body or malformed JSON throws here and is caught by the Throwable
                    // branch as UNREADABLE.
                    val array = JSONArray(response.body!!.string())
                    val ssids = buildList {
                        for (index in 0 until array.length()) {
                            // Blank entries are dropped; duplicates and non-string values, as
                            // converted by optString, are kept.
                            array.optString(index).trim().takeIf(String::isNotEmpty)?.let(::add)
                        }
                    }
                    // The first client that yields a parsed list wins, and the remaining clients
                    // are not tried.
                    return AndroidSoftApPortalResult.Success(ssids)
                }
            } catch (error: IOException) {
                // The failure from the last client wins: if the first client gets HTTP 500
                // (UNREADABLE) and the second times out, OFFLINE is reported.
                Log.d("OkiSoftApProvisioning", "GET /saved/list unreachable: ${error::class.java.simpleName}: ${error.message}")
                lastError = AndroidSoftApPortalFailure.OFFLINE
            } catch (error: Throwable) {
                Log.w("OkiSoftApProvisioning", "GET /saved/list parse failure: ${error::class.java.simpleName}: ${error.message}")
                lastError = AndroidSoftApPortalFailure.UNREADABLE
            }
        }
        return AndroidSoftApPortalResult.Failure(lastError)
    }

    /**
     * An HTTP error or unparseable body also counts as unreachable here, because only a Success
     * result returns true.
     */
    fun isReachableSync(context: Context? = null): Boolean =
        fetchSavedNetworks(context) is AndroidSoftApPortalResult.Success

    fun scanNetworks(
        context: Context? = null,
    ): AndroidSoftApPortalResult<List<AndroidPhysicalSoftApNetwork>> {
        val request = Request.Builder()
            .url("${normalizedBase()}/scan")
            .get()
            .build()
        // Every failure path below also sets UNREADABLE, so this method never reports OFFLINE.
        var lastError = AndroidSoftApPortalFailure.UNREADABLE
        // The timeout applies per client, so with two candidate networks that both hang, the scan
        // can take about 12 seconds.
        for (client in candidateClients(context, callTimeoutMs = 6_000L)) {
            try {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w("OkiSoftApProvisioning", "GET /scan HTTP ${response.code}")
                        lastError = AndroidSoftApPortalFailure.UNREADABLE
                        return@use null
                    }
                    // A body without an "aps" array gives an empty Success rather than a failure.
                    val list = JSONObject(response.body!!.string()).optJSONArray("aps") ?: JSONArray()
                    val seen = linkedSetOf<String>()
                    val networks = buildList {
                        for (index in 0 until list.length()) {
                            val entry = list.optJSONObject(index) ?: continue
                            val ssid = entry.optString("ssid").trim()
                            // Duplicates are dropped by trimmed SSID before sorting, keeping the
                            // first entry: "A" at -70 followed by "A" at -40 keeps only -70.
                            if (ssid.isEmpty() || !seen.add(ssid)) continue
                            add(
                                AndroidPhysicalSoftApNetwork(
                                    ssid = ssid,
                                    rssi = entry.optInt("rssi", -60),
                                    authmode = entry.optInt("authmode", 3),
                                ),
                            )
                        }
                    }
                    // Strongest first, so -40 comes before -70; the sort is stable, so equal
                    // signal strengths keep the portal's order.
                    return AndroidSoftApPortalResult.Success(networks.sortedByDescending { it.rssi })
                }
            } catch (error: IOException) {
                Log.w("OkiSoftApProvisioning", "GET /scan IO error: ${error::class.java.simpleName}: ${error.message}")
                lastError = AndroidSoftApPortalFailure.UNREADABLE
            } catch (error: Throwable) {
                Log.w("OkiSoftApProvisioning", "GET /scan parse error: ${error::class.java.simpleName}: ${error.message}")
                lastError = AndroidSoftApPortalFailure.UNREADABLE
            }
        }
        return AndroidSoftApPortalResult.Failure(lastError)
    }

    /**
     * Submit Wi-Fi credentials to the device soft-AP.
     *
     * A success means the device accepted the credentials, not that it joined the
     * Wi-Fi network; callers confirm actual connectivity later.
     */
    fun submitCredentials(
        context: Context? = null,
        ssid: String,
        password: String,
    ): AndroidSoftApPortalResult<Unit> {
        val normalizedSsid = ssid.trim()
        // A blank SSID is rejected without any network call.
        if (normalizedSsid.isEmpty()) return AndroidSoftApPortalResult.Failure(AndroidSoftApPortalFailure.REJECTED)
        val body = JSONObject()
            .put("ssid", normalizedSsid)
            .put("password", password)
        val request = Request.Builder()
            .url("${normalizedBase()}/submit")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Content-Type", "application/json")
            .build()
        // The device answers only after applying the credentials, hence the generous call timeout.
        var lastError = AndroidSoftApPortalFailure.SILENT
        for (client in candidateClients(context, callTimeoutMs = 50_000L)) {
            try {
                // An HTTP error marks REJECTED but still tries the next client, and a later IO
                // error on that client overwrites it with SILENT.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w("OkiSoftApProvisioning", "POST /submit HTTP ${response.code} for ssid=$normalizedSsid")
                        lastError = AndroidSoftApPortalFailure.REJECTED
                        return@use null
                    }
                    val payload = JSONObject(response.body!!.string())
                    // A missing or false "success" field returns REJECTED at once, without trying
                    // the remaining clients.
                    return if (payload.optBoolean("success", false)) {
                        AndroidSoftApPortalResult.Success(Unit)
                    } else {
                        Log.w("OkiSoftApProvisioning", "POST /submit returned success=false for ssid=$normalizedSsid")
                        AndroidSoftApPortalResult.Failure(AndroidSoftApPortalFailure.REJECTED)
                    }
                }
            } catch (error: IOException) {
                // No response: no definitive verdict on whether the device accepted the credentials.
                Log.w("OkiSoftApProvisioning", "POST /submit IO error for ssid=$normalizedSsid: ${error::class.java.simpleName}")
                lastError = AndroidSoftApPortalFailure.SILENT
            } catch (error: Throwable) {
                Log.w("OkiSoftApProvisioning", "POST /submit error for ssid=$normalizedSsid: ${error::class.java.simpleName}")
                // A 2xx reply whose body is not valid JSON also lands here and counts as SILENT,
                // not REJECTED.
                lastError = AndroidSoftApPortalFailure.SILENT
            }
        }
        return AndroidSoftApPortalResult.Failure(lastError)
    }

    /**
     * [submitCredentials] treating a mid-submit AP drop as "accepted". Explicit rejections
     * are reported as such; when no verdict arrives, `/saved/list` is probed and a reachable
     * device that does not hold the SSID counts as a rejection. Otherwise the caller must
     * confirm that the device actually came online.
     */
    fun submitCredentialsWithApDropRecovery(
        context: Context? = null,
        ssid: String,
        password: String,
        retryDelayMs: LongArray = longArrayOf(600L, 1_500L),
    ): AndroidSoftApSubmitOutcome {
        val normalizedSsid = ssid.trim()
        when (val result = submitCredentials(context, normalizedSsid, password)) {
            is AndroidSoftApPortalResult.Success -> return AndroidSoftApSubmitOutcome.Accepted(confirmedByAck = true)
            is AndroidSoftApPortalResult.Failure -> when (result.error) {
                // Only an explicit refusal from the device maps to this fixed user message.
                AndroidSoftApPortalFailure.REJECTED -> return AndroidSoftApSubmitOutcome.Rejected(
                    "实体没有接受这组 Wi-Fi 信息，请检查名称和密码（需为 2.4GHz Wi-Fi）",
                )
                AndroidSoftApPortalFailure.UNREADABLE -> return AndroidSoftApSubmitOutcome.Rejected(result.error.userMessage)
                // No verdict: ask the device whether it saved the SSID. The first readable
                // answer decides; an unreachable device lets the flow advance.
                AndroidSoftApPortalFailure.SILENT,
                AndroidSoftApPortalFailure.OFFLINE,
                -> {
                    // Each delay is slept before one probe, so the defaults give at most two
                    // probes after about 0.6 s and a further 1.5 s, each probe bounded by
                    // fetchSavedNetworks' own timeouts.
                    for (delayMs in retryDelayMs) {
                        if (delayMs > 0) Thread.sleep(delayMs)
                        val saved = fetchSavedNetworks(context)
                        // An unreachable or unreadable probe does not decide anything; the next
                        // delay is tried.
                        if (saved !is AndroidSoftApPortalResult.Success) continue
                        // The match is exact and case-sensitive against the trimmed SSIDs returned
                        // by the device.
                        if (normalizedSsid !in saved.value) {
                            return AndroidSoftApSubmitOutcome.Rejected(
                                "实体未能保存或连接该 Wi-Fi，请确认密码正确（仅支持 2.4GHz Wi-Fi）并重试。",
                            )
                        }
                        // The SSID is saved, so probing stops and the flow falls through to an
                        // inferred acceptance, the same result as when every probe fails.
                        break
                    }
                }
            }
        }
        Log.i("OkiSoftApProvisioning", "SoftAP closed/accepted for ssid=$normalizedSsid; advancing to cloud online check")
        // confirmedByAck = false marks acceptance that was inferred rather than confirmed by the
        // device.
        return AndroidSoftApSubmitOutcome.Accepted(confirmedByAck = false)
    }
}
