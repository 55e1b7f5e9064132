package cn.fenroren.okichat.android

import android.content.Context
import android.os.Build
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Backend client of the physical Oki device: the account's bindings and their cache, pairing
 * intents with their claim deliveries, initialization, revocation, chat sync with its history
 * choices and the canonical chat pull, device settings and firmware OTA.
 *
 * Every call blocks on the network, so callers run it off the main thread. Requests carry the
 * app's device token, taken from [activeTokenProvider] (the open device screen installs it) or
 * else from the stored session.
 */
internal object AndroidPhysicalDataStore {
    /**
     * Installed by the device screen while it is open; cleared on leave only if still the same one.
     */
    @Volatile
    var activeTokenProvider: DeviceTokenProvider? = null

    /** Set by the last failed revoke: the backend's reason code, its message and cleanup status. */
    @Volatile
    var lastRevokeErrorReason: String? = null

    @Volatile
    var lastRevokeErrorMessage: String? = null

    @Volatile
    var lastRevokeCleanupStatus: String? = null

    private const val CURSOR_PREFS = "okichat.physical.chat-sync.v2"
    private const val PULL_PAGE_LIMIT = 50
    private const val MAX_PULL_PAGES = 20
    private const val OLDER_PAGE_LIMIT = 30
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    private val client: OkHttpClient by lazy {
        AndroidHttpClientFactory.newApiClientBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** The account's bindings as last fetched, with local changes made since. */
    private val bindingCache = ArrayList<AndroidPhysicalBoundRecord>()

    private class Reply(val code: Int, val body: JSONObject) {
        val ok: Boolean get() = code in 200..299
        val error: JSONObject? get() = body.optJSONObject("error")
        val errorCode: String? get() = error?.optString("code")?.trim()?.takeIf(String::isNotEmpty)
        val errorReason: String? get() = error?.optString("reason")?.trim()?.takeIf(String::isNotEmpty)
        val errorMessage: String? get() = error?.optString("message")?.trim()?.takeIf(String::isNotEmpty)
    }

    /** The production host first; the second is reached only when the first cannot be reached. */
    fun apiBasesForSync(): List<String> = listOf(
        "https://api.service.example",
        "https://api-beta.service.example",
    )

    /**
     * The device token for a request: the given provider, else the installed one, else the stored
     * session's cached or renewal token. A forced refresh names the token that was rejected.
     */
    fun resolveTokenForSync(
        context: Context,
        deviceTokenProvider: DeviceTokenProvider?,
        forceRefresh: Boolean,
        refreshTrigger: String? = null,
    ): String? {
        val provider = deviceTokenProvider ?: activeTokenProvider
        if (provider == null) {
            return runCatching {
                val persistence = AndroidDeviceAuthPersistence(context)
                persistence.cachedToken(System.currentTimeMillis() / 1000.0) ?: persistence.renewalToken()
            }.getOrNull()
        }
        val latch = CountDownLatch(1)
        var token: String? = null
        provider.tokenForAuthenticatedRequest(
            forceRefresh = forceRefresh,
            rejectedToken = refreshTrigger,
            deviceName = Build.MODEL ?: "Android",
        ) {
            token = it
            latch.countDown()
        }
        return if (latch.await(20, TimeUnit.SECONDS)) token?.takeIf(String::isNotBlank) else null
    }

    /**
     * Postgres text timestamps ("2024-05-01 08:30:00.5+08") become ISO-8601
     * ("2024-05-01T08:30:00.5+08:00"); ISO input comes back unchanged.
     */
    fun normalizePgIso8601(value: String): String {
        var text = value.trim()
        if (text.length > 10 && text[10] == ' ') text = text.substring(0, 10) + "T" + text.substring(11)
        val offset = Regex("([+-])(\\d{2})(:?)(\\d{2})?$").find(text.substring(minOf(text.length, 19)))
        if (offset != null) {
            val (sign, hours, _, minutes) = offset.destructured
            val start = text.length - offset.value.length
            text = text.substring(0, start) + sign + hours + ":" + minutes.ifEmpty { "00" }
        }
        return text
    }

    private fun parseTimestamp(value: String?): Long? {
        val normalized = value?.takeIf(String::isNotBlank)?.let(::normalizePgIso8601) ?: return null
        return runCatching { Instant.parse(normalized).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(normalized).toInstant().toEpochMilli() }.getOrNull()
    }

    /**
     * Sends one request to the first reachable base. A 401 is retried once with a refreshed token;
     * null means no base answered or no token was available.
     */
    private fun call(
        context: Context,
        method: String,
        path: String,
        body: JSONObject? = null,
        tokenProvider: DeviceTokenProvider? = null,
        headers: Map<String, String> = emptyMap(),
    ): Reply? {
        var token = resolveTokenForSync(context, tokenProvider, false) ?: return null
        for (base in apiBasesForSync()) {
            for (attempt in 0 until 2) {
                val request = Request.Builder()
                    .url(base + path)
                    .method(method, body?.toString()?.toRequestBody(JSON_TYPE))
                    .header("x-oki-device-token", token)
                    .header("X-Request-ID", UUID.randomUUID().toString().lowercase())
                    .apply { headers.forEach { (name, value) -> header(name, value) } }
                    .build()
                val reply = try {
                    client.newCall(request).execute().use { response ->
                        val text = response.body.string()
                        Reply(response.code, runCatching { JSONObject(text) }.getOrDefault(JSONObject()))
                    }
                } catch (_: java.io.IOException) {
                    null
                } ?: break
                if (reply.code == 401 && attempt == 0) {
                    val refreshed = resolveTokenForSync(context, tokenProvider, true, token)
                    if (!refreshed.isNullOrBlank() && refreshed != token) {
                        token = refreshed
                        continue
                    }
                }
                return reply
            }
        }
        return null
    }

    private fun segment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    // ---- Bindings and their cache ----

    /** Fetches the account's bindings and replaces the cache; on failure the cache is returned. */
    fun fetchBindingsSync(context: Context): List<AndroidPhysicalBoundRecord> {
        val reply = call(context, "GET", "/v1/physical/bindings")
        if (reply == null || !reply.ok) return boundRecords(context)
        val array = reply.body.optJSONArray("bindings") ?: JSONArray()
        val records = (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::boundRecordFromJson) }
        synchronized(bindingCache) {
            bindingCache.clear()
            bindingCache.addAll(records)
        }
        return records
    }

    fun syncBindingsFromBackend(context: Context) {
        fetchBindingsSync(context)
    }

    fun boundRecords(context: Context): List<AndroidPhysicalBoundRecord> = synchronized(bindingCache) { bindingCache.toList() }

    /** Active bindings only, as the web bridge and the dashboard use them. */
    fun boundDevices(context: Context): List<AndroidPhysicalBoundRecord> = boundRecords(context).filter { it.isActive }

    /** Adds a record the device confirmed before the binding list caught up, or replaces its copy. */
    fun bindDevice(context: Context, record: AndroidPhysicalBoundRecord) = updateDevice(context, record)

    fun updateDevice(context: Context, record: AndroidPhysicalBoundRecord) {
        synchronized(bindingCache) {
            val index = bindingCache.indexOfFirst { it.bindingId == record.bindingId }
            if (index >= 0) bindingCache[index] = record else bindingCache.add(record)
        }
    }

    fun markBindingRevoked(
        context: Context,
        bindingId: String,
        physicalDeviceId: String,
        clearWifi: Boolean,
        cleanupStatus: String?,
    ) {
        synchronized(bindingCache) {
            val index = bindingCache.indexOfFirst { it.bindingId == bindingId && it.physicalDeviceId == physicalDeviceId }
            if (index < 0) return
            val record = bindingCache[index]
            bindingCache[index] = record.copy(
                status = "revoked",
                chatSyncEnabled = false,
                cleanupStatus = cleanupStatus ?: record.cleanupStatus,
                wifiCleanupStatus = if (clearWifi) "pending" else record.wifiCleanupStatus,
            )
        }
    }

    private fun boundRecordFromJson(o: JSONObject): AndroidPhysicalBoundRecord? {
        val deviceId = o.optString("physicalDeviceId").trim().takeIf(String::isNotEmpty) ?: return null
        val d = AndroidPhysicalBoundRecord(deviceId, o.optString("model", "ALR-A1"), o.optString("appearanceRoleId"))
        fun str(key: String, fallback: String) = if (o.has(key) && !o.isNull(key)) o.optString(key) else fallback
        fun strOrNull(key: String, fallback: String?) = if (o.has(key)) o.optString(key).takeUnless { o.isNull(key) } else fallback
        val saved = o.optJSONArray("savedWifiSsids")
        return d.copy(
            boundProfileId = str("profileId", d.boundProfileId),
            profileDisplayName = str("profileDisplayName", d.profileDisplayName),
            isOnline = o.optBoolean("online", d.isOnline),
            wakeWord = str("wakeWord", d.wakeWord),
            wakeWordPinyin = str("wakeWordPinyin", d.wakeWordPinyin),
            wakeSensitivity = str("wakeSensitivity", d.wakeSensitivity),
            servoEnabled = o.optBoolean("servoEnabled", d.servoEnabled),
            gyroEnabled = o.optBoolean("gyroEnabled", d.gyroEnabled),
            cameraEnabled = o.optBoolean("cameraEnabled", d.cameraEnabled),
            micEnabled = o.optBoolean("micEnabled", d.micEnabled),
            boundAtEpochMillis = parseTimestamp(o.optString("boundAt")) ?: d.boundAtEpochMillis,
            bindingId = str("bindingId", deviceId),
            backendBridgeBindingId = strOrNull("bridgeBindingId", d.backendBridgeBindingId),
            generation = o.optInt("generation", d.generation),
            wakeRevision = str("wakeRevision", d.wakeRevision),
            motionRevision = str("motionRevision", d.motionRevision),
            chatSyncEnabled = o.optBoolean("chatSyncEnabled", d.chatSyncEnabled),
            policyRevision = str("policyRevision", d.policyRevision),
            batteryPercent = o.optInt("batteryPercent", d.batteryPercent),
            charging = o.optBoolean("charging", d.charging),
            currentWifiSsid = str("currentWifiSsid", d.currentWifiSsid),
            savedWifiSsids = saved?.let { a -> (0 until a.length()).map(a::optString) } ?: d.savedWifiSsids,
            locationName = str("locationName", d.locationName),
            firmwareVersion = str("firmwareVersion", d.firmwareVersion),
            latestFirmwareVersion = str("latestFirmwareVersion", d.latestFirmwareVersion),
            deviceLabel = str("deviceLabel", d.deviceLabel),
            lastSeenAt = strOrNull("lastSeenAt", d.lastSeenAt),
            cleanupStatus = str("cleanupStatus", d.cleanupStatus),
            identityStatus = str("identityStatus", d.identityStatus),
            profileApplyStatus = str("profileApplyStatus", d.profileApplyStatus),
            profileAvailableRevision = strOrNull("profileAvailableRevision", d.profileAvailableRevision),
            profileAppliedRevision = strOrNull("profileAppliedRevision", d.profileAppliedRevision),
            memoryApplyStatus = strOrNull("memoryApplyStatus", d.memoryApplyStatus),
            memoryAvailableSequence = strOrNull("memoryAvailableSequence", d.memoryAvailableSequence),
            memoryAppliedSequence = str("memoryAppliedSequence", d.memoryAppliedSequence),
            memoryCoverageStatus = strOrNull("memoryCoverageStatus", d.memoryCoverageStatus),
            maskedAccount = strOrNull("maskedAccount", d.maskedAccount),
            receivedAt = strOrNull("receivedAt", d.receivedAt),
            hasLiveReport = o.optBoolean("hasLiveReport", d.hasLiveReport),
            wakeSupported = o.optBoolean("wakeSupported", d.wakeSupported),
            otaUpdateAvailable = o.optBoolean("otaUpdateAvailable", d.otaUpdateAvailable),
            otaState = str("otaState", d.otaState),
            otaTargetVersion = strOrNull("otaTargetVersion", d.otaTargetVersion),
            otaMessage = strOrNull("otaMessage", d.otaMessage),
            status = str("status", d.status),
            wifiCleanupStatus = strOrNull("wifiCleanupStatus", d.wifiCleanupStatus),
        )
    }

    /** Re-reads one binding; a remote mutation also lets the backend ask the device for a fresh report. */
    fun refreshBoundRecordDetailsSync(
        context: Context,
        record: AndroidPhysicalBoundRecord,
        allowRemoteMutation: Boolean,
    ): AndroidPhysicalBoundRecord {
        val query = if (allowRemoteMutation) "?refresh=1" else ""
        val reply = call(context, "GET", "/v1/physical/bindings/${segment(record.bindingId)}$query")
        val fresh = reply?.takeIf { it.ok }?.body?.optJSONObject("binding")?.let(::boundRecordFromJson) ?: return record
        updateDevice(context, fresh)
        return fresh
    }

    // ---- QR resolution and pairing ----

    /**
     * Resolves a scanned "OKI:DEVICE:..." code to its device. Anything else fails at once. With
     * the offline fallback, an unreachable backend yields the device named by the code itself; a
     * remote mutation lets the backend ask the device for a fresh report first.
     */
    fun resolveQrDeviceSync(
        context: Context,
        payload: String?,
        profileId: String? = null,
        expectedRoleKey: String? = null,
        targetVoiceGender: String? = null,
        allowOfflineFallback: Boolean = false,
        allowRemoteMutation: Boolean = false,
    ): Result<AndroidPhysicalDevice> {
        val cleaned = payload?.trim().orEmpty()
        val deviceId = cleaned.takeIf { it.startsWith("OKI:DEVICE:") }
            ?.removePrefix("OKI:DEVICE:")?.substringBefore(':')?.trim()?.takeIf(String::isNotEmpty)
            ?: return Result.failure(IllegalArgumentException("这不是实体小奥的二维码，请扫描实体屏幕上显示的绑定二维码。"))
        val body = JSONObject()
            .put("payload", cleaned)
            .put("profileId", profileId)
            .put("expectedRoleKey", expectedRoleKey)
            .put("targetVoiceGender", targetVoiceGender)
            .put("refresh", allowRemoteMutation)
        val reply = call(context, "POST", "/v1/physical/devices/resolve", body)
        if (reply == null) {
            return if (allowOfflineFallback) {
                Result.success(AndroidPhysicalDevice(physicalDeviceId = deviceId, appearanceRoleId = expectedRoleKey.orEmpty()))
            } else {
                Result.failure(IllegalStateException("网络连接异常，请检查网络后重试。"))
            }
        }
        val device = reply.body.optJSONObject("device")
        if (!reply.ok || device == null) {
            return Result.failure(IllegalStateException(reply.errorMessage ?: "未能识别这台实体，请重新扫码。"))
        }
        fun flag(key: String) = if (device.has(key) && !device.isNull(key)) device.optBoolean(key) else null
        fun text(key: String) = device.optString(key).trim().takeIf { it.isNotEmpty() && !device.isNull(key) }
        return Result.success(
            AndroidPhysicalDevice(
                physicalDeviceId = text("physicalDeviceId") ?: deviceId,
                model = text("model") ?: "ALR-A1",
                appearanceRoleId = text("appearanceRoleId").orEmpty(),
                manufacturingRef = text("manufacturingRef"),
                modelDisplayName = text("modelDisplayName"),
                provisioningSsid = text("provisioningSsid"),
                online = flag("online"),
                pendingClearWifi = flag("pendingClearWifi"),
            ),
        )
    }

    private fun intentFromJson(o: JSONObject?): AndroidPhysicalPairingIntentResult? {
        val intentId = o?.optString("intentId")?.trim()?.takeIf(String::isNotEmpty) ?: return null
        return AndroidPhysicalPairingIntentResult(
            intentId = intentId,
            physicalDeviceId = o.optString("physicalDeviceId"),
            status = o.optString("status", "pending"),
            bindingId = o.optString("bindingId").takeIf { it.isNotBlank() && !o.isNull("bindingId") },
            claimSecret = o.optString("claimSecret").takeIf { it.isNotBlank() && !o.isNull("claimSecret") },
        )
    }

    /** Opens a pairing intent for the device; failures keep the backend's status, code and reason. */
    fun createPairingIntentDetailedSync(
        context: Context,
        operatorProfileId: String,
        physicalDeviceId: String,
        sharesChat: Boolean,
        qrPayload: String?,
        inlineProfileSnapshot: JSONObject? = null,
    ): AndroidPhysicalPairingAttemptOutcome {
        val body = JSONObject()
            .put("operatorProfileId", operatorProfileId)
            .put("physicalDeviceId", physicalDeviceId)
            .put("sharesChat", sharesChat)
            .put("qrPayload", qrPayload)
            .put("profileSnapshot", inlineProfileSnapshot)
        val reply = call(context, "POST", "/v1/physical/pairing-intents", body)
            ?: return AndroidPhysicalPairingAttemptOutcome.Failure(
                AndroidPhysicalPairingError(0, "network_error", null, "网络连接异常，请检查网络后重试。"),
            )
        val intent = intentFromJson(reply.body.optJSONObject("intent"))
        if (reply.ok && intent != null) return AndroidPhysicalPairingAttemptOutcome.Success(intent)
        return AndroidPhysicalPairingAttemptOutcome.Failure(
            AndroidPhysicalPairingError(
                httpStatus = reply.code,
                code = reply.errorCode ?: "http_${reply.code}",
                reason = reply.errorReason,
                message = reply.errorMessage ?: "实体暂时无法绑定，请稍后重试。",
            ),
        )
    }

    /** Hands the claim secret to the backend for the device to show; the nonce makes retries idempotent. */
    fun submitPairingDeliverySync(context: Context, intentId: String, claimSecret: String, clientNonce: String): Boolean {
        val body = JSONObject().put("claimSecret", claimSecret).put("clientNonce", clientNonce)
        return call(context, "POST", "/v1/physical/pairing-intents/${segment(intentId)}/delivery", body)?.ok == true
    }

    /** "pending", "displayed" or "completed" as the device reported it; null when unknown. */
    fun fetchDeliveryStatusSync(context: Context, intentId: String): String? {
        val reply = call(context, "GET", "/v1/physical/pairing-intents/${segment(intentId)}/delivery") ?: return null
        return reply.body.optString("status").takeIf { reply.ok && it.isNotBlank() }
    }

    fun pollPairingIntentSync(context: Context, intentId: String): AndroidPhysicalPairingIntentResult? {
        val reply = call(context, "GET", "/v1/physical/pairing-intents/${segment(intentId)}") ?: return null
        return if (reply.ok) intentFromJson(reply.body.optJSONObject("intent")) else null
    }

    fun cancelPairingIntentSync(context: Context, intentId: String): Boolean =
        call(context, "POST", "/v1/physical/pairing-intents/${segment(intentId)}/cancel", JSONObject())?.ok == true

    /** The device's initialization report; an unreadable one is an empty, incomplete state. */
    fun fetchInitializationSync(context: Context, bindingId: String): AndroidPhysicalInitializationState {
        val reply = call(context, "GET", "/v1/physical/bindings/${segment(bindingId)}/initialization")
        val o = reply?.takeIf { it.ok }?.body?.optJSONObject("initialization")
            ?: return AndroidPhysicalInitializationState(bindingId, 0, "", emptyList(), false, "unavailable")
        val array = o.optJSONArray("capabilities") ?: JSONArray()
        val capabilities = (0 until array.length()).mapNotNull { index ->
            val c = array.optJSONObject(index) ?: return@mapNotNull null
            AndroidPhysicalInitCapability(
                id = c.optString("id"),
                version = c.optInt("version", 1),
                title = c.optString("title"),
                component = c.optString("component", "progress"),
                availability = c.optString("availability", "supported"),
                required = c.optBoolean("required", true),
                status = c.optString("status", "pending"),
                reason = c.optString("reason").takeIf { it.isNotBlank() && !c.isNull("reason") },
            )
        }
        return AndroidPhysicalInitializationState(
            bindingId = o.optString("bindingId", bindingId),
            generation = o.optInt("generation", 1),
            physicalDeviceId = o.optString("physicalDeviceId"),
            capabilities = capabilities,
            complete = o.optBoolean("complete"),
            status = o.optString("status", "pending"),
            greetingDelivered = o.optBoolean("greetingDelivered"),
        )
    }

    // ---- Revocation ----

    /**
     * Asks the backend to revoke the binding. A refusal leaves its reason and message in
     * [lastRevokeErrorReason] and [lastRevokeErrorMessage]; a success leaves the cleanup status.
     */
    fun syncRevokeSync(
        context: Context,
        bindingId: String,
        force: Boolean,
        clearWifi: Boolean,
        bridgeBindingId: String? = null,
    ): Boolean {
        lastRevokeErrorReason = null
        lastRevokeErrorMessage = null
        val body = JSONObject().put("force", force).put("clearWifi", clearWifi).put("bridgeBindingId", bridgeBindingId)
        val reply = call(context, "POST", "/v1/physical/bindings/${segment(bindingId)}/revoke", body)
        if (reply?.ok == true) {
            lastRevokeCleanupStatus = reply.body.optString("cleanupStatus").takeIf(String::isNotBlank)
            return true
        }
        lastRevokeErrorReason = reply?.errorReason ?: reply?.errorCode
        lastRevokeErrorMessage = reply?.errorMessage
        return false
    }

    /**
     * Revokes one listed binding. A binding the backend no longer knows is dropped locally by its
     * revocation key, since there is nothing left to revoke remotely.
     */
    fun revokeBindingSync(
        context: Context,
        bindingId: String,
        bridgeBindingId: String?,
        forceUnbind: Boolean,
        clearWifiOnRevoke: Boolean,
        fallbackLocalKey: String,
    ): Boolean {
        val record = boundRecords(context).firstOrNull { it.bindingId == bindingId }
        if (!syncRevokeSync(context, bindingId, forceUnbind, clearWifiOnRevoke, bridgeBindingId)) {
            if (lastRevokeErrorReason != "binding_not_found") return false
            synchronized(bindingCache) { bindingCache.removeAll { it.localBindingRevocationKey == fallbackLocalKey } }
            return true
        }
        if (record != null) {
            markBindingRevoked(context, bindingId, record.physicalDeviceId, clearWifiOnRevoke, lastRevokeCleanupStatus)
        }
        fetchBindingsSync(context)
        return true
    }

    /**
     * Revokes the binding the dashboard shows, or the first active one when none is given;
     * [clearOnlyCurrentSoftAp] asks the device to forget the Wi-Fi it joined for this binding.
     */
    fun revokeCurrentDeviceBinding(
        context: Context,
        force: Boolean,
        clearOnlyCurrentSoftAp: Boolean,
        boundAccount: AndroidPhysicalBoundRecord?,
    ): Boolean {
        val target = boundAccount ?: boundDevices(context).firstOrNull() ?: return false
        if (!syncRevokeSync(context, target.bindingId, force, clearOnlyCurrentSoftAp, target.backendBridgeBindingId)) return false
        markBindingRevoked(context, target.bindingId, target.physicalDeviceId, clearOnlyCurrentSoftAp, lastRevokeCleanupStatus)
        fetchBindingsSync(context)
        return true
    }

    // ---- Chat sync ----

    private fun gapsFromJson(array: JSONArray?): List<AndroidPhysicalChatSyncGap> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val g = array.optJSONObject(index) ?: return@mapNotNull null
            AndroidPhysicalChatSyncGap(
                gapId = g.optString("gapId"),
                startedAt = g.optString("startedAt"),
                endedAt = g.optString("endedAt").takeIf { it.isNotBlank() && !g.isNull("endedAt") },
                needsChoice = g.optBoolean("needsChoice"),
                decision = g.optString("decision").takeIf { it.isNotBlank() && !g.isNull("decision") },
            )
        }
    }

    /** The binding's stretches of unshared chat; empty when none or when unreadable. */
    fun fetchChatSyncStateSync(context: Context, record: AndroidPhysicalBoundRecord): List<AndroidPhysicalChatSyncGap> {
        val reply = call(context, "GET", "/v1/physical/bindings/${segment(record.bindingId)}/chat-sync")
        return if (reply?.ok == true) gapsFromJson(reply.body.optJSONArray("gaps")) else emptyList()
    }

    /**
     * Turns chat sync on or off. Turning it on with [restoreStoredSelection] keeps the choices
     * already made for earlier gaps. Returns the updated record, or null when the backend refused.
     */
    fun changeChatSyncSync(
        context: Context,
        record: AndroidPhysicalBoundRecord,
        enabled: Boolean = true,
        restoreStoredSelection: Boolean = false,
    ): AndroidPhysicalBoundRecord? {
        val body = JSONObject().put("enabled", enabled).put("restoreStoredSelection", restoreStoredSelection)
        val reply = call(context, "PUT", "/v1/physical/bindings/${segment(record.bindingId)}/chat-sync", body)
        if (reply?.ok != true) return null
        val updated = reply.body.optJSONObject("binding")?.let(::boundRecordFromJson) ?: record.copy(chatSyncEnabled = enabled)
        updateDevice(context, updated)
        return updated
    }

    /** Decides one gap ("sync" or "skip"); returns the gaps as they stand after, or null on failure. */
    fun chooseChatHistorySync(
        context: Context,
        record: AndroidPhysicalBoundRecord,
        gapId: String,
        action: String,
    ): List<AndroidPhysicalChatSyncGap>? {
        val path = "/v1/physical/bindings/${segment(record.bindingId)}/chat-sync/gaps/${segment(gapId)}"
        val reply = call(context, "POST", path, JSONObject().put("action", action))
        return if (reply?.ok == true) gapsFromJson(reply.body.optJSONArray("gaps")) else null
    }

    /** One page of the profile's canonical conversation, newer than [afterSequence] or older than [beforeSequence]. */
    private fun fetchCanonicalPage(
        context: Context,
        scope: AndroidPhysicalSyncScope,
        tokenProvider: DeviceTokenProvider?,
        afterSequence: Int?,
        beforeSequence: Int?,
        limit: Int,
    ): AndroidCanonicalMessagePage? {
        val query = buildString {
            append("?limit=").append(limit)
            afterSequence?.let { append("&afterSequence=").append(it) }
            beforeSequence?.let { append("&beforeSequence=").append(it) }
        }
        val reply = call(
            context, "GET", "/v1/conversations/${segment(scope.conversationId)}/messages$query",
            tokenProvider = tokenProvider,
            headers = mapOf(
                "x-oki-user-id" to scope.accountId,
                "x-oki-profile-id" to scope.profileId,
                "x-oki-conversation-id" to scope.conversationId,
            ),
        ) ?: return null
        if (!reply.ok) return null
        return AndroidCanonicalHistoryRepository.parsePage(reply.body.toString())
    }

    /** Adds the messages the store lacks, in time order; returns how many were added. */
    private fun mergeIntoStore(context: Context, store: ChatMessageStore, messages: List<AndroidCanonicalMessage>): Int {
        val existing = store.load()
        val ids = existing.mapTo(HashSet()) { it.id }
        val sources = existing.mapNotNullTo(HashSet()) { it.source }
        // The restore path's reader turns canonical messages into chat messages, so a pulled
        // message looks the same as a restored one.
        val added = AndroidPublishedAccountStore(AndroidEncryptedFileStore(context))
            .canonicalMessages(JSONArray(messages.map { it.raw }))
            .filter { it.id !in ids && it.source !in sources }
            .distinctBy { it.id }
        if (added.isEmpty()) return 0
        return if (store.save((existing + added).sortedBy { it.timestampEpochMillis })) added.size else 0
    }

    private fun cursorStore(context: Context): AndroidPhysicalCursorStore = AndroidPrefsPhysicalCursorStore(context, CURSOR_PREFS)

    /**
     * Pulls the conversation's messages newer than the stored cursor into [store]. The first pull
     * takes the newest page and remembers where older history starts. [isStillCurrent] is asked
     * between pages, so a switched account stops the pull. Null when nothing could be read.
     */
    fun pullCanonicalChatIntoStoreSync(
        context: Context,
        accountId: String,
        profileId: String,
        store: ChatMessageStore,
        tokenProvider: DeviceTokenProvider?,
        isStillCurrent: () -> Boolean = { true },
    ): AndroidPhysicalPullResult? {
        val scope = AndroidPhysicalSyncScope(accountId, profileId)
        if (!scope.isValid) return null
        val cursors = cursorStore(context)
        var after = cursors[scope.afterSequenceKey]?.toIntOrNull()
        var imported = 0
        var advanced = false
        var readAny = false
        for (pageIndex in 0 until MAX_PULL_PAGES) {
            val firstPull = after == null
            val page = fetchCanonicalPage(context, scope, tokenProvider, after, null, PULL_PAGE_LIMIT) ?: break
            if (!isStillCurrent()) return null
            readAny = true
            imported += mergeIntoStore(context, store, page.messages)
            val newest = page.messages.maxOfOrNull { it.sequence } ?: page.nextAfterSequence
            if (newest != null && (after == null || newest > after)) {
                advanced = cursors.put(scope.afterSequenceKey, newest.toString()) || advanced
                after = newest
            }
            // A first pull reads only the newest page and remembers where older history starts;
            // older pages come on demand.
            if (firstPull) {
                page.messages.minOfOrNull { it.sequence }?.let { cursors.put(scope.cloudOldestSequenceKey, it.toString()) }
                cursors.put(scope.cloudHasMoreOlderKey, page.hasMoreOlder.toString())
                break
            }
            if (!page.hasMore || page.messages.isEmpty()) break
        }
        if (!readAny) return null
        return AndroidPhysicalPullResult(imported, store.load().size, advanced)
    }

    /**
     * Loads the page older than the oldest message pulled so far into the chat store (the
     * account's own store when none is given). Returns how many were added and whether older
     * pages remain.
     */
    fun fetchOlderCanonicalPageIntoStoreSync(
        context: Context,
        userId: String,
        profileId: String,
        limit: Int?,
        store: ChatMessageStore?,
        tokenProvider: DeviceTokenProvider?,
    ): Pair<Int, Boolean> {
        val scope = AndroidPhysicalSyncScope(userId, profileId)
        if (!scope.isValid) return 0 to false
        val cursors = cursorStore(context)
        if (cursors[scope.cloudHasMoreOlderKey] == "false") return 0 to false
        val oldest = cursors[scope.cloudOldestSequenceKey]?.toIntOrNull()
        val page = fetchCanonicalPage(context, scope, tokenProvider, null, oldest, limit ?: OLDER_PAGE_LIMIT)
            ?: return 0 to true
        val target = store ?: AndroidEncryptedChatStore(context, userId, profileId)
        val imported = mergeIntoStore(context, target, page.messages)
        (page.messages.minOfOrNull { it.sequence } ?: page.nextBeforeSequence)?.let {
            cursors.put(scope.cloudOldestSequenceKey, it.toString())
        }
        if (oldest == null) page.messages.maxOfOrNull { it.sequence }?.let { cursors.put(scope.afterSequenceKey, it.toString()) }
        cursors.put(scope.cloudHasMoreOlderKey, page.hasMoreOlder.toString())
        return imported to page.hasMoreOlder
    }

    // ---- Device settings and firmware ----

    private fun updateSettings(
        context: Context,
        record: AndroidPhysicalBoundRecord,
        path: String,
        method: String,
        body: JSONObject,
    ): AndroidPhysicalBoundRecord? {
        val reply = call(context, method, "/v1/physical/bindings/${segment(record.bindingId)}/$path", body)
        val updated = reply?.takeIf { it.ok }?.body?.optJSONObject("binding")?.let(::boundRecordFromJson) ?: return null
        updateDevice(context, updated)
        return updated
    }

    /** Sends a new wake word; the returned record is the one the backend confirmed, null otherwise. */
    fun syncWakeWordSync(
        context: Context,
        record: AndroidPhysicalBoundRecord,
        wakeWord: String,
        sensitivity: String,
    ): AndroidPhysicalBoundRecord? = updateSettings(
        context, record, "wake-word", "PUT",
        JSONObject().put("wakeWord", wakeWord).put("sensitivity", sensitivity).put("baseRevision", record.wakeRevision),
    )?.copy(wakeStatusText = "设置成功")

    fun syncMotionSettingsSync(context: Context, record: AndroidPhysicalBoundRecord): AndroidPhysicalBoundRecord? = updateSettings(
        context, record, "motion", "PUT",
        JSONObject()
            .put("servoEnabled", record.servoEnabled)
            .put("gyroEnabled", record.gyroEnabled)
            .put("baseRevision", record.motionRevision),
    )

    /** Starts the firmware update the backend offers; the record then carries the OTA state. */
    fun triggerFirmwareOtaSync(context: Context, record: AndroidPhysicalBoundRecord): AndroidPhysicalBoundRecord? =
        updateSettings(context, record, "ota", "POST", JSONObject().put("targetVersion", record.latestFirmwareVersion))
}
