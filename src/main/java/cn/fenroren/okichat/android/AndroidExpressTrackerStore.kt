/*
 * Keeps a per-account record of the user's bound phone number and tracked express packages, and
 * talks to a backend express-bind service to bind, unbind, check status and query packages. Reads
 * go through a memory map keyed by account scope, SharedPreferences, and for the phone also a
 * local web collection; writes update memory first and then preferences. Network work runs on one
 * single-thread executor, and results reach callers on the main looper through postToMain. Every
 * backend JSON reply flows through ingestBackendExpressPayload, which can save or clear the phone
 * binding and replace the package list. Text helpers sort chat input into bind consent, refusal,
 * unbind requests, tracking numbers, courier names or recipient phones.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object AndroidExpressTrackerStore {

    /**
     * All data lives in one preferences file; accounts are kept apart by the key names that
     * phoneKey and the related key helpers build, not by separate files.
     */
    private const val PREFS_NAME = "okichat.lifeSkill.express.v1"

    @Volatile
    var httpClientOverride: OkHttpClient? = null

    /**
     * When set to a non-blank value it becomes the only base that apiBases returns.
     */
    @Volatile
    var apiBaseUrlOverride: String? = null

    /**
     * One worker thread runs every background bind, unbind, status and query call in submission
     * order, so no two requests from this object ever overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Built only on first use, with 10 s connect and write timeouts and a 12 s read timeout; it is
     * never built if an override is in place before the first request.
     */
    private val defaultHttpClient: OkHttpClient by lazy {
        AndroidHttpClientFactory.newApiClientBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Resolved on each access, so a change to httpClientOverride takes effect on the next request
     * with nothing rebuilt.
     */
    private val client: OkHttpClient
        get() = httpClientOverride ?: defaultHttpClient

    /**
     * Trims the override and strips trailing slashes, so a value ending in "/" does not produce a
     * double slash when "$base$path" is built. Each network method loops over this list and stops
     * at the first base that yields a result.
     */
    private fun apiBases(): List<String> {
        val o = apiBaseUrlOverride?.trim()?.trimEnd('/')
        if (!o.isNullOrEmpty()) {
            return listOf(o)
        }
        return listOf("https://api.express-service.example")
    }

    /**
     * Runs the block inline when no main looper can be obtained or when it is already on the main
     * thread, and otherwise posts it to the main looper. Callers must therefore allow for the
     * block running either synchronously or later.
     */
    private fun postToMain(block: () -> Unit) {
        val main = try {
            Looper.getMainLooper()
        } catch (_: Throwable) {
            null
        } ?: run {
            block()
            return
        }
        val onMain = try {
            Looper.myLooper() === main
        } catch (_: Throwable) {
            false
        }
        if (onMain) {
            block()
        } else {
            Handler(main).post { block() }
        }
    }

    /**
     * Supplies the x-oki-device-token header value. It uses the cached token if that is still
     * valid at the current time in epoch seconds, and otherwise the renewal token. A null context
     * or any exception yields null, and requests then go out without the header.
     */
    private fun deviceTokenFor(context: Context?): String? {
        val ctx = context ?: return null
        return try {
            val persistence = AndroidDeviceAuthPersistence(ctx)
            val nowE = System.currentTimeMillis() / 1000.0
            persistence.cachedToken(nowE) ?: persistence.renewalToken()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Both maps are keyed by scopeKey and last only for the process lifetime. inMemoryPhones is a
     * fallback after preferences in savedPhoneNumber, while inMemoryPackages is read before
     * preferences in packages.
     */
    private val inMemoryPhones = ConcurrentHashMap<String, String>()
    private val inMemoryPackages = ConcurrentHashMap<String, List<AndroidExpressPackage>>()

    /** 等待用户确认绑定的开始时间（毫秒），按账号 scope 记录。 */
    private val inMemoryAwaitingConsentAtMs = ConcurrentHashMap<String, Long>()

    /**
     * Appends "__account_" to the resolved account id, so each map entry is scoped per account;
     * profileId plays no part in the scope.
     */
    private fun scopeKey(context: Context?, accountId: String? = null): String =
        AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId) + "__account_"

    /** 手机号等绑定信息按账号隔离（键名含解析后的 account）。 */
    private fun phoneKey(effAccount: String) = "phone_${effAccount}__account_"

    private fun phoneLast4Key(effAccount: String) = "phone_last4_${effAccount}__account_"

    private fun pendingCodeKey(effAccount: String) = "pending_code_${effAccount}__account_"

    private fun packagesKey(effAccount: String) = "packages_${effAccount}__account_"

    /**
     * Moves values stored under the old profile-keyed names to the account-keyed names. It does
     * nothing when there is no context, when the account is blank or "anon", or when the profile
     * id is empty or "_account_". Existing new keys win: an old value is copied only if its new
     * key is absent and the old value is non-blank, and the pending code is never copied. All four
     * old keys are then removed.
     */
    private fun migrateLegacyIfNeeded(context: Context?, effAccount: String, profileId: String) {
        val ctx = context ?: return
        if (effAccount.isBlank() || effAccount == "anon") return
        val legacy = profileId.trim()
        if (legacy.isEmpty() || legacy == "_account_") return
        val p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val oldPhone = "phone_$legacy"
        val oldPhoneLast4 = "phone_last4_$legacy"
        val oldPending = "pending_code_$legacy"
        val oldPackages = "packages_$legacy"
        // This early exit covers the common case where no old keys are left, and it writes
        // nothing.
        if (!p.contains(oldPhone) && !p.contains(oldPhoneLast4) && !p.contains(oldPending) && !p.contains(oldPackages)) {
            return
        }
        val newPhone = phoneKey(effAccount)
        val newPhoneLast4 = phoneLast4Key(effAccount)
        val newPackages = packagesKey(effAccount)
        val editor = p.edit()
        if (!p.contains(newPhone)) {
            p.getString(oldPhone, null)?.takeIf { it.isNotBlank() }?.let { editor.putString(newPhone, it) }
        }
        if (!p.contains(newPhoneLast4)) {
            p.getString(oldPhoneLast4, null)?.takeIf { it.isNotBlank() }?.let { editor.putString(newPhoneLast4, it) }
        }
        if (!p.contains(newPackages)) {
            p.getString(oldPackages, null)?.takeIf { it.isNotBlank() }?.let { editor.putString(newPackages, it) }
        }
        // The removals share the editor with the copies, so old and new keys change together when
        // apply commits.
        editor.remove(oldPhone).remove(oldPhoneLast4).remove(oldPending).remove(oldPackages).apply()
    }

    /** 读取已保存手机号的后四位（仅读本地数据）。 */
    fun savedPhoneLast4(context: Context?, profileId: String, accountId: String? = null): String? {
        // Resolves the account once and passes that id on to savedPhoneNumber.
        val eff = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, eff, profileId)
        val prefs = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Keeps only the digits of the stored last-four value. A stored value that does not reduce
        // to exactly four digits falls through to deriving them from the saved phone.
        val direct = prefs?.getString(phoneLast4Key(eff), null)?.filter { it.isDigit() }?.takeLast(4)
        if (!direct.isNullOrBlank() && direct.length == 4) return direct
        // For a saved "138****5678" the digits are "1385678", so the result is "5678"; fewer than
        // four digits gives null.
        val phone = savedPhoneNumber(context, profileId, eff) ?: return null
        val digits = phone.filter { it.isDigit() }
        if (digits.length >= 4) return digits.takeLast(4)
        return null
    }

    /**
     * Looks in preferences first, then in the memory map, then in up to five rows of the local
     * "express_phone_binding" collection. A hit in preferences refreshes the memory map, and a hit
     * in the collection is written back to both, so later calls stop at the first step. Every
     * returned value passes through maskedPhoneNumber.
     */
    fun savedPhoneNumber(context: Context?, profileId: String, accountId: String? = null): String? {
        val eff = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val scope = scopeKey(context, eff)
        migrateLegacyIfNeeded(context, eff, profileId)
        val prefs = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val direct = prefs?.getString(phoneKey(eff), null)?.takeIf { it.isNotBlank() }
        if (direct != null) {
            val masked = maskedPhoneNumber(direct)
            inMemoryPhones[scope] = masked
            return masked
        }
        inMemoryPhones[scope]?.takeIf { it.isNotBlank() }?.let { return maskedPhoneNumber(it) }
        val fromCollection = context?.let { ctx ->
            runCatching {
                // A row may carry its data under "payload" or at its top level. Only row 0 and any
                // row whose record id is "express_phone_binding_v1" are considered.
                val rows = AndroidWebLocalCollectionStore.queryRecords(ctx, "express_phone_binding", profileId, 5, eff)
                var resolved: String? = null
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    val rowKey = row.optString("recordId").ifBlank { row.optString("id") }
                    val payload = row.optJSONObject("payload") ?: row
                    if (rowKey != "express_phone_binding_v1" && i != 0) continue
                    // bound and verifiedBound default to true when missing. isNull is also true
                    // for absent keys, so a row needs at least one phone field with a non-null
                    // value. A row that fails these checks sets resolved to "", which the final
                    // takeIf turns into null.
                    if (payload.optBoolean("bound", true) && payload.optBoolean("verifiedBound", true) &&
                        (!payload.isNull("phoneNumber") || !payload.isNull("phoneLast4") || !payload.isNull("phone_last4"))
                    ) {
                        // Prefers the already masked form, then full numbers, then last-four
                        // fields. The "null" check drops the literal text that optString returns
                        // for a JSON null.
                        val text = payload.optString("maskedPhone")
                            .ifBlank { payload.optString("phoneNumber") }
                            .ifBlank { payload.optString("phone") }
                            .ifBlank { payload.optString("phoneLast4") }
                            .ifBlank { payload.optString("phone_last4") }
                            .trim()
                        if (text.isNotEmpty() && text != "null") {
                            resolved = maskedPhoneNumber(text)
                        }
                    } else {
                        resolved = ""
                    }
                    // Once the versioned record is reached its result stands and the loop ends.
                    // For rows [other, v1], row 0 is read first and then overwritten by the v1
                    // row.
                    if (rowKey == "express_phone_binding_v1") break
                }
                resolved?.takeIf { it.isNotEmpty() }
            }.getOrNull()
        }
        if (!fromCollection.isNullOrBlank()) {
            inMemoryPhones[scope] = fromCollection
            // Derives the tail from the digits of the masked value, so "138****5678" gives
            // "1385678" and then "5678". If fewer than four digits remain, only the phone key is
            // written.
            val last4 = fromCollection.filter { it.isDigit() }.takeIf { it.length >= 4 }?.takeLast(4)
            val edit = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()
                ?.putString(phoneKey(eff), fromCollection)
            if (last4 != null) {
                edit?.putString(phoneLast4Key(eff), last4)
            }
            edit?.apply()
            return fromCollection
        }
        return null
    }

    /**
     * Normalises the input before storing it, and ignores blank input. The memory map is updated
     * even without a context; preferences come next, and the web collection last when
     * syncWebCollection is true.
     */
    fun savePhoneNumber(
        context: Context?,
        profileId: String,
        phone: String,
        syncWebCollection: Boolean = true,
        accountId: String? = null,
    ) {
        val trimmed = phone.trim()
        if (trimmed.isEmpty()) return
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val accountScope = scopeKey(context, effAccount)
        val digits = trimmed.filter { it.isDigit() }
        val persistedPhone = when {
            // Masks the digit string rather than the raw text, so spaced or dashed input such as
            // "138 1234 5678" is still masked. maskedPhoneNumber masks only text that is exactly
            // 11 characters long.
            digits.length == 11 -> maskedPhoneNumber(digits)
            digits.length == 4 && !trimmed.contains("*") -> maskedPhoneNumber(digits)
            else -> maskedPhoneNumber(trimmed)
        }
        // When the input has no four-digit tail, the stored last-four key is removed so
        // savedPhoneLast4 cannot return an old value.
        val last4 = digits.takeLast(4).takeIf { it.length == 4 }
        inMemoryPhones[accountScope] = persistedPhone
        val persisted = context ?: return
        migrateLegacyIfNeeded(persisted, effAccount, profileId)
        persisted.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            putString(phoneKey(effAccount), persistedPhone)
            if (last4 != null) {
                putString(phoneLast4Key(effAccount), last4)
            } else {
                remove(phoneLast4Key(effAccount))
            }
            apply()
        }
        if (syncWebCollection) {
            syncPhoneBindingToWebCollection(context, profileId, persistedPhone, effAccount, phoneLast4 = last4)
        }
    }

    /**
     * 把手机号绑定状态写入本地集合，并同步到云端集合。
     */
    internal fun syncPhoneBindingToWebCollection(
        context: Context?,
        profileId: String,
        maskedPhone: String?,
        accountId: String? = null,
        phoneLast4: String? = null,
    ) {
        // A null or blank maskedPhone writes an unbound record with every phone field set to JSON
        // null. The same payload and fixed record id go first to the local collection and then to
        // the cloud collection, so each holds one replaceable binding row per profile.
        val ctx = context ?: return
        val eff = AndroidWebLocalCollectionStore.resolvedAccountId(ctx, accountId)
        val iso = AndroidWebLocalCollectionStore.isoNow()
        val bound = !maskedPhone.isNullOrBlank()
        // An explicit phoneLast4 wins; otherwise the tail comes from the masked phone, so
        // "138****5678" gives "5678". A value with fewer than four digits leaves phoneLast4 null.
        val last4 = last4Digits(phoneLast4) ?: last4Digits(maskedPhone)
        val payload = JSONObject()
            .put("id", "express_phone_binding_v1")
            .put("bound", bound)
            .put("verifiedBound", bound)
            .put("phoneNumber", if (bound) maskedPhone else JSONObject.NULL)
            .put("maskedPhone", if (bound) maskedPhone else JSONObject.NULL)
            .put("phoneLast4", if (bound && last4 != null) last4 else JSONObject.NULL)
            .put("updatedAt", iso)
        AndroidWebLocalCollectionStore.upsertRecord(
            context = ctx,
            collectionType = "express_phone_binding",
            profileId = profileId,
            recordId = "express_phone_binding_v1",
            payload = payload,
            accountId = eff,
            originWebViewId = "native_store",
        )
        AndroidLifeSkillCloudCollectionClient.upsert(
            context = ctx,
            collectionType = "express_phone_binding",
            profileId = profileId,
            recordId = "express_phone_binding_v1",
            payload = payload,
            accountId = eff,
        )
    }

    /**
     * Returns null unless at least four digits are present; for "13812345678" it returns "5678".
     */
    private fun last4Digits(value: String?): String? =
        value?.filter { it.isDigit() }?.takeLast(4)?.takeIf { it.length == 4 }

    /**
     * Clears only binding data and keeps the cached packages, unlike clearLocalCache. That data is
     * the memory phone, the awaiting-consent flag, and both the account-keyed and profile-keyed
     * phone entries.
     */
    internal fun clearPhoneBindingOnly(
        context: Context?,
        profileId: String,
        syncWebCollection: Boolean = true,
        accountId: String? = null,
    ) {
        val eff = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val scope = scopeKey(context, eff)
        inMemoryPhones.remove(scope)
        inMemoryAwaitingConsentAtMs.remove(scope)
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()
            ?.remove(phoneKey(eff))
            ?.remove(phoneLast4Key(eff))
            ?.remove(pendingCodeKey(eff))
            ?.remove("phone_$profileId")
            ?.remove("phone_last4_$profileId")
            ?.remove("pending_code_$profileId")
            ?.apply()
        // Passing a null phone marks the shared binding record as unbound.
        if (syncWebCollection) {
            syncPhoneBindingToWebCollection(context, profileId, null, eff)
        }
    }

    /**
     * Does what clearPhoneBindingOnly does and also drops the package list from memory and
     * preferences. By default it also publishes an unbound record to both collections.
     */
    fun clearLocalCache(context: Context?, profileId: String, syncWebCollection: Boolean = true, accountId: String? = null) {
        val eff = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val scope = scopeKey(context, eff)
        inMemoryPhones.remove(scope)
        inMemoryPackages.remove(scope)
        inMemoryAwaitingConsentAtMs.remove(scope)
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()
            ?.remove(phoneKey(eff))
            ?.remove(phoneLast4Key(eff))
            ?.remove(pendingCodeKey(eff))
            ?.remove(packagesKey(eff))
            ?.remove("phone_$profileId")
            ?.remove("phone_last4_$profileId")
            ?.remove("pending_code_$profileId")
            ?.remove("packages_$profileId")
            ?.apply()
        if (syncWebCollection) {
            syncPhoneBindingToWebCollection(context, profileId, null, eff)
        }
    }

    /**
     * 同步清空本地缓存，并在后台线程通知后端解绑。
     */
    fun clearPhoneNumber(context: Context?, profileId: String) {
        // Local state is cleared before the network call is queued, and the unbind result is
        // ignored, so the phone disappears locally even if the backend call fails.
        clearLocalCache(context, profileId)
        executor.execute {
            postExpressBindSync("unbind", context, profileId, null, null)
        }
    }

    /**
     * 在后台请求解绑，结果在**主线程**通过 [onResult] 回调。
     */
    fun unbindPhoneAsync(context: Context?, profileId: String, onResult: (Result<Unit>) -> Unit) {
        // The result is computed on the executor thread and delivered through postToMain.
        executor.execute {
            val r = unbindPhoneSync(context, profileId)
            postToMain { onResult(r) }
        }
    }

    /**
     * 后台线程调用：请求后端解绑；后端明确返回失败时**不清本地**，否则清空本地缓存并 bumpRevision。
     */
    fun unbindPhoneSync(context: Context?, profileId: String): Result<Unit> {
        // A null response, meaning every base threw, still clears local state; only an explicit
        // non-ok answer keeps it.
        val r = postExpressBindResponse(
            action = "unbind",
            context = context,
            profileId = profileId,
            phone = null,
            code = null,
            phoneLast4 = null,
            directBind = false,
        )
        // A non-2xx status also counts as not ok here. The default message is used when the
        // backend sent no error or message text.
        if (r != null && !r.ok) {
            return Result.failure(
                IllegalStateException(r.error ?: "解绑失败，请稍后重试"),
            )
        }
        clearLocalCache(context, profileId)
        // The revision bump is posted to the main thread so observers refresh there.
        postToMain { AndroidLifeSkillCoordinator.shared.bumpRevision() }
        return Result.success(Unit)
    }

    /**
     * phone holds the digits sent to the backend; when isLast4Only is true these are the same four
     * digits as phoneLast4.
     */
    data class ParsedPhoneOrLast4(
        val phone: String,
        val phoneLast4: String,
        val isLast4Only: Boolean,
        val maskedDisplay: String,
    )

    /**
     * Strips every non-digit first, so "138-1234-5678" and "1234" both pass. Exactly four digits
     * count as a tail, and 11 digits must start with 1 followed by 3 to 9. Any other count, such
     * as 10 or 12 digits, fails with a message for the user.
     */
    internal fun parsePhoneOrLast4Input(rawInput: String): Result<ParsedPhoneOrLast4> {
        val digits = rawInput.filter { it.isDigit() }
        if (digits.length == 4) {
            return Result.success(
                ParsedPhoneOrLast4(
                    phone = digits,
                    phoneLast4 = digits,
                    isLast4Only = true,
                    maskedDisplay = maskedPhoneNumber(digits),
                ),
            )
        }
        if (digits.length == 11 && digits.startsWith("1") && digits[1] in '3'..'9') {
            return Result.success(
                ParsedPhoneOrLast4(
                    phone = digits,
                    phoneLast4 = digits.takeLast(4),
                    isLast4Only = false,
                    maskedDisplay = maskedPhoneNumber(digits),
                ),
            )
        }
        return Result.failure(
            IllegalArgumentException("请输入 11 位大陆手机号码或 4 位手机尾号"),
        )
    }

    /**
     * 免验证码直连绑定（触网、后台线程调用）。
     * 成功后写入本地并 bumpRevision。
     */
    fun bindPhoneDirect(context: Context?, profileId: String, phoneOrLast4: String): Result<String> {
        // A parse failure returns before any network work.
        val parsed = parsePhoneOrLast4Input(phoneOrLast4).getOrElse { return Result.failure(it) }
        // A null reply means every base threw, and it is reported as a network failure.
        val r = postExpressBindResponse(
            action = "verify",
            context = context,
            profileId = profileId,
            phone = parsed.phone,
            code = null,
            phoneLast4 = parsed.phoneLast4,
            directBind = true,
        ) ?: return Result.failure(IllegalStateException("网络请求失败，请检查网络后重试"))
        // The HTTP-level ok and verifiedBound must both hold.
        if (!r.ok || !r.verifiedBound) {
            return Result.failure(
                IllegalArgumentException(r.error ?: "绑定失败，请核对手机号或尾号后重试"),
            )
        }
        // Prefers the backend's masked phone, then a four-character backend tail, then the locally
        // masked input. maskedPhoneNumber then normalises the choice, so a bare "5678" becomes the
        // last-four form.
        val masked = r.maskedPhone?.takeIf { it.isNotBlank() }
            ?: r.phoneLast4?.takeIf { it.length == 4 }
            ?: parsed.maskedDisplay
        val displayPhone = maskedPhoneNumber(masked)
        // Saving also syncs the web collection. Clearing the awaiting-consent flag then ends the
        // window that setAwaitingBindConsent started.
        savePhoneNumber(context, profileId, displayPhone)
        setAwaitingBindConsent(profileId, awaiting = false, context = context)
        postToMain { AndroidLifeSkillCoordinator.shared.bumpRevision() }
        return Result.success(displayPhone)
    }

    fun bindPhoneDirectAsync(
        context: Context?,
        profileId: String,
        phoneOrLast4: String,
        onResult: (Result<String>) -> Unit,
    ) {
        // Runs on the shared executor behind any queued requests and delivers the result on the
        // main thread.
        executor.execute {
            val r = bindPhoneDirect(context, profileId, phoneOrLast4)
            postToMain { onResult(r) }
        }
    }

    /**
     * ok already requires a 2xx status. maskedPhone may be derived from phoneLast4 when the
     * backend sent no phone.
     */
    private data class ExpressBindHttpResult(
        val ok: Boolean,
        val verifiedBound: Boolean,
        val maskedPhone: String?,
        val phoneLast4: String?,
        val error: String?,
    )

    /** 后台线程：向后端 express-bind 接口提交请求并解析结果，依次尝试各个 base。 */
    private fun postExpressBindResponse(
        action: String,
        context: Context?,
        profileId: String,
        phone: String?,
        code: String?,
        phoneLast4: String? = null,
        directBind: Boolean = false,
    ): ExpressBindHttpResult? {
        /**
         * Optional fields are added only when non-blank, so missing values are left out rather
         * than sent as empty strings.
         */
        val payload = JSONObject().put("profile_id", profileId)
        if (!phone.isNullOrBlank()) payload.put("phone", phone)
        if (!code.isNullOrBlank()) payload.put("code", code)
        if (!phoneLast4.isNullOrBlank()) payload.put("phone_last4", phoneLast4)
        if (directBind) payload.put("direct_bind", true)
        val deviceToken = deviceTokenFor(context)
        /**
         * Only an exception during the call or its handling moves on to the next base. An HTTP
         * error reply still parses to a non-null result and is returned. Null comes back only when
         * every base threw.
         */
        for (base in apiBases()) {
            val path = "/v1/little-world/express-bind/$action"
            val reqBuilder = Request.Builder()
                .url("$base$path")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Content-Type", "application/json")
                .header("x-oki-profile-id", profileId)
            if (!deviceToken.isNullOrBlank()) {
                reqBuilder.header("x-oki-device-token", deviceToken)
            }
            val parsed = runCatching {
                client.newCall(reqBuilder.build()).execute().use { resp ->
                    parseExpressBindResponse(context, profileId, resp)
                }
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

    private fun parseExpressBindResponse(
        context: Context?,
        profileId: String,
        resp: Response,
    ): ExpressBindHttpResult {
        // The body is read once. Blank or non-JSON text gives a null root, which leaves only the
        // HTTP status to decide ok.
        val body = resp.body.string()
        val root = body.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        val payload = root?.optJSONObject("payload") ?: root
        if (resp.isSuccessful && root != null) {
            // Ingestion happens before the result is built, so the phone binding and packages may
            // already be saved or cleared when the caller inspects the result.
            ingestBackendExpressPayload(context, profileId, root)
        }
        // ok comes from "ok", else from "verifiedBound", else from the HTTP status, and is then
        // combined with the status. A 200 with {"verifiedBound":true} gives ok true, while a 500
        // is never ok.
        val ok = when {
            payload != null && payload.has("ok") -> payload.optBoolean("ok", false)
            payload != null && payload.has("verifiedBound") -> payload.optBoolean("verifiedBound", false)
            else -> resp.isSuccessful
        }
        // When "verifiedBound" is absent it follows the parsed ok value; with no JSON payload it
        // is false.
        val verifiedBound = payload?.optBoolean("verifiedBound", ok) ?: false
        val phoneLast4 = payload?.optString("phoneLast4")?.takeIf { it.isNotBlank() && it != "null" }
            ?: payload?.optString("phone_last4")?.takeIf { it.isNotBlank() && it != "null" }
        // The phone shown comes from maskedPhone, then phone, then a masked tail built from
        // phoneLast4.
        return ExpressBindHttpResult(
            ok = resp.isSuccessful && ok,
            verifiedBound = verifiedBound,
            maskedPhone = payload?.optString("maskedPhone")?.takeIf { it.isNotBlank() && it != "null" }
                ?: payload?.optString("phone")?.takeIf { it.isNotBlank() && it != "null" }
                ?: phoneLast4?.let { maskedPhoneNumber(it) },
            phoneLast4 = phoneLast4,
            error = payload?.optString("error")?.takeIf { it.isNotBlank() && it != "null" }
                ?: payload?.optString("message")?.takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /** 后台线程调用；返回后端是否确认请求成功。 */
    internal fun postExpressBindSync(action: String, context: Context?, profileId: String, phone: String?, code: String?): Boolean {
        // True only when some base answered with a 2xx and the parsed ok is true; a null result
        // counts as false.
        return postExpressBindResponse(action, context, profileId, phone, code, null, false)?.ok == true
    }

    /** 是否处于等待用户确认绑定的状态（30 分钟内有效，超时自动清除）。 */
    fun isAwaitingBindConsent(profileId: String, context: Context? = null, accountId: String? = null): Boolean {
        // The timestamp exists only in memory per account scope, so a process restart ends any
        // wait. Expiry is checked lazily on read, not by a timer.
        val scope = scopeKey(context, accountId)
        val at = inMemoryAwaitingConsentAtMs[scope] ?: return false
        // 30 * 60 * 1000 = 1,800,000 ms. A read 1,800,001 ms after setAwaitingBindConsent removes
        // the entry and returns false, while exactly 1,800,000 ms still counts as awaiting.
        if (System.currentTimeMillis() - at > 30 * 60 * 1000L) {
            inMemoryAwaitingConsentAtMs.remove(scope)
            return false
        }
        return true
    }

    /**
     * Calling with awaiting true again restarts the window from the current time.
     */
    fun setAwaitingBindConsent(profileId: String, awaiting: Boolean, context: Context? = null, accountId: String? = null) {
        val scope = scopeKey(context, accountId)
        if (awaiting) {
            inMemoryAwaitingConsentAtMs[scope] = System.currentTimeMillis()
        } else {
            inMemoryAwaitingConsentAtMs.remove(scope)
        }
    }

    /**
     * Plain substring matching on the trimmed text, so a phrase inside a longer sentence also
     * counts.
     */
    fun isUnbindOrManageRequest(rawText: String): Boolean {
        val t = rawText.trim()
        if (t.isEmpty()) return false
        return listOf(
            "取消绑定", "解绑", "解除绑定", "换绑", "换个手机号", "更换手机号", "换手机号", "绑定管理",
        ).any { t.contains(it) }
    }

    fun isAffirmativeBindConsent(rawText: String): Boolean {
        val t = rawText.trim()
        if (t.isEmpty()) return false
        // Refusal words are checked first by substring, so "别绑" or "不要绑定" returns false even
        // though each also contains a bind word.
        if (listOf("不是", "不对", "别", "不要", "不用", "不绑", "先不", "算了", "取消").any { t.contains(it) }) {
            return false
        }
        // Whitespace and common full-width and ASCII punctuation are stripped before the
        // exact-match test, so "好的！" becomes "好的" and matches.
        val bare = t.replace(Regex("[\\s，,。！!？?～~、]"), "")
        if (bare in setOf(
                "是", "是的", "是呀", "是啊", "好", "好的", "好呀", "好啊", "可以", "行", "行的", "要", "要的",
                "绑", "绑吧", "绑定", "绑定吧", "现在绑", "现在绑定", "嗯", "嗯嗯", "同意", "没问题", "弹窗吧",
            )
        ) {
            return true
        }
        // Longer messages pass only if they contain one of these phrases.
        return listOf(
            "我要绑定", "现在绑定", "帮我弹出", "弹出绑定", "可以绑定", "要绑定", "那就绑", "好的绑",
        ).any { t.contains(it) }
    }

    /**
     * Unlike the affirmative check, this needs an exact match after stripping, so "不用了谢谢" is not a
     * refusal. Text made only of punctuation returns false.
     */
    fun isNegativeBindConsent(rawText: String): Boolean {
        val t = rawText.trim()
        val bare = t.replace(Regex("[\\s，,。！!？?～~、]"), "")
        if (bare.isEmpty()) return false
        return bare in setOf(
            "不", "不是", "不用", "不用了", "算了", "不绑", "不绑定", "不要", "不要了",
            "取消", "先不", "先不用", "暂不", "以后再说",
        )
    }

    /**
     * Tries four patterns in order and returns the first hit. The first is a known carrier prefix
     * followed by 8 to 16 letters or digits, and the second is two letters, nine digits and two
     * letters. The third is a bare run of 12 to 20 digits. The last, a run of exactly 10 digits,
     * is tried only when the text mentions a courier or lookup keyword. The digit lookarounds stop
     * an 11-digit mobile number from matching either digit pattern.
     */
    fun extractExplicitTrackingNumber(rawText: String): String? {
        val t = rawText.trim()
        if (t.isEmpty()) return null
        // Matching ignores case, and the result is uppercased, so "sf1234567890" yields
        // "SF1234567890". JDV with an optional letter comes before JD in the alternation, so the
        // longer prefix is tried first.
        val knownCodePattern = Pattern.compile(
            "\\b((?:SF|JDV[A-Z]?|JD|YT|ZTO|ZT|YD|STO|JT|EMS|DB|KY|ANE)[A-Z0-9]{8,16})\\b",
            Pattern.CASE_INSENSITIVE,
        )
        val knownCodeMatcher = knownCodePattern.matcher(t)
        if (knownCodeMatcher.find()) {
            val code = knownCodeMatcher.group(1)?.uppercase(Locale.CHINA).orEmpty()
            // A blocked code does not end the search; the later patterns still run on the same
            // text.
            if (code.isNotEmpty() && !isLegacyFakeTrackingNumber(code)) return code
        }
        val letterDigitLetterPattern = Pattern.compile("\\b([A-Z]{2}\\d{9}[A-Z]{2})\\b", Pattern.CASE_INSENSITIVE)
        val letterMatcher = letterDigitLetterPattern.matcher(t)
        if (letterMatcher.find()) {
            return letterMatcher.group(1)?.uppercase(Locale.CHINA)
        }
        val digitPattern = Pattern.compile("(?<!\\d)(\\d{12,20})(?!\\d)")
        val digitMatcher = digitPattern.matcher(t)
        if (digitMatcher.find()) {
            return digitMatcher.group(1)
        }
        if (listOf("单号", "运单", "快递", "中通", "圆通", "申通", "韵达", "极兔", "顺丰", "邮政", "查一下", "帮我查").any { t.contains(it) }) {
            val simplePattern = Pattern.compile("(?<!\\d)(\\d{10})(?!\\d)")
            val simpleMatcher = simplePattern.matcher(t)
            if (simpleMatcher.find()) {
                return simpleMatcher.group(1)
            }
        }
        return null
    }

    /**
     * The first keyword in this order wins, so text that names two couriers returns the code of
     * the earlier branch.
     */
    internal fun extractCourierTypeHint(rawText: String): String? {
        val t = rawText.trim()
        if (t.isEmpty()) return null
        return when {
            t.contains("顺丰") -> "SF"
            t.contains("京东") -> "JD"
            t.contains("中通") -> "ZTO"
            t.contains("圆通") -> "YTO"
            t.contains("韵达") -> "YD"
            t.contains("申通") -> "STO"
            t.contains("极兔") -> "JT"
            t.contains("EMS", ignoreCase = true) || t.contains("邮政") -> "EMS"
            t.contains("德邦") -> "DB"
            else -> null
        }
    }

    /** 从文本中解析收件手机号或「尾号 xxxx」。 */
    internal fun extractRecipientPhoneHint(rawText: String): Pair<String?, String?> {
        // Returns (phone, last4) for a full mobile number, (null, tail) after a tail keyword, and
        // otherwise (null, null). For example, "手机尾号是 1234" gives (null, "1234"). Full numbers are
        // searched first, so text holding both forms returns the full number and its tail.
        val t = rawText.trim()
        if (t.isEmpty()) return null to null
        val phonePattern = Pattern.compile("(?<!\\d)(1[3-9]\\d{9})(?!\\d)")
        val phoneMatcher = phonePattern.matcher(t)
        if (phoneMatcher.find()) {
            val phone = phoneMatcher.group(1)
            return phone to phone?.takeLast(4)
        }
        val lastPattern = Pattern.compile("(?:尾号|后四位|后4位|手机尾号)[是为：:\\s]*([0-9]{4})(?!\\d)")
        val lastMatcher = lastPattern.matcher(t)
        if (lastMatcher.find()) {
            return null to lastMatcher.group(1)
        }
        return null to null
    }

    /**
     * Compares against a fixed set of numbers, prefixes, contact texts and pickup codes. A match
     * makes parsePackageJson drop the package and extractExplicitTrackingNumber skip its
     * known-prefix hit. When contact and pickupCode are null, only the tracking number is checked.
     */
    private fun isLegacyFakeTrackingNumber(trackingNo: String, contact: String? = null, pickupCode: String? = null): Boolean {
        val n = trackingNo.uppercase(Locale.CHINA)
        val legacyCodes = setOf("SF1428573910", "JD9928173456", "YT8829103847")
        if (n in legacyCodes || n.startsWith("SF168902") || n.startsWith("JD009281")) return true
        if (contact != null && (contact.contains("陈师傅") || contact.contains("020-82628899"))) return true
        if (pickupCode == "6-2-4018" || pickupCode == "5-1-2048" || pickupCode == "3-2-1086") return true
        return false
    }

    /**
     * The revision is bumped on the main thread after the query even when the result is null;
     * onComplete then runs there too.
     */
    fun queryPackageFromBackendAsync(
        context: Context?,
        profileId: String,
        trackingNumber: String,
        forceRefresh: Boolean = false,
        phone: String? = null,
        type: String? = null,
        phoneLast4: String? = null,
        onComplete: ((AndroidExpressPackage?) -> Unit)? = null,
    ) {
        executor.execute {
            val result = queryPackageFromBackendSync(
                context, profileId, trackingNumber, phone, forceRefresh,
                type = type,
                phoneLast4 = phoneLast4,
            )
            postToMain {
                AndroidLifeSkillCoordinator.shared.bumpRevision()
                onComplete?.invoke(result)
            }
        }
    }

    /**
     * 后台请求 `GET …/express-bind/status?profile_id=` 同步绑定状态。
     */
    fun syncStatusFromBackend(context: Context?, profileId: String) {
        executor.execute {
            syncStatusFromBackendSync(context, profileId)
        }
    }

    internal fun syncStatusFromBackendSync(context: Context?, profileId: String): Boolean {
        // Encodes profileId for the query string and falls back to the raw text if encoding
        // throws.
        val enc = runCatching { URLEncoder.encode(profileId, "UTF-8") }.getOrDefault(profileId)
        val deviceToken = deviceTokenFor(context)
        for (base in apiBases()) {
            val reqBuilder = Request.Builder()
                .url("$base/v1/little-world/express-bind/status?profile_id=$enc")
                .get()
                .header("x-oki-profile-id", profileId)
            if (!deviceToken.isNullOrBlank()) {
                reqBuilder.header("x-oki-device-token", deviceToken)
            }
            // A non-2xx reply or a thrown request counts as failure, and the next base is tried; a
            // 2xx counts as success even with an empty body. Ingestion runs without
            // hasExplicitPhone, so a verifiedBound false reply clears the local binding.
            val ok = runCatching {
                client.newCall(reqBuilder.build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@use false
                    val body = resp.body.string()
                    if (body.isNotBlank()) {
                        ingestBackendExpressPayload(context, profileId, JSONObject(body))
                    }
                    true
                }
            }.getOrDefault(false) == true
            if (ok) return true
        }
        return false
    }

    fun queryPackageFromBackendSync(
        context: Context?,
        profileId: String,
        trackingNumber: String,
        phone: String? = null,
        forceRefresh: Boolean = false,
        type: String? = null,
        phoneLast4: String? = null,
    ): AndroidExpressPackage? {
        // The tracking number is trimmed and uppercased; blank input returns null without a
        // request.
        val cleanTn = trackingNumber.trim().uppercase(Locale.CHINA)
        if (cleanTn.isEmpty()) return null
        val payload = JSONObject()
            .put("profile_id", profileId)
            .put("tracking_number", cleanTn)
            .put("force_refresh", forceRefresh)
        // The same courier hint is sent under both "type" and "courier_code".
        type?.trim()?.takeIf { it.isNotEmpty() }?.let {
            payload.put("type", it)
            payload.put("courier_code", it)
        }
        val phoneDigits = phone?.filter { it.isDigit() }.orEmpty()
        val last4 = last4Digits(phoneLast4) ?: phoneDigits.takeLast(4).takeIf { it.length == 4 }
        // For "138 1234 5678" the body gets phone "13812345678" and phone_last4 "5678". For "5678"
        // only phone_last4 is sent, and any other non-blank text goes as the trimmed phone. An
        // explicit phoneLast4 overrides the tail taken from phone.
        if (phoneDigits.length == 11) {
            payload.put("phone", phoneDigits)
        } else if (!phone.isNullOrBlank() && phoneDigits.length != 4) {
            payload.put("phone", phone.trim())
        }
        if (last4 != null) {
            payload.put("phone_last4", last4)
        }
        // Passed to ingestion as hasExplicitPhone, so a verifiedBound false reply to a recipient
        // check does not clear the saved binding.
        val explicitRecipientVerify = !phone.isNullOrBlank() || !phoneLast4.isNullOrBlank()
        val deviceToken = deviceTokenFor(context)
        for (base in apiBases()) {
            val reqBuilder = Request.Builder()
                .url("$base/v1/little-world/express-bind/query")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Content-Type", "application/json")
                .header("x-oki-profile-id", profileId)
            if (!deviceToken.isNullOrBlank()) {
                reqBuilder.header("x-oki-device-token", deviceToken)
            }
            // A 2xx reply with no package keys makes ingestion return null, which is treated like
            // a failure, and the next base is tried.
            val parsed = runCatching {
                client.newCall(reqBuilder.build()).execute().use { resp ->
                    if (resp.isSuccessful) {
                        val body = resp.body.string()
                        if (body.isNotBlank()) {
                            ingestBackendExpressPayload(
                                context,
                                profileId,
                                JSONObject(body),
                                hasExplicitPhone = explicitRecipientVerify,
                            )
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
            }.getOrNull()
            if (parsed != null) return parsed
        }
        // When no base produced a package, falls back to a cached package with the same tracking
        // number, ignoring case; null if there is none.
        return packages(context, profileId).firstOrNull { it.trackingNumber.equals(cleanTn, ignoreCase = true) }
    }

    /** 解析后端返回的快递 JSON，更新本地手机号绑定与包裹缓存，返回当前包裹。 */
    internal fun ingestBackendExpressPayload(
        context: Context?,
        profileId: String,
        root: JSONObject,
        hasExplicitPhone: Boolean = false,
    ): AndroidExpressPackage? {
        // Accepts either a wrapper holding "payload" or the payload object itself.
        val payload = root.optJSONObject("payload") ?: root
        val hasPkg = payload.has("package")
        val hasPkgs = payload.has("packages")
        // The binding is touched only when "verifiedBound" is present; a reply without that key
        // leaves the phone as it was.
        if (payload.has("verifiedBound")) {
            if (!payload.optBoolean("verifiedBound", false)) {
                // 未绑定 / 已解绑：先只清手机号绑定；接口未返回任何包裹时再整体清空本地缓存。
                if (!hasExplicitPhone) {
                    // Clearing the binding publishes an unbound record. clearLocalCache then
                    // repeats that publish and also drops the packages.
                    clearPhoneBindingOnly(context, profileId, syncWebCollection = true)
                    if (!hasPkg && !hasPkgs) {
                        clearLocalCache(context, profileId)
                        postToMain { AndroidLifeSkillCoordinator.shared.bumpRevision() }
                        return null
                    }
                }
            } else {
                // Takes the first non-blank phone field. A tail alone, such as "5678", is stored
                // through savePhoneNumber, which masks it to the last-four form.
                val masked = payload.optString("maskedPhone").takeIf { it.isNotBlank() && it != "null" }
                    ?: payload.optString("phone").takeIf { it.isNotBlank() && it != "null" }
                    ?: payload.optString("phoneLast4").takeIf { it.isNotBlank() && it != "null" }
                    ?: payload.optString("phone_last4").takeIf { it.isNotBlank() && it != "null" }
                    ?: ""
                if (masked.isNotEmpty()) {
                    savePhoneNumber(context, profileId, masked)
                }
            }
        }
        // With no package keys it returns null and leaves the cached list unchanged.
        if (!hasPkg && !hasPkgs) return null

        // Works on a copy, so the memory list stays as it was until savePackages replaces it.
        val current = packages(context, profileId).toMutableList()
        var activePkg: AndroidExpressPackage? = null
        payload.optJSONObject("package")?.let { pkgJson ->
            parsePackageJson(pkgJson)?.let { parsed ->
                activePkg = parsed
                // A single "package" moves to the front and replaces any entry with the same
                // tracking number, ignoring case.
                current.removeAll { it.trackingNumber.equals(parsed.trackingNumber, ignoreCase = true) }
                current.add(0, parsed)
            }
        }
        payload.optJSONArray("packages")?.let { pkgsArr ->
            val newPkgs = mutableListOf<AndroidExpressPackage>()
            for (idx in 0 until pkgsArr.length()) {
                val pkgJson = pkgsArr.optJSONObject(idx) ?: continue
                val parsed = parsePackageJson(pkgJson) ?: continue
                // Duplicates within "packages" are dropped, and the first occurrence is kept.
                if (newPkgs.none { it.trackingNumber.equals(parsed.trackingNumber, ignoreCase = true) }) {
                    newPkgs.add(parsed)
                }
            }
            // The array replaces the whole list when it has entries, or when no single package
            // came with it, so an empty array alone clears the list. When both keys arrive and the
            // array is non-empty, the array becomes the stored list while activePkg stays the
            // single package. For example, package A with packages [B, C] stores [B, C] and
            // returns A.
            if (newPkgs.isNotEmpty() || !hasPkg) {
                current.clear()
                current.addAll(newPkgs)
                if (activePkg == null) {
                    activePkg = newPkgs.firstOrNull()
                }
            }
        }
        // Saves even when nothing changed, which also refreshes the memory entry.
        savePackages(context, profileId, current)
        return activePkg
    }

    /**
     * Accepts both the backend field names and the names savePackages writes, so one parser reads
     * network JSON and the stored cache. It returns null for a missing tracking number or a
     * blocked package; other missing fields get display defaults.
     */
    internal fun parsePackageJson(obj: JSONObject): AndroidExpressPackage? {
        val trackingNo = obj.optString("trackingNo").ifBlank { obj.optString("trackingNumber") }.trim()
        if (trackingNo.isEmpty()) return null
        val pickupCode = obj.optString("pickupCode").takeIf { it.isNotBlank() && it != "null" }
        val contact = obj.optString("courierContact").takeIf { it.isNotBlank() && it != "null" }
        if (isLegacyFakeTrackingNumber(trackingNo, contact, pickupCode)) return null

        val carrier = obj.optString("carrier").ifBlank { obj.optString("courierName") }.ifBlank { "快递包裹" }
        val statusBadge = obj.optString("statusBadge").ifBlank { obj.optString("status") }.ifBlank { "实时追踪中" }
        val destinationArea = obj.optString("destinationArea").ifBlank { "暂无柜点位置信息" }

        val nodesArr = obj.optJSONArray("nodes")
        val timelineArr = obj.optJSONArray("timelineEvents")
        val timelineObjArr = obj.optJSONArray("timeline")
        // Uses the first non-null array among nodes, timelineEvents and timeline even if it is
        // empty; in that case firstNode is null and the defaults apply.
        val firstNode = (nodesArr ?: timelineArr ?: timelineObjArr)?.optJSONObject(0)

        // Takes the explicit field first, then the node's timeText, then the node's time, and
        // finally a default.
        val latestTrackTime = obj.optString("latestTrackTime").ifBlank { firstNode?.optString("timeText") ?: "" }
            .ifBlank { firstNode?.optString("time") ?: "" }
            .ifBlank { "刚刚" }
        val latestTrackDetail = obj.optString("latestTrackDetail").ifBlank { firstNode?.optString("detail") ?: "" }
            .ifBlank { firstNode?.optString("status") ?: "" }
            .ifBlank { "包裹物流轨迹更新中" }

        return AndroidExpressPackage(
            trackingNumber = trackingNo,
            courierName = carrier,
            statusBadge = statusBadge,
            pickupCode = pickupCode,
            destinationArea = destinationArea,
            latestTrackTime = latestTrackTime,
            latestTrackDetail = latestTrackDetail
        )
    }

    internal fun replacePackages(context: Context?, profileId: String, list: List<AndroidExpressPackage>, accountId: String? = null) {
        savePackages(context, profileId, list, accountId)
    }

    /**
     * Memory is updated first, so without a context the list is still cached for this process.
     */
    private fun savePackages(context: Context?, profileId: String, packages: List<AndroidExpressPackage>, accountId: String? = null) {
        val eff = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val scope = scopeKey(context, eff)
        inMemoryPackages[scope] = packages
        val persisted = context ?: return
        migrateLegacyIfNeeded(persisted, eff, profileId)
        val arr = JSONArray()
        packages.forEach { pkg ->
            arr.put(
                JSONObject()
                    .put("id", pkg.id)
                    .put("trackingNumber", pkg.trackingNumber)
                    .put("courierName", pkg.courierName)
                    .put("statusBadge", pkg.statusBadge)
                    .put("pickupCode", pkg.pickupCode ?: JSONObject.NULL)
                    .put("destinationArea", pkg.destinationArea)
                    .put("latestTrackTime", pkg.latestTrackTime)
                    .put("latestTrackDetail", pkg.latestTrackDetail)
            )
        }
        // Overwrites the whole stored list; apply writes it asynchronously.
        persisted.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(packagesKey(eff), arr.toString())
            .apply()
    }

    /**
     * Text that already contains "*" or starts with the last-four label passes through unchanged,
     * so masking twice gives the same result. Masking happens only when the whole trimmed text is
     * exactly 11 or 4 digits. "13812345678" becomes "138****5678" and "5678" becomes the last-four
     * form, while "+86 13812345678" comes back unchanged.
     */
    fun maskedPhoneNumber(phone: String): String {
        val raw = phone.trim()
        if (raw.contains("*") || raw.startsWith("尾号")) return raw
        val digits = raw.filter { it.isDigit() }
        if (digits.length == 11 && raw.length == 11) {
            return "${digits.take(3)}****${digits.takeLast(4)}"
        }
        if (digits.length == 4 && raw.length == 4) {
            return "尾号 $digits"
        }
        return raw
    }

    /**
     * Memory wins over preferences. The preference path parses each entry with parsePackageJson,
     * so blocked entries are dropped, and a corrupt stored string gives an empty list. The parsed
     * list is not put into memory, so every read that misses memory parses again.
     */
    fun packages(context: Context?, profileId: String, accountId: String? = null): List<AndroidExpressPackage> {
        val eff = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val scope = scopeKey(context, eff)
        migrateLegacyIfNeeded(context, eff, profileId)
        inMemoryPackages[scope]?.let { return it }
        val json = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.getString(packagesKey(eff), null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(json)
            val list = mutableListOf<AndroidExpressPackage>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                parsePackageJson(obj)?.let { list.add(it) }
            }
            list
        }.getOrDefault(emptyList())
    }
}
