/*
 * Keeps one process-wide record of the device's approximate location, merging a geocoded
 * last-known fix, a place the user typed in chat, and a city looked up from the device's public
 * IP. In-memory volatile fields mirror a private SharedPreferences file: initFromContext loads
 * them once, and applyResolvedLocation updates both together. ensureLocationUpdated is the
 * non-blocking entry; it checks freshness and throttling, then queues resolveLocationBlocking on a
 * single background thread. That method tries the location fix first, falls back to the IP lookup,
 * and finally stores bare coordinates. Callers read the outcome through currentLocationSnapshot or
 * resolvedLocationDisplay.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class AndroidDeviceLocationManager private constructor() {
    companion object {
        val shared = AndroidDeviceLocationManager()
        /**
         * A cache of 15 minutes (900,000 ms) counts as fresh.
         */
        const val CACHE_TTL_MS: Long = 15L * 60L * 1000L
        /**
         * After a refresh is queued, calls within 45,000 ms without forceRefresh are ignored.
         */
        const val REFRESH_THROTTLE_MS: Long = 45L * 1000L
        const val DEFAULT_LOCATION = "广州市增城区荔湖街道"

        private const val PREFS_NAME = "okichat.lifeSkill.location.v1"
        private const val KEY_USER_LOC = "user_stated_location"
        private const val KEY_CACHED_LOC = "cached_location"
        private const val KEY_GPS_LOC = "cached_gps_location"
        private const val KEY_CITY = "cached_city"
        private const val KEY_DISTRICT = "cached_district"
        private const val KEY_LAT = "cached_latitude"
        private const val KEY_LON = "cached_longitude"
        private const val KEY_SOURCE = "cached_source"
        private const val KEY_UPDATED_AT_MS = "cached_updated_at_ms"
        private const val DEFAULT_IP_ENDPOINT = "https://ipwho.is/?lang=zh-CN"
    }

    /**
     * Work runs on one thread, so queued refreshes and IP lookups run one after another rather
     * than overlapping.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler by lazy { runCatching { Handler(Looper.getMainLooper()) }.getOrNull() }
    private val ipHttpClient: OkHttpClient by lazy {
        AndroidHttpClientFactory.newExternalRawClientBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build()
    }

    /**
     * When set, replaces the 3-second-timeout client for the IP request.
     */
    @Volatile var httpClientOverride: OkHttpClient? = null
    /**
     * When non-blank after trimming, replaces DEFAULT_IP_ENDPOINT; a blank value falls back to the
     * default.
     */
    @Volatile var ipEndpointUrlOverride: String? = null

    @Volatile var gpsLocationDisplay: String? = null
        private set
    @Volatile var userStatedLocationDisplay: String? = null
        private set
    @Volatile var ipLocationDisplay: String? = null
        private set
    @Volatile var lastCity: String? = null
        private set
    @Volatile var lastDistrict: String? = null
        private set
    @Volatile var lastLatitude: Double? = null
        private set
    @Volatile var lastLongitude: Double? = null
        private set
    @Volatile var lastLocationSource: String? = null
        private set
    @Volatile var lastUpdatedAtEpochMs: Long = 0L
        private set

    /**
     * Holds the nowMs of the last queued refresh and drives the REFRESH_THROTTLE_MS check; it is
     * never persisted.
     */
    @Volatile private var lastRefreshAttemptMs: Long = 0L
    /**
     * Stops a later lazy load from overwriting in-memory values with older stored ones;
     * applyResolvedLocation also sets it.
     */
    @Volatile private var initializedFromPrefs: Boolean = false

    // Prefers the GPS display, then the user-stated one, then the IP-derived one.
    val resolvedLocationDisplay: String
        get() = when {
            !gpsLocationDisplay.isNullOrBlank() -> gpsLocationDisplay.orEmpty()
            !userStatedLocationDisplay.isNullOrBlank() -> userStatedLocationDisplay.orEmpty()
            !ipLocationDisplay.isNullOrBlank() -> ipLocationDisplay.orEmpty()
            else -> DEFAULT_LOCATION
        }

    /**
     * Cuts by character count, so a 20-character display keeps only its first 14 characters.
     */
    val shortAreaDisplay: String get() = resolvedLocationDisplay.take(14)

    /**
     * Clears only the in-memory copy; the preferences file keeps its values and is reloaded on the
     * next call that has a Context.
     */
    internal fun resetForTesting() {
        gpsLocationDisplay = null
        userStatedLocationDisplay = null
        ipLocationDisplay = null
        lastCity = null
        lastDistrict = null
        lastLatitude = null
        lastLongitude = null
        lastLocationSource = null
        lastUpdatedAtEpochMs = 0L
        lastRefreshAttemptMs = 0L
        initializedFromPrefs = false
    }

    /**
     * Loads every stored value each time it is called, replacing whatever is in memory, even after
     * the first load.
     */
    fun initFromContext(context: Context?) {
        if (context == null) return
        val appContext = context.applicationContext ?: context
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        userStatedLocationDisplay = prefs.getString(KEY_USER_LOC, null)
        ipLocationDisplay = prefs.getString(KEY_CACHED_LOC, null)
        gpsLocationDisplay = prefs.getString(KEY_GPS_LOC, null)
        lastCity = prefs.getString(KEY_CITY, null)
        lastDistrict = prefs.getString(KEY_DISTRICT, null)
        // Coordinates are stored as strings, so any value that does not parse or is not finite
        // comes back as null.
        lastLatitude = prefs.getString(KEY_LAT, null)?.toDoubleOrNull()?.takeIf { it.isFinite() }
        lastLongitude = prefs.getString(KEY_LON, null)?.toDoubleOrNull()?.takeIf { it.isFinite() }
        lastLocationSource = prefs.getString(KEY_SOURCE, null)
        lastUpdatedAtEpochMs = prefs.getLong(KEY_UPDATED_AT_MS, 0L)
        initializedFromPrefs = true
    }

    /**
     * Example: updated at 1,000,000 and nowMs at 1,899,999 gives an age of 899,999, which is
     * fresh; at 1,900,000 it is stale. A negative age is also stale, and so is a record that has
     * neither a city nor both coordinates.
     */
    internal fun isCacheFresh(nowMs: Long = System.currentTimeMillis()): Boolean {
        val updatedAt = lastUpdatedAtEpochMs
        if (updatedAt <= 0L) return false
        val age = nowMs - updatedAt
        if (age < 0L || age >= CACHE_TTL_MS) return false
        return !lastCity.isNullOrBlank() || (lastLatitude != null && lastLongitude != null)
    }

    /**
     * Loads preferences only when a context is given and nothing has been loaded yet. The fields
     * it packs are read one by one, so a concurrent update can mix old and new values.
     */
    fun currentLocationSnapshot(context: Context? = null): AndroidDeviceLocationSnapshot {
        if (context != null && !initializedFromPrefs) initFromContext(context)
        return AndroidDeviceLocationSnapshot(
            lastCity?.trim()?.takeIf { it.isNotEmpty() },
            lastDistrict?.trim()?.takeIf { it.isNotEmpty() },
            lastLatitude?.takeIf { it.isFinite() },
            lastLongitude?.takeIf { it.isFinite() },
            resolvedLocationDisplay,
            lastLocationSource,
            lastUpdatedAtEpochMs
        )
    }

    fun ensureLocationUpdated(context: Context?, nowMs: Long = System.currentTimeMillis(), forceRefresh: Boolean = false) {
        if (context == null) return
        val appContext = context.applicationContext ?: context
        if (!initializedFromPrefs) initFromContext(appContext)
        // forceRefresh skips both the freshness check and the throttle check.
        if (!forceRefresh && isCacheFresh(nowMs)) return
        if (!forceRefresh && lastRefreshAttemptMs > 0L) {
            val elapsed = nowMs - lastRefreshAttemptMs
            // Example: last attempt at 10,000 and nowMs at 40,000 gives 30,000, so the call is
            // ignored; at 60,000 it gives 50,000 and proceeds. A negative elapsed value also
            // proceeds.
            if (elapsed in 0 until REFRESH_THROTTLE_MS) return
        }
        // The attempt is recorded before the background work runs, so a resolve that fails still
        // throttles calls for the next 45 seconds.
        lastRefreshAttemptMs = nowMs
        executor.execute {
            // Passes forceRefresh=true because the freshness check was already done on the calling
            // thread.
            resolveLocationBlocking(appContext, System.currentTimeMillis(), true)
        }
    }

    /**
     * Blocks on a Geocoder and network I/O, so it is run on the executor or called directly in
     * tests.
     */
    internal fun resolveLocationBlocking(
        context: Context?,
        nowMs: Long = System.currentTimeMillis(),
        forceRefresh: Boolean = false
    ): AndroidDeviceLocationSnapshot {
        if (context == null) return currentLocationSnapshot()
        val appContext = context.applicationContext ?: context
        if (!initializedFromPrefs) initFromContext(appContext)
        if (!forceRefresh && isCacheFresh(nowMs)) return currentLocationSnapshot()

        var latitude: Double? = null
        var longitude: Double? = null
        // Either coarse or fine permission is enough. A thrown check counts as not granted.
        val hasPermission = runCatching {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)

        if (hasPermission) {
            val manager = runCatching { appContext.getSystemService(LocationManager::class.java) }.getOrNull()
            // Picks the newest cached fix by time across the three providers, ignoring providers
            // that throw or have nothing; it never requests a new fix.
            val best = runCatching {
                listOf(
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.GPS_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER
                ).mapNotNull { provider ->
                    runCatching { manager?.getLastKnownLocation(provider) }.getOrNull()
                }.maxByOrNull { it.time }
            }.getOrNull()

            if (best != null && best.latitude.isFinite() && best.longitude.isFinite()) {
                latitude = best.latitude
                longitude = best.longitude
                val address = runCatching {
                    Geocoder(appContext, Locale.CHINA)
                        .getFromLocation(best.latitude, best.longitude, 1)
                        ?.firstOrNull()
                }.getOrNull()
                // adminArea replaces locality only when locality is present but blank; a null
                // locality leaves city empty, so the IP fallback runs with these coordinates.
                val city = address?.locality?.let { if (it.isBlank()) address.adminArea else it }
                    ?.trim().orEmpty()
                val district = address?.subLocality?.trim().orEmpty()
                // Example: city "X" with an empty district produces the display "X"; equal city
                // and district collapse into one word through distinct().
                if (city.isNotEmpty()) {
                    applyResolvedLocation(
                        appContext, city, district, latitude, longitude,
                        listOf(city, district).filter { it.isNotBlank() }.distinct().joinToString(" "),
                        "gps", nowMs
                    )
                    return currentLocationSnapshot()
                }
            }
        }

        // Passing the fix's coordinates makes the IP result be stored as "gps_ip" with those
        // coordinates in place of the IP-derived ones.
        fetchNetworkIPLocationBlocking(appContext, latitude, longitude, nowMs)?.let { return it }
        if (latitude != null && longitude != null) {
            // Reached when the IP lookup fails but a fix exists. The "gps_coords" source updates
            // neither display field, so the display argument is not stored; only the coordinates,
            // source and timestamp change.
            applyResolvedLocation(
                appContext,
                lastCity,
                lastDistrict,
                latitude,
                longitude,
                gpsLocationDisplay ?: ipLocationDisplay ?: "当前位置",
                "gps_coords",
                nowMs
            )
        }
        return currentLocationSnapshot()
    }

    /**
     * Merges rather than replaces: each value is written only when it is non-blank or finite, so
     * earlier values survive a partial result.
     */
    internal fun applyResolvedLocation(
        context: Context,
        city: String?,
        district: String?,
        latitude: Double?,
        longitude: Double?,
        display: String?,
        source: String,
        nowMs: Long = System.currentTimeMillis()
    ) {
        val normalizedCity = city?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedDistrict = district?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedDisplay = display?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedLatitude = latitude?.takeIf { it.isFinite() }
        val normalizedLongitude = longitude?.takeIf { it.isFinite() }

        // Only "gps" writes the GPS display, and only "ip" or "gps_ip" write the IP display.
        if (source == "gps" && normalizedDisplay != null) gpsLocationDisplay = normalizedDisplay
        else if ((source == "ip" || source == "gps_ip") && normalizedDisplay != null) ipLocationDisplay = normalizedDisplay
        if (normalizedCity != null) lastCity = normalizedCity
        // An "ip" result without a district clears the old district, so a stale district is not
        // paired with a new city; other sources keep it.
        if (normalizedDistrict != null) lastDistrict = normalizedDistrict else if (source == "ip") lastDistrict = null
        if (normalizedLatitude != null) lastLatitude = normalizedLatitude
        if (normalizedLongitude != null) lastLongitude = normalizedLongitude
        lastLocationSource = source
        lastUpdatedAtEpochMs = nowMs
        // Marks memory as authoritative, so a later lazy init does not overwrite the merged values
        // with the older stored ones.
        initializedFromPrefs = true

        val appContext = context.applicationContext ?: context
        // The same merge rules are written to preferences; apply() commits in the background, so a
        // process killed right away may lose the write.
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            if (source == "gps" && normalizedDisplay != null) putString(KEY_GPS_LOC, normalizedDisplay)
            else if ((source == "ip" || source == "gps_ip") && normalizedDisplay != null) putString(KEY_CACHED_LOC, normalizedDisplay)
            if (normalizedCity != null) putString(KEY_CITY, normalizedCity)
            if (normalizedDistrict != null) putString(KEY_DISTRICT, normalizedDistrict) else if (source == "ip") remove(KEY_DISTRICT)
            if (normalizedLatitude != null) putString(KEY_LAT, normalizedLatitude.toString())
            if (normalizedLongitude != null) putString(KEY_LON, normalizedLongitude.toString())
            putString(KEY_SOURCE, source)
            putLong(KEY_UPDATED_AT_MS, nowMs)
        }.apply()
    }

    /**
     * Returns the first match with a trailing filler phrase cut off and remembers it for
     * resolvedLocationDisplay; it returns null when nothing matches. This does not change lastCity
     * or the coordinates.
     */
    fun extractAndRememberUserLocation(context: Context?, rawText: String): String? {
        val text = rawText.trim()
        if (text.isEmpty()) return null
        // The first pattern requires one of the listed lead-in phrases and a place suffix, and
        // matches lazily; the second pattern matches a city-then-district form anywhere in the
        // text.
        val patterns = listOf(
            "(?:我现在在|我们现在在|我在|家在|位置在|定位在|住在|坐标)([\\u4e00-\\u9fa5A-Za-z0-9]{3,24}?(?:街道|区|市|镇|路|大道|小区|中心|大厦|广场|园|馆|湾|\u749f|城|里|号)[\\u4e00-\\u9fa5A-Za-z0-9]{0,10})",
            "([\\u4e00-\\u9fa5]{2,6}市[\\u4e00-\\u9fa5]{2,6}区[\\u4e00-\\u9fa5A-Za-z0-9]{0,16})"
        )
        for (pattern in patterns) {
            val matcher = Pattern.compile(pattern).matcher(text)
            if (!matcher.find()) continue
            var detected = matcher.group(1)?.trim() ?: continue
            listOf("附近", "这边", "这里", "那儿", "那边", "的宵夜", "有什么").forEach { word ->
                val index = detected.indexOf(word)
                // A filler phrase is cut only when it comes after the first character; at index 0
                // it is left, because cutting there would leave nothing.
                if (index > 0) detected = detected.substring(0, index)
            }
            // If trimming leaves fewer than 3 characters, the next pattern is tried instead of
            // returning.
            if (detected.length < 3) continue
            userStatedLocationDisplay = detected
            context?.let {
                (it.applicationContext ?: it)
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_USER_LOC, detected).apply()
            }
            return detected
        }
        return null
    }

    /**
     * Queues an IP lookup even when the cache is fresh and without the throttle, unlike
     * ensureLocationUpdated.
     */
    fun fetchNetworkIPLocationIfNeeded(context: Context?) {
        if (context == null) return
        val appContext = context.applicationContext ?: context
        executor.execute { fetchNetworkIPLocationBlocking(appContext) }
    }

    /**
     * Returns null on a connection error, a non-2xx status, invalid JSON, a response that is not
     * marked successful, or an empty place name. runCatching turns any thrown error into null.
     */
    internal fun fetchNetworkIPLocationBlocking(
        context: Context?,
        overrideLatitude: Double? = null,
        overrideLongitude: Double? = null,
        nowMs: Long = System.currentTimeMillis()
    ): AndroidDeviceLocationSnapshot? {
        if (context == null) return null
        val appContext = context.applicationContext ?: context
        val endpoint = ipEndpointUrlOverride?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_IP_ENDPOINT
        return runCatching {
            val client = httpClientOverride ?: ipHttpClient
            val request = Request.Builder().url(endpoint).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body.string()
                val json = JSONObject(body)
                // Accepts either a boolean success flag or a status string, so both response
                // shapes are read.
                if (!(json.optBoolean("success", false) || json.optString("status") == "success")) return null
                // The response's region becomes city, and its city becomes dist; when the city is
                // blank, dist falls back to the region.
                val city = json.optString("region").ifBlank { json.optString("regionName") }.trim()
                val dist = json.optString("city").trim().ifBlank { city }
                if (dist.isEmpty()) return null
                // Example: region "A" and city "B" give the display "A B", and "B" is stored as
                // lastCity.
                val display = listOf(city, dist).filter { it.isNotBlank() }.distinct().joinToString(" ")
                val lat = overrideLatitude ?: json.optDouble("latitude", Double.NaN).takeIf { it.isFinite() }
                val lon = overrideLongitude ?: json.optDouble("longitude", Double.NaN).takeIf { it.isFinite() }
                // Both overrides must be present for "gps_ip"; district is always passed as null,
                // so a plain "ip" result clears the stored district.
                val source = if (overrideLatitude != null && overrideLongitude != null) "gps_ip" else "ip"
                applyResolvedLocation(appContext, dist, null, lat, lon, display.ifBlank { dist }, source, nowMs)
                currentLocationSnapshot()
            }
        }.getOrNull()
    }
}
