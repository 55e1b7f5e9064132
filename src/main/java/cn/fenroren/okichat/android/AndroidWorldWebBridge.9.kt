package cn.fenroren.okichat.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Handler
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Covers the device location lookup with its cache, and the native modal dialogs (action sheet,
// confirm and alert) shown for bridge requests.
//
// Uses, declared with the rest of the bridge:
//   fun replySuccess(requestId: String, result: Any?)
class AndroidWorldWebBridge(
    @Volatile private var context: Context,
    private val mainHandler: Handler,
    private val workerExecutor: ExecutorService,
) {

    /**
     * Companion state is shared by every bridge instance in the process, so all of them read and
     * refresh one cache.
     */
    private companion object {
        @Volatile
        private var cachedLocationSnapshot: JSONObject? = null

        @Volatile
        private var cachedLocationTimestampMs: Long = 0L

        @Volatile
        private var locationRefreshInFlight: Boolean = false
    }

    /**
     * 真机定位：优先 Android [LocationManager] 取设备坐标，再用本机 [Geocoder] 做反向地理编码取城市与区县。
     * 失败时回退 IP 定位（出口 IP，非 GPS），再回退本地缓存或仅坐标。
     */
    @SuppressLint("MissingPermission")
    private fun fetchFreshLocationBlocking(): JSONObject {
        val locationPrefs = context.getSharedPreferences("oki.web.location.cache.v1", Context.MODE_PRIVATE)
        val permCoarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val hasSystemPermission = permCoarse || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val systemLocation = if (!hasSystemPermission) {
            null
        } else {
            val lm: LocationManager? = context.getSystemService(LocationManager::class.java)
            // The provider with the most recent fix (largest time) wins; a provider that throws or
            // has no fix is skipped.
            runCatching {
                listOf(
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.GPS_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER,
                ).mapNotNull { provider ->
                    runCatching { lm?.getLastKnownLocation(provider) }.getOrNull()
                }.maxByOrNull { it.time }
            }.getOrNull()
        }
        val latitude = systemLocation?.latitude
        val longitude = systemLocation?.longitude
        val gpsResult = if (systemLocation != null) {
            val addr = runCatching {
                @Suppress("DEPRECATION")
                Geocoder(context, Locale.CHINA).getFromLocation(
                    systemLocation.latitude,
                    systemLocation.longitude,
                    1,
                )?.firstOrNull()
            }.getOrNull()
            // The adminArea fallback applies only when locality is present but blank; a null
            // locality leaves the city empty.
            val city = addr?.locality?.ifBlank { addr?.adminArea }?.trim().orEmpty()
            val district = addr?.subLocality.orEmpty().trim()
            if (city.isNotEmpty()) {
                val shortA = if (district.isNotBlank()) district else city
                // distinct drops a district equal to the city. For example, city "杭州市" and
                // district "西湖区" give display "杭州市 西湖区" and shortArea "西湖区".
                val display = listOf(city, district).filter { it.isNotBlank() }.distinct().joinToString(" ")
                JSONObject()
                    .put("available", true)
                    .put("source", "gps")
                    .put("display", display)
                    .put("shortArea", shortA)
                    .put("city", city)
                    .put("district", district)
                    .put("latitude", systemLocation.latitude)
                    .put("longitude", systemLocation.longitude)
            } else {
                // A fix with no resolvable city is not returned here; it goes on to IP lookup,
                // keeping its coordinates.
                null
            }
        } else {
            null
        }
        if (gpsResult != null) {
            saveLocationCache(locationPrefs, gpsResult)
            return gpsResult
        }
        val ipResult = runCatching {
            val request = Request.Builder().url("https://ipwho.is/?lang=zh-CN").get().build()
            val client = AndroidHttpClientFactory.newExternalRawClientBuilder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val json = JSONObject(response.body!!.string())
                if (!json.optBoolean("success", false)) return@use null
                val cityRaw = json.optString("city").trim()
                val regionRaw = json.optString("region").trim()
                val city = cityRaw.ifBlank { regionRaw }
                if (city.isEmpty()) return@use null
                val district = ""
                val display = listOf(regionRaw, city).filter { it.isNotBlank() }.distinct().joinToString(" ")
                JSONObject()
                    .put("available", true)
                    .put("source", if (latitude != null) "gps_ip" else "ip")
                    .put("display", display)
                    .put("shortArea", city)
                    .put("city", city)
                    .put("district", district)
                    .put("latitude", latitude ?: json.optDouble("latitude"))
                    .put("longitude", longitude ?: json.optDouble("longitude"))
            }
        }.getOrNull()
        if (ipResult != null) {
            saveLocationCache(locationPrefs, ipResult)
            return ipResult
        }
        val cached = loadLocationCache(locationPrefs)
        if (cached != null && cached.optString("city").isNotBlank()) {
            // The cached city is kept, but current device coordinates replace the stored ones. The
            // updated copy is not saved.
            if (latitude != null && longitude != null) {
                cached.put("latitude", latitude).put("longitude", longitude)
            }
            return cached
        }
        // Coordinates alone: no city and no district key.
        if (latitude != null && longitude != null) {
            return JSONObject()
                .put("available", true)
                .put("source", "gps_coords")
                .put("display", "当前位置")
                .put("shortArea", "当前位置")
                .put("city", "")
                .put("latitude", latitude)
                .put("longitude", longitude)
        }
        return JSONObject()
            .put("available", false)
            .put("display", "")
            .put("shortArea", "")
            .put("city", "")
    }

    private fun saveLocationCache(prefs: SharedPreferences, json: JSONObject) {
        val now = System.currentTimeMillis()
        cachedLocationSnapshot = json
        cachedLocationTimestampMs = now
        // apply() writes asynchronously; the in-memory snapshot is visible at once.
        prefs.edit()
            .putString("last_location_json", json.toString())
            .putLong("last_location_ts", now)
            .apply()
    }

    private fun loadLocationCache(prefs: SharedPreferences): JSONObject? {
        // Returns a copy so that callers such as the cached fallback, which overwrites
        // coordinates, never change the shared snapshot.
        cachedLocationSnapshot?.let { return JSONObject(it.toString()) }
        val raw = prefs.getString("last_location_json", null) ?: return null
        val ts = prefs.getLong("last_location_ts", 0L)
        // Stored JSON that fails to parse counts as no cache.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // When loaded from preferences, the stored timestamp also comes back, so staleness keeps
        // counting from the original save rather than from process start.
        cachedLocationSnapshot = json
        cachedLocationTimestampMs = ts
        return JSONObject(json.toString())
    }

    private fun resolveCurrentLocation(): JSONObject {
        val locationPrefs = context.getSharedPreferences("oki.web.location.cache.v1", Context.MODE_PRIVATE)
        val cached = loadLocationCache(locationPrefs)
        val now = System.currentTimeMillis()
        // With no cache the timestamp is 0, but then the cached check fails and a blocking fetch
        // follows anyway.
        val stale = now - cachedLocationTimestampMs

        // Cache is served for up to 15 minutes; after 2 minutes it is refreshed in the background.
        if (cached != null && cached.optString("city").isNotBlank()) {
            if (stale < 900_000L) {
                // The in-flight flag allows one background refresh at a time; the finally block
                // clears it even if the fetch throws. The refresh result only updates the cache,
                // and the caller still gets the older cached copy.
                if (stale > 120_000L && !locationRefreshInFlight) {
                    locationRefreshInFlight = true
                    workerExecutor.execute {
                        try {
                            fetchFreshLocationBlocking()
                        } finally {
                            locationRefreshInFlight = false
                        }
                    }
                }
                return cached
            }
        }

        // Blocks on the geocoder and on network I/O with 3 s connect and 3 s read timeouts, so it
        // must run off the main thread.
        return fetchFreshLocationBlocking()
    }

    private fun handleNativeModalDialog(requestId: String, action: String, payload: JSONObject) {
        val title = payload.optString("title", "提示")
        val message = payload.optString("message", "")
        // Dialogs must be built on the main thread; every path replies exactly once per user
        // outcome.
        mainHandler.post {
            val activity = context as? Activity
            // With no live Activity, the request is answered as cancelled (index -1) instead of
            // showing a dialog.
            if (activity == null || activity.isFinishing) {
                replySuccess(requestId, JSONObject().put("confirmed", false).put("cancelled", true).put("index", -1))
                return@post
            }
            when (action) {
                "ui.actionSheet" -> {
                    val options = payload.optJSONArray("options") ?: JSONArray()
                    // values runs in parallel with labels; an entry stays null when neither
                    // "value" nor "id" is set.
                    val values = Array<String?>(options.length()) { null }
                    val labels = Array(options.length()) { index ->
                        val o = options.optJSONObject(index)
                        if (o != null) {
                            values[index] = o.optString("value").takeIf { it.isNotBlank() }
                                ?: o.optString("id").takeIf { it.isNotBlank() }
                            val text = o.optString("label").ifBlank { o.optString("title") }
                                .ifBlank { o.optString("text") }
                                .ifBlank { o.optString("name") }
                                .ifBlank { "选项 ${index + 1}" }
                            text
                        } else {
                            // Non-object entries are used directly as label text; optString gives
                            // "" for a non-string entry.
                            options.optString(index)
                        }
                    }
                    AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setItems(labels) { _, index ->
                            val payload = JSONObject()
                                .put("index", index)
                                .put("label", labels[index])
                            // "value" is included only when the chosen option had one.
                            values.getOrNull(index)?.let { payload.put("value", it) }
                            replySuccess(
                                requestId,
                                payload,
                            )
                        }
                        .setOnCancelListener {
                            replySuccess(requestId, JSONObject().put("confirmed", false).put("cancelled", true).put("index", -1))
                        }
                        .show()
                }
                "ui.confirm" -> {
                    val confirmText = payload.optString("confirmText", "确认")
                    val cancelText = payload.optString("cancelText", "取消")
                    AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(confirmText) { _, _ ->
                            replySuccess(requestId, JSONObject().put("confirmed", true).put("cancelled", false).put("index", 0))
                        }
                        .setNegativeButton(cancelText) { _, _ ->
                            replySuccess(requestId, JSONObject().put("confirmed", false).put("cancelled", true).put("index", 1))
                        }
                        .setOnCancelListener {
                            replySuccess(requestId, JSONObject().put("confirmed", false).put("cancelled", true).put("index", -1))
                        }
                        .show()
                }
                else -> {
                    // Any action other than "ui.actionSheet" or "ui.confirm" shows a one-button
                    // alert.
                    AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("好") { _, _ ->
                            replySuccess(requestId, JSONObject().put("confirmed", true).put("cancelled", false))
                        }
                        .show()
                }
            }
        }
    }
}
