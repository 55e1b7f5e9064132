// Part of the backend stand-in (see BackendStandIn): sign-in and the account. Device tokens by
// invite passcode (a new device of a passcode account must also name the account id), phone or
// email with a password or a verification code, registration, the biometric login token, binding
// a contact, the account overview with its devices, revoking a device, approving or declining a
// new device's handover, logout, and account deletion with its 5-minute window, cancel (also by
// the ticket a login hands out) and finalize. Codes are drawn at random and kept per code id; a
// run reads them with lastCode(), as a person reads a text message.
package cn.fenroren.okichat.backend

import mockwebserver3.MockResponse
import org.json.JSONObject
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object AuthRoutes : RouteSet {
    private const val TOKEN_LIFETIME_SECONDS = 3_600L
    private const val CODE_LIFETIME_SECONDS = 300L
    private const val RESEND_SECONDS = 60L
    private const val DELETION_GRACE_SECONDS = 300L

    /** One device signed in to an account. */
    class Session(val deviceId: String, val bindingId: String, @Volatile var label: String, val createdAt: Instant) {
        @Volatile var lastSeenAt: Instant = createdAt
        @Volatile var credential: String = ""
        /** "active", "bootstrap" (waiting to restore) or "replaced" (another device took over). */
        @Volatile var sessionState = "active"
        /** For a bootstrap session while another device is active: "pending", "approved" or "declined". */
        @Volatile var handoverConsent: String? = null
        @Volatile var consentAt: Instant? = null
        @Volatile var revokedAt: Instant? = null
        val tokens = CopyOnWriteArrayList<String>()
    }

    class Deletion(val requestId: String, val requestedAt: Instant, val purgeAt: Instant)

    /** An account's sign-in records. */
    class Record {
        @Volatile var passcode: String? = null
        @Volatile var identifier: String? = null
        @Volatile var password: String? = null
        @Volatile var displayName: String? = null
        @Volatile var deletion: Deletion? = null
        val sessions = ConcurrentHashMap<String, Session>()
    }

    private class Code(val codeId: String, val identifier: String, val scene: String, val code: String, val sentAt: Instant)

    private val random = SecureRandom()
    private val passcodes = ConcurrentHashMap<String, String>()
    private val identifiers = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, Code>()
    private val biometricTokens = ConcurrentHashMap<String, Pair<String, String>>()
    private val cancelTickets = ConcurrentHashMap<String, String>()

    /** The stand-in's clock; a run may move it on to see a deletion window run out. */
    @Volatile var clock: () -> Instant = Instant::now

    fun record(account: BackendState.Account): Record = account.records.getOrPut("auth") { Record() } as Record

    /** Issues an invite passcode that no account holds yet, as the operators hand them out. */
    fun issueInvite(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do {
            code = (1..8).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        } while (passcodes.containsKey(code))
        passcodes[code] = ""
        return code
    }

    /** The last verification code sent to [identifier] (phone or email, as typed). */
    fun lastCode(identifier: String): String? {
        val key = normalizeIdentifier(identifier) ?: return null
        return codes.values.filter { it.identifier == key }.maxByOrNull { it.sentAt }?.code
    }

    override fun register(backend: BackendStandIn) {
        backend.route("POST", "/v1/auth/device-token") { call -> deviceToken(call) }
        backend.route("POST", "/v1/auth/send-code") { call -> sendCode(call) }
        backend.route("POST", "/v1/auth/register") { call -> registerAccount(call) }
        backend.route("POST", "/v1/auth/login") { call -> login(call) }
        backend.route("POST", "/v1/auth/biometric-token") { call -> call.session { account, session -> biometricToken(account, session) } }
        backend.route("POST", "/v1/auth/bind-contact") { call -> call.session { account, _ -> bindContact(call, account) } }
        backend.route("GET", "/v1/auth/me") { call -> call.session { account, _ -> ok(JSONObject().put("ok", true).put("user", user(account))) } }
        backend.route("GET", "/v1/auth/account") { call -> call.session { account, session -> ok(overview(account, session)) } }
        backend.route("POST", "/v1/auth/devices/([^/]+)/revoke") { call -> call.session { account, session -> revoke(call, account, session) } }
        backend.route("POST", "/v1/auth/devices/([^/]+)/handover/(approve|decline)") { call ->
            call.session { account, session -> handover(call, account, session) }
        }
        backend.route("POST", "/v1/auth/session/logout") { call -> logout(call) }
        backend.route("POST", "/v1/auth/account/delete") { call -> call.session { account, _ -> scheduleDeletion(call, account) } }
        backend.route("GET", "/v1/auth/account/delete/status") { call -> call.session { account, _ -> ok(deletionStatus(account)) } }
        backend.route("POST", "/v1/auth/account/delete/cancel") { call -> cancelDeletion(call) }
        backend.route("POST", "/v1/auth/account/delete/finalize") { call -> call.session { account, _ -> finalizeDeletion(account) } }
    }

    // ---- Device token (invite passcode, renewal) ----

    private fun deviceToken(call: Call): MockResponse {
        if (call.header("x-oki-auth-contract") != "installation-v1") return failure(400, "AUTH_CONTRACT_UNSUPPORTED")
        val body = call.json
        val deviceId = body.optString("device_id").takeIf { it.isNotBlank() } ?: return failure(400, "DEVICE_ID_REQUIRED")
        val deviceName = body.optString("device_name").ifBlank { "Android" }
        val credential = body.optString("installation_credential").takeIf { it.isNotBlank() }
        // A device that already holds a credential renews without its passcode.
        if (credential != null) {
            val (account, session) = findSession(deviceId) ?: return failure(401, "INSTALLATION_CREDENTIAL_INVALID")
            if (session.credential != credential) return failure(401, "INSTALLATION_CREDENTIAL_INVALID")
            terminalFailure(account, session)?.let { return it }
            return tokenResponse(account, session, includeCredential = true)
        }
        val passcode = body.optString("invite_code").trim().uppercase()
        val owner = passcodes[passcode] ?: return failure(403, "PASSCODE_INVALID")
        val requestedAccountId = body.optString("account_id").takeIf { it.isNotBlank() }
        val account = if (owner.isEmpty()) {
            // The first redemption makes the account this invite belongs to.
            BackendStandIn.state.newAccount().also { created ->
                record(created).passcode = passcode
                passcodes[passcode] = created.accountId
            }
        } else {
            BackendStandIn.state.accounts[owner] ?: return failure(403, "PASSCODE_INVALID")
        }
        purgeIfExpired(account)?.let { return failure(403, "ACCOUNT_DISABLED") }
        val known = record(account).sessions[deviceId]
        // A device new to an existing account proves it with the account id as well.
        if (owner.isNotEmpty() && (known == null || known.sessionState == "replaced" || known.revokedAt != null)) {
            if (requestedAccountId == null) {
                return json(409, JSONObject().put("ok", false).put("account_id_required", true)
                    .put("error", JSONObject().put("code", "account_id_required")))
            }
            if (requestedAccountId != account.accountId) return failure(403, "ACCOUNT_ID_INVALID")
        }
        val session = signIn(account, deviceId, deviceName, hasLocalOki = false)
        return tokenResponse(account, session, includeCredential = true)
    }

    private fun tokenResponse(account: BackendState.Account, session: Session, includeCredential: Boolean): MockResponse {
        val token = issue(account, session)
        return ok(
            JSONObject().put("ok", true).put("token", token)
                .put("expires_at", clock().epochSecond + TOKEN_LIFETIME_SECONDS)
                .put("account_id", account.accountId)
                .apply { if (includeCredential) put("installation_credential", session.credential) },
        )
    }

    // ---- Verification codes, register, login ----

    private fun sendCode(call: Call): MockResponse {
        val body = call.json
        val identifier = normalizeIdentifier(body.optString("identifier"))
            ?: return authFailure(400, "invalid_identifier", "请输入有效的手机号码或电子邮箱。")
        val scene = body.optString("scene").ifBlank { "login" }
        val now = clock()
        val recent = codes.values.filter { it.identifier == identifier && it.scene == scene }.maxByOrNull { it.sentAt }
        if (recent != null && Duration.between(recent.sentAt, now).seconds < RESEND_SECONDS) {
            return authFailure(429, "rate_limited", "验证码发送过于频繁，请稍后再试。")
        }
        val exists = identifiers.containsKey(identifier)
        if (scene == "register" && exists) return authFailure(409, "account_exists", "该手机号或邮箱已注册，请直接登录。")
        if (scene == "login" && !exists) return authFailure(404, "account_not_found", "该手机号或邮箱尚未注册。")
        if (scene == "bind" && exists) return authFailure(409, "contact_taken", "该手机号或邮箱已绑定其他账号。")
        val code = Code("code_" + BackendStandIn.state.randomHex(8), identifier, scene, "%06d".format(random.nextInt(1_000_000)), now)
        codes[code.codeId] = code
        return ok(JSONObject().put("ok", true).put("code_id", code.codeId).put("message", "验证码已发送，请查收。"))
    }

    /** Consumes a matching code; null when it is wrong, spent, for another scene or too old. */
    private fun takeCode(body: JSONObject, identifier: String, scene: String): Code? {
        val code = codes[body.optString("code_id")]
            ?: codes.values.filter { it.identifier == identifier && it.scene == scene }.maxByOrNull { it.sentAt }
            ?: return null
        val fresh = Duration.between(code.sentAt, clock()).seconds < CODE_LIFETIME_SECONDS
        if (code.identifier != identifier || code.scene != scene || code.code != body.optString("code").trim() || !fresh) return null
        codes.remove(code.codeId)
        return code
    }

    private fun registerAccount(call: Call): MockResponse {
        val body = call.json
        val identifier = normalizeIdentifier(body.optString("identifier"))
            ?: return authFailure(400, "invalid_identifier", "请输入有效的手机号码或电子邮箱。")
        if (identifiers.containsKey(identifier)) return authFailure(409, "account_exists", "该手机号或邮箱已注册，请直接登录。")
        takeCode(body, identifier, "register") ?: return authFailure(400, "invalid_code", "验证码不正确或已过期。")
        val deviceId = body.optString("device_id").takeIf { it.isNotBlank() } ?: return authFailure(400, "device_id_required", "设备标识缺失。")
        val account = BackendStandIn.state.newAccount()
        val record = record(account)
        record.identifier = identifier
        record.password = body.optString("password").takeIf { it.isNotBlank() }
        record.displayName = body.optString("display_name").takeIf { it.isNotBlank() }
        identifiers[identifier] = account.accountId
        val session = signIn(account, deviceId, body.optString("device_name"), hasLocalOki = false)
        return sessionResponse(account, session)
    }

    private fun login(call: Call): MockResponse {
        val body = call.json
        val deviceId = body.optString("device_id").takeIf { it.isNotBlank() } ?: return authFailure(400, "device_id_required", "设备标识缺失。")
        val account = when (body.optString("mode")) {
            "biometric" -> {
                val (accountId, boundDevice) = biometricTokens[body.optString("biometric_token")]
                    ?: return authFailure(401, "biometric_token_invalid", "快捷登录凭证已失效，请使用账号密码登录。")
                if (boundDevice != deviceId) return authFailure(401, "biometric_token_invalid", "快捷登录凭证已失效，请使用账号密码登录。")
                BackendStandIn.state.accounts[accountId] ?: return authFailure(401, "biometric_token_invalid", "快捷登录凭证已失效，请使用账号密码登录。")
            }
            "password" -> {
                val identifier = normalizeIdentifier(body.optString("identifier"))
                val account = identifier?.let(identifiers::get)?.let(BackendStandIn.state.accounts::get)
                val password = account?.let { record(it).password }
                if (account == null || password == null || password != body.optString("password")) {
                    return authFailure(401, "invalid_credentials", "账号或密码不正确。")
                }
                account
            }
            "code" -> {
                val identifier = normalizeIdentifier(body.optString("identifier"))
                    ?: return authFailure(400, "invalid_identifier", "请输入有效的手机号码或电子邮箱。")
                takeCode(body, identifier, "login") ?: return authFailure(400, "invalid_code", "验证码不正确或已过期。")
                identifiers[identifier]?.let(BackendStandIn.state.accounts::get)
                    ?: return authFailure(404, "account_not_found", "该手机号或邮箱尚未注册。")
            }
            else -> return authFailure(400, "invalid_mode", "不支持的登录方式。")
        }
        if (purgeIfExpired(account) != null) return authFailure(410, "account_deleted", "该账号已注销。")
        record(account).deletion?.let { deletion ->
            val ticket = "cancel_" + BackendStandIn.state.randomHex(16)
            cancelTickets[ticket] = account.accountId
            return json(
                403,
                JSONObject().put("ok", false).put("error", "account_pending_deletion").put("cancel_ticket", ticket)
                    .put("scheduled_purge_at", deletion.purgeAt.toString())
                    .put("remaining_seconds", remainingSeconds(deletion)),
            )
        }
        val session = signIn(account, deviceId, body.optString("device_name"), body.optBoolean("has_local_oki"))
        return sessionResponse(account, session)
    }

    private fun sessionResponse(account: BackendState.Account, session: Session): MockResponse {
        val token = issue(account, session)
        return ok(
            JSONObject().put("ok", true).put("token", token).put("installation_credential", session.credential)
                .put("account_id", account.accountId)
                .put("expires_at", clock().epochSecond + TOKEN_LIFETIME_SECONDS)
                .put("biometric_login_token", biometricTokenFor(account, session))
                .put("user", user(account)),
        )
    }

    /**
     * Registers the device on the account. A device new to an account that already has Okis on
     * the server starts in "bootstrap" (it restores them), waiting for the consent of another
     * active device when there is one.
     */
    private fun signIn(account: BackendState.Account, deviceId: String, deviceName: String, hasLocalOki: Boolean): Session {
        val record = record(account)
        val now = clock()
        val label = deviceName.ifBlank { "Android" }
        val existing = record.sessions[deviceId]
        val session = if (existing == null || existing.revokedAt != null || existing.sessionState == "replaced") {
            val device = BackendStandIn.state.accounts[account.accountId]!!.devices
            device.remove(deviceId)
            Session(deviceId, "account_device_" + BackendStandIn.state.randomHex(12), label, now).also {
                it.credential = "oic_" + BackendStandIn.state.randomHex(20)
                if (ProfileRoutes.hasProfiles(account) && !hasLocalOki) {
                    it.sessionState = "bootstrap"
                    val otherActive = record.sessions.values.any { other -> other.revokedAt == null && other.sessionState == "active" }
                    if (otherActive) it.handoverConsent = "pending"
                }
                record.sessions[deviceId] = it
            }
        } else {
            existing.label = label
            existing
        }
        session.lastSeenAt = now
        return session
    }

    private fun issue(account: BackendState.Account, session: Session): String {
        val token = BackendStandIn.state.issueToken(account, session.deviceId, session.label)
        // The shared device record carries the same binding id the overview shows.
        account.devices[session.deviceId]?.let { device ->
            if (device.bindingId != session.bindingId) {
                account.devices[session.deviceId] = BackendState.Device(session.deviceId, session.label, session.bindingId)
            }
        }
        session.tokens += token
        return token
    }

    private fun biometricTokenFor(account: BackendState.Account, session: Session): String {
        biometricTokens.entries.firstOrNull { it.value == (account.accountId to session.deviceId) }?.let { return it.key }
        val token = "obt_" + BackendStandIn.state.randomHex(20)
        biometricTokens[token] = account.accountId to session.deviceId
        return token
    }

    private fun biometricToken(account: BackendState.Account, session: Session): MockResponse = ok(
        JSONObject().put("ok", true).put("biometric_login_token", biometricTokenFor(account, session))
            .put("account_id", account.accountId).put("user", user(account)),
    )

    private fun bindContact(call: Call, account: BackendState.Account): MockResponse {
        val body = call.json
        val identifier = normalizeIdentifier(body.optString("identifier"))
            ?: return authFailure(400, "invalid_identifier", "请输入有效的手机号码或电子邮箱。")
        if (identifiers[identifier]?.let { it != account.accountId } == true) {
            return authFailure(409, "contact_taken", "该手机号或邮箱已绑定其他账号。")
        }
        takeCode(body, identifier, "bind") ?: return authFailure(400, "invalid_code", "验证码不正确或已过期。")
        val record = record(account)
        record.identifier?.let(identifiers::remove)
        record.identifier = identifier
        body.optString("password").takeIf { it.isNotBlank() }?.let { record.password = it }
        identifiers[identifier] = account.accountId
        return ok(JSONObject().put("ok", true).put("message", "已成功升级为正式账号！").put("user", user(account)))
    }

    private fun user(account: BackendState.Account): JSONObject {
        val record = record(account)
        val identifier = record.identifier
        return JSONObject().put("account_id", account.accountId).apply {
            when {
                identifier == null -> Unit
                identifier.contains('@') -> put("email_masked", maskEmail(identifier))
                else -> put("phone_masked", identifier.take(3) + "****" + identifier.takeLast(4))
            }
            record.displayName?.let { put("display_name", it) }
            record.passcode?.let { put("bound_invite_code", it) }
        }
    }

    // ---- Overview, devices, handover, logout ----

    private fun overview(account: BackendState.Account, current: Session): JSONObject {
        val record = record(account)
        val devices = record.sessions.values.sortedBy { it.createdAt }.map { session ->
            JSONObject()
                .put("device_binding_id", session.bindingId)
                .put("device_label", session.label)
                .put("status", if (session.revokedAt == null) "active" else "revoked")
                .put("session_state", session.sessionState)
                .put("is_current", session === current)
                .put("created_at", session.createdAt.toString())
                .put("last_seen_at", session.lastSeenAt.toString())
                .put("revoked_at", session.revokedAt?.toString() ?: JSONObject.NULL)
                .put("handover_consent", session.handoverConsent ?: JSONObject.NULL)
        }
        // Only an active device is asked to let a new one in.
        val pending = if (current.sessionState == "active") {
            record.sessions.values.filter { it !== current && it.revokedAt == null && it.sessionState == "bootstrap" && it.handoverConsent == "pending" }
                .maxByOrNull { it.createdAt }
        } else {
            null
        }
        return JSONObject().put("ok", true)
            .put("account_id", account.accountId)
            .put("devices", jsonArray(devices))
            .put("pending_handover", pending?.let { JSONObject().put("device_binding_id", it.bindingId).put("device_label", it.label) } ?: JSONObject.NULL)
            .put("restore_source", ProfileRoutes.restoreSource(account))
            .put("continuity_role", if (current.sessionState == "active") "source" else "target")
            .put("invite_code", record.passcode ?: JSONObject.NULL)
            .put("account_status", if (record.deletion == null) "active" else "pending_deletion")
            .apply { if (record.deletion != null) put("deletion", deletionJson(record.deletion!!)) }
    }

    private fun revoke(call: Call, account: BackendState.Account, current: Session): MockResponse {
        val bindingId = call.group(1)
        val target = record(account).sessions.values.firstOrNull { it.bindingId == bindingId }
            ?: return failure(404, "DEVICE_BINDING_NOT_FOUND")
        if (target === current) return failure(409, "DEVICE_REVOKE_SELF")
        if (target.revokedAt == null) {
            target.revokedAt = clock()
            target.tokens.forEach(BackendStandIn.state::revokeToken)
            account.devices[target.deviceId]?.revoked = true
        }
        return ok(JSONObject().put("ok", true).put("status", "revoked").put("device_binding_id", bindingId))
    }

    private fun handover(call: Call, account: BackendState.Account, current: Session): MockResponse {
        if (current.sessionState != "active") return failure(409, "HANDOVER_SOURCE_NOT_ACTIVE")
        val target = record(account).sessions.values.firstOrNull { it.bindingId == call.group(1) && it.sessionState == "bootstrap" }
            ?: return failure(404, "HANDOVER_NOT_FOUND")
        target.handoverConsent = if (call.group(2) == "approve") "approved" else "declined"
        target.consentAt = clock()
        return ok(JSONObject().put("ok", true).put("handover_consent", target.handoverConsent))
    }

    private fun logout(call: Call): MockResponse {
        val token = call.header("x-oki-device-token") ?: return unauthorized()
        BackendStandIn.state.revokeToken(token)
        return ok()
    }

    /** Another device has taken over: the others' tokens stop working and renewing says so. */
    internal fun replaceOtherSessions(account: BackendState.Account, keep: Session) {
        record(account).sessions.values.filter { it !== keep && it.revokedAt == null }.forEach { other ->
            other.sessionState = "replaced"
            other.tokens.forEach(BackendStandIn.state::revokeToken)
        }
    }

    // ---- Deletion ----

    private fun scheduleDeletion(call: Call, account: BackendState.Account): MockResponse {
        if (call.json.optString("confirm") != "DELETE") return authFailure(400, "confirm_required", "请确认注销。")
        val record = record(account)
        val now = clock()
        val deletion = record.deletion ?: Deletion("del_" + BackendStandIn.state.randomHex(8), now, now.plusSeconds(DELETION_GRACE_SECONDS))
        record.deletion = deletion
        return ok(deletionJson(deletion).put("ok", true).put("message", "已进入 5 分钟注销冷静期。"))
    }

    private fun deletionStatus(account: BackendState.Account): JSONObject {
        val deletion = record(account).deletion ?: return JSONObject().put("ok", true).put("status", "active")
        return JSONObject().put("ok", true).put("status", "pending_deletion").put("deletion", deletionJson(deletion))
    }

    private fun cancelDeletion(call: Call): MockResponse {
        val ticket = call.json.optString("cancel_ticket").takeIf { it.isNotBlank() }
        if (ticket == null) {
            return call.session { account, _ ->
                if (purgeIfExpired(account) != null) return@session authFailure(410, "deletion_expired", "已超过冷静期，账号已注销。")
                record(account).deletion = null
                ok(JSONObject().put("ok", true).put("message", "已取消账号注销。"))
            }
        }
        val account = cancelTickets.remove(ticket)?.let(BackendStandIn.state.accounts::get)
            ?: return authFailure(410, "deletion_expired", "撤回凭证已失效，可能已过冷静期。")
        if (purgeIfExpired(account) != null) return authFailure(410, "deletion_expired", "已超过冷静期，账号已注销。")
        record(account).deletion = null
        val deviceId = call.json.optString("device_id").takeIf { it.isNotBlank() }
            ?: return ok(JSONObject().put("ok", true).put("message", "已取消账号注销，账号已恢复正常。"))
        val session = signIn(account, deviceId, call.json.optString("device_name"), hasLocalOki = false)
        return ok(
            JSONObject().put("ok", true).put("message", "已取消账号注销，账号已恢复正常。")
                .put("token", issue(account, session)).put("installation_credential", session.credential)
                .put("account_id", account.accountId).put("expires_at", clock().epochSecond + TOKEN_LIFETIME_SECONDS)
                .put("user", user(account)),
        )
    }

    private fun finalizeDeletion(account: BackendState.Account): MockResponse {
        val deletion = record(account).deletion ?: return authFailure(409, "deletion_not_pending", "账号未处于注销中。")
        if (purgeIfExpired(account) != null) return ok(JSONObject().put("ok", true).put("finalized", true).put("status", "deleted"))
        return ok(JSONObject().put("ok", false).put("finalized", false).put("remaining_seconds", remainingSeconds(deletion)))
    }

    /** Deletes an account whose window has run out; returns it then, or null while it lives. */
    private fun purgeIfExpired(account: BackendState.Account): BackendState.Account? {
        val record = record(account)
        val deletion = record.deletion ?: return null
        if (clock().isBefore(deletion.purgeAt)) return null
        record.sessions.values.forEach { session -> session.tokens.forEach(BackendStandIn.state::revokeToken) }
        record.identifier?.let(identifiers::remove)
        record.passcode?.let(passcodes::remove)
        biometricTokens.entries.removeIf { it.value.first == account.accountId }
        BackendStandIn.state.accounts.remove(account.accountId)
        return account
    }

    private fun deletionJson(deletion: Deletion): JSONObject = JSONObject()
        .put("status", "pending_deletion")
        .put("request_id", deletion.requestId)
        .put("requested_at", deletion.requestedAt.toString())
        .put("scheduled_purge_at", deletion.purgeAt.toString())
        .put("remaining_seconds", remainingSeconds(deletion))

    private fun remainingSeconds(deletion: Deletion): Int =
        Duration.between(clock(), deletion.purgeAt).seconds.coerceAtLeast(0).toInt()

    // ---- Helpers ----

    /** The account and device session of the caller's token, or null for none it issued. */
    internal fun sessionOf(call: Call): Pair<BackendState.Account, Session>? {
        val token = call.header("x-oki-device-token") ?: return null
        val account = BackendStandIn.state.accountForToken(token) ?: return null
        if (purgeIfExpired(account) != null) return null
        val device = BackendStandIn.state.deviceForToken(token) ?: return null
        val session = record(account).sessions[device.deviceId] ?: return null
        session.lastSeenAt = clock()
        return account to session
    }

    private fun findSession(deviceId: String): Pair<BackendState.Account, Session>? =
        BackendStandIn.state.accounts.values.firstNotNullOfOrNull { account ->
            record(account).sessions[deviceId]?.let { account to it }
        }

    private fun terminalFailure(account: BackendState.Account, session: Session): MockResponse? = when {
        session.revokedAt != null -> failure(403, "DEVICE_BINDING_REVOKED")
        session.sessionState == "replaced" -> failure(401, "ACCOUNT_SESSION_REPLACED")
        purgeIfExpired(account) != null -> failure(401, "DEVICE_BINDING_REVOKED")
        else -> null
    }

    /** The device-token contract's failure: an error object with its code. */
    private fun failure(code: Int, errorCode: String): MockResponse =
        json(code, JSONObject().put("ok", false).put("error", JSONObject().put("code", errorCode)))

    /** The unified auth endpoints' failure: a plain error string and a message. */
    private fun authFailure(code: Int, error: String, message: String): MockResponse =
        json(code, JSONObject().put("ok", false).put("error", error).put("message", message))

    /** A mainland mobile number (digits only) or a lowercase email; null for neither. */
    fun normalizeIdentifier(raw: String): String? {
        val value = raw.trim()
        if (value.contains('@')) {
            return value.lowercase().takeIf { Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$").matches(it) }
        }
        val digits = value.replace(" ", "").replace("-", "").removePrefix("+86")
        return digits.takeIf { Regex("^1[3-9]\\d{9}$").matches(it) }
    }

    private fun maskEmail(email: String): String {
        val (name, domain) = email.split('@', limit = 2)
        return name.take(1) + "***@" + domain
    }
}

/** Runs [block] with the account and device session of the caller's token; 401 otherwise. */
fun Call.session(block: (BackendState.Account, AuthRoutes.Session) -> MockResponse): MockResponse =
    AuthRoutes.sessionOf(this)?.let { (account, session) -> block(account, session) } ?: unauthorized()
