/*
 * Holds the observable smart-home state for the signed-in app account and keeps it in step with
 * two remote sources: the app's own backend (status, OAuth callback, control, unbind) and the Mi
 * cloud API, which is called directly with a saved OAuth access token. Public entry points first
 * call initFromContext, which ties the in-memory state to the current account and reloads that
 * account's cached status. They then hand network work to one background thread. Results come back
 * to the main thread through mainHandler and are applied by applyStatusPayload or by direct field
 * writes. Credentials are stored per account in an encrypted store and status snapshots per
 * account in plain preferences. Control commands update the local device list optimistically and
 * persist it.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 米家智能家居状态仓库：通过小米 OAuth 授权与后端 HTTPS 接口查询并控制设备。
 */
class AndroidMijiaSmartHomeStore private constructor() {
    /**
     * Becomes true only when a bound, non-demo payload is applied or a cloud sync succeeds.
     * resetInMemoryState and unbound payloads set it back to false. isMijiaIntent and
     * executeNaturalLanguageCommand both change their behaviour on it.
     */
    var bound by mutableStateOf(false)
        private set
    /**
     * In this class it only ever holds "none" or "oauth_cloud". applyStatusPayload derives it from
     * bound and ignores the payload's own authMode value.
     */
    var authMode by mutableStateOf("none")
        private set
    var miAccountNick by mutableStateOf("")
        private set
    var homeName by mutableStateOf("我的米家")
        private set
    var totalDevices by mutableIntStateOf(0)
        private set
    var onlineDevices by mutableIntStateOf(0)
        private set
    /**
     * Every full-list assignment goes through sortDevices. controlDevice replaces a single entry
     * in place, so it keeps whatever order the list already had.
     */
    var devices by mutableStateOf<List<AndroidMijiaSmartDeviceItem>>(emptyList())
        private set
    var scenes by mutableStateOf<List<AndroidMijiaSceneItem>>(emptyList())
        private set
    /**
     * Starts as the locally built authorize link. Payloads may replace it, and every replacement
     * turns skip_confirm=false into skip_confirm=true.
     */
    var oauthAuthorizeUrl by mutableStateOf(defaultAuthorizeUrl())
        private set
    var mihomeAppDeepLink by mutableStateOf("mihome://home")
        private set
    var isLoading by mutableStateOf(false)
        private set
    /**
     * This is the only state property with a public setter, so the UI opens and closes the sheet
     * itself.
     */
    var isOAuthSheetPresented by mutableStateOf(false)
    /**
     * Set by showToast and cleared 3000 ms later, but only if no newer message has replaced it in
     * the meantime.
     */
    var toastMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Incremented by every reset and every applied payload. Observers reading it see a change even
     * when the other values end up equal to what they were.
     */
    var revision by mutableIntStateOf(0)
        private set

    /**
     * Holds the lazily created Keystore-backed store so that later secureStore calls reuse one
     * instance. secureStoreOverride takes precedence over it.
     */
    @Volatile
    private var cachedSecureStore: SecureValueStore? = null

    /** 注入自定义安全存储；为空时使用 Android Keystore 实现。 */
    @Volatile
    internal var secureStoreOverride: SecureValueStore? = null

    /**
     * A single worker thread, so refresh, OAuth exchange, unbind and control jobs run one after
     * another in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** 延迟获取主线程 Handler；获取失败时为 null。 */
    private val mainHandler: Handler? by lazy {
        // When this is null, every mainHandler?.post in the class is skipped, so results meant for
        // the UI state are not applied.
        runCatching { Handler(Looper.getMainLooper()) }.getOrNull()
    }

    /**
     * Built on the shared API client builder with this class's own timeouts.
     * exchangeXiaomiTokenClientSideSync derives a client from it with shorter 10-second timeouts.
     */
    private val httpClient: OkHttpClient by lazy {
        AndroidHttpClientFactory.newApiClientBuilder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .build()
    }
    /**
     * The account scope whose data is currently loaded in memory; empty means none.
     * initFromContext compares it with the current scope to decide whether to reset and reload.
     */
    private var activeUserScope: String = ""
    /**
     * Together with the timestamp below, this drops a repeat of the exact same command text within
     * 3000 ms. Only branches that actually send a command update both values.
     */
    private var lastNaturalCommandText: String = ""
    private var lastNaturalCommandAtMillis: Long = 0
    private var lastCloudSyncAtMillis: Long = 0

    /**
     * Lookup order is override, then cached instance, then a new Keystore store built on the
     * application context. Using the application context means the cached store never holds on to
     * an activity.
     */
    internal fun secureStore(context: Context): SecureValueStore {
        secureStoreOverride?.let { return it }
        cachedSecureStore?.let { return it }
        val app = context.applicationContext ?: context
        val store = AndroidKeystoreValueStore(app, SECURE_KEY_ALIAS, SECURE_PREFS_NAME)
        cachedSecureStore = store
        return store
    }

    /**
     * Trims the raw id and treats empty, "default_user" and "anon" as no account. Every
     * per-account read and write is skipped when the result is empty.
     */
    internal fun normalizeUserScope(raw: String?): String {
        val accountId = raw?.trim().orEmpty()
        if (accountId.isEmpty() || accountId == "default_user" || accountId == "anon") {
            return ""
        }
        return accountId
    }

    /**
     * Any failure reading the persisted account id becomes an empty scope, so a broken auth store
     * behaves like being signed out.
     */
    internal fun currentUserScope(context: Context?): String {
        if (context == null) return ""
        return normalizeUserScope(
            runCatching { AndroidDeviceAuthPersistence(context).accountId() }.getOrNull()
        )
    }

    /**
     * Both keys embed the scope, so one account's cache and credential never collide with
     * another's. For example, scope "u1" gives "status.u1" and "oauth.cred.u1".
     */
    private fun statusCacheKey(accountId: String): String = "status.$accountId"
    private fun secureCredKey(accountId: String): String = "oauth.cred.$accountId"

    /**
     * Leaves activeUserScope, oauthAuthorizeUrl and mihomeAppDeepLink untouched. Callers that
     * switch accounts clear the scope themselves.
     */
    private fun resetInMemoryState() {
        bound = false
        authMode = "none"
        miAccountNick = ""
        homeName = "我的米家"
        totalDevices = 0
        onlineDevices = 0
        devices = emptyList()
        scenes = emptyList()
        lastCloudSyncAtMillis = 0
        revision += 1
    }

    /**
     * Removes the older unscoped plaintext credential and status entries. It returns early when
     * neither key is present, so the common path writes nothing.
     */
    private fun purgeLegacyPlaintextKeys(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.contains(LEGACY_OAUTH_CRED_KEY) && !prefs.contains(LEGACY_CACHE_KEY)) return
        prefs.edit()
            .remove(LEGACY_OAUTH_CRED_KEY)
            .remove(LEGACY_CACHE_KEY)
            .apply()
    }

    /**
     * Call this before reading state for a context. It resets and reloads only when the account
     * scope has changed. When there is no account, state is reset on every call.
     */
    fun initFromContext(context: Context?) {
        context ?: return
        purgeLegacyPlaintextKeys(context)
        val scope = currentUserScope(context)
        // The isNotEmpty check means that an empty scope never takes this shortcut. Without an
        // account, each call falls through to resetInMemoryState.
        if (scope == activeUserScope && scope.isNotEmpty()) return
        activeUserScope = scope
        resetInMemoryState()
        if (scope.isEmpty()) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(statusCacheKey(scope), null)
        if (!raw.isNullOrBlank()) {
            val obj = runCatching { JSONObject(raw) }.getOrNull()
            // Cached snapshots flagged as demo, by isDemoMode or authMode "demo", are ignored.
            // Valid ones are applied without rewriting them back to preferences.
            if (obj != null && !obj.optBoolean("isDemoMode", false) && obj.optString("authMode") != "demo") {
                applyStatusPayload(context, obj, persist = false)
            }
        }
    }

    /** 清除指定账号（默认当前账号）的米家授权凭据与状态缓存。 */
    internal fun clearAccountLocalData(context: Context?, targetAccountId: String? = null) {
        // An explicit id that normalizes to empty, such as "anon", falls back to the current
        // account's scope rather than clearing nothing.
        val scope = targetAccountId?.let { normalizeUserScope(it) }?.takeIf { it.isNotEmpty() }
            ?: currentUserScope(context)
        if (context != null) {
            purgeLegacyPlaintextKeys(context)
            if (scope.isNotEmpty()) {
                runCatching { secureStore(context).remove(secureCredKey(scope)) }
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().remove(statusCacheKey(scope)).apply()
                AndroidMijiaDirectContainerHelper.clearAccount(context, scope)
            }
        }
        // Memory is cleared only when the removed scope is the one loaded, is unknown, or no
        // account is signed in. Clearing another account's data leaves the visible state alone.
        val block: () -> Unit = {
            if (scope.isEmpty() || scope == activeUserScope || currentUserScope(context).isEmpty()) {
                resetInMemoryState()
            }
        }
        val handler = mainHandler
        // Compose state is written only on the main thread. From a worker thread the reset is
        // posted; on the main thread, or with no handler, it runs inline.
        if (handler != null && Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { block() }
        } else {
            block()
        }
    }

    /** 登出或切换账号时清空该账号的米家缓存与内存状态。 */
    internal fun clearLocalStateForLogoutOrSwitch(context: Context?, outgoingAccountId: String? = null) {
        // First removes the outgoing account's stored data. It then always drops the loaded scope
        // and resets memory, even if that account was not the active one.
        clearAccountLocalData(context, outgoingAccountId)
        val block: () -> Unit = {
            activeUserScope = ""
            resetInMemoryState()
        }
        val handler = mainHandler
        if (handler != null && Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { block() }
            return
        }
        block()
    }

    /** 清空本机全部米家数据与内存状态。 */
    internal fun clearAllLocalStateOnPurge(context: Context?) {
        // Uses commit rather than apply, so both preference files are wiped before the helper and
        // the memory reset run. Any exception is swallowed.
        if (context != null) {
            runCatching {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
                context.getSharedPreferences(SECURE_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
            }
            AndroidMijiaDirectContainerHelper.clearAllAccounts(context)
        }
        val block: () -> Unit = {
            activeUserScope = ""
            resetInMemoryState()
        }
        val handler = mainHandler
        if (handler != null && Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { block() }
        } else {
            block()
        }
    }

    /**
     * The delayed clear compares against the message it was posted with, so an older timer cannot
     * erase a newer toast.
     */
    private fun showToast(message: String) {
        val block: () -> Unit = {
            toastMessage = message
            mainHandler?.postDelayed({ if (toastMessage == message) toastMessage = null }, 3000)
        }
        val handler = mainHandler
        if (handler != null && Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { block() }
            return
        }
        block()
    }

    /** 按账号加密保存 OAuth 凭据。 */
    internal fun saveEncryptedCredential(context: Context?, tokenJson: JSONObject, explicitScope: String? = null): Boolean {
        // Returns false when there is no context or no resolvable account, and in that case
        // nothing is written.
        context ?: return false
        val scope = explicitScope?.let { normalizeUserScope(it) }?.takeIf { it.isNotEmpty() }
            ?: currentUserScope(context)
        if (scope.isEmpty()) return false
        purgeLegacyPlaintextKeys(context)
        return runCatching {
            // The result of writeVerified is the return value; any exception from the store
            // becomes false.
            secureStore(context).writeVerified(secureCredKey(scope), tokenJson.toString())
        }.getOrElse { false }
    }

    /** 读取账号的 OAuth 凭据；没有有效 access_token 时返回 null。 */
    internal fun loadEncryptedCredential(context: Context?, explicitScope: String? = null): JSONObject? {
        context ?: return null
        val scope = explicitScope?.let { normalizeUserScope(it) }?.takeIf { it.isNotEmpty() }
            ?: currentUserScope(context)
        if (scope.isEmpty()) return null
        // Returns null for a missing entry, unparsable JSON or a blank access_token. Callers treat
        // all three as having no saved credential.
        val raw = runCatching { secureStore(context).read(secureCredKey(scope)) }.getOrNull() ?: return null
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        if (obj.optString("access_token").isBlank()) return null
        return obj
    }

    /**
     * The access token from loadEncryptedCredential. controlDevice and refreshStatus use its
     * presence to choose the direct cloud path over the backend.
     */
    private fun savedRealAccessToken(context: Context?): String? =
        loadEncryptedCredential(context)?.optString("access_token")?.takeIf { it.isNotBlank() }

    /** 后端 API 基址；读取失败或为空时使用默认地址。 */
    private fun apiBases(context: Context?): List<String> {
        // The configured base has whitespace and trailing slashes removed. A null context, an
        // exception or a blank value yields the built-in default. The list always has exactly one
        // entry.
        val base = runCatching {
            AndroidWebAssetCache.defaultAPIBaseUrl(context ?: return@runCatching null)
        }.getOrNull()?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }
            ?: "https://api.backend.example"
        return listOf(base)
    }

    private fun deviceTokenFor(context: Context?): String? {
        if (context == null) return null
        return runCatching {
            val persistence = AndroidDeviceAuthPersistence(context)
            // Timestamps are in seconds. If no cached token is valid at the current time, the
            // renewal token is used, and any exception yields null.
            persistence.cachedToken(System.currentTimeMillis() / 1000.0) ?: persistence.renewalToken()
        }.getOrNull()
    }

    /** 将 OAuth 令牌与最新设备清单回写后端 /oauth/callback。 */
    private fun syncOAuthCredentialToBackendSync(
        context: Context?,
        tokenJson: JSONObject,
        syncedHomeName: String?,
        syncedDevices: List<AndroidMijiaSmartDeviceItem>,
        syncedScenes: List<AndroidMijiaSceneItem>,
    ): JSONObject? {
        // Returns null without any request when there is no device token or no access token to
        // send.
        val token = deviceTokenFor(context) ?: return null
        val accessToken = tokenJson.optString("access_token").trim()
        if (accessToken.isEmpty()) return null
        val refreshToken = tokenJson.optString("refresh_token").trim()
        val expiresIn = tokenJson.optLong("expires_in", 7200L)
        // A stored expires_at_ms wins. Otherwise the value is derived, for example expires_in 7200
        // gives now plus 7200 × 700 = 5,040,000 ms, which is 84 minutes.
        val expiresAtMs = tokenJson.optLong("expires_at_ms", 0L).takeIf { it > 0L }
            ?: System.currentTimeMillis() + expiresIn * 700L
        // The token's own device_id is preferred so the backend gets the same id used at exchange
        // time. Otherwise the persistent id is used.
        val deviceId = tokenJson.optString("device_id").takeIf { it.isNotBlank() }
            ?: persistentOAuthDeviceId(context)
        val devicesArray = JSONArray()
        syncedDevices.forEach { item ->
            val row = JSONObject()
                .put("did", item.did)
                .put("name", item.name)
                .put("model", item.model)
                .put("category", item.category)
                .put("categoryLabel", item.categoryLabel)
                .put("roomName", item.roomName)
                .put("online", item.isOnline)
                .put("isOn", item.isOn)
                .put("iconName", item.iconName)
                .put("powerSiid", item.powerSiid)
                .put("powerPiid", item.powerPiid)
            item.brightness?.let { row.put("brightness", it) }
            item.temperature?.let { row.put("temperature", it) }
            item.humidity?.let { row.put("humidity", it) }
            item.curtainPosition?.let { row.put("curtainPosition", it) }
            item.modeLabel?.let { row.put("modeLabel", it) }
            item.valueSiid?.let { row.put("valueSiid", it) }
            item.valuePiid?.let { row.put("valuePiid", it) }
            devicesArray.put(row)
        }
        val scenesArray = JSONArray()
        syncedScenes.forEach { item ->
            scenesArray.put(
                JSONObject()
                    .put("sceneId", item.sceneId)
                    .put("name", item.name)
                    .put("iconName", item.iconName)
                    .put("accentHex", item.accentHex)
                    .put("subtitle", item.subtitle),
            )
        }
        // enable_demo_mode is always sent as false.
        val body = JSONObject()
            .put("enable_demo_mode", false)
            .put("access_token", accessToken)
            .put("refresh_token", refreshToken)
            .put("expires_at", expiresAtMs)
            .put("device_id", deviceId)
        if (!syncedHomeName.isNullOrBlank()) body.put("home_name", syncedHomeName)
        // Empty device and scene lists are left out of the body, so the backend receives no empty
        // arrays.
        if (devicesArray.length() > 0) body.put("devices", devicesArray)
        if (scenesArray.length() > 0) body.put("scenes", scenesArray)
        for (base in apiBases(context)) {
            val request = Request.Builder()
                .url("$base/v1/little-world/mijia/oauth/callback")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("x-oki-device-token", token)
                .build()
            // The first base that returns JSON ends the loop, with any "payload" wrapper already
            // removed by executeJsonRequest. If every base fails, the result is null.
            executeJsonRequest(request)?.let { return it }
        }
        return null
    }

    /**
     * Marks loading on the calling thread and clears it on the main thread when the job ends. The
     * backend status is tried first; the saved cloud token is used only when no backend answer
     * settled the state.
     */
    fun refreshStatus(context: Context?, force: Boolean = false) {
        initFromContext(context)
        isLoading = true
        executor.execute {
            try {
                val scope = currentUserScope(context)
                val token = deviceTokenFor(context)
                // force adds refresh=1 to the status URL.
                val suffix = if (force) "?refresh=1" else ""
                if (!token.isNullOrBlank()) {
                    var sawAuthoritativeUnboundPayload = false
                    for (base in apiBases(context)) {
                        val obj = executeJsonRequest(
                            Request.Builder()
                                .url("$base/v1/little-world/mijia/status$suffix")
                                .get()
                                .header("Accept", "application/json")
                                .header("x-oki-device-token", token)
                                .build(),
                        )
                        // Only responses carrying a bound field count. ok with bound false wipes
                        // local data and applies the unbound payload. bound true applies and
                        // persists it. Both end the job.
                        if (obj != null && obj.has("bound")) {
                            val ok = obj.optBoolean("ok", true)
                            val bound = obj.optBoolean("bound", false)
                            if (ok && !bound) {
                                clearAccountLocalData(context, scope)
                                mainHandler?.post {
                                    applyStatusPayload(context, obj, persist = false)
                                }
                                return@execute
                            }
                            if (bound) {
                                mainHandler?.post {
                                    applyStatusPayload(context, obj, persist = true)
                                }
                                return@execute
                            }
                            // This point is reached only when ok is false and bound is false. The
                            // loop goes on to the next base, but the cloud fallback below is
                            // suppressed.
                            sawAuthoritativeUnboundPayload = true
                        }
                    }
                    // 收到过含 bound 字段的响应时，不再用本机缓存令牌把设备列表回灌进 store。
                    if (sawAuthoritativeUnboundPayload) return@execute
                }
                // This runs when there is no device token, or when no base returned a payload with
                // a bound field. The sync posts its own state updates.
                val savedAccessToken = savedRealAccessToken(context)
                if (!savedAccessToken.isNullOrBlank()) {
                    syncRealDevicesFromXiaomiCloudSync(context, savedAccessToken)
                }
            } finally {
                // In the finally block so that loading clears even after an early return or an
                // exception.
                mainHandler?.post { isLoading = false }
            }
        }
    }

    /**
     * Demo mode is refused immediately. Otherwise the code is exchanged on the phone, then saved,
     * synced from the cloud and reported to the backend. If that chain yields no token, the raw
     * code is posted to the backend callback.
     */
    fun exchangeOAuthCode(context: Context?, code: String?, enableDemoMode: Boolean = false, onComplete: ((Boolean, String) -> Unit)? = null) {
        initFromContext(context)
        if (enableDemoMode) {
            val message = "请使用真实小米米家账号授权连接"
            showToast(message)
            postCallback(onComplete, false, message)
            return
        }

        isLoading = true
        executor.execute {
            try {
                val trimmed = code?.trim().orEmpty()
                if (trimmed.isNotEmpty()) {
                    val parsedCode = extractQueryCode(trimmed)
                    val finalAuthCode = parsedCode ?: trimmed
                    val tokenObj = fetchRealXiaomiOAuthTokenSync(finalAuthCode, context)
                    if (tokenObj != null) {
                        val accessToken = tokenObj.optString("access_token").trim()
                        if (accessToken.isNotEmpty()) {
                            val expiresIn = tokenObj.optLong("expires_in", 7200L)
                            // Stores an absolute expiry. expires_in 3600 gives now plus 2,520,000
                            // ms, which is 42 minutes. The persistent device id is stored beside
                            // it before the encrypted save.
                            tokenObj.put("expires_at_ms", System.currentTimeMillis() + expiresIn * 700L)
                            tokenObj.put("device_id", persistentOAuthDeviceId(context))
                            saveEncryptedCredential(context, tokenObj)

                            val snapshot = syncRealDevicesFromXiaomiCloudSync(context, accessToken)
                            // If the cloud sync fails, the store's current home name, devices and
                            // scenes are reported to the backend instead.
                            val finalDevices = snapshot?.devices ?: devices
                            val finalHomeName = snapshot?.homeName ?: homeName
                            val finalScenes = snapshot?.scenes ?: scenes
                            val callbackStatus = syncOAuthCredentialToBackendSync(
                                context,
                                tokenObj,
                                finalHomeName,
                                finalDevices,
                                finalScenes,
                            )
                            // The callback status is applied and persisted only when it says
                            // bound. An unbound or missing reply leaves the state written by the
                            // cloud sync as it is.
                            if (callbackStatus != null && callbackStatus.optBoolean("bound", false)) {
                                mainHandler?.post {
                                    applyStatusPayload(context, callbackStatus, persist = true)
                                }
                            }

                            // The success message counts finalDevices. That is the synced list, or
                            // the current in-memory list when the sync returned nothing.
                            val message = if (snapshot != null || callbackStatus?.optBoolean("bound", false) == true) {
                                "已连接真实米家账号（同步 ${finalDevices.size} 台设备）！"
                            } else {
                                "米家账号授权成功！"
                            }
                            showToast(message)
                            postCallback(onComplete, true, message)
                            return@execute
                        }
                    }
                }

                // Reached when the code is empty or the phone-side exchange gave no token. This
                // default message is shown only if no backend reply qualifies.
                val message = "授权已过期，请重新点击授权连接"
                val restToken = deviceTokenFor(context)
                val body = JSONObject().put("enable_demo_mode", false)
                if (trimmed.isNotEmpty()) body.put("code", trimmed)
                apiBases(context).forEach { base ->
                    var factory = Request.Builder()
                        .url("$base/v1/little-world/mijia/oauth/callback")
                        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                    if (!restToken.isNullOrBlank()) factory = factory.header("x-oki-device-token", restToken)
                    val obj = executeJsonRequest(factory.build())
                    if (obj != null && (obj.has("bound") || obj.has("status"))) {
                        // Success requires ok, defaulting to true, and bound. A non-blank server
                        // message is preferred over the built-in texts.
                        val ok = obj.optBoolean("ok", true) && obj.optBoolean("bound", false)
                        val msg = obj.optString("message").takeIf { it.isNotBlank() } ?: if (ok) "米家账号授权绑定成功！" else "授权未完成"
                        // The status may be nested under "status"; otherwise the whole reply is
                        // treated as the status payload.
                        val payload = obj.optJSONObject("status") ?: obj
                        if (ok) mainHandler?.post { applyStatusPayload(context, payload, persist = true) }
                        showToast(msg)
                        postCallback(onComplete, ok, msg)
                        return@execute
                    }
                }
                showToast(message)
                postCallback(onComplete, false, message)
            } finally {
                mainHandler?.post { isLoading = false }
            }
        }
    }

    /**
     * Local credentials and cache are cleared right away, before the backend is told. The
     * in-memory reset and toast always run at the end, whether or not any base answered.
     */
    fun unbindAccount(context: Context?) {
        initFromContext(context)
        isLoading = true
        // Clears the current account's data synchronously on the calling thread, so it is gone
        // even if the network call never completes.
        clearAccountLocalData(context, currentUserScope(context))
        executor.execute {
            try {
                val token = deviceTokenFor(context)
                apiBases(context).forEach { base ->
                    val factory = Request.Builder()
                        .url("$base/v1/little-world/mijia/unbind")
                        .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .header("Content-Type", "application/json")
                    if (!token.isNullOrBlank()) {
                        factory.header("x-oki-device-token", token)
                    }
                    val obj = executeJsonRequest(factory.build())
                    // Any JSON reply counts as done; its content is not inspected.
                    if (obj != null) return@execute
                }
            } finally {
                // Runs from finally, so the reset and the confirmation toast happen even when
                // every request failed.
                mainHandler?.post {
                    resetInMemoryState()
                    isLoading = false
                    showToast("已解除米家账号绑定")
                }
            }
        }
    }

    /**
     * A keyword classifier that runs no network calls. Three independent tests are tried in order:
     * explicit keywords, a verb combined with a device noun, and a verb combined with a known
     * device name.
     */
    fun isMijiaIntent(rawText: String): Boolean {
        val text = rawText.trim()
        if (text.isEmpty()) return false
        // These bedtime phrases are checked first because they contain "关灯", which would otherwise
        // match the explicit keyword list below.
        if (text.contains("关灯睡了") || text.contains("我先关灯睡")) return false

        val explicitKeywords = mutableListOf(
            "米家", "小米家居", "智能家居", "家里设备",
            "控制家电", "室内温度", "温湿度", "小爱", "净化器", "新风",
            "扫地机", "扫拖", "循环扇", "吸顶灯", "乌龟灯", "小猫夜灯",
            "晚安模式", "回家模式", "离家模式", "观影模式", "全屋关灯", "全屋关闭",
            "开灯", "关灯", "开空调", "关空调", "拉窗帘", "开风扇", "关风扇",
            "开电视", "关电视", "开加湿器", "关加湿器"
        )
        // Arrival and leaving phrases count as smart-home intents only while an account is bound.
        if (bound) {
            explicitKeywords.addAll(listOf("我回家了", "我到家了", "我出门了"))
        }

        if (explicitKeywords.any { text.contains(it) }) return true

        val words = listOf("打开", "开启", "开一下", "帮我开", "关掉", "关闭", "关一下", "关上", "关了", "帮我关", "调到", "设为", "调大", "调小", "调高", "调低", "拉开", "合上", "一档", "二档", "三档", "1档", "2档", "3档", "最大档", "睡眠模式", "自动模式")
        val objects = listOf("灯", "空调", "窗帘", "风扇", "加湿器", "除湿机", "插座", "排插", "蛋分", "上水", "电视", "音箱", "电饭煲", "净水器", "暖气", "冷气")

        // Needs both a verb and an object, so "打开窗帘" matches while "窗帘" alone does not.
        if (words.any { text.contains(it) } && objects.any { text.contains(it) }) {
            return true
        }

        // This falls back to names from the current device list, ignoring one-character names. For
        // example, a device named "台灯A" matches "打开台灯A".
        if (words.any { text.contains(it) } && devices.isNotEmpty()) {
            return devices.any { d ->
                val nameLen = d.name.length
                nameLen >= 2 && text.contains(d.name)
            }
        }

        return false
    }

    /**
     * Returns a confirmation string when a command was dispatched. It returns null when unbound,
     * when the text is empty, when there are no devices, for a repeat within 3 seconds, or when
     * nothing matched. Scenes are checked first, then category-specific settings, then plain on
     * and off.
     */
    fun executeNaturalLanguageCommand(context: Context?, rawText: String): String? {
        initFromContext(context)
        if (!bound) return null
        val text = rawText.trim()
        if (text.isEmpty() || devices.isEmpty()) return null

        val now = System.currentTimeMillis()
        // The same text arriving again within 3000 ms is dropped without dispatching anything.
        if (text == lastNaturalCommandText && now - lastNaturalCommandAtMillis < 3000) return null

        // The first matching group wins. For example, "我回家了" picks the welcome-home scene, and
        // "全屋关灯" picks goodnight because that group is tested first.
        val sceneMatched = when {
            text.contains("晚安模式") || text.contains("睡觉了") || text.contains("全屋关灯") -> "scene_goodnight" to "晚安睡眠模式"
            text.contains("回家模式") || text.contains("我回家了") || text.contains("我到家了") -> "scene_welcome_home" to "温馨回家模式"
            text.contains("离家模式") || text.contains("我出门了") || text.contains("全屋关闭") -> "scene_leave_home" to "离家全关模式"
            text.contains("观影模式") || text.contains("影院模式") -> "scene_movie" to "沉浸观影模式"
            else -> null
        }

        if (sceneMatched != null) {
            lastNaturalCommandText = text
            lastNaturalCommandAtMillis = now
            controlDevice(context, sceneId = sceneMatched.first, operation = "run_scene", rawUserText = text)
            return "已向米家下发场景指令：执行「${sceneMatched.second}」"
        }

        // Category-specific branches apply only to the device chosen here. If no device scores
        // above zero, the method returns null.
        val target = matchBestDevice(text) ?: return null

        // Mode keywords are checked before speed keywords. "睡眠模式 三档" therefore sets sleep mode,
        // not level 3.
        if (target.category == "air_purifier" || target.category == "fan") {
            if (text.contains("睡眠模式") || text.contains("静音")) {
                lastNaturalCommandText = text
                lastNaturalCommandAtMillis = now
                controlDevice(context, did = target.did, operation = "set_purifier_mode", value = 1, rawUserText = text)
                return "已将「${target.name}」设为睡眠静音模式"
            }
            if (text.contains("自动模式") || text.contains("自动档")) {
                lastNaturalCommandText = text
                lastNaturalCommandAtMillis = now
                controlDevice(context, did = target.did, operation = "set_purifier_mode", value = 0, rawUserText = text)
                return "已将「${target.name}」设为自动净化模式"
            }
            if (text.contains("强力模式") || text.contains("最爱模式")) {
                lastNaturalCommandText = text
                lastNaturalCommandAtMillis = now
                controlDevice(context, did = target.did, operation = "set_purifier_mode", value = 2, rawUserText = text)
                return "已将「${target.name}」设为强力净化模式"
            }
            // Relative words such as "调大" map straight to level 3 and "调小" to level 1; they do not
            // step from the current level.
            if (text.contains("三档") || text.contains("3档") || text.contains("最大") || text.contains("最强") || text.contains("调大") || text.contains("调高") || text.contains("风速大")) {
                lastNaturalCommandText = text
                lastNaturalCommandAtMillis = now
                controlDevice(context, did = target.did, operation = "set_fan_level", value = 3, rawUserText = text)
                return "已将「${target.name}」风速调至 3 档（最大）"
            }
            if (text.contains("二档") || text.contains("2档") || text.contains("中档")) {
                lastNaturalCommandText = text
                lastNaturalCommandAtMillis = now
                controlDevice(context, did = target.did, operation = "set_fan_level", value = 2, rawUserText = text)
                return "已将「${target.name}」风速调至 2 档"
            }
            if (text.contains("一档") || text.contains("1档") || text.contains("最小") || text.contains("调小") || text.contains("调低") || text.contains("风速小")) {
                lastNaturalCommandText = text
                lastNaturalCommandAtMillis = now
                controlDevice(context, did = target.did, operation = "set_fan_level", value = 1, rawUserText = text)
                return "已将「${target.name}」风速调至 1 档"
            }
        }

        // Reached only for an air conditioner whose text mentions degrees or a relative change.
        // Without one of these words, the text drops through to the on and off handling.
        if (target.category == "air_conditioner" && (text.contains("度") || text.contains("℃") || text.contains("调高") || text.contains("调低") || text.contains("凉快"))) {
            val currentTemp = target.temperature ?: 25
            val matchedInt = extractFirstInt(text)
            // An explicit number from 16 to 30 wins. Otherwise "调低" goes 2 below the current value
            // (default 25) with a floor of 16, and "调高" goes 2 above with a ceiling of 30. For
            // example, 29 raised gives 30.
            val bestTemp = when {
                matchedInt != null && matchedInt in 16..30 -> matchedInt
                text.contains("调低") || text.contains("凉快") -> (currentTemp - 2).coerceAtLeast(16)
                text.contains("调高") -> (currentTemp + 2).coerceAtMost(30)
                else -> 25
            }
            lastNaturalCommandText = text
            lastNaturalCommandAtMillis = now
            controlDevice(context, did = target.did, operation = "set_temperature", value = bestTemp, rawUserText = text)
            return "已将「${target.name}」温度调至 ${bestTemp}℃"
        }

        val negativeKeywords = listOf("关掉", "关闭", "关一下", "关上", "关了", "帮我关", "停掉", "停止", "合上", "关灯", "关空调", "关风扇", "关电视", "关加湿器")
        val positiveKeywords = listOf("打开", "开启", "开一下", "帮我开", "拉开", "启动", "开始清扫", "开灯", "开空调", "开风扇", "开电视", "开加湿器")

        // Whichever keyword occurs last decides the action. In "先打开再关掉", "关掉" starts at 4 and "打开"
        // at 1, so the result is turn_off. A tie, or only a positive match, gives turn_on.
        val lastOffIndex = negativeKeywords.maxOfOrNull { text.lastIndexOf(it) } ?: -1
        val lastOnIndex = positiveKeywords.maxOfOrNull { text.lastIndexOf(it) } ?: -1

        if (lastOffIndex >= 0 || lastOnIndex >= 0) {
            val targetOperation = if (lastOffIndex > lastOnIndex) "turn_off" else "turn_on"
            lastNaturalCommandText = text
            lastNaturalCommandAtMillis = now
            controlDevice(context, did = target.did, operation = targetOperation, rawUserText = text)
            val actionName = if (targetOperation == "turn_off") "关闭" else "打开"
            return "已向米家下发指令：${actionName}「${target.name}」"
        }

        return null
    }

    /**
     * Work runs on the executor. Scenes update every device locally and send power props in one
     * batch. Single-device operations send prop writes when a cloud token exists, otherwise they
     * go to the backend. Local state and the cache are then updated on the main thread.
     */
    fun controlDevice(
        context: Context?,
        did: String? = null,
        sceneId: String? = null,
        operation: String,
        value: Int? = null,
        rawUserText: String? = null,
    ) {
        initFromContext(context)
        executor.execute {
            val savedAccessToken = savedRealAccessToken(context)

            // Target order: the explicit did, then the best match for the user text, then the
            // first online device, then the first device. It reads devices from the worker thread.
            val targetDid = did ?: (rawUserText?.let { matchBestDevice(it)?.did } ?: devices.firstOrNull { it.isOnline }?.did ?: devices.firstOrNull()?.did)

            // run_scene only takes this branch when sceneId is non-null. Without one, the code
            // continues to the single-device path.
            if (operation == "run_scene" && sceneId != null) {
                val sceneName = scenes.firstOrNull { it.sceneId == sceneId }?.name ?: "米家场景"

                val sceneParams = JSONArray()
                val updatedDevices = devices.map { d ->
                    var nd = d
                    when (sceneId) {
                        "scene_welcome_home" -> {
                            if (d.category == "light" || d.category == "air_purifier") nd = nd.copy(isOn = true, modeLabel = "运行中")
                            if (d.category == "curtain") nd = nd.copy(isOn = true, curtainPosition = 100, modeLabel = "已拉开 100%")
                        }
                        "scene_goodnight" -> {
                            if (d.category == "light") nd = nd.copy(isOn = false, modeLabel = "已关闭")
                            if (d.category == "curtain") nd = nd.copy(isOn = false, curtainPosition = 0, modeLabel = "已闭合 0%")
                            if (d.category == "air_conditioner") nd = nd.copy(isOn = true, temperature = 25, modeLabel = "睡眠风 25℃")
                        }
                        "scene_leave_home" -> {
                            if (d.category != "sensor") nd = nd.copy(isOn = false, modeLabel = "已关闭")
                        }
                        "scene_movie" -> {
                            if (d.category == "light") nd = nd.copy(isOn = true, brightness = 20, modeLabel = "影院暗光 20%")
                            if (d.category == "curtain") nd = nd.copy(isOn = false, curtainPosition = 0, modeLabel = "已闭合 0%")
                        }
                    }
                    // Only online devices whose did does not start with "demo." or "blt." are sent
                    // directly. Every such device, including ones the scene left unchanged,
                    // contributes its current power value.
                    if (!savedAccessToken.isNullOrBlank() && nd.isOnline && !nd.did.startsWith("demo.") && !nd.did.startsWith("blt.")) {
                        if (sceneId == "scene_welcome_home" || sceneId == "scene_goodnight" || sceneId == "scene_leave_home") {
                            sceneParams.put(JSONObject().put("did", nd.did).put("siid", nd.powerSiid).put("piid", nd.powerPiid).put("value", nd.isOn))
                        }
                        if (sceneId == "scene_goodnight" && nd.category == "air_conditioner") {
                            // Goodnight also sets the air conditioner to 25. siid 2 and piid 4 are
                            // used when the device has no value ids.
                            sceneParams.put(propJson(nd.did, nd.valueSiid ?: 2, nd.valuePiid ?: 4, 25))
                        }
                    }
                    nd
                }

                // The movie scene never adds params, so it always goes to the backend. So do the
                // other scenes when there is no token or no device qualifies.
                if (!savedAccessToken.isNullOrBlank() && sceneParams.length() > 0) {
                    val params = JSONObject().put("params", sceneParams)
                    mihomeApiPostSync(savedAccessToken, "/app/v2/miotspec/prop/set", params)
                } else {
                    postControlToBackend(context, did = null, sceneId = sceneId, operation = operation, value = null)
                }
                // Optimistic: the locally computed states are applied and persisted whether or not
                // the remote call succeeded.
                mainHandler?.post {
                    devices = updatedDevices
                    persistCurrentState(context)
                }
                showToast("已执行米家「$sceneName」")
                return@execute
            }

            if (targetDid == null) return@execute
            // Returns with no toast when the list is empty or the target did is no longer present.
            val deviceToControl = devices.firstOrNull { it.did == targetDid } ?: return@execute

            var feedbackMessage = "已更新「${deviceToControl.name}」"
            val propJsonParams = JSONArray()

            val normalizedModel = deviceToControl.model.lowercase()
            var powerPiid = deviceToControl.powerPiid
            // For "zhimi." models a power piid of 1 is sent as 2. This matches the defaults set by
            // classifyModel and applyStatusPayload.
            if (normalizedModel.contains("zhimi.") && powerPiid == 1) powerPiid = 2

            val updatedDevice = when (operation) {
                "turn_on" -> {
                    feedbackMessage = "已打开「${deviceToControl.name}」"
                    propJsonParams.put(propJson(deviceToControl.did, deviceToControl.powerSiid, powerPiid, true))
                    deviceToControl.copy(isOn = true, modeLabel = "运行中")
                }
                "turn_off" -> {
                    feedbackMessage = "已关闭「${deviceToControl.name}」"
                    propJsonParams.put(propJson(deviceToControl.did, deviceToControl.powerSiid, powerPiid, false))
                    deviceToControl.copy(isOn = false, modeLabel = "已关闭")
                }
                "toggle" -> {
                    val nextState = !deviceToControl.isOn
                    feedbackMessage = "已${if (nextState) "打开" else "关闭"}「${deviceToControl.name}」"
                    propJsonParams.put(propJson(deviceToControl.did, deviceToControl.powerSiid, powerPiid, nextState))
                    deviceToControl.copy(isOn = nextState, modeLabel = if (nextState) "运行中" else "已关闭")
                }
                "set_fan_level" -> {
                    // Missing values default to 2 and are clamped to 1–3. For example, 5 becomes
                    // 3.
                    val level = (value ?: 2).coerceIn(1, 3)
                    feedbackMessage = "已将「${deviceToControl.name}」风速调至 $level 档"
                    propJsonParams.put(propJson(deviceToControl.did, deviceToControl.powerSiid, powerPiid, true))
                    // For purifiers, the mode property (siid 2, piid 5) is set to 3 before the
                    // level is written to piid 4. Other devices write the level to their value
                    // ids, or to 2/2.
                    if (deviceToControl.category == "air_purifier") {
                        propJsonParams.put(propJson(deviceToControl.did, 2, 5, 3))
                        propJsonParams.put(propJson(deviceToControl.did, 2, 4, level))
                    } else {
                        propJsonParams.put(propJson(deviceToControl.did, deviceToControl.valueSiid ?: 2, deviceToControl.valuePiid ?: 2, level))
                    }
                    deviceToControl.copy(isOn = true, modeLabel = "运行中 · ${level}档")
                }
                "set_purifier_mode" -> {
                    // Clamped to 0–3. 0 or a missing value means automatic, 1 sleep, 2 strong, and
                    // 3 the manual level mode.
                    val mode = (value ?: 0).coerceIn(0, 3)
                    val modeName = when (mode) {
                        1 -> "睡眠静音"
                        2 -> "强力最爱"
                        3 -> "手动档位"
                        else -> "自动模式"
                    }
                    feedbackMessage = "已将「${deviceToControl.name}」设为$modeName"
                    propJsonParams.put(propJson(deviceToControl.did, deviceToControl.powerSiid, powerPiid, true))
                    propJsonParams.put(propJson(deviceToControl.did, 2, 5, mode))
                    deviceToControl.copy(isOn = true, modeLabel = "运行中 · $modeName")
                }
                "set_temperature" -> {
                    val temp = (value ?: 25).coerceIn(16, 30)
                    feedbackMessage = "已将「${deviceToControl.name}」调至 ${temp}℃"
                    propJsonParams.put(propJson(deviceToControl.did, deviceToControl.powerSiid, powerPiid, true))
                    propJsonParams.put(propJson(deviceToControl.did, deviceToControl.valueSiid ?: 2, deviceToControl.valuePiid ?: 4, temp))
                    deviceToControl.copy(isOn = true, temperature = temp, modeLabel = "运行中 · ${temp}℃")
                }
                "set_brightness" -> {
                    val brightness = (value ?: 80).coerceIn(1, 100)
                    feedbackMessage = "已将「${deviceToControl.name}」亮度调至 $brightness%"
                    propJsonParams.put(propJson(deviceToControl.did, deviceToControl.powerSiid, powerPiid, true))
                    propJsonParams.put(propJson(deviceToControl.did, deviceToControl.valueSiid ?: 2, deviceToControl.valuePiid ?: 2, brightness))
                    deviceToControl.copy(isOn = true, brightness = brightness)
                }
                "set_curtain_position" -> {
                    val position = (value ?: 100).coerceIn(0, 100)
                    feedbackMessage = "已将「${deviceToControl.name}」开合度设为 $position%"
                    // Only the position property is written, with no power write. isOn is derived
                    // as position > 0, so 0 shows as closed.
                    propJsonParams.put(propJson(deviceToControl.did, deviceToControl.valueSiid ?: 2, deviceToControl.valuePiid ?: 2, position))
                    deviceToControl.copy(isOn = position > 0, curtainPosition = position, modeLabel = if (position == 0) "已闭合 0%" else "已拉开 $position%")
                }
                else -> deviceToControl
            }

            // The direct cloud path needs a token, a did without the "demo." prefix, and at least
            // one prop. An unknown operation has no props and goes to the backend unchanged.
            if (!savedAccessToken.isNullOrBlank() && !deviceToControl.did.startsWith("demo.") && propJsonParams.length() > 0) {
                val payloadParams = JSONObject().put("params", propJsonParams)
                val res = mihomeApiPostSync(savedAccessToken, "/app/v2/miotspec/prop/set", payloadParams)
                // Reads the first result entry's code. A missing response or entry counts as 0,
                // meaning success, so no retry happens then.
                val resCode = res?.optJSONArray("result")?.optJSONObject(0)?.optInt("code", 0) ?: 0
                if (resCode != 0 && (operation == "turn_on" || operation == "turn_off" || operation == "toggle")) {
                    // Power operations that fail are retried once on siid 2 with the other piid.
                    // For example, a failed write on piid 2 is retried on piid 1.
                    val alternatePiid = if (powerPiid == 1) 2 else 1
                    val fallbackParams = JSONObject().put("params", JSONArray().put(propJson(deviceToControl.did, 2, alternatePiid, updatedDevice.isOn)))
                    mihomeApiPostSync(savedAccessToken, "/app/v2/miotspec/prop/set", fallbackParams)
                }
            } else {
                // The backend receives the original operation and raw value, not the clamped one.
                postControlToBackend(context, did = deviceToControl.did, sceneId = null, operation = operation, value = value)
            }

            mainHandler?.post {
                // The update matches by did against the list current at post time, so an update
                // that arrived in between keeps its order and only this entry is swapped.
                devices = devices.map { if (it.did == updatedDevice.did) updatedDevice else it }
                persistCurrentState(context)
            }
            showToast(feedbackMessage)
        }
    }

    /**
     * Only a device token is needed. The first JSON reply wins, and a reply saying the account is
     * not bound clears the current account's local data.
     */
    private fun postControlToBackend(context: Context?, did: String?, sceneId: String?, operation: String, value: Int?) {
        val token = deviceTokenFor(context) ?: return
        val body = JSONObject().put("operation", operation)
        if (did != null) body.put("did", did)
        if (sceneId != null) body.put("scene_id", sceneId)
        if (value != null) body.put("value", value)
        var obj: JSONObject? = null
        for (base in apiBases(context)) {
            obj = executeJsonRequest(
                Request.Builder()
                    .url("$base/v1/little-world/mijia/control")
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .header("Content-Type", "application/json")
                    .header("x-oki-device-token", token)
                    .build(),
            )
            if (obj != null) break
        }
        val payload = obj ?: return
        // Any of three signals counts: bound explicitly false, or error or code equal to
        // "MIJIA_NOT_BOUND".
        val notBoundError = (payload.has("bound") && !payload.optBoolean("bound", true)) ||
            payload.optString("error") == "MIJIA_NOT_BOUND" ||
            payload.optString("code") == "MIJIA_NOT_BOUND"
        if (notBoundError) {
            clearAccountLocalData(context, null)
        }
    }

    /**
     * Builds one MIoT property-write entry in the shape the prop/set calls expect.
     */
    private fun propJson(did: String, siid: Int, piid: Int, value: Any) = JSONObject()
        .put("did", did).put("siid", siid).put("piid", piid).put("value", value)

    /**
     * Scores every device and returns the top scorer, or null when the best score is not positive.
     * Text naming no category still lets an online device win on the online bonus alone.
     */
    private fun matchBestDevice(text: String): AndroidMijiaSmartDeviceItem? {
        if (devices.isEmpty()) return null

        val needsPurifier = text.contains("净化器") || text.contains("新风") || text.contains("空气净化")
        val needsAc = text.contains("空调") || text.contains("冷气") || text.contains("暖气")
        val needsCurtain = text.contains("窗帘") || text.contains("卷帘")
        val needsVacuum = text.contains("扫地") || text.contains("扫拖") || text.contains("机器人")
        val needsFan = text.contains("风扇") || text.contains("循环扇")
        val needsHumidifier = text.contains("加湿") || text.contains("除湿")
        val needsPlug = text.contains("插座") || text.contains("排插") || text.contains("蛋分") || text.contains("上水")
        val needsLight = text.contains("灯")

        var bestDevice: AndroidMijiaSmartDeviceItem? = null
        var maxScore = Int.MIN_VALUE

        for (d in devices) {
            // 只按优先级最高的一类设备关键词打分；未提及任何类别时为 0
            var score = when {
                needsPurifier -> if (d.category == "air_purifier" || d.name.contains("净化")) 200 else -150
                needsAc -> if (d.category == "air_conditioner" || d.name.contains("空调")) 200 else -150
                needsFan -> if (d.category == "fan" || d.name.contains("扇")) 200 else -150
                needsLight -> if (d.category == "light" || d.name.contains("灯")) 200 else -150
                needsPlug -> if (d.category == "outlet" || d.name.contains("插")) 200 else -150
                needsCurtain -> if (d.category == "curtain" || d.name.contains("窗帘")) 200 else -150
                needsVacuum -> if (d.category == "vacuum" || d.name.contains("扫")) 200 else -150
                needsHumidifier -> if (d.category == "humidifier" || d.name.contains("湿")) 200 else -150
                else -> 0
            }

            // Worked example for "打开客厅的灯": an online light in 客厅 scores 200 + 120 + 90 = 410,
            // while an online fan there scores −150 + 120 + 90 = 60. An offline light scores −100.
            if (d.isOnline) {
                score += 120
            } else {
                score -= 300
            }

            if (text.contains(d.name)) {
                score += 180
            }

            if (d.roomName != "全屋" && text.contains(d.roomName)) {
                score += 90
            }

            // The comparison is strict, so ties keep the earlier device in list order, which is
            // the sortDevices order.
            if (score > maxScore) {
                maxScore = score
                bestDevice = d
            }
        }

        return if (bestDevice != null && maxScore > 0) bestDevice else null
    }

    /**
     * Takes the first run of at most two digits. "26度" gives 26, and "100度" gives 10, which then
     * fails the 16..30 check.
     */
    private fun extractFirstInt(text: String): Int? {
        val regex = "(\\d{1,2})".toRegex()
        val match = regex.find(text)
        return match?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * An input that is not a URL, or has no non-blank code parameter, gives null.
     */
    private fun extractQueryCode(raw: String): String? {
        val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return null
        return uri.getQueryParameter("code")?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns null for a non-2xx reply, a non-JSON body or any exception. A top-level "payload"
     * object is returned in place of its wrapper.
     */
    private fun executeJsonRequest(req: Request): JSONObject? {
        return runCatching {
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val raw = JSONObject(resp.body.string())
                raw.optJSONObject("payload") ?: raw
            }
        }.getOrNull()
    }

    /**
     * 在手机端直接向 ha.api.io.mi.com 用授权码换取令牌。
     */
    internal fun exchangeXiaomiTokenClientSideSync(
        code: String,
        authorizeUrl: String? = null,
        explicitDeviceId: String? = null,
    ): JSONObject {
        val trimmedCode = code.trim()
        val urlDeviceId = authorizeUrl?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Uri.parse(it).getQueryParameter("device_id") }.getOrNull() }
            ?.trim()
        // Device id precedence is the explicit argument, then the device_id query parameter of the
        // authorize URL, then the persistent id. The same id goes into the request and every
        // result.
        val deviceId = explicitDeviceId?.trim()?.takeIf { it.isNotEmpty() }
            ?: urlDeviceId?.takeIf { it.isNotEmpty() }
            ?: persistentOAuthDeviceId()
        // Always returns an object whose ok field reports success. errorMessage carries a
        // user-facing reason when ok is false.
        if (trimmedCode.isEmpty()) {
            return JSONObject().put("ok", false).put("deviceId", deviceId).put("errorMessage", "缺少小米授权码")
        }
        return runCatching {
            val packet = JSONObject()
                .put("client_id", OAUTH_CLIENT_ID.toLongOrNull() ?: OAUTH_CLIENT_ID)
                .put("redirect_uri", OAUTH_REDIRECT_URI)
                .put("code", trimmedCode)
                .put("device_id", deviceId)
            // Spaces encoded as '+' are rewritten to %20 before the JSON packet goes into the
            // query.
            val dataParam = URLEncoder.encode(packet.toString(), "UTF-8").replace("+", "%20")
            val request = Request.Builder()
                .url("https://ha.api.io.mi.com/app/v2/ha/oauth/get_token?data=$dataParam")
                .get()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("User-Agent", "ha_xiaomi_home/0.4.5 client/$deviceId")
                .build()
            val client = httpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            // The response may begin with the "&&&START&&&" marker, which is stripped before
            // parsing. A body that still fails to parse yields an error that includes the HTTP
            // status.
            client.newCall(request).execute().use { resp ->
                val body = resp.body.string().removePrefix("&&&START&&&").trim()
                val raw = runCatching { JSONObject(body) }.getOrNull()
                    ?: return@use JSONObject().put("ok", false).put("deviceId", deviceId)
                        .put("errorMessage", "小米授权服务响应格式异常 (${resp.code})")
                // Success needs code 0 and a non-blank access token inside result. Anything else
                // falls through to the error mapping below.
                val resultCode = raw.optInt("code", -1)
                val result = raw.optJSONObject("result")
                val accessToken = result?.optString("access_token")?.trim().orEmpty()
                if (resultCode == 0 && accessToken.isNotEmpty()) {
                    val refreshToken = result?.optString("refresh_token")?.trim().orEmpty()
                    // expires_in 单位为秒，*700 即取 70% 有效期并换算为毫秒。
                    val expiresIn = result?.optLong("expires_in", 7200L) ?: 7200L
                    val expiresAt = System.currentTimeMillis() + expiresIn * 700L
                    return@use JSONObject()
                        .put("ok", true)
                        .put("deviceId", deviceId)
                        .put("accessToken", accessToken)
                        .put("refreshToken", refreshToken)
                        .put("expiresAtMs", expiresAt)
                        .put("errorMessage", "")
                }
                val rawMessage = raw.optString("message").trim()
                // Messages mentioning 96013 or an invalid authorization code become a re-authorize
                // prompt; an empty message gets a generic retry text.
                val normalized = when {
                    rawMessage.contains("96013") || rawMessage.contains("invalid authorization code") ->
                        "米家授权码无效或已过期，请重新授权"
                    rawMessage.isEmpty() -> "获取米家授权令牌失败，请重试"
                    else -> rawMessage
                }
                JSONObject().put("ok", false).put("deviceId", deviceId).put("errorMessage", normalized)
            }
        }.getOrElse {
            // Any exception, including a timeout, is reported with the same network timeout
            // message.
            JSONObject().put("ok", false).put("deviceId", deviceId).put("errorMessage", "手机直连小米授权超时，请检查网络后重试")
        }
    }

    /**
     * Returns the token object, the "result" field or the whole body, only if it has a non-blank
     * access_token. Otherwise, including on any exception, it returns null.
     */
    private fun fetchRealXiaomiOAuthTokenSync(code: String, context: Context? = null): JSONObject? {
        return runCatching {
            val packet = JSONObject()
                .put("client_id", OAUTH_CLIENT_ID.toLongOrNull() ?: OAUTH_CLIENT_ID)
                .put("redirect_uri", OAUTH_REDIRECT_URI)
                .put("code", code)
                .put("device_id", persistentOAuthDeviceId(context))
            val encodedData = URLEncoder.encode(packet.toString(), "UTF-8")
            val request = Request.Builder()
                .url("https://ha.api.io.mi.com/app/v2/ha/oauth/get_token?data=$encodedData")
                .get()
                .build()
            httpClient.newCall(request).execute().use { resp ->
                val body = resp.body.string().removePrefix("&&&START&&&").trim()
                val raw = JSONObject(body)
                val result = raw.optJSONObject("result") ?: raw
                if (result.optString("access_token").isBlank()) null else result
            }
        }.getOrNull()
    }

    /**
     * Returns the parsed body only for an HTTP success with top-level code 0; everything else is
     * null. context is used only to pick the device id in the User-Agent.
     */
    private fun mihomeApiPostSync(
        accessToken: String,
        path: String,
        body: JSONObject,
        context: Context? = null,
    ): JSONObject? {
        return runCatching {
            val req = Request.Builder()
                .url("https://ha.api.io.mi.com$path")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Host", "ha.api.io.mi.com")
                .header("X-Client-BizId", "haapi")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer$accessToken")
                .header("X-Client-AppId", OAUTH_CLIENT_ID)
                .header("User-Agent", "ha_xiaomi_home/0.4.5 client/${persistentOAuthDeviceId(context)}")
                .build()
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val raw = JSONObject(resp.body.string())
                if (raw.optInt("code", -1) != 0) null else raw
            }
        }.getOrNull()
    }

    /**
     * Two calls: gethome collects device ids with their home and room names, then device_list_page
     * fetches the details. The state is posted to the main thread and a snapshot is returned; any
     * failed step returns null.
     */
    private fun syncRealDevicesFromXiaomiCloudSync(context: Context?, accessToken: String): XiaomiCloudSyncSnapshot? {
        val homePayload = JSONObject()
            .put("limit", 150)
            .put("fetch_share", true)
            .put("fetch_share_dev", true)
            .put("plat_form", 0)
            .put("app_ver", 9)

        val homesRaw = mihomeApiPostSync(accessToken, "/app/v2/homeroom/gethome", homePayload, context) ?: return null
        val homesResult = homesRaw.optJSONObject("result") ?: return null

        val didMap = mutableMapOf<String, Pair<String, String>>()
        var resolvedHomeName = "我的米家"

        listOf("homelist", "share_home_list").forEach { key ->
            val homeList = homesResult.optJSONArray(key) ?: return@forEach
            for (i in 0 until homeList.length()) {
                val home = homeList.optJSONObject(i) ?: continue
                val hName = home.optString("name").takeIf { it.isNotBlank() } ?: "我的米家"
                // The first home with a real name becomes the home name. Owned homes are read
                // before shared ones because of the key order.
                if (resolvedHomeName == "我的米家") resolvedHomeName = hName

                home.optJSONArray("dids")?.let { dids ->
                    for (j in 0 until dids.length()) {
                        didMap[dids.get(j).toString()] = hName to "全屋"
                    }
                }
                // Rooms are read after the home-level id list, so a device listed in a room
                // overwrites its "全屋" entry with the room name.
                home.optJSONArray("roomlist")?.let { roomList ->
                    for (j in 0 until roomList.length()) {
                        val room = roomList.optJSONObject(j) ?: continue
                        val rName = room.optString("name").takeIf { it.isNotBlank() } ?: "房间"
                        room.optJSONArray("dids")?.let { rDids ->
                            for (k in 0 until rDids.length()) {
                                didMap[rDids.get(k).toString()] = hName to rName
                            }
                        }
                    }
                }
            }
        }

        // The map keeps insertion order, so the first 150 ids collected are requested; an account
        // with no devices ends the sync here.
        val allDidsCapped = didMap.keys.take(150)
        if (allDidsCapped.isEmpty()) return null

        val payload = JSONObject()
            .put("limit", 200)
            .put("get_split_device", true)
            .put("get_third_device", true)
            .put("dids", JSONArray(allDidsCapped))

        val devicesRaw = mihomeApiPostSync(accessToken, "/app/v2/home/device_list_page", payload, context) ?: return null
        val devicesResult = devicesRaw.optJSONObject("result") ?: return null
        val devicesListArr = devicesResult.optJSONArray("list") ?: return null

        val mappedDevices = mutableListOf<AndroidMijiaSmartDeviceItem>()
        for (i in 0 until devicesListArr.length()) {
            val dDict = devicesListArr.optJSONObject(i) ?: continue
            val did = dDict.optString("did").takeIf { it.isNotBlank() } ?: continue
            val model = dDict.optString("model").takeIf { it.isNotBlank() } ?: "xiaomi.device"
            val name = dDict.optString("name").takeIf { it.isNotBlank() } ?: "米家设备"
            // A missing isOnline field counts as online, and the roomInfo fallback gives devices
            // absent from the map the default home and "全屋".
            val isOnline = dDict.optBoolean("isOnline", true)
            val roomInfo = didMap[did] ?: ("我的米家" to "全屋")

            // The returned power piid depends on the model. The power siid is always 2, and every
            // device starts as off because this call does not report power state.
            val (category, categoryLabel, powerPiid) = classifyModel(model, name)
            mappedDevices.add(
                AndroidMijiaSmartDeviceItem(
                    did = did,
                    name = name,
                    model = model,
                    category = category,
                    categoryLabel = categoryLabel,
                    roomName = roomInfo.second,
                    isOnline = isOnline,
                    isOn = false,
                    modeLabel = if (isOnline) "已关闭" else "离线",
                    powerSiid = 2,
                    powerPiid = powerPiid,
                )
            )
        }
        val sorted = sortDevices(mappedDevices)
        val snapshot = XiaomiCloudSyncSnapshot(
            homeName = resolvedHomeName,
            devices = sorted,
            scenes = defaultScenes(),
        )
        // This write happens on the worker thread. The posted block below replaces the device list
        // wholesale and persists the result.
        lastCloudSyncAtMillis = System.currentTimeMillis()
        mainHandler?.post {
            bound = true
            authMode = "oauth_cloud"
            miAccountNick = "小米米家实名账号"
            homeName = resolvedHomeName
            devices = sorted
            totalDevices = sorted.size
            onlineDevices = sorted.count { it.isOnline }
            // Existing scenes, for example ones from the backend, are kept; defaults fill in only
            // when none are loaded.
            if (scenes.isEmpty()) scenes = snapshot.scenes
            persistCurrentState(context)
        }
        return snapshot
    }

    /**
     * Checks run in order and the first match wins. For example, a model containing both "light"
     * and "fan" is classed as a light. Only zhimi purifiers get power piid 2.
     */
    private fun classifyModel(model: String, name: String): Triple<String, String, Int> {
        val lower = model.lowercase()
        return when {
            lower.contains("airpurifier") || name.contains("净化") -> Triple("air_purifier", "空气净化器", if (lower.contains("zhimi.")) 2 else 1)
            lower.contains("aircondition") || name.contains("空调") -> Triple("air_conditioner", "空调", 1)
            lower.contains("light") || lower.contains("bulb") || name.contains("灯") -> Triple("light", "照明灯具", 1)
            lower.contains("curtain") || name.contains("窗帘") -> Triple("curtain", "智能窗帘", 1)
            lower.contains("vacuum") || name.contains("扫") -> Triple("vacuum", "扫拖机器人", 1)
            lower.contains("fan") || name.contains("扇") -> Triple("fan", "智能风扇", 1)
            lower.contains("plug") || lower.contains("outlet") || name.contains("插座") -> Triple("outlet", "智能插座", 1)
            else -> Triple("other", "智能设备", 1)
        }
    }

    /**
     * Merges a backend or cached status into state. Unbound or demo payloads clear everything.
     * Bound payloads update only the fields they contain, with device and scene lists replacing
     * the old ones. revision is always bumped at the end.
     */
    internal fun applyStatusPayload(context: Context?, dict: JSONObject, persist: Boolean) {
        // A payload without a bound field keeps the current value; demo flags force unbound
        // regardless.
        val boundFlag = if (dict.has("bound")) dict.optBoolean("bound", bound) else bound
        val demoFlag = dict.optBoolean("isDemoMode", false) || dict.optString("authMode") == "demo"
        bound = boundFlag && !demoFlag

        authMode = if (bound) "oauth_cloud" else "none"
        if (!bound) {
            miAccountNick = ""
            homeName = "我的米家"
            totalDevices = 0
            onlineDevices = 0
            devices = emptyList()
            scenes = emptyList()
            val authorize = dict.optString("oauthAuthorizeUrl").takeIf { it.isNotBlank() }
                ?: dict.optString("authorizeUrl").takeIf { it.isNotBlank() }
            // oauthAuthorizeUrl is preferred over authorizeUrl. When both are blank, the existing
            // link stays.
            if (authorize != null) oauthAuthorizeUrl = authorize.replace("skip_confirm=false", "skip_confirm=true")
            if (persist && context != null) {
                val scope = currentUserScope(context)
                if (scope.isNotEmpty()) {
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit().remove(statusCacheKey(scope)).apply()
                }
            }
            revision += 1
            return
        }

        val account = dict.optString("miAccountNick").takeIf { it.isNotBlank() } ?: dict.optString("accountNick").takeIf { it.isNotBlank() }
        if (account != null) miAccountNick = account
        dict.optString("homeName").takeIf { it.isNotBlank() }?.let { homeName = it }
        // Counts are taken from the payload only if present. Otherwise they are derived from the
        // device list further down.
        if (dict.has("totalDevices")) totalDevices = dict.optInt("totalDevices", 0)
        if (dict.has("onlineDevices")) onlineDevices = dict.optInt("onlineDevices", 0)

        // let returns Unit, which is non-null, so the authorizeUrl alternative runs only when
        // oauthAuthorizeUrl is blank.
        dict.optString("oauthAuthorizeUrl").takeIf { it.isNotBlank() }?.let { oauthAuthorizeUrl = it.replace("skip_confirm=false", "skip_confirm=true") }
        ?: dict.optString("authorizeUrl").takeIf { it.isNotBlank() }?.let { oauthAuthorizeUrl = it.replace("skip_confirm=false", "skip_confirm=true") }

        dict.optString("mihomeAppDeepLink").takeIf { it.isNotBlank() }?.let { mihomeAppDeepLink = if (it.contains("://") && it != "mihome://") it else "mihome://home" }
        ?: dict.optString("mihomeScheme").takeIf { it.isNotBlank() }?.let { mihomeAppDeepLink = if (it.contains("://") && it != "mihome://") it else "mihome://home" }

        val devArr = dict.optJSONArray("devices")
        if (devArr != null) {
            val arr = mutableListOf<AndroidMijiaSmartDeviceItem>()
            for (i in 0 until devArr.length()) {
                val d = devArr.optJSONObject(i) ?: continue
                val did = d.optString("did").takeIf { it.isBlank().not() } ?: continue
                val model = d.optString("model").takeIf { it.isBlank().not() } ?: "xiaomi.device"
                val lower = model.lowercase()
                // An explicit powerPiid overrides the default of 1, or 2 for "zhimi." models. A
                // zhimi device reporting 1 is still stored as 2.
                var piid = if (lower.contains("zhimi.")) 2 else 1
                if (d.has("powerPiid")) piid = d.optInt("powerPiid", piid)

                // isOnline is preferred but online is read when absent, so snapshots from
                // persistCurrentState, which write "online", round-trip.
                arr.add(
                    AndroidMijiaSmartDeviceItem(
                        did = did,
                        name = d.optString("name").takeIf { it.isNotBlank() } ?: "米家设备",
                        model = model,
                        category = d.optString("category").takeIf { it.isNotBlank() } ?: "other",
                        categoryLabel = d.optString("categoryLabel").takeIf { it.isNotBlank() } ?: "智能设备",
                        roomName = d.optString("roomName").takeIf { it.isNotBlank() } ?: "全屋",
                        isOnline = d.optBoolean(if (d.has("isOnline")) "isOnline" else "online", true),
                        isOn = d.optBoolean("isOn", false),
                        brightness = if (d.has("brightness") && !d.isNull("brightness")) d.optInt("brightness") else null,
                        temperature = if (d.has("temperature") && !d.isNull("temperature")) d.optInt("temperature") else null,
                        humidity = if (d.has("humidity") && !d.isNull("humidity")) d.optInt("humidity") else null,
                        curtainPosition = if (d.has("curtainPosition") && !d.isNull("curtainPosition")) d.optInt("curtainPosition") else null,
                        modeLabel = d.optString("modeLabel").takeIf { it.isNotBlank() },
                        iconName = d.optString("iconName").takeIf { it.isNotBlank() } ?: "homekit",
                        powerSiid = d.optInt("powerSiid", 2),
                        powerPiid = if (lower.contains("zhimi.") && piid == 1) 2 else piid,
                        valueSiid = if (d.has("valueSiid") && !d.isNull("valueSiid")) d.optInt("valueSiid") else null,
                        valuePiid = if (d.has("valuePiid") && !d.isNull("valuePiid")) d.optInt("valuePiid") else null
                    )
                )
            }
            // An empty array does not wipe a non-empty list unless authoritativeEmpty is set. The
            // counts only grow to cover the kept devices.
            if (arr.isEmpty() && devices.isNotEmpty() && !dict.optBoolean("authoritativeEmpty", false)) {
                totalDevices = maxOf(totalDevices, devices.size)
                onlineDevices = maxOf(onlineDevices, devices.count { it.isOnline })
            } else {
                devices = sortDevices(arr)
                if (!dict.has("totalDevices")) totalDevices = devices.size
                if (!dict.has("onlineDevices")) onlineDevices = devices.count { it.isOnline }
            }
        }

        val sceneArr = dict.optJSONArray("scenes")
        if (sceneArr != null) {
            val arr = mutableListOf<AndroidMijiaSceneItem>()
            for (i in 0 until sceneArr.length()) {
                val s = sceneArr.optJSONObject(i) ?: continue
                val scId = s.optString("sceneId").takeIf { it.isBlank().not() } ?: continue
                arr.add(
                    AndroidMijiaSceneItem(
                        sceneId = scId,
                        name = s.optString("name").takeIf { it.isNotBlank() } ?: "智能场景",
                        iconName = s.optString("iconName").takeIf { it.isNotBlank() } ?: "sparkles",
                        accentHex = s.optString("accentHex").takeIf { it.isNotBlank() } ?: "#00B4AA",
                        subtitle = s.optString("subtitle").takeIf { it.isNotBlank() } ?: s.optString("actionSummary").takeIf { it.isNotBlank() } ?: s.optString("description")
                    )
                )
            }
            // An empty scene array, or one whose entries all lack a sceneId, is replaced by the
            // four default scenes.
            scenes = arr.ifEmpty { defaultScenes() }
        } else if (bound && scenes.isEmpty()) {
            scenes = defaultScenes()
        }

        // Persisting happens before the revision bump. Callers replaying a cache pass false so
        // they do not rewrite the same data.
        if (persist) persistCurrentState(context)
        revision += 1
    }

    /**
     * Sorted by category priority (highest first), then online before offline, then on before off,
     * then by name.
     */
    private fun sortDevices(list: List<AndroidMijiaSmartDeviceItem>): List<AndroidMijiaSmartDeviceItem> {
        return list.sortedWith(
            compareByDescending<AndroidMijiaSmartDeviceItem> { sortDevicesPri(it.category) }
                .thenByDescending { it.isOnline }
                .thenByDescending { it.isOn }
                .thenBy { it.name }
        )
    }

    /**
     * Serializes the current state in the shape applyStatusPayload reads. It writes nothing when
     * there is no context or no account scope.
     */
    private fun persistCurrentState(context: Context?) {
        context ?: return
        val dict = JSONObject()
            .put("ok", true)
            .put("bound", bound)
            .put("authMode", authMode)
            .put("miAccountNick", miAccountNick)
            .put("homeName", homeName)
            .put("totalDevices", totalDevices)
            .put("onlineDevices", onlineDevices)
            .put("oauthAuthorizeUrl", oauthAuthorizeUrl)
            .put("mihomeAppDeepLink", mihomeAppDeepLink)

        val devArr = JSONArray()
        devices.forEach { d ->
            val p = JSONObject()
                .put("did", d.did)
                .put("name", d.name)
                .put("model", d.model)
                .put("category", d.category)
                .put("categoryLabel", d.categoryLabel)
                .put("roomName", d.roomName)
                .put("online", d.isOnline)
                .put("isOn", d.isOn)
                .put("iconName", d.iconName)
                .put("powerSiid", d.powerSiid)
                .put("powerPiid", d.powerPiid)
            d.brightness?.let { p.put("brightness", it) }
            d.temperature?.let { p.put("temperature", it) }
            d.humidity?.let { p.put("humidity", it) }
            d.curtainPosition?.let { p.put("curtainPosition", it) }
            d.modeLabel?.let { p.put("modeLabel", it) }
            d.valueSiid?.let { p.put("valueSiid", it) }
            d.valuePiid?.let { p.put("valuePiid", it) }
            devArr.put(p)
        }
        dict.put("devices", devArr)

        val sceneArr = JSONArray()
        scenes.forEach { s ->
            sceneArr.put(
                JSONObject()
                    .put("sceneId", s.sceneId)
                    .put("name", s.name)
                    .put("iconName", s.iconName)
                    .put("accentHex", s.accentHex)
                    .put("subtitle", s.subtitle)
            )
        }
        dict.put("scenes", sceneArr)

        // The snapshot is built before the scope check, so without an account nothing is stored.
        val scope = currentUserScope(context)
        if (scope.isEmpty()) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(statusCacheKey(scope), dict.toString()).apply()
    }

    /**
     * The four scene ids here are the same ids that executeNaturalLanguageCommand and
     * controlDevice handle.
     */
    private fun defaultScenes() = listOf(
        AndroidMijiaSceneItem(
            sceneId = "scene_goodnight",
            name = "晚安睡眠模式",
            iconName = "moon.stars.fill",
            accentHex = "#5E5CE6",
            subtitle = "关全屋灯 · 关窗帘 · 睡眠空调"
        ),
        AndroidMijiaSceneItem(
            sceneId = "scene_welcome_home",
            name = "温馨回家模式",
            iconName = "house.fill",
            accentHex = "#FF9500",
            subtitle = "开客厅灯 + 净化器 + 拉开窗帘"
        ),
        AndroidMijiaSceneItem(
            sceneId = "scene_leave_home",
            name = "离家全关模式",
            iconName = "lock.shield.fill",
            accentHex = "#00B4AA",
            subtitle = "一键关闭全屋家电"
        ),
        AndroidMijiaSceneItem(
            sceneId = "scene_movie",
            name = "沉浸观影模式",
            iconName = "tv.and.mediabox.fill",
            accentHex = "#AF52DE",
            subtitle = "调暗灯光 20% · 合上窗帘"
        )
    )

    /**
     * Delivers the callback on the main thread: it posts from a worker thread and calls directly
     * otherwise. With no handler, it calls on the current thread.
     */
    private fun postCallback(cb: ((Boolean, String) -> Unit)?, ok: Boolean, msg: String) {
        if (cb == null) return
        val handler = mainHandler
        if (handler != null && Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { cb(ok, msg) }
            return
        }
        cb(ok, msg)
    }

    /**
     * What one cloud sync produced. exchangeOAuthCode uses it to report the home, devices and
     * scenes to the backend.
     */
    private data class XiaomiCloudSyncSnapshot(
        val homeName: String,
        val devices: List<AndroidMijiaSmartDeviceItem>,
        val scenes: List<AndroidMijiaSceneItem>,
    )

    companion object {
        private const val PREFS_NAME = "oki.littleWorld.mijia.v1"
        private const val LEGACY_OAUTH_CRED_KEY = "oki.littleWorld.mijiaOAuthCredential.v1"
        private const val LEGACY_CACHE_KEY = "oki.littleWorld.mijiaSmartHomeStatus.v1"
        const val OAUTH_CLIENT_ID = "YOUR_XIAOMI_OAUTH_CLIENT_ID"
        const val OAUTH_REDIRECT_URI = "http://homeassistant.local:8123"
        const val SECURE_KEY_ALIAS = "cn.fenroren.okichat.android.mijia.aes-v1"
        const val SECURE_PREFS_NAME = "okichat.secure.mijia.v1"
        /**
         * The single instance that callers share, because the constructor is private.
         */
        val shared = AndroidMijiaSmartHomeStore()

        /**
         * Higher numbers sort first. Humidifiers (75) rank above vacuums (70), and unknown
         * categories get 10.
         */
        fun sortDevicesPri(category: String): Int = when (category) {
            "air_purifier" -> 100
            "air_conditioner" -> 95
            "light" -> 90
            "fan" -> 85
            "curtain" -> 80
            "vacuum" -> 70
            "humidifier" -> 75
            "outlet" -> 65
            "switch" -> 60
            else -> 10
        }

        /**
         * The same persistent device id is used in the authorize link, the token exchange and the
         * request headers.
         */
        fun persistentOAuthDeviceId(context: Context? = null): String =
            AndroidMijiaDirectContainerHelper.persistentMijiaDeviceId(context)

        /**
         * Built with the persistent device id when the property is initialized. Status payloads
         * can replace it later.
         */
        fun defaultAuthorizeUrl(context: Context? = null) =
            "https://account.xiaomi.com/oauth2/authorize?redirect_uri=http%3A%2F%2Fhomeassistant.local%3A8123&client_id=$OAUTH_CLIENT_ID&response_type=code&device_id=${persistentOAuthDeviceId(context)}&state=c317c5f8c1073dc3055314e6f2b41c2d47fb9762&skip_confirm=true"
    }
}
