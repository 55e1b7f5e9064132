// Part of the backend stand-in (see BackendStandIn): what hangs off an account besides sign-in.
// Compliance (the policy with teen mode and its usage clock, content reports, feedback), the companion
// entitlements and quota (everyone is unpaid: the free tier, with the one 7-day trial card a user
// may claim; voice seconds are counted as the app reports them), and the app release the store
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
        @Volatile var voiceDay: LocalDate? = null
        @Volatile var voiceSecondsToday = 0
        val voiceReports = ConcurrentHashMap.newKeySet<String>()
    }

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
        backend.route("POST", "/v1/entitlements/activate-grant") { call ->
            call.session { _, _ -> json(404, JSONObject().put("error", JSONObject().put("code", "GRANT_NOT_FOUND"))) }
        }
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

    private fun entitlements(account: BackendState.Account): JSONObject {
        val trial = trialDaysRemaining(account)
        val record = record(account)
        return JSONObject()
            .put("subscriptionTier", if (trial != null) "honeymoon7day" else "free")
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
            .put("pendingGrants", jsonArray(emptyList()))
            .put("hardwareHeavyPass", JSONObject().put("cardCount", 0))
    }

    private fun voiceToday(account: BackendState.Account): Record {
        val record = record(account)
        val day = LocalDate.now(ZONE)
        if (record.voiceDay != day) {
            record.voiceDay = day
            record.voiceSecondsToday = 0
            record.voiceReports.clear()
        }
        return record
    }

    private fun voiceLimitSeconds(account: BackendState.Account): Int = if (trialDaysRemaining(account) != null) 30 * 60 else 10 * 60

    private fun quota(account: BackendState.Account): JSONObject {
        val trial = trialDaysRemaining(account) != null
        val record = voiceToday(account)
        return JSONObject().put(
            "buckets",
            jsonArray(
                listOf(
                    JSONObject().put("kind", "realtime_voice_seconds").put("limit", voiceLimitSeconds(account))
                        .put("used", record.voiceSecondsToday).put("reserved", 0),
                    JSONObject().put("kind", "text_chat_rounds").put("limit", if (trial) 200 else 50).put("used", 0).put("reserved", 0),
                    JSONObject().put("kind", "image_generation_count").put("limit", if (trial) 10 else 3).put("used", 0).put("reserved", 0),
                ),
            ),
        )
    }

    private fun voiceUsage(call: Call, account: BackendState.Account): MockResponse {
        val body = call.json
        val record = voiceToday(account)
        val limit = voiceLimitSeconds(account)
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
