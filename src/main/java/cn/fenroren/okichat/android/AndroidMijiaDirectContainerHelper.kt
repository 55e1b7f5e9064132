/*
 * Keeps per-account Mijia cloud credentials and device snapshots on Android, and calls the cloud
 * API directly to list devices, read their properties and set them. handleBackendFallbackSync is
 * the entry point: it takes a backend path and the backend's JSON reply, then keeps that reply,
 * clears local data, or answers from a local sync or control. Credentials live in the secureStore
 * record direct.cred.<account>, while snapshots and the OAuth deviceId live in plain
 * SharedPreferences; cleanScope normalizes every account key so both places agree. Every cloud
 * call goes through mihomePostWithAuthRetrySync, which refreshes the token near expiry or after an
 * auth failure, writes the renewed token back into the shared cred object and persists it.
 * syncDevicesDetailedSync produces snapshots, and controlDirectSync edits them in place and saves
 * them again.
 */
package cn.fenroren.okichat.android

import android.content.Context
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 米家直连容器：在 Android 端直连小米云，负责凭证保存与读取、设备同步、快照和控制。
 */
object AndroidMijiaDirectContainerHelper {
    /**
     * One SharedPreferences file holds the deviceId, the per-account snapshots (snap.<key>) and
     * plaintext credential entries (cred.<key>); this code only ever deletes the cred.<key>
     * entries.
     */
    private const val PREFS_NAME = "oki.mijia.directContainer.v2"
    private const val DEVICE_ID_PREF_KEY = "mijia.oauthDeviceId.v1"
    /**
     * Sent both as the numeric client_id of a token refresh and as the app-id header on every API
     * request.
     */
    private const val CLIENT_ID = "0000000000000000000"
    /**
     * Process-wide copy of the deviceId, volatile so other threads see it. It lets calls without a
     * Context, such as a token refresh, reuse the same id instead of minting a new one each time.
     */
    @Volatile private var cachedMijiaDeviceId: String? = null
    /**
     * Created on first use and shared by all cloud requests. Connect and read each give up after
     * 10 seconds, and every call is made with execute(), so it blocks the caller's thread.
     */
    private val directHttpClient: OkHttpClient by lazy {
        AndroidHttpClientFactory.newExternalRawClientBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** 生成稳定 OAuth deviceId（持久化到 SharedPreferences） */
    fun persistentMijiaDeviceId(context: Context? = null): String {
        // With a null context prefs is null, so nothing is read or written and only the in-memory
        // cache can keep the id stable.
        val prefs = context?.applicationContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs?.getString(DEVICE_ID_PREF_KEY, null)?.trim()
        // A stored id is accepted only if it keeps the ha. prefix and has at least 10 characters,
        // so a corrupt or foreign value is replaced rather than reused.
        if (!saved.isNullOrBlank() && saved.startsWith("ha.") && saved.length >= 10) {
            cachedMijiaDeviceId = saved
            return saved
        }
        // Otherwise the cached id is reused, or a new one is minted: ha. plus the first 16
        // lowercase hex digits of a random UUID with the dashes removed, 19 characters in total.
        val generated = cachedMijiaDeviceId?.takeIf { it.isNotBlank() }
            ?: "ha.${UUID.randomUUID().toString().replace("-", "").take(16).lowercase()}".also {
                cachedMijiaDeviceId = it
            }
        // The id is written back even when it came from the cache, so a later call with a Context
        // finds it in prefs.
        prefs?.edit()?.putString(DEVICE_ID_PREF_KEY, generated)?.apply()
        return generated
    }

    /** 将空白/匿名账号标识（"default_user"、"anon"）收敛到空字符串 */
    private fun cleanScope(accountId: String): String {
        val trimmed = accountId.trim()
        // Blank input and the two anonymous placeholders map to an empty key. Every caller checks
        // for that and skips storage, so anonymous sessions never read or write credentials or
        // snapshots.
        if (trimmed.isEmpty() || trimmed == "default_user" || trimmed == "anon") return ""
        return trimmed
    }

    /**
     * 保存 OAuth 凭证，按 [cleanScope] 清洗账号标识。
     * @param accountId   账号标识
     * @param accessToken OAuth 返回的 access_token
     * @param refreshToken OAuth 返回的 refresh_token
     * @param expiresAtMs 过期时间戳
     * @param deviceId    OAuth deviceId
     * @param accountNick 米家账号昵称（快照展示用）
     * @param xiaomiUid   小米 uid
     */
    fun saveCredential(
        context: Context,
        accountId: String,
        accessToken: String,
        refreshToken: String,
        expiresAtMs: Long,
        deviceId: String,
        accountNick: String? = null,
        xiaomiUid: String? = null
    ) {
        // The account id is cleaned here. An anonymous account or a blank access token makes the
        // call a silent no-op.
        val key = cleanScope(accountId)
        if (key.isEmpty()) return
        if (accessToken.isBlank()) return
        // A missing or non-positive expiry becomes now plus 7,200,000 ms (two hours), and a blank
        // deviceId becomes the persistent one, so the stored record always has both.
        val json = JSONObject()
            .put("accessToken", accessToken.trim())
            .put("refreshToken", refreshToken.trim())
            .put("expiresAtMs", if (expiresAtMs <= 0L) System.currentTimeMillis() + 7_200_000L else expiresAtMs)
            .put("deviceId", deviceId.ifBlank { persistentMijiaDeviceId(context) })
        if (!accountNick.isNullOrBlank()) json.put("accountNick", accountNick)
        if (!xiaomiUid.isNullOrBlank()) json.put("xiaomiUid", xiaomiUid)
        // A failed store write is swallowed, so the caller cannot tell whether the credential was
        // saved.
        runCatching {
            AndroidMijiaSmartHomeStore.shared.secureStore(context).writeVerified("direct.cred.$key", json.toString())
        }
        // 清理旧 prefs 明文残留
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove("cred.$key").apply()
    }

    /** 解析凭证 JSON；兼容 snake_case 并把 Unix 秒级时间戳转换为毫秒 */
    internal fun parseCredentialJson(raw: String, defaultDeviceId: String = ""): JSONObject? {
        // Unparsable text, or a missing access token in both camelCase and snake_case, yields
        // null, which callers treat as having no credential.
        val src = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val accessToken = src.optString("accessToken").ifBlank { src.optString("access_token") }.trim()
        if (accessToken.isEmpty()) return null
        val refreshToken = src.optString("refreshToken").ifBlank { src.optString("refresh_token") }.trim()
        // camelCase keys win over snake_case ones, and a bare expires_at is read last.
        val rawExpiresAt = when {
            src.has("expiresAtMs") -> src.optDouble("expiresAtMs", 0.0)
            src.has("expires_at_ms") -> src.optDouble("expires_at_ms", 0.0)
            else -> src.optDouble("expires_at", 0.0)
        }
        // Values above 10^10 are taken as milliseconds and values above 10^9 as seconds: 1.7e9
        // becomes 1,700,000,000,000 ms, while 1.7e12 is kept as it is. Anything smaller, including
        // a missing field, becomes 0, which the retry logic reads as an unknown expiry and never
        // pre-refreshes.
        val expiresAtMs = when {
            rawExpiresAt > 10_000_000_000 -> rawExpiresAt.toLong()
            rawExpiresAt > 1_000_000_000 -> (rawExpiresAt * 1000).toLong()
            else -> 0L
        }
        // A blank deviceId falls back to defaultDeviceId, which is empty unless the caller passes
        // one.
        val deviceId = src.optString("deviceId").ifBlank { src.optString("device_id") }.trim()
            .ifEmpty { defaultDeviceId }
        return JSONObject()
            .put("accessToken", accessToken)
            .put("refreshToken", refreshToken)
            .put("expiresAtMs", expiresAtMs)
            .put("deviceId", deviceId)
            .also { out ->
                val nick = src.optString("accountNick").trim()
                // Only the camelCase nick and uid are carried over. Empty values are left out
                // rather than stored as empty strings.
                val uid = src.optString("xiaomiUid").trim()
                if (nick.isNotEmpty()) out.put("accountNick", nick)
                if (uid.isNotEmpty()) out.put("xiaomiUid", uid)
            }
    }

    /**
     * Auth expiry is recognized from HTTP 401, a body code of 9, or one of three lowercase markers
     * in the message. mihomePostRawSync checks this before its success test, so an HTTP 200
     * carrying code 9 still counts as expired.
     */
    internal fun isAuthExpiredResponse(httpCode: Int, json: JSONObject?): Boolean {
        if (httpCode == 401) return true
        if (json != null) {
            if (json.optInt("code", 0) == 9) return true
            val message = json.optString("message").lowercase()
            if (message.contains("96008") || message.contains("validate token fail") || message.contains("token expired")) return true
        }
        return false
    }

    /**
     * The one reply used for auth expiry. The same text goes into error, message and summary, so
     * it shows whichever field a reader looks at.
     */
    private fun authExpiredPayload(): JSONObject = JSONObject()
        .put("ok", false)
        .put("code", "MIJIA_AUTH_EXPIRED")
        .put("error", "米家授权已过期，请点击「重新授权」恢复控制")
        .put("message", "米家授权已过期，请点击「重新授权」恢复控制")
        .put("summary", "米家授权已过期，请点击「重新授权」恢复控制")

    /** 读取凭证；直连 key 不存在时迁移旧 OAuth 凭证 */
    internal fun loadCredential(context: Context, accountId: String): JSONObject? {
        // Returns null for anonymous accounts before touching either store.
        val key = cleanScope(accountId)
        if (key.isEmpty()) return null
        // 先清理旧 prefs 明文（若有）
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Any leftover plaintext entry in prefs is deleted on every read, not only on save.
        if (prefs.contains("cred.$key")) prefs.edit().remove("cred.$key").apply()
        val secure = AndroidMijiaSmartHomeStore.shared.secureStore(context)
        // The persistent deviceId is fetched first so that parsed records never end up with an
        // empty deviceId.
        val fallbackDeviceId = persistentMijiaDeviceId(context)
        // The direct record wins: the return inside let leaves the whole function as soon as that
        // record parses.
        runCatching { secure.read("direct.cred.$key") }.getOrNull()?.takeIf { it.isNotBlank() }?.let {
            parseCredentialJson(it, fallbackDeviceId)?.let { return it }
        }
        // Otherwise the oauth.cred record is tried, and null is returned if it is also missing or
        // unparsable.
        val oauthRaw = runCatching { secure.read("oauth.cred.$key") }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
        val oauth = parseCredentialJson(oauthRaw, fallbackDeviceId) ?: return null
        val deviceId = oauth.optString("deviceId").ifBlank { fallbackDeviceId }
        // Copies the oauth.cred record into direct.cred so later reads take the first branch. The
        // oauth.cred entry itself is left in place.
        saveCredential(
            context,
            key,
            oauth.optString("accessToken"),
            oauth.optString("refreshToken"),
            oauth.optLong("expiresAtMs", 0L),
            deviceId,
            oauth.optString("accountNick").ifBlank { null },
            oauth.optString("xiaomiUid").ifBlank { null }
        )
        // The parsed object is returned even if the copy failed to save, because saveCredential
        // reports nothing.
        return oauth
    }

    /** 清除指定 accountId 的全部凭证/快照（重新授权 / 退出账号） */
    internal fun clearAccount(context: Context, accountId: String) {
        val key = cleanScope(accountId)
        if (key.isEmpty()) return
        // Both the direct and oauth store records are dropped. A store failure is ignored, and the
        // prefs cleanup below still runs.
        runCatching {
            val store = AndroidMijiaSmartHomeStore.shared.secureStore(context)
            store.remove("direct.cred.$key")
            store.remove("oauth.cred.$key")
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove("cred.$key").remove("snap.$key").apply()
    }

    /** 清空直连容器 SharedPreferences 中的全部数据（快照、设备 ID 等）。 */
    internal fun clearAllAccounts(context: Context) {
        // Clears the whole prefs file, including the persistent deviceId, with a blocking commit.
        // Store-held credentials and the in-memory cached deviceId are left untouched.
        runCatching {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    /** 持久化设备快照（JSON string） */
    private fun saveSnapshot(context: Context, accountId: String, snap: JSONObject) {
        // Replaces any earlier snapshot for the account with the full serialized JSON.
        val key = cleanScope(accountId)
        if (key.isEmpty()) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("snap.$key", snap.toString()).apply()
    }

    /** 读取最近一次设备快照（按账号隔离，与凭证同 key）。 */
    private fun loadSnapshot(context: Context, accountId: String): JSONObject? {
        val key = cleanScope(accountId)
        if (key.isEmpty()) return null
        // A missing, blank or unparsable snapshot all yield null, and controlDirectSync answers
        // null by running a fresh sync.
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("snap.$key", null)?.takeIf { it.isNotBlank() } ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    // ── Token 刷新 ──
    /**
     * 用 refresh_token 向小米换取新 access_token。
     * 路由：GET /app/v2/ha/oauth/get_token?data={client_id, redirect_uri, refresh_token, device_id}
     * 成功返回 JSONObject{accessToken, refreshToken, expiresAtMs}；失败返回 null
     */
    private fun refreshXiaomiTokenSync(refreshToken: String, deviceId: String): JSONObject? {
        // No request is made without a refresh token.
        val refTok = refreshToken.trim()
        if (refTok.isEmpty()) return null
        // No Context is available here, so the deviceId comes from the cache or is freshly
        // generated.
        val devId = deviceId.trim().ifEmpty { persistentMijiaDeviceId() }
        return runCatching {
            // The whole request is one JSON object, URL-encoded into the data query parameter of a
            // GET, with client_id sent as a number.
            val body = JSONObject()
                .put("client_id", CLIENT_ID.toLong())
                .put("redirect_uri", "http://homeassistant.local:8123")
                .put("refresh_token", refTok)
                .put("device_id", devId)
            // URLEncode 全量编码，空格转为 %20
            val encodedData = URLEncoder.encode(body.toString(), "UTF-8")
                .replace("+", "%20")
            val url = "https://ha.api.io.mi.com/app/v2/ha/oauth/get_token?data=$encodedData"
            val request = Request.Builder()
                .url(url)
                .get()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("User-Agent", "ha_xiaomi_home/0.4.5 client/$devId")
                .build()
            // Any network, body or JSON error inside runCatching makes the function return null.
            directHttpClient.newCall(request).execute().use { resp ->
                val text = (resp.body?.string().orEmpty())
                    .removePrefix("&&&START&&&").trim()
                // The reply may begin with a fixed marker, which is stripped before parsing.
                val json = JSONObject(text)
                // A non-zero code, a missing result or an empty access token each count as
                // failure.
                if (json.optInt("code", -1) != 0) return@runCatching null
                val result = json.optJSONObject("result") ?: return@runCatching null
                val newAccess = result.optString("access_token").trim()
                if (newAccess.isEmpty()) return@runCatching null
                // When no new refresh token is issued, the old one is kept.
                val newRefresh = result.optString("refresh_token").trim().ifEmpty { refTok }
                val expiresInSec = result.optLong("expires_in", 7200L)
                // Only 70% of the lifetime is recorded. With the default 7200 s the stored expiry
                // is now plus 5,040,000 ms (84 min), so the 5-minute pre-refresh window opens well
                // before the server-side expiry.
                val expiresAtMs = System.currentTimeMillis() + expiresInSec * 1000L * 7 / 10
                JSONObject()
                    .put("accessToken", newAccess)
                    .put("refreshToken", newRefresh)
                    .put("expiresAtMs", expiresAtMs)
            }
        }.getOrNull()
    }

    // ── mihome 原始 POST（不做刷新重试） ──
    /**
     * 发 POST 请求到米家云，不做 token 刷新重试。
     * 返回 Pair(successBody, authExpired)：
     *   - successBody 非 null = HTTP 成功且 body.code == 0（成功）
     *   - authExpired = true = HTTP 401、body.code == 9 或 message 含过期标识（token 过期，应刷新重试）
     *   - 其他情况 = Pair(null, false)（网络错误、业务错误等，调用方决定回退策略）
     */
    private fun mihomePostRawSync(
        accessToken: String,
        deviceId: String,
        path: String,
        body: JSONObject
    ): Pair<JSONObject?, Boolean> = runCatching {
        // Every request shares the same headers, and the deviceId is embedded in the User-Agent.
        val req = Request.Builder()
            .url("https://ha.api.io.mi.com$path")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Host", "ha.api.io.mi.com")
            .header("X-Client-BizId", "haapi")
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer" + accessToken)
            .header("X-Client-AppId", CLIENT_ID)
            .header("User-Agent", "ha_xiaomi_home/0.4.5 client/$deviceId")
            .build()
        // The body is read even on HTTP errors so that its code and message can be checked for
        // auth expiry.
        directHttpClient.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-JSON body becomes null. That can still count as auth expiry through HTTP 401,
            // but never as success.
            val json = runCatching { JSONObject(text) }.getOrNull()
            when {
                // The auth check comes first, so a reply that is both successful and carries an
                // expiry marker is treated as expired.
                isAuthExpiredResponse(resp.code, json) ->
                    null to true
                resp.isSuccessful && json?.optInt("code", -1) == 0 ->
                    json to false
                else ->
                    null to false
            }
        }
    }.getOrElse { null to false }

    /**
     * Merges a refresh result into cred in place and persists it, so the caller's later requests
     * in the same sync or control pass use the new token.
     */
    private fun applyRenewedToken(
        context: Context,
        accountId: String,
        cred: JSONObject,
        renewed: JSONObject,
    ) {
        val newAccess = renewed.optString("accessToken").trim()
        // A renewal without an access token changes nothing.
        if (newAccess.isEmpty()) return
        val newRefresh = renewed.optString("refreshToken").trim()
            .ifEmpty { cred.optString("refreshToken") }
        // If no expiry came back, 5,000,000 ms (about 83 minutes) from now is assumed.
        val newExpiresAt = renewed.optLong("expiresAtMs", System.currentTimeMillis() + 5_000_000L)
        val deviceId = cred.optString("deviceId").ifBlank { persistentMijiaDeviceId(context) }
        cred.put("accessToken", newAccess)
        cred.put("refreshToken", newRefresh)
        cred.put("expiresAtMs", newExpiresAt)
        cred.put("deviceId", deviceId)
        // Nick and uid are carried over from cred so the stored record keeps them.
        saveCredential(
            context, accountId, newAccess, newRefresh, newExpiresAt, deviceId,
            cred.optString("accountNick").ifBlank { null },
            cred.optString("xiaomiUid").ifBlank { null }
        )
    }

    // ── 认证 POST：临近过期预刷新，认证失败自动刷新 token 后重试一次 ──
    /**
     * 1. 发请求前：若 accessToken 距过期不足 5 分钟，预先刷新
     * 2. 发请求：若 auth-expired，刷新 token 一次后重试
     * 3. 刷新成功后更新 cred 对象（加密存储）
     * 返回 Pair(body, authExpired)；body 非 null 才代表业务成功
     */
    private fun mihomePostWithAuthRetrySync(
        context: Context,
        accountId: String,
        cred: JSONObject,
        path: String,
        body: JSONObject
    ): Pair<JSONObject?, Boolean> {
        // Step 1: 临近过期时预刷新
        var preRefreshed = false
        val now = System.currentTimeMillis()
        val expiresAtMs = cred.optLong("expiresAtMs", 0L)
        val deviceId = cred.optString("deviceId").ifBlank { persistentMijiaDeviceId(context) }
        val refreshToken = cred.optString("refreshToken").trim()
        // Pre-refresh happens only when the expiry is known and falls within 5 minutes. With
        // expiresAtMs = now + 200,000, the test now + 300,000 ≥ expiresAtMs passes; an expiry of 0
        // never triggers it.
        if (expiresAtMs > 0L && now + 300_000L >= expiresAtMs) {
            if (refreshToken.isNotEmpty()) {
                // A failed refresh leaves cred unchanged, and the request below then goes out with
                // the old token.
                refreshXiaomiTokenSync(refreshToken, deviceId)?.let { renewed ->
                    applyRenewedToken(context, accountId, cred, renewed)
                }
                // This is set even when the refresh failed, so at most one refresh is attempted
                // per call.
                preRefreshed = true
            }
        }
        // Step 2: 首次发请求
        val accessToken = cred.optString("accessToken")
        // accessToken is read only now, so a successful pre-refresh is used.
        val (firstResp, authExpired) = mihomePostRawSync(accessToken, deviceId, path, body)
        // Success returns at once. A failure that is not an auth failure is reported as a plain
        // failure with no retry.
        if (firstResp != null) return firstResp to false
        if (!authExpired) return null to false

        // Step 3: 认证过期时重试一次（若已预刷新，则跳过重复 refresh）
        if (preRefreshed) return null to true
        // This is the token read before any pre-refresh. It is only reached when no pre-refresh
        // happened, so it is still current.
        val refToken = refreshToken
        if (refToken.isEmpty()) return null to true
        // A failed refresh reports auth expiry to the caller.
        val renewed = refreshXiaomiTokenSync(refToken, deviceId) ?: return null to true
        applyRenewedToken(context, accountId, cred, renewed)
        val freshToken = cred.optString("accessToken")
        // The retry's own result is returned, so a second expiry surfaces as authExpired = true.
        return mihomePostRawSync(freshToken, deviceId, path, body)
    }

    // ── 设备分类 ──
    private fun inferCategory(urn: String, model: String, name: String): JSONObject {
        // The type is the fourth colon-separated URN segment: for urn:x:device:light:1 it is
        // light. A shorter or empty URN gives an empty type, and matching then relies on model and
        // name.
        val typ = urn.split(":").getOrElse(3) { "" }.lowercase()
        val m = model.lowercase()
        // The name is appended without lowercasing, and the Chinese keywords below are matched
        // against it.
        val text = "$typ $m $name"
        // Branch order decides overlaps: a name containing both 风扇 and 灯 is classified as fan,
        // because fan is tested before light, and switch is tested last. pPiid is the power
        // property id, and vSiid/vPiid name the value property used for brightness, position or
        // temperature.
        return when {
            // Purifier and fresh-air keywords are tested first. A 净水 match inside this branch
            // yields the separate other/净水器 entry instead.
            typ.contains("air-purifier") || text.contains("净化") || text.contains("新风") -> {
                // 排除净水器
                if (text.contains("净水"))
                    JSONObject().put("cat", "other").put("label", "净水器").put("icon", "drop.fill").put("pPiid", 1)
                else
                    JSONObject().put("cat", "air_purifier").put("label", "空气净化器").put("icon", "aqi.medium")
                        .put("pPiid", if (m.startsWith("zhimi.")) 2 else 1).put("vSiid", 2).put("vPiid", 4)
            }
            typ.contains("air-condition") || text.contains("空调") ->
                JSONObject().put("cat", "air_conditioner").put("label", "空调").put("icon", "air.conditioner.horizontal.fill").put("pPiid", 1).put("vSiid", 2).put("vPiid", 4)
            typ.contains("curtain") || text.contains("窗帘") ->
                JSONObject().put("cat", "curtain").put("label", "窗帘").put("icon", "blinds.vertical.closed").put("pPiid", 1).put("vSiid", 2).put("vPiid", 2)
            typ.contains("vacuum") || text.contains("扫地") || text.contains("扫拖") ->
                JSONObject().put("cat", "vacuum").put("label", "扫地机器人").put("icon", "fan.floor.fill").put("pPiid", 1)
            typ.contains("humidifier") || text.contains("加湿") || text.contains("除湿") ->
                JSONObject().put("cat", "humidifier").put("label", "加湿/除湿").put("icon", "humidity.fill").put("pPiid", 1)
            typ.contains("fan") || text.contains("风扇") || text.contains("循环扇") ->
                JSONObject().put("cat", "fan").put("label", "风扇").put("icon", "fanblades.fill").put("pPiid", 1).put("vSiid", 2).put("vPiid", 2)
            typ.contains("sensor") || text.contains("温湿度") || text.contains("传感器") || text.contains("温度计") ->
                JSONObject().put("cat", "sensor").put("label", "环境传感器").put("icon", "thermometer.medium").put("pPiid", 1)
            typ.contains("light") || text.contains("灯") ->
                JSONObject().put("cat", "light").put("label", "照明灯具").put("icon", "lightbulb.fill").put("pPiid", 1).put("vSiid", 2).put("vPiid", 2)
            typ.contains("outlet") || text.contains("插座") || text.contains("排插") ->
                JSONObject().put("cat", "outlet").put("label", "智能插座").put("icon", "poweroutlet.type.c.fill").put("pPiid", 1)
            typ.contains("switch") || text.contains("开关") ->
                JSONObject().put("cat", "switch").put("label", "智能开关").put("icon", "light.panel.fill").put("pPiid", 1)
            else ->
                JSONObject().put("cat", "other").put("label", "米家设备").put("icon", "homekit").put("pPiid", 1)
        }
    }

    // ── 默认场景 ──
    private fun buildDefaultScenes(homeName: String): JSONArray {
        // Every account gets the same four fixed scenes, labelled with the given home name. Their
        // ids are the ones controlDirectSync recognizes.
        return JSONArray()
            .put(JSONObject()
                .put("sceneId", "scene_goodnight").put("name", "晚安睡眠模式")
                .put("iconName", "moon.stars.fill").put("homeName", homeName)
                .put("actionSummary", "关灯 + 关窗帘 + 空调25℃静音"))
            .put(JSONObject()
                .put("sceneId", "scene_welcome_home").put("name", "温馨回家模式")
                .put("iconName", "house.fill").put("homeName", homeName)
                .put("actionSummary", "开客厅灯 + 开净化器 + 开窗帘"))
            .put(JSONObject()
                .put("sceneId", "scene_leave_home").put("name", "离家全关模式")
                .put("iconName", "lock.shield.fill").put("homeName", homeName)
                .put("actionSummary", "全屋关灯关空调 + 启动扫地机"))
            .put(JSONObject()
                .put("sceneId", "scene_movie").put("name", "沉浸观影模式")
                .put("iconName", "tv.and.mediabox.fill").put("homeName", homeName)
                .put("actionSummary", "灯光20%暖光 + 合上客厅窗帘"))
    }

    /**
     * 用给定凭证同步设备列表并返回快照；失败返回 null。
     */
    fun syncDevicesSync(
        context: Context,
        accountId: String,
        accessToken: String,
        refreshToken: String,
        expiresAtMs: Long,
        deviceId: String
    ): JSONObject? = syncDevicesDetailedSync(
        context, accountId, accessToken, refreshToken, expiresAtMs, deviceId
    ).first

    /** 同步设备并返回是否遇到认证过期，避免过期时误报普通后端错误 */
    private fun syncDevicesDetailedSync(
        context: Context,
        accountId: String,
        accessToken: String,
        refreshToken: String,
        expiresAtMs: Long,
        deviceId: String
    ): Pair<JSONObject?, Boolean> {
        // 使用传入凭证，并沿用已存凭证中的昵称与 uid
        val previous = loadCredential(context, accountId)
        // A fresh cred is built from the passed tokens rather than the stored record, so a
        // just-authorized token is tried even when an older record exists. Only nick and uid come
        // from the stored record.
        val cred = JSONObject()
            .put("accessToken", accessToken)
            .put("refreshToken", refreshToken)
            .put("expiresAtMs", expiresAtMs)
            .put("deviceId", deviceId.ifBlank { persistentMijiaDeviceId(context) })
        previous?.optString("accountNick")?.takeIf { it.isNotBlank() }?.let { cred.put("accountNick", it) }
        previous?.optString("xiaomiUid")?.takeIf { it.isNotBlank() }?.let { cred.put("xiaomiUid", it) }
        // The home-list query asks for up to 150 entries, including shared homes and shared
        // devices.
        val mihomeBaseBody = JSONObject()
            .put("limit", 150).put("fetch_share", true).put("fetch_share_dev", true)
            .put("plat_form", 0).put("app_ver", 9)
        // Only this call's auth flag is ever reported. The device and property calls below ignore
        // theirs.
        val (homesResp, homesExpired) = mihomePostWithAuthRetrySync(context, accountId, cred, "/app/v2/homeroom/gethome", mihomeBaseBody)
        // A failed home request returns its auth flag, while a reply without a result counts as a
        // plain failure.
        if (homesResp == null) return null to homesExpired
        val homesResult = homesResp.optJSONObject("result") ?: return null to false
        // Maps each did to (home name, room name). It keeps insertion order, and a later write
        // replaces an earlier one for the same did.
        val roomDidMap = mutableMapOf<String, Pair<String, String>>()
        var primaryHomeUid = ""
        var primaryHomeName = "我的米家"
        // Owned homes are read before shared ones.
        for (field in listOf("homelist", "share_home_list")) {
            val arr = homesResult.optJSONArray(field) ?: continue
            for (i in 0 until arr.length()) {
                val home = arr.optJSONObject(i) ?: continue
                val homeName = home.optString("name").ifBlank { "我的米家" }
                // The primary name keeps changing while it still equals the default, so it ends as
                // the first home name that is not the default. The uid is the first non-empty one.
                if (primaryHomeName == "我的米家") primaryHomeName = homeName
                if (primaryHomeUid.isEmpty()) primaryHomeUid = home.optString("uid")
                // Home-level dids are filed under the whole-house label first; room entries below
                // then overwrite them with their room name.
                home.optJSONArray("dids")?.let { dids ->
                    for (j in 0 until dids.length()) roomDidMap[dids.get(j).toString()] = Pair(homeName, "全屋")
                }
                home.optJSONArray("roomlist")?.let { rooms ->
                    for (j in 0 until rooms.length()) {
                        val room = rooms.optJSONObject(j) ?: continue
                        val roomName = room.optString("name").ifBlank { "房间" }
                        room.optJSONArray("dids")?.let { dids ->
                            for (k in 0 until dids.length()) roomDidMap[dids.get(k).toString()] = Pair(homeName, roomName)
                        }
                    }
                }
            }
        }
        val collected = mutableListOf<JSONObject>(); val seenDids = mutableSetOf<String>()
        // At most the first 150 dids, in insertion order, go into the filtered request.
        val didList = roomDidMap.keys.take(150)
        if (didList.isNotEmpty()) {
            val pageBody = JSONObject().put("limit", 200).put("get_split_device", true)
                .put("get_third_device", true).put("dids", JSONArray(didList))
            // A failure here is ignored, and the unfiltered request below still runs.
            val (pageResp, _) = mihomePostWithAuthRetrySync(context, accountId, cred, "/app/v2/home/device_list_page", pageBody)
            pageResp?.optJSONObject("result")?.optJSONArray("list")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val did = item.optString("did")
                    // seenDids keeps each did once across both responses, and the first occurrence
                    // wins.
                    if (did.isNotBlank() && seenDids.add(did)) collected.add(item)
                }
            }
        }
        // The second, unfiltered device query always runs. It adds any device not already seen,
        // including devices missing from the home map.
        val fallbackBody = JSONObject().put("limit", 200).put("get_split_device", true).put("get_third_device", true)
        val (fallbackResp, _) = mihomePostWithAuthRetrySync(context, accountId, cred, "/app/v2/home/device_list_page", fallbackBody)
        fallbackResp?.optJSONObject("result")?.optJSONArray("list")?.let { arr ->
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val did = item.optString("did")
                if (did.isNotBlank() && seenDids.add(did)) collected.add(item)
            }
        }
        // One ISO-8601 timestamp is shared by all devices and by the snapshot.
        val syncTs = Instant.now().toString()
        // 构建 devices JSONArray
        val mappedDevices = mutableListOf<JSONObject>()
        for (src in collected) {
            val did = src.optString("did").trim(); val name = src.optString("name").trim()
            // Entries without a did or a name are dropped, and so are miwifi. entries.
            if (did.isEmpty() || name.isEmpty() || did.startsWith("miwifi.")) continue
            val model = src.optString("model").ifBlank { "xiaomi.device" }
            val urn = src.optString("spec_type"); val online = src.optBoolean("isOnline", true)
            // Devices not found in any home fall under the primary home's whole-house label.
            val (homeName, roomName) = roomDidMap[did] ?: Pair(primaryHomeName, "全屋")
            val cat = inferCategory(urn, model, name); val c = cat.optString("cat")
            // isOn starts equal to online, and power defaults to siid 2 with the category's piid.
            // These are defaults that the property read below may correct.
            val dev = JSONObject().put("did", did).put("name", name).put("model", model).put("urn", urn)
                .put("category", c).put("categoryLabel", cat.optString("label")).put("iconName", cat.optString("icon"))
                .put("homeName", homeName).put("roomName", roomName).put("online", online).put("isOnline", online)
                .put("isOn", online).put("powerSiid", 2).put("powerPiid", cat.optInt("pPiid", 1)).put("updatedAt", syncTs)
            if (cat.has("vSiid")) dev.put("valueSiid", cat.optInt("vSiid"))
            if (cat.has("vPiid")) dev.put("valuePiid", cat.optInt("vPiid"))
            // Brightness, curtain position and the initial temperature are fixed defaults. Only
            // air-conditioner temperature is read back below.
            if (c == "light") dev.put("brightness", 80)
            if (c == "air_conditioner") dev.put("temperature", 25)
            if (c == "curtain") dev.put("curtainPosition", if (online) 100 else 0)
            mappedDevices.add(dev)
        }
        // 批量读取设备属性
        val valReqs = JSONArray()
        // Property reads are limited to online devices that are not blt. ones.
        for (dev in mappedDevices) {
            val d = dev.optString("did")
            if (!dev.optBoolean("online") || d.startsWith("blt.")) continue
            // The limit is checked before a device's entries are added. Each device adds 2 or 3
            // entries, so the array can reach 82.
            if (valReqs.length() >= 80) continue
            // Both piid 1 and piid 2 of siid 2 are read to find which one reports the power
            // boolean. Air conditioners also read piid 4 for temperature.
            valReqs.put(JSONObject().put("did", d).put("siid", 2).put("piid", 1))
            valReqs.put(JSONObject().put("did", d).put("siid", 2).put("piid", 2))
            if (dev.optString("category") == "air_conditioner") valReqs.put(JSONObject().put("did", d).put("siid", 2).put("piid", 4))
        }
        if (valReqs.length() > 0) {
            val valBody = JSONObject().put("params", valReqs).put("datasource", 1)
            // A failed read leaves the default values from the mapping step.
            val (valResp, _) = mihomePostWithAuthRetrySync(context, accountId, cred, "/app/v2/miotspec/prop/get", valBody)
            valResp?.optJSONArray("result")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    // A failed property is skipped on its own; the other results are still
                    // applied.
                    if (item.optInt("code", -1) != 0) continue
                    val did = item.optString("did"); val siid = item.optInt("siid"); val piid = item.optInt("piid")
                    // Each result item is matched to its device by a linear scan.
                    val dev = mappedDevices.firstOrNull { it.optString("did") == did } ?: continue
                    val value = item.opt("value")
                    // Temperature is rounded and kept only within 16–32; 25.6 becomes 26. Any
                    // Boolean reading becomes the device's power property and isOn, so when both
                    // piid 1 and piid 2 return Booleans, the later item in the reply wins.
                    when { siid == 2 && piid == 4 && dev.optString("category") == "air_conditioner" && value is Number -> Math.rint(value.toDouble()).toInt().takeIf { it in 16..32 }?.also { dev.put("temperature", it) }
                        value is Boolean -> { dev.put("powerSiid", siid); dev.put("powerPiid", piid); dev.put("isOn", value) } }
                }
            }
        }
        // 构建 final devices JSONArray
        val devicesArr = JSONArray(); var onlineCount = 0
        // The online count follows the online flag, not isOn.
        for (dev in mappedDevices) { if (dev.optBoolean("online")) onlineCount++; devicesArr.put(dev) }
        // 构建快照
        val nick = cred.optString("accountNick").ifBlank { "小米米家实名账号" }
        val devId = cred.optString("deviceId").ifBlank { persistentMijiaDeviceId(context) }
        val atk = cred.optString("accessToken"); val rtk = cred.optString("refreshToken")
        // cred may have been refreshed during the calls above, so its current token and expiry are
        // what get saved.
        val exp = cred.optLong("expiresAtMs", expiresAtMs)
        // The primary home uid is stored as xiaomiUid, replacing any earlier value.
        saveCredential(context, accountId, atk, rtk, exp, devId, nick, primaryHomeUid)
        val snap = JSONObject()
            .put("ok", true).put("bound", true).put("isDemoMode", false)
            .put("accountNick", nick)
            .put("xiaomiUid", if (primaryHomeUid.isBlank()) JSONObject.NULL else primaryHomeUid)
            .put("homeName", primaryHomeName).put("totalDevices", mappedDevices.size).put("onlineDevices", onlineCount)
            .put("devices", devicesArr).put("scenes", buildDefaultScenes(primaryHomeName))
            .put("mihomeScheme", "mihome://").put("deviceId", devId).put("lastSyncedAt", syncTs)
        // The snapshot is saved and returned even if the device-list or property calls failed. It
        // may then hold fewer devices or default states.
        saveSnapshot(context, accountId, snap)
        // Auth expiry in the later calls is not reported here; only the home-list call can yield
        // true.
        return snap to false
    }

    // ── 设备控制 ──
    private fun controlDirectSync(
        context: Context,
        accountId: String,
        cred: JSONObject,
        body: JSONObject
    ): JSONObject? {
        // Works on a copy, so token changes made by retries do not alter the caller's cred.
        val localCred = JSONObject(cred.toString())
        val deviceId = localCred.optString("deviceId").ifBlank { persistentMijiaDeviceId(context) }
        // 读取本地快照（若无则先同步）
        val snap = loadSnapshot(context, accountId) ?: run {
            // Without a cached snapshot, a full sync runs first with the copy's tokens.
            val rt = localCred.optString("refreshToken"); val exp = localCred.optLong("expiresAtMs")
            val (synced, syncAuthExpired) = syncDevicesDetailedSync(context, accountId, localCred.optString("accessToken"), rt, exp, deviceId)
            // Auth expiry during this sync ends control with the auth-expired reply.
            if (syncAuthExpired) {
                return authExpiredPayload()
            }
            // 同步后重新读取最新凭证，后续控制请求使用新 token
            loadCredential(context, accountId)?.let {
                // The sync works on its own cred object and persists any refreshed token, so the
                // stored record is read back into localCred before the control requests.
                localCred.put("accessToken", it.optString("accessToken"))
                localCred.put("refreshToken", it.optString("refreshToken"))
                localCred.put("expiresAtMs", it.optLong("expiresAtMs"))
            }
            // A failed sync that was not an auth expiry yields null.
            synced ?: return null
        }
        // A snapshot without a devices array behaves like an empty list.
        val devArr = snap.optJSONArray("devices") ?: JSONArray()
        // The operation defaults to toggle when the field is absent.
        val operation = body.optString("operation", "toggle").trim()
        val sceneId = body.optString("scene_id").ifBlank { body.optString("sceneId") }.trim()
        // 场景批量
        if (operation == "run_scene" || sceneId.isNotEmpty()) {
            // Any non-empty scene id triggers scene mode, whatever operation says. With run_scene
            // and no id, no device matches a scene, yet ok is still returned.
            val sceneProps = JSONArray()
            // Offline devices and demo. or blt. devices are skipped. Each eligible device's
            // snapshot entry is updated in place, and matching property writes are queued.
            for (i in 0 until devArr.length()) {
                val dev = devArr.optJSONObject(i) ?: continue
                val did = dev.optString("did")
                if (!dev.optBoolean("online") || did.startsWith("demo.") || did.startsWith("blt.")) continue
                val cat = dev.optString("category")
                val pSiid = dev.optInt("powerSiid", 2); val pPiid = dev.optInt("powerPiid", 1)
                // Value ids default to siid 2 piid 2, but air-conditioner temperature falls back
                // to piid 4 instead.
                val vSiid = dev.optInt("valueSiid", 2); val vPiid = dev.optInt("valuePiid", 2)
                // Welcome home writes curtain position 80, while goodnight and movie write 0.
                // Movie sets light brightness to 20 through the value property only.
                when (sceneId) {
                    "scene_welcome_home" -> when (cat) {
                        "light", "air_purifier" -> { dev.put("isOn", true); sceneProps.put(JSONObject().put("did", did).put("siid", pSiid).put("piid", pPiid).put("value", true)) }
                        "curtain" -> { dev.put("isOn", true).put("curtainPosition", 80); sceneProps.put(JSONObject().put("did", did).put("siid", vSiid).put("piid", vPiid).put("value", 80)) }
                    }
                    "scene_goodnight" -> when (cat) {
                        "light" -> { dev.put("isOn", false); sceneProps.put(JSONObject().put("did", did).put("siid", pSiid).put("piid", pPiid).put("value", false)) }
                        "air_conditioner" -> { dev.put("isOn", true).put("temperature", 25); sceneProps.put(JSONObject().put("did", did).put("siid", pSiid).put("piid", pPiid).put("value", true)); sceneProps.put(JSONObject().put("did", did).put("siid", vSiid).put("piid", dev.optInt("valuePiid", 4)).put("value", 25)) }
                        "curtain" -> { dev.put("isOn", false).put("curtainPosition", 0); sceneProps.put(JSONObject().put("did", did).put("siid", vSiid).put("piid", vPiid).put("value", 0)) }
                    }
                    "scene_leave_home" -> if (cat in setOf("light", "air_conditioner", "fan")) {
                        dev.put("isOn", false); sceneProps.put(JSONObject().put("did", did).put("siid", pSiid).put("piid", pPiid).put("value", false))
                    }
                    "scene_movie" -> when (cat) {
                        "light" -> { dev.put("isOn", true).put("brightness", 20); sceneProps.put(JSONObject().put("did", did).put("siid", vSiid).put("piid", vPiid).put("value", 20)) }
                        "curtain" -> { dev.put("isOn", false).put("curtainPosition", 0); sceneProps.put(JSONObject().put("did", did).put("siid", vSiid).put("piid", vPiid).put("value", 0)) }
                    }
                }
            }
            // With no queued writes, as with an unknown scene id or no eligible devices, no
            // request is sent and success is still returned.
            if (sceneProps.length() > 0) {
                val sceneBody = JSONObject().put("params", sceneProps)
                val (sceneResp, sceneAuthExpired) = mihomePostWithAuthRetrySync(context, accountId, localCred, "/app/v2/miotspec/prop/set", sceneBody)
                // On failure the snapshot edits are not saved, so the stored snapshot keeps its
                // earlier state.
                if (sceneAuthExpired) return authExpiredPayload()
                if (sceneResp == null) return null
            }
            // The snapshot is saved only after the write succeeded or when nothing needed writing.
            saveSnapshot(context, accountId, snap)
            return JSONObject().put("ok", true).put("summary", "已执行米家智能场景").put("status", snap)
        }

        // 单设备控制
        val req = body.optString("did").trim()
        // The target is the first device whose did or display name equals the request's did field;
        // with no match the result is null.
        val cached = (0 until devArr.length()).firstNotNullOfOrNull { i ->
            val dev = devArr.optJSONObject(i) ?: return@firstNotNullOfOrNull null
            if (dev.optString("did") == req || dev.optString("name") == req) dev else null
        } ?: return null
        val did = cached.optString("did"); val name = cached.optString("name", "设备")
        val pSiid = cached.optInt("powerSiid", 2); val pPiid = cached.optInt("powerPiid", 1)
        val vSiid = cached.optInt("valueSiid", 2); val vPiid = cached.optInt("valuePiid", 2)
        // value counts only if the key exists. A non-numeric value reads as 0, which the clamps
        // below raise to each range's minimum.
        val bodyVal = if (body.has("value")) body.optInt("value", 0) else null
        // Unknown operations queue nothing, keep this default summary, and still return success
        // with the snapshot saved.
        val propList = JSONArray(); var actionResult = "已更新「$name」"
        // Clamp ranges: curtain 0–100 (default 100), brightness 1–100 (default 80), temperature
        // 16–30 (default 25). Brightness and temperature also switch power on in the same request,
        // and a curtain at 0 is recorded as off.
        when (operation) {
            "turn_on" -> { cached.put("isOn", true); propList.put(JSONObject().put("did", did).put("siid", pSiid).put("piid", pPiid).put("value", true)); actionResult = "已打开「$name」" }
            "toggle" -> { val was = cached.optBoolean("isOn"); val nxt = !was; cached.put("isOn", nxt); propList.put(JSONObject().put("did", did).put("siid", pSiid).put("piid", pPiid).put("value", nxt)); actionResult = "已${if (!was) "打开" else "关闭"}「$name」" }
            "turn_off" -> { cached.put("isOn", false); propList.put(JSONObject().put("did", did).put("siid", pSiid).put("piid", pPiid).put("value", false)); actionResult = "已关闭「$name」" }
            "set_curtain_position" -> { val po = (bodyVal ?: 100).coerceIn(0, 100); cached.put("isOn", po > 0).put("curtainPosition", po); propList.put(JSONObject().put("did", did).put("siid", vSiid).put("piid", vPiid).put("value", po)); actionResult = "已将「$name」开合度设为 $po%" }
            "set_brightness" -> { val bv = (bodyVal ?: 80).coerceIn(1, 100); cached.put("isOn", true).put("brightness", bv); propList.put(JSONObject().put("did", did).put("siid", pSiid).put("piid", pPiid).put("value", true)); propList.put(JSONObject().put("did", did).put("siid", vSiid).put("piid", vPiid).put("value", bv)); actionResult = "已将「$name」亮度调至 $bv%" }
            "set_temperature" -> { val tv = (bodyVal ?: 25).coerceIn(16, 30); cached.put("isOn", true).put("temperature", tv); propList.put(JSONObject().put("did", did).put("siid", pSiid).put("piid", pPiid).put("value", true)); propList.put(JSONObject().put("did", did).put("siid", vSiid).put("piid", cached.optInt("valuePiid", 4)).put("value", tv)); actionResult = "已将「$name」温度调至 ${tv}℃" }
        }
        if (propList.length() > 0) {
            val setBody = JSONObject().put("params", propList)
            val (setResp, setAuthExpired) = mihomePostWithAuthRetrySync(context, accountId, localCred, "/app/v2/miotspec/prop/set", setBody)
            if (setAuthExpired) return authExpiredPayload()
            // Only the first result's code is checked. A missing result array reads as 0
            // (success), and a null response as -1.
            val setCode = setResp?.optJSONArray("result")?.optJSONObject(0)?.optInt("code", 0) ?: -1
            // A failed power operation is retried once with the other power piid (1 and 2 swap),
            // using the on/off value already set in cached.
            if (setCode != 0 && operation in setOf("turn_on", "turn_off", "toggle")) {
                // 试切换 powerPiid
                val altPiid = if (pPiid == 1) 2 else 1
                val altBody = JSONObject().put("params", JSONArray().put(JSONObject().put("did", did).put("siid", pSiid).put("piid", altPiid).put("value", cached.optBoolean("isOn"))))
                val (altResp, altAuth) = mihomePostWithAuthRetrySync(context, accountId, localCred, "/app/v2/miotspec/prop/set", altBody)
                if (altAuth) return authExpiredPayload()
                val altCode = altResp?.optJSONArray("result")?.optJSONObject(0)?.optInt("code", -1) ?: -1
                // On success the working piid is remembered in the snapshot for later controls.
                if (altCode == 0) { cached.put("powerPiid", altPiid) }
                else {
                    // Both responses null means both requests failed outright. That is reported as
                    // null so the caller can fall back.
                    if (setResp == null && altResp == null) return null
                    val unsupportedCodes = setOf(-704042011, -704220043, -704030013, -704040002, -704040003)
                    val errMsg = when {
                        // The message is chosen in order: offline device first, then a known
                        // unsupported code from either attempt, otherwise a generic no-response
                        // text.
                        !cached.optBoolean("online", true) || !cached.optBoolean("isOnline", true) ->
                            "「$name」当前离线，请检查设备供电和网络后再试"
                        setCode in unsupportedCodes || altCode in unsupportedCodes ->
                            "「$name」暂不支持远程一键开关，请前往米家 App 操作"
                        else ->
                            "「$name」暂未响应，请确认设备在线后重试"
                    }
                    // Failed controls return before saving, so the isOn and value changes made
                    // above stay out of the stored snapshot.
                    return JSONObject().put("ok", false).put("error", errMsg).put("message", errMsg).put("summary", errMsg)
                }
            } else if (setResp == null) {
                // A failed non-power operation with no response yields null. A response with a
                // non-zero code yields the unsupported-adjustment message below.
                return null
            } else if (setCode != 0) {
                val errMsg = "「$name」暂不支持该项远程调节，请前往米家 App 操作"
                return JSONObject().put("ok", false).put("error", errMsg).put("message", errMsg).put("summary", errMsg)
            }
        }
        // 持久化更新后的快照
        saveSnapshot(context, accountId, snap)
        // The reply carries both the updated device and the whole snapshot.
        return JSONObject().put("ok", true).put("summary", actionResult).put("device", cached).put("status", snap)
    }

    /** 各 path 的远程 fallback 处理 */
    fun handleBackendFallbackSync(
        context: Context,
        accountId: String,
        cleanPath: String,
        rawUrl: String,
        bodyObj: JSONObject?,
        backendJson: JSONObject?
    ): JSONObject? {
        // A null request body is treated as empty, so the option lookups below need no null
        // checks.
        val requestBody = bodyObj ?: JSONObject()
        // Each branch either returns directly or falls through to return the backend reply
        // unchanged. Paths not listed are passed through untouched.
        when {
            cleanPath == "/v1/little-world/mijia/unbind" -> {
                // Unbinding clears local credentials and snapshots, plus the store's own local
                // data, whatever the backend said.
                clearAccount(context, accountId)
                AndroidMijiaSmartHomeStore.shared.clearAccountLocalData(context, accountId)
                // Without a backend reply, an unbound status with empty device and scene lists is
                // returned.
                if (backendJson == null) return JSONObject()
                    .put("ok", true).put("bound", false).put("devices", JSONArray()).put("scenes", JSONArray())
                return backendJson
            }
            cleanPath == "/v1/little-world/mijia/oauth/callback" -> {
                val isDemoMode = requestBody.optBoolean("enable_demo_mode", requestBody.optBoolean("enableDemoMode", false))
                // Demo mode, or a backend that already reports ok and bound, needs no local work.
                if (isDemoMode || (backendJson?.optBoolean("ok") == true && backendJson.optBoolean("bound"))) return backendJson
                // 提取 token
                var atk = requestBody.optString("access_token").ifBlank { requestBody.optString("accessToken") }.trim()
                var rtk = requestBody.optString("refresh_token").ifBlank { requestBody.optString("refreshToken") }.trim()
                // expires_at is read only in snake_case. A value of 0 makes saveCredential assume
                // two hours from now.
                var exp = requestBody.optLong("expires_at", 0L)
                var devId = requestBody.optString("device_id").ifBlank { requestBody.optString("deviceId") }.trim()
                // With no token in the body, an OAuth code is exchanged on the client. A deviceId
                // returned by the exchange replaces the one from the body.
                if (atk.isEmpty()) {
                    // 含 OAuth code，客户端直接换 token
                    val code = requestBody.optString("code").trim()
                    if (code.isNotEmpty()) {
                        val exchange = AndroidMijiaSmartHomeStore.shared.exchangeXiaomiTokenClientSideSync(code, null, devId.ifEmpty { null })
                        atk = exchange.optString("accessToken").trim(); rtk = exchange.optString("refreshToken").trim()
                        exp = exchange.optLong("expiresAtMs", 0L)
                        exchange.optString("deviceId").takeIf { it.isNotBlank() }?.let { devId = it }
                    }
                }
                // If there is still no token, the stored credential is used, keeping a deviceId
                // from the body if one was given.
                if (atk.isEmpty()) { loadCredential(context, accountId)?.let { atk = it.optString("accessToken"); rtk = it.optString("refreshToken"); exp = it.optLong("expiresAtMs"); devId = devId.ifEmpty { it.optString("deviceId") } } }
                // With no token from any source, the backend reply is returned as it is.
                if (atk.isEmpty()) return backendJson
                val resolvedDeviceId = devId.ifEmpty { persistentMijiaDeviceId(context) }
                // The credential is saved before syncing, so it survives a failed sync. A failed
                // sync falls through to returning the backend reply.
                saveCredential(context, accountId, atk, rtk, exp, resolvedDeviceId)
                syncDevicesSync(context, accountId, atk, rtk, exp, resolvedDeviceId)?.let { return it }
            }
            cleanPath == "/v1/little-world/mijia/status" -> {
                // A forced refresh is detected by substring matching on the raw URL.
                val forceRefresh = rawUrl.contains("refresh=1") || rawUrl.contains("refresh=true")
                // 后端明确返回 bound:false 时以后端为准，清理本地凭证
                val backendHasBound = backendJson != null && backendJson.optBoolean("ok", false) && backendJson.has("bound")
                // backendBound is true only when the backend replied ok and said bound explicitly.
                val backendBound = backendHasBound && backendJson!!.optBoolean("bound", false)
                // An ok reply with bound false wipes local state and returns that reply.
                if (backendHasBound && !backendBound) {
                    clearAccount(context, accountId)
                    AndroidMijiaSmartHomeStore.shared.clearAccountLocalData(context, accountId)
                    return backendJson
                }
                // Without a local credential, the backend reply is returned.
                val hasLocalCred = loadCredential(context, accountId)
                if (hasLocalCred != null) {
                    val atk = hasLocalCred.optString("accessToken")
                    val rtk = hasLocalCred.optString("refreshToken")
                    val exp = hasLocalCred.optLong("expiresAtMs")
                    val devId = hasLocalCred.optString("deviceId")
                    // When the backend confirms binding, a local sync runs only on a forced
                    // refresh. Otherwise, or when that sync fails, the backend reply is returned.
                    if (forceRefresh && backendBound) {
                        syncDevicesDetailedSync(context, accountId, atk, rtk, exp, devId).first?.let { synced ->
                            backendJson?.optString("authorizeUrl")?.takeIf { it.isNotBlank() }?.let { synced.put("authorizeUrl", it) }
                            return synced
                        }
                    } else if (!backendHasBound) {
                        // When the backend gave no binding info (no reply, not ok, or no bound
                        // field), a forced refresh syncs first and reports auth expiry if the sync
                        // hit it.
                        if (forceRefresh) {
                            val (synced, syncAuthExpired) = syncDevicesDetailedSync(context, accountId, atk, rtk, exp, devId)
                            if (synced != null) {
                                backendJson?.optString("authorizeUrl")?.takeIf { it.isNotBlank() }?.let { synced.put("authorizeUrl", it) }
                                return synced
                            }
                            if (syncAuthExpired) return authExpiredPayload()
                        }
                        // Next the cached snapshot is served, with the backend's authorizeUrl
                        // copied in when present.
                        loadSnapshot(context, accountId)?.let { cachedSnap ->
                            backendJson?.optString("authorizeUrl")?.takeIf { it.isNotBlank() }?.let { cachedSnap.put("authorizeUrl", it) }
                            return cachedSnap
                        }
                        // With no snapshot and no forced refresh, a sync is tried now. A forced
                        // refresh already tried one above, so it is not repeated.
                        if (!forceRefresh) {
                            val (synced, syncAuthExpired) = syncDevicesDetailedSync(context, accountId, atk, rtk, exp, devId)
                            if (synced != null) {
                                backendJson?.optString("authorizeUrl")?.takeIf { it.isNotBlank() }?.let { synced.put("authorizeUrl", it) }
                                return synced
                            }
                            if (syncAuthExpired) return authExpiredPayload()
                        }
                    }
                }
            }
            cleanPath == "/v1/little-world/mijia/control" -> {
                // 后端明确未绑定时清理本地凭证，返回后端结果
                val backendSaysNotBound = backendJson != null && (
                    (backendJson.has("bound") && !backendJson.optBoolean("bound", true)) ||
                    backendJson.optString("error") == "MIJIA_NOT_BOUND" ||
                    backendJson.optString("code") == "MIJIA_NOT_BOUND"
                )
                // Not bound: local data is cleared, and the backend reply is returned without any
                // local control.
                if (backendSaysNotBound) {
                    clearAccount(context, accountId)
                    AndroidMijiaSmartHomeStore.shared.clearAccountLocalData(context, accountId)
                } else {
                    // A successful backend control is returned directly.
                    if (backendJson != null && backendJson.optBoolean("ok")) return backendJson
                    // 后端已判定设备离线/不支持时不再本地重试
                    val backendSaysDeviceUnavailable = backendJson?.optBoolean("ok") != true &&
                        backendJson?.let {
                            val code = it.optString("code")
                            code == "MIJIA_DEVICE_UNSUPPORTED" || code == "MIJIA_DEVICE_OFFLINE"
                        } == true
                    // Local control runs only when the backend did not report the device offline
                    // or unsupported and a local credential exists. A null result falls back to
                    // the backend reply.
                    if (!backendSaysDeviceUnavailable) {
                        val hasLocalCred = loadCredential(context, accountId)
                        if (hasLocalCred != null) controlDirectSync(context, accountId, hasLocalCred, requestBody)?.let { return it }
                    }
                }
            }
            else -> {}
        }
        // Reached by paths not handled above and by every branch that did not produce its own
        // reply.
        return backendJson
    }

}
