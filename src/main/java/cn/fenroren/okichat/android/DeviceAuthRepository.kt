/*
 * Runs device and account authentication against a REST backend and saves every result through a
 * DeviceAuthPersistence: device tokens, passcode login, unified contact login and registration,
 * biometric login, contact binding and account deletion. Device-token calls go through
 * requestToken and persist. Unified auth calls go through performUnifiedAuthRequestWithStatus,
 * which tries candidate hosts in order, and logins end in applyIssuedUnifiedSessionJson, which
 * stores the session. Logged-in calls use AuthenticatedHttpExecutor with this class as its token
 * provider, so they loop back into tokenForAuthenticatedRequest, where concurrent refreshes share
 * one request under refreshLock. Results arrive by callback, either synchronously on early exits
 * or on OkHttp's callback thread.
 */
package cn.fenroren.okichat.android

import java.io.IOException
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Trims the input and maps null, empty, or the literal text "null" in any case to null; e.g. "
 * NULL " gives null and " a@b " gives "a@b".
 */
internal fun sanitizedAuthContact(raw: String?): String? {
    return raw
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
}

/**
 * isNull covers both a missing key and a JSON null; other values are read with optString and
 * cleaned the same way as contacts.
 */
internal fun JSONObject.optNonBlankString(key: String): String? {
    if (isNull(key)) return null
    return sanitizedAuthContact(optString(key, ""))
}

/**
 * Dependencies can be injected: the default client copies the shared client and adds an 18-second
 * whole-call timeout, endpoint is the device-token URL, apiBase is the root of every other route,
 * nowEpochSeconds is the clock for cache expiry and the default session expiry, and
 * onAuthenticatedSessionInvalidated is the hook fired on a terminal rejection.
 */
class DeviceAuthRepository(
    private val persistence: DeviceAuthPersistence,
    private val httpClient: OkHttpClient = AuthenticatedHttpExecutor.sharedHttpClient.newBuilder()
        .callTimeout(Duration.ofSeconds(18))
        .build(),
    private val endpoint: HttpUrl = "https://api.service.example/v1/auth/device-token".toHttpUrl(),
    private val nowEpochSeconds: () -> Double = { System.currentTimeMillis() / 1_000.0 },
    private val apiBase: HttpUrl = "https://api.service.example/v1/".toHttpUrl(),
    private val onAuthenticatedSessionInvalidated: () -> Unit = {}
) : DeviceTokenProvider, AndroidRestoreActivationServing {
    // Internal result of one device-token request, before it is mapped to a DeviceAuthOutcome or
    // to a bare token.
    sealed interface TokenRequestOutcome {
        data class Success(val payload: DeviceTokenResponsePayload) : TokenRequestOutcome
        data object AccountIdRequired : TokenRequestOutcome
        data class Failure(val failure: DeviceAuthOutcome.Failure) : TokenRequestOutcome
    }

    // True while a token refresh is outstanding; it is read and written only under refreshLock,
    // together with refreshCallbacks.
    private var refreshInFlight = false
    private val refreshLock = Any()
    // Callers waiting on the current refresh; finishRefresh calls each one once with the shared
    // result and then drops it.
    private val refreshCallbacks = CopyOnWriteArrayList<(String?) -> Unit>()
    // Latch for the invalidation hook: set when the hook fires, and reset whenever a new identity
    // is stored, so each stored session can trigger the hook at most once.
    private val terminalInvalidationDelivered = AtomicBoolean(false)

    // Exchanges a passcode, with an optional account ID, for a device token. Inputs are checked,
    // the entry gate is cleared and a device ID is obtained, in that order; any failure before the
    // request completes synchronously with a coded Failure and sends nothing.
    fun loginWithPasscode(
        passcode: String,
        accountId: String?,
        deviceName: String,
        onComplete: (DeviceAuthOutcome) -> Unit
    ) {
        // A null from normalizeInviteCode means the passcode is rejected locally.
        val normalizedPasscode = normalizeInviteCode(passcode)
            ?: return onComplete(DeviceAuthOutcome.Failure("PASSCODE_INVALID"))
        // A blank account ID counts as absent; a non-blank one must normalize, or the call fails
        // with ACCOUNT_ID_INVALID.
        val requestedAccountId = accountId?.takeIf { it.isNotBlank() }
        val normalizedRequestedAccountId = requestedAccountId
            ?.let(::normalizeAccountId)
            ?: if (requestedAccountId != null) {
                return onComplete(DeviceAuthOutcome.Failure("ACCOUNT_ID_INVALID"))
            } else {
                null
            }
        // The gate is cleared before any request, so a new session stays unverified until
        // confirmLoginEntry succeeds.
        if (!persistence.setAccountEntryVerified(false)) {
            return onComplete(DeviceAuthOutcome.Failure("ACCOUNT_ENTRY_GATE_WRITE_FAILED"))
        }
        val deviceId = persistence.ensureDeviceId()
            ?: return onComplete(DeviceAuthOutcome.Failure("DEVICE_IDENTITY_UNAVAILABLE"))

        // No renewal token is sent, so the server must authenticate by the passcode alone.
        requestToken(
            DeviceTokenRequestPayload(
                deviceId,
                normalizedPasscode,
                normalizedRequestedAccountId,
                deviceName,
                null
            ),
            renewalToken = null
        ) { outcome ->
            when (outcome) {
                is TokenRequestOutcome.Success -> {
                    // The account ID in the response must normalize; otherwise nothing is stored.
                    val resolvedAccountId = normalizeAccountId(outcome.payload.accountId)
                        ?: return@requestToken onComplete(DeviceAuthOutcome.Failure("ACCOUNT_LOGIN_RESPONSE_INCOMPLETE"))
                    // The passcode is kept and explicit login is lifted only after the identity is
                    // stored; the results of those two writes are not checked.
                    if (persist(outcome.payload, resolvedAccountId)) {
                        persistence.storePasscode(normalizedPasscode)
                        persistence.setRequiresExplicitLogin(false)
                        onComplete(DeviceAuthOutcome.Success(resolvedAccountId))
                    } else {
                        onComplete(DeviceAuthOutcome.Failure("SECURE_STORE_WRITE_FAILED"))
                    }
                }
                // The server wants an account ID; the caller is expected to ask for one and call
                // again.
                TokenRequestOutcome.AccountIdRequired -> onComplete(DeviceAuthOutcome.AccountIdRequired)
                is TokenRequestOutcome.Failure -> onComplete(outcome.failure)
            }
        }
    }

    // Second step after a passcode login: asks the account bootstrap service to classify this
    // device, and marks the entry gate verified only when the reported account matches the stored
    // one.
    fun confirmLoginEntry(
        deviceName: String,
        hasExistingLocalOki: Boolean,
        onComplete: (AndroidAccountBootstrapOutcome) -> Unit
    ) {
        // With no stored account ID there is nothing to match, so no request is made.
        val expectedAccountId = persistence.accountId()
            ?: return onComplete(AndroidAccountBootstrapOutcome.Failure("ACCOUNT_ID_MISSING"))
        AndroidAccountBootstrapRepository(
            AuthenticatedHttpExecutor(this, httpClient),
            apiBase.newBuilder().addPathSegment("auth").addPathSegment("account").build()
        ).classify(deviceName, hasExistingLocalOki) { outcome ->
            val success = outcome as? AndroidAccountBootstrapOutcome.Success
                ?: return@classify onComplete(outcome)
            // A mismatch leaves the gate unverified.
            if (success.overview.accountId != expectedAccountId) {
                return@classify onComplete(AndroidAccountBootstrapOutcome.Failure("ACCOUNT_OVERVIEW_ACCOUNT_MISMATCH"))
            }
            if (!persistence.setAccountEntryVerified(true)) {
                return@classify onComplete(AndroidAccountBootstrapOutcome.Failure("ACCOUNT_ENTRY_GATE_WRITE_FAILED"))
            }
            // Restore the bound invite code only after the entry is verified
            // and no passcode is stored yet.
            val boundInviteCode = success.overview.inviteCode
            // A passcode that is already stored always wins over the bound code from the server.
            if (boundInviteCode != null && persistence.passcode() == null) {
                persistence.storePasscode(boundInviteCode)
            }
            onComplete(success)
        }
    }

    /**
     * Returns a cached token when possible; otherwise joins or starts a single
     * shared refresh whose result is delivered to every waiting caller.
     */
    override fun tokenForAuthenticatedRequest(
        forceRefresh: Boolean,
        rejectedToken: String?,
        deviceName: String,
        onComplete: (String?) -> Unit
    ) {
        // While explicit login is required, no token is served or refreshed until a login clears
        // the flag.
        if (persistence.requiresExplicitLogin()) {
            onComplete(null)
            return
        }
        // A cached token is used first; cachedToken gets the current time so that expiry is judged
        // against the injected clock.
        if (!forceRefresh) {
            persistence.cachedToken(nowEpochSeconds())?.let { cached ->
                onComplete(cached)
                return
            }
        }
        // If a caller reports a rejected token and the cache now holds a different one, another
        // caller has already refreshed, so that token is reused. Example: rejected "A", cache
        // holds "B", so "B" is returned; if the cache still holds "A", a refresh follows.
        if (rejectedToken != null) {
            val cached = persistence.cachedToken(nowEpochSeconds())
            if (cached != null && cached != rejectedToken) {
                onComplete(cached)
                return
            }
        }

        // Every caller registers its callback, but only the first sets refreshInFlight and goes
        // on. Later callers return here and get the same result through finishRefresh.
        synchronized(refreshLock) {
            refreshCallbacks += onComplete
            if (refreshInFlight) return
            refreshInFlight = true
        }

        // Every early exit from here on must call finishRefresh; otherwise queued callers hang and
        // refreshInFlight stays true.
        val deviceId = persistence.ensureDeviceId()
        if (deviceId == null) {
            finishRefresh(null)
            return
        }
        val passcode = persistence.passcode()
        val installationCredential = persistence.installationCredential()
        val renewalToken = persistence.renewalToken()
        // With no passcode, installation credential or renewal token there is nothing to
        // authenticate with, so every waiter gets null.
        if (passcode == null && installationCredential == null && renewalToken == null) {
            finishRefresh(null)
            return
        }

        // All available credentials are sent and the account ID is left out.
        requestToken(
            DeviceTokenRequestPayload(
                deviceId,
                passcode,
                null,
                deviceName,
                installationCredential
            ),
            renewalToken = renewalToken
        ) { outcome ->
            val token = when (outcome) {
                is TokenRequestOutcome.Success -> {
                    // A token is handed out only if the full identity was stored; a response that
                    // lacks the credential or the expiry yields null for every waiter.
                    outcome.payload.token?.let { newToken ->
                        if (persist(outcome.payload, outcome.payload.accountId)) newToken else null
                    }
                }
                TokenRequestOutcome.AccountIdRequired -> null
                is TokenRequestOutcome.Failure -> null
            }
            finishRefresh(token)
        }
    }

    // Reacts to a rejection code from the server. Every code clears the entry gate; only the two
    // terminal codes clear credentials, and the hook fires only when that clearing returns true.
    override fun handleAuthenticatedRejection(code: String?) {
        persistence.setAccountEntryVerified(false)
        val purgedEverything = when (sanitizeFailureCode(code)) {
            // Revoked binding: every stored credential is wiped.
            BINDING_REVOKED ->
                persistence.purgeAllCredentialsForRevocation()
            // Replaced session: explicit login is forced and a notice is left for the UI. When
            // biometric login is on, one auto prompt is queued and the in-process suppression is
            // lifted so the prompt can appear. The return value of clearSessionCredentials decides
            // whether the hook fires.
            SESSION_REPLACED -> {
                persistence.setRequiresExplicitLogin(true)
                persistence.setSessionReplacedNotice("你的账号刚刚在其他设备登录，本机已安全退出，需要时重新登录即可。")
                if (persistence.isBiometricLoginEnabled()) {
                    suppressImmediateBiometricAutoPromptInProcess = false
                    persistence.setBiometricAutoPromptPending(true)
                }
                persistence.clearWebAndBackgroundStateOnSessionEnd("account_session_replaced")
                persistence.clearSessionCredentials()
            }
            else -> false
        }
        // compareAndSet lets only one of several concurrent rejections deliver the hook.
        if (purgedEverything && terminalInvalidationDelivered.compareAndSet(false, true)) {
            onAuthenticatedSessionInvalidated()
        }
    }

    /**
     * Signs out locally for an account switch and, when a renewal token was
     * stored, also ends the session on the server.
     */
    fun logoutForAccountSwitch(): Boolean {
        // The renewal token and the biometric flag are captured before clearing, because the
        // server logout and the prompt setup below need them afterwards.
        val renewalToken = persistence.renewalToken()
        val biometricEnabled = persistence.isBiometricLoginEnabled()
        persistence.setRequiresExplicitLogin(true)
        persistence.setAccountEntryVerified(false)
        if (biometricEnabled) {
            // Suppression is set before clearing, so the first consumeBiometricAutoPromptPending
            // call in this process returns false and leaves the pending flag for a later call or a
            // later launch.
            suppressImmediateBiometricAutoPromptInProcess = true
        }
        val cleared = persistence.clearCredentialsForAccountSwitch()
        // If local clearing fails, false is returned and the server session is not touched, while
        // explicit login stays required.
        if (!cleared) return false
        if (biometricEnabled) {
            persistence.setBiometricAutoPromptPending(true)
        }
        // The server logout is fire-and-forget and is sent only after local clearing succeeded.
        if (!renewalToken.isNullOrBlank()) postServerLogout(renewalToken)
        return true
    }

    internal fun savedPasscode(): String? = persistence.passcode()

    internal fun savedUnifiedContact(): String? = sanitizedAuthContact(persistence.unifiedAccountContact())

    fun isBiometricLoginEnabled(forAccountId: String? = null): Boolean =
        persistence.isBiometricLoginEnabled(forAccountId)

    // Prefers the bound contact once cleaned; otherwise builds a label from the normalized bound
    // account ID, or returns null when neither exists.
    fun biometricBoundContactDisplay(): String? {
        val contact = persistence.biometricBoundContact()
        if (sanitizedAuthContact(contact) != null) return sanitizedAuthContact(contact)
        val accountId = normalizeAccountId(persistence.biometricBoundAccountId())
        return accountId?.let { "账号 $it" }
    }

    // Returns true at most once per pending flag. If biometrics are off, the flag is cleared. An
    // active in-process suppression is used up without touching the flag. Otherwise the flag is
    // read and then cleared.
    fun consumeBiometricAutoPromptPending(): Boolean {
        if (!persistence.isBiometricLoginEnabled()) {
            persistence.setBiometricAutoPromptPending(false)
            return false
        }
        if (suppressImmediateBiometricAutoPromptInProcess) {
            suppressImmediateBiometricAutoPromptInProcess = false
            return false
        }
        val pending = persistence.biometricAutoPromptPending()
        if (pending) {
            persistence.setBiometricAutoPromptPending(false)
        }
        return pending
    }

    fun consumeSessionReplacedNotice(): String? = persistence.consumeSessionReplacedNotice()

    fun resetImmediateBiometricPromptSuppressionOnAppResume() {
        suppressImmediateBiometricAutoPromptInProcess = false
    }

    // Clears the login token first and then every biometric setting; none of the return values are
    // checked.
    fun disableBiometricLogin() {
        persistence.clearBiometricLoginToken()
        persistence.setBiometricLoginEnabled(false)
        persistence.setBiometricBoundContact(null)
        persistence.setBiometricBoundAccountId(null)
        persistence.setBiometricAutoPromptPending(false)
    }

    // Overload with a two-argument callback that drops the code ID.
    fun sendVerificationCode(contact: String, scene: String, onComplete: (Boolean, String?) -> Unit) {
        sendVerificationCode(contact, scene) { ok, _, msg -> onComplete(ok, msg) }
    }

    // Requests a verification code for a phone number or email address; the callback gets success,
    // the code ID from the server and a message for the user.
    fun sendVerificationCode(contact: String, scene: String, onComplete: (Boolean, String?, String) -> Unit) {
        val trimmedContact = contact.trim()
        if (trimmedContact.isEmpty()) {
            onComplete(false, null, "请输入手机号码或电子邮箱。")
            return
        }
        val payload = JSONObject().put("identifier", trimmedContact).put("scene", scene)
        performUnifiedAuthRequestWithStatus("send-code", payload) { json, code, error ->
            if (json == null) {
                onComplete(false, null, error ?: "网络连接异常，请检查网络后重试。")
                return@performUnifiedAuthRequestWithStatus
            }
            val serverInfo = runCatching { JSONObject(json) }.getOrNull()
            if (serverInfo == null) {
                onComplete(false, null, formatUnifiedAuthFailureMessage("服务器响应格式异常，请稍后重试。", code, null, null, scene = "send_code"))
            } else if ((code !in 200..299 && code != 0) || !serverInfo.optBoolean("ok", false)) {
                onComplete(
                    false,
                    null,
                    formatUnifiedAuthFailureMessage(
                        "验证码发送失败，请稍后重试。",
                        code,
                        extractUnifiedAuthErrorCode(serverInfo),
                        serverInfo.optNonBlankString("message"),
                        scene = "send_code"
                    )
                )
            } else {
                // On success the code ID from the server is passed on, so later register or login
                // calls can echo it.
                onComplete(true, serverInfo.optNonBlankString("code_id"), serverInfo.optNonBlankString("message") ?: "验证码已发送，请查收。")
            }
        }
    }

    // Registers a new account with a contact and a verification code, then stores the issued
    // session as a login does. Optional fields are sent only when non-blank after trimming, and
    // the account ID is upper-cased with Locale.ROOT.
    fun registerUnifiedAccount(
        contact: String, code: String, password: String?, displayName: String? = null, inviteCode: String? = null,
        accountId: String? = null, deviceName: String, codeId: String? = null, onComplete: (UnifiedAuthSessionOutcome) -> Unit
    ) {
        val deviceId = persistence.ensureDeviceId() ?: run {
            onComplete(UnifiedAuthSessionOutcome.Failure("设备标识初始化失败，请重试。"))
            return
        }
        executeUnifiedSessionRequest(
            "register",
            JSONObject().put("identifier", contact.trim()).put("code", code.trim()).put("device_id", deviceId)
                .put("device_name", deviceName).put("source", "android").apply {
                    password?.trim()?.takeIf { it.isNotEmpty() }?.let { put("password", it) }
                    displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { put("display_name", it) }
                    inviteCode?.trim()?.takeIf { it.isNotEmpty() }?.let { put("invite_code", it) }
                    accountId?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }?.let { put("account_id", it) }
                    codeId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("code_id", it) }
                },
            fallbackContact = contact,
            onComplete = onComplete
        )
    }

    // Logs in by contact with a code or password, as chosen by mode. The has_local_oki field tells
    // the server whether this device already holds data for the matching local account.
    fun loginWithUnifiedAccount(
        contact: String, mode: String, code: String?, password: String?, deviceName: String,
        hasLocalOkiForAccount: (String?) -> Boolean, codeId: String? = null,
        onComplete: (UnifiedAuthSessionOutcome) -> Unit
    ) {
        val deviceId = persistence.ensureDeviceId() ?: run {
            onComplete(UnifiedAuthSessionOutcome.Failure("设备标识初始化失败，请重试。"))
            return
        }
        // The normalized contact is the key into the saved contact-to-account map.
        val accountKey = evaluateUnifiedContact(contact).normalized
        val mappedAccountId = persistence.mappedAccountId(accountKey)
        val fallbackAccountId = if (persistence.unifiedAccountContact()?.let { evaluateUnifiedContact(it).normalized } == accountKey) {
            persistence.accountId()
        } else null
        // The map wins; otherwise the stored account is used only when the saved unified contact
        // normalizes to the same key. Example: an unmapped contact equal to the saved one gives
        // the stored account ID; any other contact gives null to hasLocalOkiForAccount.
        val authoritativeLocalAccountId = mappedAccountId ?: fallbackAccountId
        val hasLocalOki = hasLocalOkiForAccount(authoritativeLocalAccountId)
        val payload = JSONObject().put("identifier", contact.trim()).put("mode", mode).put("device_id", deviceId)
            .put("device_name", deviceName).put("has_local_oki", hasLocalOki).put("source", "android")
        code?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("code", it) }
        password?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("password", it) }
        codeId?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("code_id", it) }
        executeUnifiedSessionRequest("login", payload, fallbackContact = contact, onComplete = onComplete)
    }

    // Logs in with the stored biometric token. A missing token or a disabled setting disables
    // biometric login entirely before failing, so the UI stops offering it.
    fun loginWithBiometricToken(
        deviceName: String,
        hasLocalOkiForAccount: (String?) -> Boolean,
        onComplete: (UnifiedAuthSessionOutcome) -> Unit
    ) {
        val token = persistence.biometricLoginToken()
        if (!persistence.isBiometricLoginEnabled() || token.isNullOrBlank()) {
            disableBiometricLogin()
            onComplete(UnifiedAuthSessionOutcome.Failure("本机尚未绑定指纹/面容快捷登录，请使用账号密码登录。"))
            return
        }
        val deviceId = persistence.ensureDeviceId() ?: run {
            onComplete(UnifiedAuthSessionOutcome.Failure("设备标识初始化失败，请重试。"))
            return
        }
        // The bound account is preferred over the current one for the local-data check.
        val hasLocalOki = hasLocalOkiForAccount(persistence.biometricBoundAccountId() ?: persistence.accountId())
        val payload = JSONObject()
            .put("mode", "biometric")
            .put("biometric_token", token)
            .put("device_id", deviceId)
            .put("device_name", deviceName)
            .put("has_local_oki", hasLocalOki)
            .put("source", "android")
        // An empty fallback contact cleans to null, so no contact-to-account mapping is saved from
        // a biometric login without a bound contact.
        executeUnifiedSessionRequest("login", payload, fallbackContact = sanitizedAuthContact(persistence.biometricBoundContact()).orEmpty(), onComplete = onComplete)
    }

    // Turns on biometric login after local verification on the device. Token sources are tried in
    // order: the candidate token if its account is the current one, then the stored login token if
    // it is bound to the current account, then a fresh token from the server.
    fun enableBiometricLoginAfterLocalVerification(displayName: String, deviceName: String, onComplete: (Boolean, String?) -> Unit) {
        val accountId = persistence.accountId()
        val contact = sanitizedAuthContact(persistence.unifiedAccountContact())
        val candidateAccountId = persistence.biometricCandidateAccountId()
        val normalizedAccountId = normalizeAccountId(accountId)
        // Example: candidate account A and current account A give the candidate token; candidate B
        // with current A and bound A gives the existing login token.
        val candidateToken = if (candidateAccountId != null && candidateAccountId == normalizedAccountId) {
            persistence.biometricCandidateToken()
        } else null
        val directToken = if (candidateToken.isNullOrBlank() && persistence.biometricBoundAccountId() == normalizedAccountId) {
            persistence.biometricLoginToken()
        } else candidateToken
        if (!directToken.isNullOrBlank()) {
            finishEnableBiometric(directToken, accountId, contact, displayName, onComplete)
            return
        }
        // No stored token for this account: fetch one through the authenticated session.
        fetchBiometricTokenForAuthenticatedSession(deviceName) token@{ fetchedToken, fetchedAccountId, fetchedContact ->
            if (fetchedToken.isNullOrBlank()) {
                onComplete(false, "快捷登录凭证签发失败，请检查网络后重试。")
                return@token
            }
            // Values returned by the server override the local account and contact; blank ones
            // fall back to the local ones.
            val resolvedAccountId = fetchedAccountId?.takeIf { it.isNotBlank() } ?: accountId
            val resolvedContact = sanitizedAuthContact(fetchedContact) ?: contact
            finishEnableBiometric(fetchedToken, resolvedAccountId, resolvedContact, displayName, onComplete)
        }
    }

    // Only the login-token write is checked. On success the same token also becomes the candidate,
    // and the bound and candidate accounts are updated only when the account ID normalizes.
    private fun finishEnableBiometric(
        token: String,
        accountId: String?,
        contact: String?,
        displayName: String,
        onComplete: (Boolean, String?) -> Unit
    ) {
        if (!persistence.storeBiometricLoginToken(token)) {
            onComplete(false, "无法写入安全存储，请重试。")
            return
        }
        persistence.storeBiometricCandidateToken(token)
        persistence.setBiometricLoginEnabled(true)
        persistence.setBiometricAutoPromptPending(false)
        normalizeAccountId(accountId)?.let { verifiedAccountId ->
            persistence.setBiometricBoundAccountId(verifiedAccountId)
            persistence.setBiometricCandidateAccountId(verifiedAccountId)
        }
        persistence.setBiometricBoundContact(sanitizedAuthContact(contact))
        onComplete(true, "已开启${displayName}快捷登录")
    }

    /**
     * Requests a biometric login token through the current authenticated
     * session, moving on to the next candidate endpoint on server or transport
     * failure.
     */
    private fun fetchBiometricTokenForAuthenticatedSession(
        deviceName: String,
        onComplete: (String?, String?, String?) -> Unit
    ) {
        val payload = JSONObject()
        // The device ID is sent only when available and non-blank; without it the request still
        // goes out with an empty body.
        persistence.ensureDeviceId()?.takeIf(String::isNotBlank)?.let { payload.put("device_id", it) }
        val executor = AuthenticatedHttpExecutor(this, httpClient)
        val endpoints = unifiedAuthCandidateEndpoints("biometric-token")

        // Steps through the candidate endpoints. Each branch either moves to the next index or
        // completes, so onComplete runs once per attempt chain.
        fun attemptMethod(index: Int) {
            if (index >= endpoints.size) {
                onComplete(null, null, null)
                return
            }
            val url = endpoints[index]
            val request = Request.Builder().url(url)
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 16; exampleapp) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0 Mobile Safari/537.36")
                .build()
            executor.execute(request, deviceName) { outcome ->
                when (outcome) {
                    is AuthenticatedHttpOutcome.Response -> {
                        val code = outcome.value.code
                        // A 5xx moves on only if another endpoint remains; on the last endpoint it
                        // is judged like any other response.
                        if (code >= 500 && index + 1 < endpoints.size) {
                            attemptMethod(index + 1)
                            return@execute
                        }
                        val json = runCatching {
                            JSONObject(String(outcome.value.body, Charsets.UTF_8))
                        }.getOrNull()
                        val token = json?.optNonBlankString("biometric_login_token")
                        // Every failure reports three nulls, so callers cannot tell a refusal from
                        // a parse problem.
                        if (json == null || !json.optBoolean("ok") || token == null) {
                            onComplete(null, null, null)
                            return@execute
                        }
                        val accountId = normalizeAccountId(json.optNonBlankString("account_id"))
                        val userEnvelope = json.optJSONObject("user")
                        // The masked phone number wins over the masked email.
                        val contact = userEnvelope?.optNonBlankString("phone_masked")
                            ?: userEnvelope?.optNonBlankString("email_masked")
                        onComplete(token, accountId, contact)
                    }
                    is AuthenticatedHttpOutcome.TransportFailure -> {
                        if (index + 1 < endpoints.size) {
                            attemptMethod(index + 1)
                        } else {
                            onComplete(null, null, null)
                        }
                    }
                    // Without a device identity, further endpoints would not help, so this ends
                    // the chain.
                    AuthenticatedHttpOutcome.MissingDeviceIdentity -> onComplete(null, null, null)
                }
            }
        }
        attemptMethod(0)
    }

    // Binds a verified contact to the logged-in account through the authenticated executor, with
    // the same endpoint fallback as the biometric token fetch, then records the contact locally on
    // success.
    fun bindContactToCurrentAccount(
        contact: String,
        code: String,
        password: String?,
        deviceName: String,
        codeId: String? = null,
        onComplete: (Boolean, String?) -> Unit
    ) {
        val payload = JSONObject().put("identifier", contact.trim()).put("code", code.trim()).put("source", "android")
        // The current account ID is sent only when one is stored and non-blank.
        persistence.accountId()?.takeIf { it.isNotBlank() }?.let { payload.put("account_id", it) }
        password?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("password", it) }
        codeId?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("code_id", it) }
        val executor = AuthenticatedHttpExecutor(this, httpClient)
        val endpoints = unifiedAuthCandidateEndpoints("bind-contact")

        fun attemptMethod(index: Int) {
            if (index >= endpoints.size) {
                onComplete(false, "请求失败，请确认当前已登录后重试。")
                return
            }
            val url = endpoints[index]
            val req = Request.Builder().url(url).post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json").header("Content-Type", "application/json")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 16; exampleapp) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0 Mobile Safari/537.36").build()
            executor.execute(req, deviceName) { outcome ->
                when (outcome) {
                    is AuthenticatedHttpOutcome.Response -> {
                        val statusCode = outcome.value.code
                        if (statusCode >= 500 && index + 1 < endpoints.size) {
                            attemptMethod(index + 1)
                            return@execute
                        }
                        val serverInfo = runCatching { JSONObject(String(outcome.value.body, Charsets.UTF_8)) }.getOrNull()
                        if (serverInfo == null) onComplete(false, "服务器响应异常，请稍后重试。")
                        else {
                            val ok = serverInfo.optBoolean("ok", false)
                            // The server's message wins; otherwise a default is chosen by ok.
                            val msg = serverInfo.optNonBlankString("message") ?: if (ok) "已成功升级为正式账号！" else "绑定失败，请核对验证码后重试。"
                            if (ok) {
                                // The contact stored locally is the masked one from the server, or
                                // the cleaned raw input when the server gives none.
                                val maskedContact = serverInfo.optJSONObject("user")
                                    ?.let { user -> user.optNonBlankString("phone_masked") ?: user.optNonBlankString("email_masked") }
                                    ?: sanitizedAuthContact(contact)
                                persistence.setUnifiedAccountContact(maskedContact)
                                // The map key is the normalized raw contact, not the masked one,
                                // so a later login with the same input finds this account.
                                persistence.accountId()?.let { accountId ->
                                    persistence.saveContactAccountMapping(evaluateUnifiedContact(contact).normalized, accountId)
                                }
                                // The biometric bound contact follows the new contact only while
                                // biometric login is enabled.
                                if (persistence.isBiometricLoginEnabled()) {
                                    persistence.setBiometricBoundContact(maskedContact)
                                }
                            }
                            onComplete(ok, msg)
                        }
                    }
                    is AuthenticatedHttpOutcome.TransportFailure -> {
                        if (index + 1 < endpoints.size) attemptMethod(index + 1)
                        else onComplete(false, "请求失败，请确认当前已登录后重试。")
                    }
                    AuthenticatedHttpOutcome.MissingDeviceIdentity -> {
                        onComplete(false, "请求失败，请确认当前已登录后重试。")
                    }
                }
            }
        }
        attemptMethod(0)
    }

    // Fetches the current user and stores its masked contact. Every failure path returns the
    // stored contact instead, so the callback always gets the best known value.
    fun refreshUnifiedAccountContact(deviceName: String, onComplete: (String?) -> Unit) {
        val executor = AuthenticatedHttpExecutor(this, httpClient)
        val endpoints = unifiedAuthCandidateEndpoints("me")
        fun attemptMethod(index: Int) {
            if (index >= endpoints.size) {
                onComplete(sanitizedAuthContact(persistence.unifiedAccountContact()))
                return
            }
            val req = Request.Builder().url(endpoints[index]).get()
                .header("Accept", "application/json")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 16; exampleapp) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0 Mobile Safari/537.36").build()
            executor.execute(req, deviceName) { outcome ->
                when (outcome) {
                    is AuthenticatedHttpOutcome.Response -> {
                        val statusCode = outcome.value.code
                        if (statusCode >= 500 && index + 1 < endpoints.size) {
                            attemptMethod(index + 1)
                            return@execute
                        }
                        // A non-2xx status, or an unparseable body, counts as no data.
                        val payload = if (!outcome.value.isSuccessful) null else runCatching { JSONObject(String(outcome.value.body, Charsets.UTF_8)) }.getOrNull()
                        val user = payload?.optJSONObject("user")
                        if (user == null) {
                            onComplete(sanitizedAuthContact(persistence.unifiedAccountContact()))
                        } else {
                            val contact = user.optNonBlankString("phone_masked") ?: user.optNonBlankString("email_masked")
                            // A user object with neither masked field passes null to
                            // setUnifiedAccountContact and returns null.
                            persistence.setUnifiedAccountContact(contact)
                            onComplete(contact)
                        }
                    }
                    is AuthenticatedHttpOutcome.TransportFailure -> {
                        if (index + 1 < endpoints.size) attemptMethod(index + 1)
                        else onComplete(sanitizedAuthContact(persistence.unifiedAccountContact()))
                    }
                    AuthenticatedHttpOutcome.MissingDeviceIdentity -> {
                        onComplete(sanitizedAuthContact(persistence.unifiedAccountContact()))
                    }
                }
            }
        }
        attemptMethod(0)
    }

    // Posts a report through the candidate-host path, which adds no device token header; null IDs
    // are sent as empty strings.
    fun submitComplianceReport(
        profileId: String?, conversationId: String?, messageId: String?, category: String,
        detail: String, contextSnapshot: String, onComplete: (Boolean, String?) -> Unit
    ) {
        val payload = JSONObject().put("profile_id", profileId ?: "").put("conversation_id", conversationId ?: "")
            .put("message_id", messageId ?: "").put("category", category)
            .put("detail", detail).put("context_snapshot", contextSnapshot)
        performUnifiedAuthRequestWithStatus("compliance/report", payload) { json, code, error ->
            if (json == null) {
                onComplete(false, error ?: "网络连接异常，请检查网络后重试。")
                return@performUnifiedAuthRequestWithStatus
            }
            val serverInfo = runCatching { JSONObject(json) }.getOrNull()
            if (serverInfo == null) {
                onComplete(false, formatUnifiedAuthFailureMessage("提交反馈失败，请稍后重试。", code, null, null))
            } else if ((code in 200..299 || code == 0) && serverInfo.optBoolean("ok", false)) {
                onComplete(true, serverInfo.optNonBlankString("message") ?: "已收到举报，将在 24 小时内核查处置")
            } else {
                onComplete(
                    false,
                    formatUnifiedAuthFailureMessage(
                        "提交反馈失败，请稍后重试。",
                        code,
                        extractUnifiedAuthErrorCode(serverInfo),
                        serverInfo.optNonBlankString("message")
                    )
                )
            }
        }
    }

    // Handles two shapes: an error object with a code field, or error as a plain string. Example:
    // {"error":{"code":"rate_limited"}} and {"error":"rate_limited"} both give rate_limited.
    private fun extractUnifiedAuthErrorCode(json: JSONObject): String? {
        val errorObject = json.optJSONObject("error") ?: return json.optNonBlankString("error")
        return errorObject.optNonBlankString("code")
    }

    // Decides whether to try the next host: 404, 408 and any 5xx retry, and so does a 2xx whose
    // body is not a JSON object. Example: 200 with an HTML page retries; 401 with any body does
    // not.
    internal fun shouldRetryUnifiedAuthCandidate(statusCode: Int, body: String): Boolean {
        if (statusCode == 404 || statusCode == 408 || statusCode >= 500) return true
        return statusCode in 200..299 && runCatching { JSONObject(body) }.getOrNull() == null
    }

    // Chooses the message for the user. Rate limiting (HTTP 429 or code rate_limited) uses the
    // server's message unless it starts with "HTTP ", and otherwise a rate-limit text that depends
    // on scene. In all other cases a non-blank server message wins, then fixed texts for 404 and
    // 5xx, then fallback.
    private fun formatUnifiedAuthFailureMessage(
        fallback: String,
        code: Int,
        serverCode: String?,
        serverMessage: String?,
        scene: String? = null
    ): String {
        if (code == 429 || serverCode == "rate_limited") {
            return serverMessage?.takeIf { it.isNotBlank() && !it.startsWith("HTTP ", ignoreCase = true) }
                ?: if (scene == "send_code") "验证码发送过于频繁，请稍后再试。" else "操作过于频繁，请稍后再试。"
        }
        return serverMessage?.takeIf { it.isNotBlank() } ?: when {
            code == 404 -> "服务路由暂未就绪，请稍后重试。"
            code >= 500 -> "服务暂时繁忙，请稍后重试。"
            else -> fallback
        }
    }

    private fun unifiedAuthCandidateEndpoints(path: String): List<HttpUrl> {
        // The production host also gets a fallback relay with the same auth path.
        val primary = apiBase.newBuilder().addPathSegment("auth").addPathSegments(path).build()
        // Only the production base gets a second host; any other apiBase yields a single
        // candidate. addPathSegments splits on slashes, so "compliance/report" becomes two
        // segments.
        if (apiBase.host != "api.service.example") return listOf(primary)
        val fallback = "https://api-beta.fallback.example/v1/".toHttpUrl().newBuilder()
            .addPathSegment("auth").addPathSegments(path).build()
        return listOf(primary, fallback)
    }

    // Variant for callers that do not need the status code.
    private fun performUnifiedAuthRequest(path: String, payload: JSONObject, onComplete: (String?, String?) -> Unit) {
        performUnifiedAuthRequestWithStatus(path, payload) { responseBody, _, error ->
            onComplete(responseBody, error)
        }
    }

    // POSTs the same JSON body to each candidate in turn. The callback gets (body, status, null)
    // for the first final response, or (null, 0, message) when every candidate fails on transport.
    // The last candidate's response is returned even when it would count as retryable.
    private fun performUnifiedAuthRequestWithStatus(
        path: String,
        payload: JSONObject,
        onComplete: (String?, Int, String?) -> Unit
    ) {
        val candidates = unifiedAuthCandidateEndpoints(path)
        val body = payload.toString()
        fun attempt(index: Int) {
            if (index >= candidates.size) {
                onComplete(null, 0, "网络连接异常，请检查网络后重试。")
                return
            }
            val req = Request.Builder().url(candidates[index]).post(body.toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json").header("Content-Type", "application/json")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 16; exampleapp) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0 Mobile Safari/537.36")
                .build()
            httpClient.newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (index + 1 < candidates.size) attempt(index + 1)
                    else onComplete(null, 0, "网络连接异常，请检查网络后重试。")
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // A failure to read the body goes to onFailure, so it moves on or fails
                        // like a network error.
                        val responseBody = try { it.body?.string().orEmpty() } catch (e: IOException) { onFailure(call, e); return }
                        val statusCode = it.code
                        // Retrying is considered only while another candidate remains.
                        if (
                            index + 1 < candidates.size &&
                            shouldRetryUnifiedAuthCandidate(statusCode, responseBody)
                        ) {
                            attempt(index + 1)
                            return
                        }
                        onComplete(responseBody, statusCode, null)
                    }
                }
            })
        }
        attempt(0)
    }

    // Shared tail of register, login and biometric login: clears the entry gate, sends the
    // request, parses the JSON and hands it to applyIssuedUnifiedSessionJson.
    private fun executeUnifiedSessionRequest(
        path: String,
        payload: JSONObject,
        fallbackContact: String,
        onComplete: (UnifiedAuthSessionOutcome) -> Unit
    ) {
        // Reset the account entry gate before a new session can be issued.
        if (!persistence.setAccountEntryVerified(false)) {
            onComplete(UnifiedAuthSessionOutcome.Failure("账号状态写入失败，请重试。"))
            return
        }
        // The mode is read back from the payload; a biometric login may rebind the biometric token
        // to a different account.
        val fromBiometric = payload.optNonBlankString("mode") == "biometric"
        performUnifiedAuthRequestWithStatus(path, payload) { responseBody, code, error ->
            if (responseBody == null) {
                onComplete(UnifiedAuthSessionOutcome.Failure(error ?: "网络连接异常，请检查网络后重试。"))
                return@performUnifiedAuthRequestWithStatus
            }
            val json = runCatching { JSONObject(responseBody) }.getOrNull()
            if (json == null) {
                onComplete(UnifiedAuthSessionOutcome.Failure(formatUnifiedAuthFailureMessage("服务器响应异常，请稍后重试。", code, null, null)))
                return@performUnifiedAuthRequestWithStatus
            }
            onComplete(applyIssuedUnifiedSessionJson(json, fallbackContact, fromBiometric, code))
        }
    }

    // Turns a session response into local state. Success needs ok plus a token, an installation
    // credential and an account ID that normalizes. Otherwise the response may describe a pending
    // deletion or a failure, and some error codes disable biometrics or purge credentials.
    private fun applyIssuedUnifiedSessionJson(
        json: JSONObject,
        fallbackContact: String,
        fromBiometric: Boolean,
        httpStatus: Int = 200
    ): UnifiedAuthSessionOutcome {
        val ok = json.optBoolean("ok", false)
        val token = json.optNonBlankString("token")
        val credential = json.optNonBlankString("installation_credential")
        val accountId = normalizeAccountId(json.optNonBlankString("account_id"))
        // A missing, NaN or non-positive expiry defaults to now plus 30 days, i.e. 2,592,000
        // seconds.
        val expiresAt = json.optDouble("expires_at").takeIf { !it.isNaN() && it > 0 }
            ?: (nowEpochSeconds() + 30.0 * 24.0 * 3600.0)
        if (ok && token != null && credential != null && accountId != null) {
            val issuedIdentity = IssuedDeviceIdentity(
                token,
                credential,
                accountId,
                expiresAt
            )
            // If the identity cannot be stored, nothing else is written.
            if (!persistence.persistIssuedIdentity(issuedIdentity)) {
                return UnifiedAuthSessionOutcome.Failure("安全凭证保存失败，请重试。")
            }
            // A later credential rejection may deliver one invalidation again.
            terminalInvalidationDelivered.set(false)
            // The map key comes from the caller's contact; the masked contact from the server
            // replaces it only for the stored and returned contact.
            var canonicalContact = sanitizedAuthContact(fallbackContact)
            val accountMapKey = canonicalContact?.let { evaluateUnifiedContact(it).normalized }.orEmpty()
            if (accountMapKey.isNotEmpty()) persistence.saveContactAccountMapping(accountMapKey, accountId)
            val userObj = json.optJSONObject("user")
            val creatorDisplayName: String?
            if (userObj != null) {
                val maskedContact = userObj.optNonBlankString("phone_masked") ?: userObj.optNonBlankString("email_masked")
                canonicalContact = maskedContact ?: canonicalContact
                persistence.setUnifiedAccountContact(canonicalContact)
                creatorDisplayName = userObj.optNonBlankString("display_name")?.also(persistence::setCreatorDisplayName)
                // The top-level invite_code wins over the user's bound code; with neither, the
                // stored passcode is cleared.
                val fallbackInvite = normalizeInviteCode(json.optNonBlankString("invite_code") ?: userObj.optNonBlankString("bound_invite_code"))
                if (fallbackInvite != null) {
                    persistence.storePasscode(fallbackInvite)
                } else {
                    persistence.clearPasscode()
                }
            } else {
                // Without a user object the cleaned caller contact is stored and the passcode is
                // cleared.
                persistence.setUnifiedAccountContact(canonicalContact)
                persistence.clearPasscode()
                creatorDisplayName = null
            }
            // A biometric token always becomes the candidate. It replaces the active login token
            // only when biometrics are on and either this was a biometric login, no account is
            // bound, or the bound account is this one. Example: bound to A and a password login as
            // B update the candidate only.
            val biometricToken = json.optNonBlankString("biometric_login_token")
            if (biometricToken != null) {
                persistence.storeBiometricCandidateToken(biometricToken)
                persistence.setBiometricCandidateAccountId(accountId)
                if (persistence.isBiometricLoginEnabled()) {
                    val boundAccountId = persistence.biometricBoundAccountId()
                    if (fromBiometric || boundAccountId == null || boundAccountId == accountId) {
                        persistence.storeBiometricLoginToken(biometricToken)
                        persistence.setBiometricBoundAccountId(accountId)
                        persistence.setBiometricBoundContact(canonicalContact)
                    }
                }
            }
            // A successful session clears any pending or suppressed auto prompt and lifts the
            // explicit-login requirement.
            suppressImmediateBiometricAutoPromptInProcess = false
            persistence.setBiometricAutoPromptPending(false)
            persistence.setRequiresExplicitLogin(false)
            return UnifiedAuthSessionOutcome.Success(accountId, canonicalContact, creatorDisplayName)
        }
        /* Pending deletion: the cancel ticket is only handed out here. */
        val errorCode = extractUnifiedAuthErrorCode(json).orEmpty()
        // A pending-deletion answer without a cancel ticket falls through to an ordinary failure.
        if (errorCode == "account_pending_deletion") {
            val ticket = json.optNonBlankString("cancel_ticket")
            if (!ticket.isNullOrBlank()) {
                // Remaining time defaults to 300 seconds and is floored at 0, so -5 becomes 0.
                return UnifiedAuthSessionOutcome.PendingDeletion(
                    ticket,
                    json.optNonBlankString("scheduled_purge_at").orEmpty(),
                    json.optInt("remaining_seconds", 300).coerceAtLeast(0),
                    json.optNonBlankString("message")
                        ?: "该账号当前处于 5 分钟注销冷静期，您可一键撤回注销或等待倒计时结束后彻底清除。",
                    fallbackContact
                )
            }
        }
        /*
         * Retire the local biometric login when the server rejects its token or
         * revokes the device binding.
         */
        when (errorCode) {
            "biometric_token_invalid", "biometric_token_required" -> disableBiometricLogin()
            "device_binding_revoked" -> {
                disableBiometricLogin()
                // After disabling biometrics, revocation also purges every stored credential.
                persistence.purgeAllCredentialsForRevocation()
            }
            else -> Unit
        }
        // The error code is passed on only when non-empty, and it also helps choose the message.
        return UnifiedAuthSessionOutcome.Failure(
            formatUnifiedAuthFailureMessage("验证未通过，请核对信息后重试。", httpStatus, errorCode.takeIf(String::isNotEmpty), json.optNonBlankString("message")),
            errorCode.takeIf(String::isNotEmpty)
        )
    }

    // Activates a restore intent: gets a token (cached if possible), then POSTs an empty JSON body
    // with the restore ticket and the token as headers. The parser maps the status and body to the
    // outcome and checks it against the expected vault ID.
    override fun activate(
        ready: AndroidRestoreActivationReady,
        deviceName: String,
        onComplete: (AndroidRestoreActivationOutcome) -> Unit
    ) {
        tokenForAuthenticatedRequest(false, null, deviceName) { token ->
            if (token == null) {
                // Without a device token the restore request is not sent.
                onComplete(AndroidRestoreActivationOutcome.Failure("DEVICE_AUTH_MISSING"))
                return@tokenForAuthenticatedRequest
            }
            val endpoint = apiBase.newBuilder()
                .addPathSegment("oki-restore")
                .addPathSegment("intents")
                .addPathSegment(ready.restoreIntentId)
                .addPathSegment("activate")
                .build()
            val request = Request.Builder()
                .url(endpoint)
                .post("{}".toRequestBody("application/json".toMediaType()))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("x-oki-restore-ticket", ready.restoreTicket)
                .header("x-oki-device-token", token)
                .build()
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onComplete(AndroidRestoreActivationOutcome.Failure("ACTIVATION_NETWORK_FAILED"))
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read inside use so the response is closed; a read error is
                    // reported as a network failure.
                    val body = try { response.use { it.body?.string().orEmpty() } } catch (e: IOException) { onFailure(call, e); return }
                    val activated = AndroidRestoreActivationParser.parse(
                        statusCode = response.code,
                        body = body,
                        restoreIntentId = ready.restoreIntentId,
                        expectedRestoreVaultId = ready.restoreVaultId
                    )
                    onComplete(activated)
                }
            })
        }
    }

    /**
     * Stores a session issued by the fast bootstrap flow. Rejects blank
     * credentials and a non-finite expiry.
     */
    fun applyFastBootstrapActivatedSession(
        token: String,
        expiresAtEpochSeconds: Double,
        installationCredential: String,
        accountId: String? = null,
        deviceBindingId: String? = null,
        installationCredentialExpiresAtEpochSeconds: Double? = null,
        sessionEpoch: Int? = null
    ): Boolean {
        if (
            token.isBlank() ||
            installationCredential.isBlank() ||
            !expiresAtEpochSeconds.isFinite()
        ) return false
        // Unlike a unified login, the account ID may be null here.
        val issuedIdentity = IssuedDeviceIdentity(
            token,
            installationCredential,
            accountId,
            expiresAtEpochSeconds
        )
        // Session metadata is written only after the identity is stored; after that, explicit
        // login is lifted and the invalidation latch is re-armed.
        if (!persistence.persistIssuedIdentity(issuedIdentity)) return false
        persistence.persistSessionMetadata(
            deviceBindingId,
            installationCredentialExpiresAtEpochSeconds,
            sessionEpoch
        )
        persistence.setRequiresExplicitLogin(false)
        terminalInvalidationDelivered.set(false)
        return true
    }

    // Stores a token response only when it is complete: a non-blank token and credential and a
    // finite expiry. Any gap returns false with nothing written. A successful store re-arms the
    // invalidation hook.
    internal fun persist(response: DeviceTokenResponsePayload, accountId: String?): Boolean {
        val token = response.token?.takeIf { it.isNotBlank() } ?: return false
        val credential = response.installationCredential?.takeIf { it.isNotBlank() } ?: return false
        val expiresAt = response.expiresAt ?: return false
        if (!expiresAt.isFinite()) return false
        val completeIdentity = IssuedDeviceIdentity(
            token,
            credential,
            accountId,
            expiresAt
        )
        val stored = persistence.persistIssuedIdentity(completeIdentity)
        if (stored) terminalInvalidationDelivered.set(false)
        return stored
    }

    // Builds the request through DeviceAuthContract and enqueues it; RequestTokenCallback receives
    // the completion and this repository.
    private fun requestToken(
        payload: DeviceTokenRequestPayload,
        renewalToken: String?,
        onComplete: (TokenRequestOutcome) -> Unit
    ) {
        val request = DeviceAuthContract.buildTokenRequest(endpoint, payload, renewalToken)
        httpClient.newCall(request).enqueue(RequestTokenCallback(onComplete, this))
    }

    fun hasPersistedSessionCredential(): Boolean = persistence.hasPersistedSessionCredential()

    fun wipeAllCredentialsForAccountPurge(): Boolean =
        persistence.wipeAllCredentialsForAccountPurge()

    /**
     * 发起注销。服务端返回 `completed` 或 `deleted` 表示已注销完成；
     * `pending_deletion`、`scheduled`、`purging` 表示已进入冷静期；其余状态按失败处理。
     */
    fun scheduleAccountDeletion(
        deviceName: String,
        reason: String = "user_requested",
        onComplete: (AndroidAccountDeletionActionOutcome) -> Unit
    ) {
        val endpoint = apiBase.newBuilder().addPathSegments("auth/account/delete").build()
        val body = JSONObject().put("confirm", "DELETE").put("reason", reason).toString()
        val request = Request.Builder().url(endpoint)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
        AuthenticatedHttpExecutor(this, httpClient).execute(request, deviceName) { outcome ->
            when (outcome) {
                is AuthenticatedHttpOutcome.Response -> {
                    val text = String(outcome.value.body, Charsets.UTF_8)
                    val json = runCatching { JSONObject(text) }.getOrNull()
                    // Only a 2xx with ok true is read for status; otherwise the error code is
                    // taken from the raw text by extractProtocolFailureCode.
                    if (outcome.value.isSuccessful && json?.optBoolean("ok", false) == true) {
                        val status = json.optNonBlankString("status")
                        val deleted = json.optBoolean("deleted", false)
                        // A true deleted flag counts as completed whatever the status says.
                        if (status == "completed" || status == "deleted" || deleted) {
                            onComplete(AndroidAccountDeletionActionOutcome.Completed(
                                json.optNonBlankString("message") ?: "账号已永久注销。"
                            ))
                        } else if (status == "pending_deletion" || status == "scheduled" || status == "purging") {
                            // Remaining seconds default to 300 and are floored at 0.
                            onComplete(
                                AndroidAccountDeletionActionOutcome.Scheduled(
                                    AndroidAccountDeletionStatusPayload(
                                        status,
                                        json.optNonBlankString("request_id"),
                                        json.optNonBlankString("requested_at"),
                                        json.optNonBlankString("scheduled_purge_at"),
                                        json.optInt("remaining_seconds", 300).coerceAtLeast(0)
                                    )
                                )
                            )
                        } else {
                            // Any other status is reported as a failure.
                            onComplete(
                                AndroidAccountDeletionActionOutcome.Failure(
                                    json.optNonBlankString("message")
                                        ?: "当前服务端暂不支持冷静期注销，请升级服务端后重试。",
                                    extractProtocolFailureCode(text)
                                )
                            )
                        }
                    } else {
                        val code = extractProtocolFailureCode(text)
                        val message = json?.optNonBlankString("message") ?: "发起注销失败，请稍后重试。"
                        onComplete(AndroidAccountDeletionActionOutcome.Failure(message, code))
                    }
                }
                is AuthenticatedHttpOutcome.TransportFailure -> onComplete(
                    AndroidAccountDeletionActionOutcome.Failure("网络连接异常，请检查网络后重试。", outcome.code)
                )
                AuthenticatedHttpOutcome.MissingDeviceIdentity -> onComplete(
                    AndroidAccountDeletionActionOutcome.Failure("当前登录状态已失效，请重新登录。")
                )
            }
        }
    }

    /** 查询注销状态；请求或解析失败时回调 null。 */
    fun fetchAccountDeletionStatus(
        deviceName: String,
        onComplete: (AndroidAccountDeletionStatusPayload?) -> Unit
    ) {
        val endpoint = apiBase.newBuilder().addPathSegments("auth/account/delete/status").build()
        val request = Request.Builder().url(endpoint).get()
            .header("Accept", "application/json")
            .build()
        AuthenticatedHttpExecutor(this, httpClient).execute(request, deviceName) { outcome ->
            val response = (outcome as? AuthenticatedHttpOutcome.Response)?.value
            // Only a successful response with a parseable body gives data; a transport failure or
            // a missing identity gives null.
            val json = if (response != null && response.isSuccessful) {
                runCatching { JSONObject(String(response.body, Charsets.UTF_8)) }.getOrNull()
            } else null
            if (json == null) {
                onComplete(null)
                return@execute
            }
            // 字段可能嵌套在 deletion 对象中，也可能平铺在顶层。
            val deletion = json.optJSONObject("deletion")
            // Status prefers the top level and defaults to active; the other fields prefer the
            // nested deletion object. For remaining seconds -1 marks absence: nested 120 wins,
            // nested missing with top 0 gives 0, and both missing give null.
            onComplete(
                AndroidAccountDeletionStatusPayload(
                    json.optNonBlankString("status")
                        ?: deletion?.optNonBlankString("status") ?: "active",
                    deletion?.optNonBlankString("request_id") ?: json.optNonBlankString("request_id"),
                    deletion?.optNonBlankString("requested_at") ?: json.optNonBlankString("requested_at"),
                    deletion?.optNonBlankString("scheduled_purge_at")
                        ?: json.optNonBlankString("scheduled_purge_at"),
                    (deletion?.optInt("remaining_seconds", -1)?.takeIf { it >= 0 }
                        ?: json.optInt("remaining_seconds", -1)).takeIf { it >= 0 }
                )
            )
        }
    }

    /**
     * 撤回注销。携带撤回票据时走无需登录的接口，响应中若带有完整会话凭证则按登录成功保存；
     * 否则通过当前已登录会话撤回。
     */
    fun cancelAccountDeletion(
        deviceName: String,
        cancelTicket: String? = null,
        onComplete: (AndroidAccountDeletionActionOutcome) -> Unit
    ) {
        // With a ticket the call takes the candidate-host path without a device token; the device
        // ID falls back to an empty string when none can be made.
        if (!cancelTicket.isNullOrBlank()) {
            val body = JSONObject()
                .put("cancel_ticket", cancelTicket.trim())
                .put("device_id", persistence.ensureDeviceId() ?: "")
                .put("device_name", deviceName)
                .put("source", "android")
            performUnifiedAuthRequest("account/delete/cancel", body) { responseBody, error ->
                if (responseBody == null) {
                    onComplete(AndroidAccountDeletionActionOutcome.Failure(error ?: "网络连接异常，请重试。"))
                    return@performUnifiedAuthRequest
                }
                val json = runCatching { JSONObject(responseBody) }.getOrNull()
                if (json == null || !json.optBoolean("ok", false)) {
                    onComplete(AndroidAccountDeletionActionOutcome.Failure(
                        json?.optNonBlankString("message") ?: "取消注销失败，可能已过冷静期。",
                        extractProtocolFailureCode(responseBody)
                    ))
                    return@performUnifiedAuthRequest
                }
                // The response counts as carrying a session when the token, credential and account
                // ID are all non-blank; only then is it stored as a non-biometric login with no
                // fallback contact.
                val hasTicket = !json.optNonBlankString("token").isNullOrBlank() &&
                    !json.optNonBlankString("installation_credential").isNullOrBlank() &&
                    !json.optNonBlankString("account_id").isNullOrBlank()
                if (hasTicket) {
                    when (val session = applyIssuedUnifiedSessionJson(json, "", false)) {
                        is UnifiedAuthSessionOutcome.Success -> onComplete(
                            AndroidAccountDeletionActionOutcome.Cancelled(
                                json.optNonBlankString("message") ?: "已取消账号注销，账号已恢复正常。",
                                session.accountId
                            )
                        )
                        is UnifiedAuthSessionOutcome.Failure ->
                            onComplete(AndroidAccountDeletionActionOutcome.Failure(session.message, session.errorCode))
                        is UnifiedAuthSessionOutcome.PendingDeletion ->
                            onComplete(AndroidAccountDeletionActionOutcome.Failure(session.message))
                    }
                } else {
                    // Without session fields the cancellation succeeds but nothing is stored.
                    onComplete(AndroidAccountDeletionActionOutcome.Cancelled(
                        json.optNonBlankString("message")
                            ?: "已取消账号注销，账号已恢复正常。"
                    ))
                }
            }
            return
        }
        // Without a ticket the logged-in session cancels through the authenticated executor.
        val endpoint = apiBase.newBuilder().addPathSegments("auth/account/delete/cancel").build()
        val request = Request.Builder().url(endpoint)
            .post("{}".toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
        AuthenticatedHttpExecutor(this, httpClient).execute(request, deviceName) { outcome ->
            when (outcome) {
                is AuthenticatedHttpOutcome.Response -> {
                    val text = String(outcome.value.body, Charsets.UTF_8)
                    val json = runCatching { JSONObject(text) }.getOrNull()
                    if (outcome.value.isSuccessful && json?.optBoolean("ok", false) == true) {
                        onComplete(AndroidAccountDeletionActionOutcome.Cancelled(
                            json.optNonBlankString("message") ?: "已取消账号注销。"
                        ))
                    } else {
                        val message = json?.optNonBlankString("message") ?: "取消注销失败，请稍后重试。"
                        onComplete(AndroidAccountDeletionActionOutcome.Failure(message, extractProtocolFailureCode(text)))
                    }
                }
                is AuthenticatedHttpOutcome.TransportFailure -> onComplete(
                    AndroidAccountDeletionActionOutcome.Failure("网络连接异常，请检查网络后重试。", outcome.code)
                )
                AuthenticatedHttpOutcome.MissingDeviceIdentity -> onComplete(
                    AndroidAccountDeletionActionOutcome.Failure("当前登录状态已失效，请重新登录。")
                )
            }
        }
    }

    /** 请求服务端完成到期的注销；401、404 与缺少设备身份均视为已完成。 */
    fun finalizeAccountDeletion(
        deviceName: String,
        onComplete: (AndroidAccountDeletionActionOutcome) -> Unit
    ) {
        val endpoint = apiBase.newBuilder().addPathSegments("auth/account/delete/finalize").build()
        val request = Request.Builder().url(endpoint)
            .post("{}".toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
        AuthenticatedHttpExecutor(this, httpClient).execute(request, deviceName) { outcome ->
            when (outcome) {
                is AuthenticatedHttpOutcome.Response -> {
                    val text = String(outcome.value.body, Charsets.UTF_8)
                    val json = runCatching { JSONObject(text) }.getOrNull()
                    val status = json?.optNonBlankString("status")
                    // Terminal means HTTP 401 or 404, a finalized or purged flag, or status
                    // completed or deleted; any one of these gives Finalized(true, 0, null).
                    val terminal = outcome.value.code == 401 ||
                        outcome.value.code == 404 ||
                        json?.optBoolean("finalized", false) == true ||
                        json?.optBoolean("purged", false) == true ||
                        status == "completed" || status == "deleted"
                    if (terminal) {
                        onComplete(AndroidAccountDeletionActionOutcome.Finalized(true, 0, null))
                    } else {
                        // Otherwise a positive remaining_seconds reports a wait: 42 gives
                        // Finalized(false, 42, null), while 0 or a missing value gives a failure.
                        val remaining = json?.optInt("remaining_seconds", -1)?.takeIf { it > 0 }
                        if (remaining != null) {
                            onComplete(AndroidAccountDeletionActionOutcome.Finalized(false, remaining, null))
                        } else {
                            onComplete(
                                AndroidAccountDeletionActionOutcome.Failure(
                                    json?.optNonBlankString("message") ?: "注销执行中，请稍后重试。",
                                    extractProtocolFailureCode(text)
                                )
                            )
                        }
                    }
                }
                is AuthenticatedHttpOutcome.TransportFailure -> onComplete(
                    AndroidAccountDeletionActionOutcome.Failure("网络连接异常，请稍后重试。", outcome.code)
                )
                // A missing device identity is also reported as finished.
                AuthenticatedHttpOutcome.MissingDeviceIdentity -> onComplete(
                    AndroidAccountDeletionActionOutcome.Finalized(true, 0, null)
                )
            }
        }
    }

    // Fire-and-forget logout that carries the renewal token in the device token header; failures
    // are ignored and the response is only closed.
    private fun postServerLogout(token: String) {
        val endpoint = apiBase.newBuilder()
            .addPathSegment("auth")
            .addPathSegment("session")
            .addPathSegment("logout")
            .build()
        val request = Request.Builder()
            .url(endpoint)
            .post("{}".toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("x-oki-device-token", token)
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = Unit
            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    // Takes and clears the waiters and resets refreshInFlight under the lock, then calls them
    // outside it, so a callback that asks for a token again starts a fresh refresh instead of
    // joining the finished one.
    private fun finishRefresh(token: String?) {
        val callbacks = synchronized(refreshLock) {
            refreshInFlight = false
            refreshCallbacks.toList().also { refreshCallbacks.clear() }
        }
        callbacks.forEach { it(token) }
    }

    companion object {
        /**
         * Compared against the output of sanitizeFailureCode in handleAuthenticatedRejection.
         */
        private const val BINDING_REVOKED = "DEVICE_BINDING_REVOKED"
        private const val SESSION_REPLACED = "ACCOUNT_SESSION_REPLACED"
        // 该标记仅生效于“刚退出后立即返回”的当前进程，避免退出瞬间重复弹生物识别。
        @Volatile
        private var suppressImmediateBiometricAutoPromptInProcess = false
        /**
         * The rejection codes that end the session, shared within the module.
         */
        internal val TERMINAL_AUTH_CODES = setOf(
            BINDING_REVOKED,
            SESSION_REPLACED
        )
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
