// Part of the backend stand-in (see BackendStandIn): what hangs off an account besides sign-in.
// Compliance (the policy with teen mode and its usage clock, content reports, feedback), the companion
// entitlements and quota (everyone is unpaid: the free tier, with the one 7-day trial card a user
// may claim, and the gift cards an operator issues with issueGrant(), pending until the user
// activates them; voice seconds are counted as the app reports them, text rounds and pictures as
// the chat spends them, each refused past the day's limit), and the app release the store
// publishes (the current build unless a run publishes a newer one).
package cn.fenroren.okichat.backend

import mockwebserver3.MockResponse
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object AccountRoutes : RouteSet {
    private val ZONE = ZoneId.of("Asia/Shanghai")
    private const val TRIAL_DAYS = 7L

    class Record {
        @Volatile var teenPin: String? = null
        @Volatile var usageDay: LocalDate? = null
        @Volatile var usedSecondsToday = 0
        @Volatile var trialClaimedAt: Instant? = null
        @Volatile var quotaDay: LocalDate? = null
        @Volatile var voiceSecondsToday = 0
        val voiceReports = ConcurrentHashMap.newKeySet<String>()
        /** Today's text rounds and pictures, by bucket kind. */
        val usedToday = ConcurrentHashMap<String, Int>()
        /** Gift cards issued to the account, pending or activated. */
        val grants = CopyOnWriteArrayList<JSONObject>()
        @Volatile var membership: String? = null
        @Volatile var membershipUntil: Instant? = null
        @Volatile var hardwareCards = 0
    }

    /** Each tier's daily limits: the free tier and the trial as this server sets them, the cards as the plan catalogue gives them. */
    private val LIMITS = mapOf(
        "free" to listOf(10 * 60, 50, 3),
        "honeymoon7day" to listOf(30 * 60, 200, 10),
        "vip" to listOf(120 * 60, 500, 60),
        "svip" to listOf(300 * 60, 2000, 150),
    ).mapValues { (_, limits) -> listOf("realtime_voice_seconds", "text_chat_rounds", "image_generation_count").zip(limits).toMap() }

    /** Reports as they arrived: category, detail and the ids they name. */
    val reports = CopyOnWriteArrayList<JSONObject>()

    /** Feedback as it arrived from the feedback form. */
    val feedback = CopyOnWriteArrayList<JSONObject>()

    /** The release the store offers; a run may publish a newer build. */
    @Volatile var release: JSONObject = release(20261203, "1.0.0", "OKichat 已是最新版本", "当前版本已是最新。")

    fun record(account: BackendState.Account): Record = account.records.getOrPut("account") { Record() } as Record

    fun release(build: Int, version: String, title: String, message: String): JSONObject = JSONObject()
        .put("schemaVersion", 1)
        .put("platform", "android")
        .put("bundleId", "cn.fenroren.okichat.android")
        .put("latestVersion", version)
        .put("latestBuild", build)
        .put("publishedAt", Instant.now().toString())
        .put("title", title)
        .put("message", message)

    override fun register(backend: BackendStandIn) {
        backend.route("GET", "/v1/auth/compliance/policy") { call -> call.session { account, _ -> ok(policyResponse(account)) } }
        backend.route("POST", "/v1/auth/compliance/usage-ping") { call ->
            call.session { account, _ ->
                val record = today(account)
                record.usedSecondsToday += call.json.optInt("delta_seconds").coerceIn(0, 300)
                ok(policyResponse(account))
            }
        }
        backend.route("POST", "/v1/auth/compliance/teen-mode") { call -> call.session { account, _ -> teenMode(call, account) } }
        backend.route("POST", "/v1/auth/compliance/report") { call ->
            val body = call.json
            if (body.optString("category").isBlank()) {
                json(400, JSONObject().put("ok", false).put("error", "category_required").put("message", "请选择举报类型。"))
            } else {
                reports += body.put("receivedAt", Instant.now().toString())
                ok(JSONObject().put("ok", true).put("message", "已收到举报，将在 24 小时内核查处置"))
            }
        }
        backend.route("POST", "/api/client/feedback") { call ->
            val body = call.json
            val categories = setOf("bug", "suggestion", "report", "other")
            if (body.optString("category") !in categories || body.optString("message").trim().length < 5 || body.optString("feedback_id").isBlank()) {
                json(422, JSONObject().put("ok", false).put("error", "feedback_invalid"))
            } else {
                feedback += body.put("receivedAt", Instant.now().toString())
                ok(JSONObject().put("ok", true).put("feedback_id", body.optString("feedback_id")))
            }
        }
        backend.route("GET", "/v1/entitlements") { call -> call.session { account, _ -> ok(JSONObject().put("payload", entitlements(account))) } }
        backend.route("GET", "/v1/quota") { call -> call.session { account, _ -> ok(JSONObject().put("payload", quota(account))) } }
        backend.route("POST", "/v1/entitlements/claim-honeymoon") { call ->
            call.session { account, _ ->
                val record = record(account)
                if (record.trialClaimedAt != null) {
                    json(409, JSONObject().put("error", JSONObject().put("code", "HONEYMOON_ALREADY_CLAIMED")))
                } else {
                    record.trialClaimedAt = AuthRoutes.clock()
                    ok(JSONObject().put("payload", entitlements(account)))
                }
            }
        }
        backend.route("POST", "/v1/entitlements/activate-grant") { call -> call.session { account, _ -> activateGrant(call, account) } }
        backend.route("POST", "/v1/quota/voice-usage") { call -> call.session { account, _ -> voiceUsage(call, account) } }
        backend.route("GET", "/v1/app-releases/android/stable") { ok(release) }
    }

    // ---- Compliance ----

    private fun today(account: BackendState.Account): Record {
        val record = record(account)
        val day = LocalDate.now(ZONE)
        if (record.usageDay != day) {
            record.usageDay = day
            record.usedSecondsToday = 0
        }
        return record
    }

    private fun policyResponse(account: BackendState.Account): JSONObject {
        val record = today(account)
        return JSONObject().put("ok", true).put(
            "policy",
            JSONObject()
                .put("teen_mode_enabled", record.teenPin != null)
                .put("teen_has_pin", record.teenPin != null)
                .put("teen_daily_limit_seconds", 40 * 60)
                .put("teen_used_seconds_today", record.usedSecondsToday)
                .put("teen_curfew_start_hour", 22)
                .put("teen_curfew_end_hour", 6)
                .put("anti_addiction_day_seconds", 2 * 60 * 60)
                .put("anti_addiction_night_seconds", 60 * 60)
                .put("anti_addiction_continuous_seconds", 0),
        )
    }

    /**
     * The rest a chat answer asks for once the account's usage today (the pings of all its phones)
     * has reached the policy's day limit; null before that.
     */
    fun restState(account: BackendState.Account): JSONObject? {
        val used = today(account).usedSecondsToday
        if (used < policyResponse(account).getJSONObject("policy").getInt("anti_addiction_day_seconds")) return null
        return JSONObject().put("stage", "initial_sleep").put("should_remind_rest", true).put("continuous_minutes", used / 60)
    }

    private fun teenMode(call: Call, account: BackendState.Account): MockResponse {
        val record = record(account)
        val pin = call.json.optString("pin").trim()
        return when (call.json.optString("action")) {
            "enable" -> {
                if (!Regex("^\\d{4}$").matches(pin)) return teenFailure(400, "INVALID_TEEN_PIN", "请设置 4 位数字守护密码。")
                record.teenPin = pin
                ok(policyResponse(account).put("message", "青少年模式已开启"))
            }
            "disable" -> {
                if (record.teenPin != null && record.teenPin != pin) return teenFailure(403, "INVALID_TEEN_PIN", "守护密码不正确。")
                record.teenPin = null
                ok(policyResponse(account).put("message", "青少年模式已关闭"))
            }
            else -> teenFailure(400, "INVALID_TEEN_ACTION", "不支持的操作。")
        }
    }

    private fun teenFailure(code: Int, errorCode: String, message: String): MockResponse =
        json(code, JSONObject().put("ok", false).put("error", JSONObject().put("code", errorCode).put("message", message)))

    // ---- Entitlements and quota ----

    private fun trialDaysRemaining(account: BackendState.Account): Long? {
        val claimed = record(account).trialClaimedAt ?: return null
        val left = TRIAL_DAYS - Duration.between(claimed, AuthRoutes.clock()).toDays()
        return left.takeIf { it > 0 }
    }

    /** A card still running, else the trial, else the free tier. */
    private fun tier(account: BackendState.Account): String {
        val record = record(account)
        return record.membership?.takeIf { record.membershipUntil?.isAfter(AuthRoutes.clock()) == true }
            ?: if (trialDaysRemaining(account) != null) "honeymoon7day" else "free"
    }

    private fun limit(account: BackendState.Account, kind: String): Int = LIMITS.getValue(tier(account)).getValue(kind)

    /** Issues a gift card of [cardKind] (vip, svip or hardware_heavy_pass) to [account], as an operator does; returns its id. */
    fun issueGrant(account: BackendState.Account, cardKind: String = "vip"): String {
        val grantId = "grant_" + BackendStandIn.state.randomHex(8)
        record(account).grants += JSONObject().put("grantId", grantId).put("cardKind", cardKind).put("status", "pending_activation")
            .put("source", "admin_gift").put("durationDays", if (cardKind == "hardware_heavy_pass") JSONObject.NULL else 30)
            .put("grantedAt", AuthRoutes.clock().toString())
        return grantId
    }

    private fun activateGrant(call: Call, account: BackendState.Account): MockResponse {
        val record = record(account)
        val grant = record.grants.firstOrNull {
            it.getString("grantId") == call.json.optString("grantId") && it.getString("status") == "pending_activation" &&
                call.json.optString("userId") == account.accountId
        } ?: return json(404, JSONObject().put("error", JSONObject().put("code", "GRANT_NOT_FOUND")))
        grant.put("status", "activated")
        val kind = grant.getString("cardKind")
        if (kind == "hardware_heavy_pass") {
            record.hardwareCards += 1
        } else {
            // The same card again runs on from its end; another card starts now.
            val now = AuthRoutes.clock()
            val from = record.membershipUntil?.takeIf { record.membership == kind && it.isAfter(now) } ?: now
            record.membership = kind
            record.membershipUntil = from.plus(Duration.ofDays(grant.getLong("durationDays")))
        }
        return ok(JSONObject().put("payload", entitlements(account)))
    }

    private fun entitlements(account: BackendState.Account): JSONObject {
        val trial = trialDaysRemaining(account)
        val record = record(account)
        return JSONObject()
            .put("subscriptionTier", tier(account))
            .put(
                "honeymoonState",
                when {
                    trial != null -> "active"
                    record.trialClaimedAt != null -> "expired"
                    else -> "unclaimed"
                },
            )
            .apply { trial?.let { put("honeymoonDaysRemaining", it) } }
            .put("quotaEnforced", true)
            .put("pendingGrants", jsonArray(record.grants.filter { it.getString("status") == "pending_activation" }))
            .put("hardwareHeavyPass", JSONObject().put("cardCount", record.hardwareCards))
    }

    private fun quotaToday(account: BackendState.Account): Record {
        val record = record(account)
        val day = LocalDate.now(ZONE)
        if (record.quotaDay != day) {
            record.quotaDay = day
            record.voiceSecondsToday = 0
            record.voiceReports.clear()
            record.usedToday.clear()
        }
        return record
    }

    /** Counts one text round or picture of [kind] for today; false, counting nothing, once the day's limit is reached. */
    fun spend(account: BackendState.Account, kind: String): Boolean {
        val record = quotaToday(account)
        synchronized(record) {
            val used = record.usedToday[kind] ?: 0
            if (used >= limit(account, kind)) return false
            record.usedToday[kind] = used + 1
            return true
        }
    }

    private fun quota(account: BackendState.Account): JSONObject {
        val record = quotaToday(account)
        return JSONObject().put(
            "buckets",
            jsonArray(
                LIMITS.getValue(tier(account)).map { (kind, limit) ->
                    val used = if (kind == "realtime_voice_seconds") record.voiceSecondsToday else record.usedToday[kind] ?: 0
                    JSONObject().put("kind", kind).put("limit", limit).put("used", used).put("reserved", 0)
                },
            ),
        )
    }

    private fun voiceUsage(call: Call, account: BackendState.Account): MockResponse {
        val body = call.json
        val record = quotaToday(account)
        val limit = limit(account, "realtime_voice_seconds")
        if (record.voiceSecondsToday >= limit) {
            return json(429, JSONObject().put("error", JSONObject().put("code", "VOICE_QUOTA_EXCEEDED")))
        }
        // A report is counted once per idempotency key.
        if (record.voiceReports.add(body.optString("idempotencyKey"))) {
            record.voiceSecondsToday += body.optInt("seconds").coerceIn(0, 600)
        }
        return ok(
            JSONObject().put("ok", true).put(
                "payload",
                JSONObject().put("usedSeconds", record.voiceSecondsToday).put("limitSeconds", limit)
                    .put("quotaExhausted", record.voiceSecondsToday >= limit),
            ),
        )
    }
}
