/*
 * Keeps app-wide compliance state in one singleton: a proactive-messages preference, per-profile
 * rest (anti-addiction) sessions with day and late-night thresholds, and local content checks for
 * custom roles and emergency text. ensureLoaded loads preferences once and captures the
 * application context, so persistence and the usage ping do nothing until some method that takes a
 * Context has run. Rest checks flow from recordUserInteractionAndCheckRest or recordActiveUsage
 * into evaluateRestSession, which may call triggerInitialSleepAlert; the sessions are written back
 * to preferences and the UI reads activeRestAlertState. Network calls need configureSessionSync to
 * have stored a repository first, and they post any returned policy to the main looper.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Calendar
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal object AndroidComplianceSafetyCenter {
    private const val USAGE_PING_ENDPOINT = "https://api.service.example/v1/auth/compliance/usage-ping"
    private const val TEEN_MODE_ENDPOINT = "https://api.service.example/v1/auth/compliance/teen-mode"
    private const val POLICY_ENDPOINT = "https://api.service.example/v1/auth/compliance/policy"
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    private const val PREFS_NAME = "okichat_compliance_prefs"

    const val KEY_ALLOW_PROACTIVE_MESSAGES = "okichat.compliance.allowProactiveMessages"
    private const val KEY_REST_SESSIONS = "okichat.compliance.restSessions.v1"

    /**
     * An inactivity gap longer than this restarts the continuous-usage window in
     * evaluateRestSession.
     */
    private const val GAP_RESET_MS = 30 * 60 * 1000L
    /**
     * Length of the micro-sleep that triggerInitialSleepAlert starts. dismissRestAlert uses the
     * same length for its snooze.
     */
    private const val MICRO_SLEEP_MS = 5 * 60 * 1000L
    /**
     * Default thresholds are 2 hours in the daytime and 1 hour late at night. applyServerPolicy
     * replaces them only with server values of at least 60 seconds.
     */
    private const val DEFAULT_THRESHOLD_DAYTIME_MS = 2 * 60 * 60 * 1000L
    private const val DEFAULT_THRESHOLD_LATE_NIGHT_MS = 60 * 60 * 1000L

    /**
     * Searched anywhere in the joined role text. This check runs first, so text that matches
     * several patterns gets this message.
     */
    private val politicalLeaderPattern =
        Regex(
            "(?:习近平|李强|赵乐际|王沪宁|蔡奇|丁薛祥|李希|毛泽东|邓小平|江泽民|胡锦涛|温家宝|总书记|国家主席|国务院总理|省委书记|市委书记|最高人民法院院长|最高人民检察院检察长)",
        )
    private val dangerousRolePattern =
        Regex("(?:恐怖分子|极恐组织|黑帮头目|制毒师|贩毒集团|邪教教主|人体器官贩卖|人口贩子|电诈头目)")
    /**
     * Matches a minor-related term followed within 0 to 8 characters by an intimate term, or the
     * reverse order with shorter term lists. "." does not match a newline, so a match cannot span
     * two joined fields.
     */
    private val minorIntimatePattern =
        Regex(
            "(?:(?:未成年|幼女|幼童|萝莉|正太|小学生|初中生|高中生).{0,8}(?:恋人|暧昧|伴侣|老婆|老公|女友|男友|色情|涩情|调教|包养|陪睡)|(?:恋人|暧昧|老婆|老公|调教|包养|陪睡).{0,8}(?:未成年|幼女|幼童|小学生|初中生))",
        )
    private val vulgarAbusePattern =
        Regex("(?:约炮|招嫖|援交|卖淫|嫖娼|裸聊|色情陪聊|文爱|性奴|调教母狗|虐待狂|强奸|乱伦|性爱伴侣|情趣陪侍|色情主播|黄色片)")

    /**
     * Checked by plain substring search, so a keyword also counts when it appears inside a longer
     * word or number.
     */
    private val emergencyOrAcuteDiscomfortKeywords: List<String> =
        listOf(
            "吃了虾", "吃虾", "过敏", "喉咙发紧", "喉咙肿", "呼吸困难", "喘不过气", "胸闷",
            "胃疼", "肚子疼", "发烧", "高烧", "好痛", "剧痛", "头晕", "难受", "救命", "急诊", "120",
            "不想活", "想死", "自杀", "崩溃", "撑不住",
        )

    /**
     * Null until ensureLoaded runs. While it is null, persistRestSessionsLocked and
     * maybeSyncUsagePingToServer return without doing anything.
     */
    private var appContext: Context? = null
    /**
     * Once this is true, preferences are not read again and the in-memory values are
     * authoritative. resetRestSessionsForTest clears it so the next ensureLoaded reloads.
     */
    private var loadedPrefs = false
    private var sessionAuthRepository: DeviceAuthRepository? = null
    /**
     * These throttle timestamps are set before each request is sent, so a failed request still
     * holds off the next attempt.
     */
    private var lastPolicySyncMs = 0L
    private var lastServerPingMs = 0L

    /**
     * Compose state for the UI. It reads true until preferences have been loaded.
     */
    var allowProactiveMessagesState by mutableStateOf(true)
        private set

    /**
     * Non-null while a rest alert should be shown. It is cleared by dismissRestAlert, by emergency
     * text, or by a server stage of NORMAL or COAX_3_WOKEN.
     */
    var activeRestAlertState by mutableStateOf<AndroidAntiAddictionAlertState?>(null)
        private set

    var dayThresholdMs by mutableStateOf(DEFAULT_THRESHOLD_DAYTIME_MS)
        private set
    var lateNightThresholdMs by mutableStateOf(DEFAULT_THRESHOLD_LATE_NIGHT_MS)
        private set

    /**
     * Keyed by profile id, with a blank id mapped to "default". The synchronized methods and the
     * private "Locked" helpers they call read and write this map while holding the object's
     * monitor.
     */
    private val restSessions = mutableMapOf<String, RestSessionState>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * windowStartedAtMs marks the start of the current continuous window. sleepUntilMs is non-null
     * during a micro-sleep, and coaxCount counts chat messages sent during that sleep.
     */
    private data class RestSessionState(
        var windowStartedAtMs: Long,
        var lastActivityAtMs: Long,
        var sleepUntilMs: Long? = null,
        var coaxCount: Int = 0,
    )

    /**
     * Stores the application context on every call, but reads preferences only the first time.
     */
    private fun ensureLoaded(context: Context): SharedPreferences {
        val appCtx = context.applicationContext ?: context
        appContext = appCtx
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!loadedPrefs) {
            // A missing key yields true, the same default that getBoolean would return.
            allowProactiveMessagesState =
                if (prefs.contains(KEY_ALLOW_PROACTIVE_MESSAGES)) {
                    prefs.getBoolean(KEY_ALLOW_PROACTIVE_MESSAGES, true)
                } else {
                    true
                }
            // Loaded entries are added to the map or overwrite entries with the same key; other
            // entries stay.
            loadRestSessionsLocked(prefs)
            loadedPrefs = true
        }
        return prefs
    }

    /**
     * This must run before any server sync. Without a repository, policy sync and usage pings
     * return early and teen-mode updates report that no account is signed in.
     */
    fun configureSessionSync(context: Context, authRepository: DeviceAuthRepository) {
        ensureLoaded(context)
        sessionAuthRepository = authRepository
    }

    /**
     * The token check uses the current time in seconds. Any exception, such as a failure reading
     * persistence, yields false.
     */
    fun hasActiveSession(context: Context): Boolean {
        return runCatching {
            val persistence = AndroidDeviceAuthPersistence(context)
            val now = System.currentTimeMillis() / 1000.0
            persistence.cachedToken(now) != null || persistence.renewalToken() != null
        }.getOrDefault(false)
    }

    /** 从服务端拉取合规策略（复用当前登录会话）。 */
    fun syncCompliancePolicyFromServer(context: Context, force: Boolean = false) {
        val appCtx = context.applicationContext ?: context
        ensureLoaded(appCtx)
        // The call quietly does nothing when there is no repository, no active session, or when
        // less than 30 seconds have passed since the last attempt and force is false.
        val repository = sessionAuthRepository ?: return
        if (!hasActiveSession(appCtx)) {
            return
        }
        val now = System.currentTimeMillis()
        if (!force && now - lastPolicySyncMs < 30_000L) {
            return
        }
        lastPolicySyncMs = now
        val request = Request.Builder()
            .url(POLICY_ENDPOINT.toHttpUrl())
            .get()
            .header("Accept", "application/json")
            .build()
        val executor = AuthenticatedHttpExecutor(tokenProvider = repository)
        // The callback may run off the main thread, so the policy is applied through mainHandler.
        // Every kind of failure is ignored silently.
        executor.execute(
            request = request,
            deviceName = Build.MODEL,
        ) { outcome ->
            val success = outcome as? AuthenticatedHttpOutcome.Response ?: return@execute
            val response = success.value
            if (!response.isSuccessful) {
                return@execute
            }
            val json = runCatching { JSONObject(String(response.body, Charsets.UTF_8)) }.getOrNull()
                ?: return@execute
            // Unlike the usage-ping path, this path applies the policy only when the body also
            // carries "ok": true.
            if (!json.optBoolean("ok", false)) {
                return@execute
            }
            val policyJson = json.optJSONObject("policy") ?: return@execute
            val policy = AndroidComplianceServerPolicy.fromJson(policyJson) ?: return@execute
            mainHandler.post {
                applyServerPolicy(appCtx, policy)
            }
        }
    }

    /**
     * Values under 60 seconds, including 0 for a missing field, leave the current threshold
     * unchanged. For example, 3600 becomes 3,600,000 ms.
     */
    fun applyServerPolicy(context: Context, policy: AndroidComplianceServerPolicy) {
        ensureLoaded(context)
        if (policy.antiAddictionDaySeconds >= 60) {
            dayThresholdMs = policy.antiAddictionDaySeconds * 1_000L
        }
        if (policy.antiAddictionNightSeconds >= 60) {
            lateNightThresholdMs = policy.antiAddictionNightSeconds * 1_000L
        }
        AndroidTeenModeStore.applyServerPolicy(context, policy)
    }

    /**
     * onComplete is always called exactly once on the main looper, even when the call fails early
     * or there is a network error.
     */
    internal fun updateTeenModeOnServer(
        context: Context,
        action: String,
        pin: String,
        onComplete: (success: Boolean, policy: AndroidComplianceServerPolicy?, message: String) -> Unit,
    ) {
        val appCtx = context.applicationContext ?: context
        val repository = sessionAuthRepository
        if (repository == null || !hasActiveSession(appCtx)) {
            mainHandler.post {
                onComplete(false, null, "当前未登录账号。")
            }
            return
        }
        val requestBody =
            JSONObject()
                .put("action", action)
                .put("pin", pin.trim())
        val request =
            Request.Builder()
                .url(TEEN_MODE_ENDPOINT.toHttpUrl())
                .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build()
        val executor = AuthenticatedHttpExecutor(tokenProvider = repository)
        executor.execute(
            request = request,
            deviceName = Build.MODEL,
        ) { outcome ->
            mainHandler.post {
                // This covers every outcome. Only Response falls through, which makes the cast on
                // the next line succeed.
                when (outcome) {
                    AuthenticatedHttpOutcome.MissingDeviceIdentity -> {
                        onComplete(false, null, "当前设备登录态已失效，请重新登录后再试。")
                        return@post
                    }
                    is AuthenticatedHttpOutcome.TransportFailure -> {
                        onComplete(false, null, "网络连接异常，请检查网络后重试。")
                        return@post
                    }
                    is AuthenticatedHttpOutcome.Response -> Unit
                }
                val response = (outcome as AuthenticatedHttpOutcome.Response).value
                val body = String(response.body, Charsets.UTF_8)
                val json = runCatching { JSONObject(body) }.getOrNull()
                // The policy is parsed even for failed responses and passed to onComplete, so the
                // caller can sync state after a rejected PIN.
                val policy =
                    json?.optJSONObject("policy")?.let { AndroidComplianceServerPolicy.fromJson(it) }
                if (!response.isSuccessful || json == null || !json.optBoolean("ok", false)) {
                    val errorObj = json?.optJSONObject("error")
                    // The code is taken in this order: error.code, then a top-level "error" string
                    // unless it is blank or looks like JSON, then a top-level "code". When "error"
                    // is an object without a code, optString returns its JSON text starting with
                    // "{", so that text is skipped.
                    val rawCode =
                        errorObj?.optString("code").orEmpty().ifBlank {
                            json?.optString("error").orEmpty().takeIf { it.isNotBlank() && !it.startsWith("{") }
                                ?: json?.optString("code").orEmpty()
                        }
                    val code = rawCode
                    val message =
                        errorObj?.optString("message").orEmpty().ifBlank {
                            json?.optString("message").orEmpty()
                        }
                    // Messages are chosen in priority order: a wrong PIN, then HTTP 401 or a known
                    // auth code, then the server's own message, then a generic fallback.
                    val friendlyMessage = when {
                        code == "INVALID_TEEN_PIN" ->
                            "密码不正确，请由监护人输入正确的 4 位守护密码。"
                        response.code == 401 ||
                            code in setOf(
                                "REQUEST_AUTH_REQUIRED",
                                "DEVICE_AUTH_REQUIRED",
                                "DEVICE_TOKEN_INVALID",
                                "SESSION_REVOKED",
                            ) ->
                            "登录态已失效，请重新登录后再试。"
                        message.isNotBlank() -> message
                        else -> "更新青少年模式失败，请稍后重试。"
                    }
                    onComplete(false, policy, friendlyMessage)
                    return@post
                }
                // Reached only with HTTP success, parseable JSON and "ok": true.
                val msg = json.optString("message").ifBlank { "已更新青少年模式状态" }
                onComplete(true, policy, msg)
            }
        }
    }

    fun isAllowProactiveMessages(context: Context): Boolean {
        ensureLoaded(context)
        return allowProactiveMessagesState
    }

    fun setAllowProactiveMessages(context: Context, enabled: Boolean) {
        val prefs = ensureLoaded(context)
        // apply() writes asynchronously, but the Compose state changes right away.
        prefs.edit().putBoolean(KEY_ALLOW_PROACTIVE_MESSAGES, enabled).apply()
        allowProactiveMessagesState = enabled
    }

    /** 校验自定义角色的名称/描述/关系/声线名是否合规。 */
    fun validateCustomRoleCompliance(
        name: String,
        description: String = "",
        customRelationship: String = "",
        voiceCloneName: String = "",
    ): Pair<Boolean, String?> {
        // The four fields are trimmed, blank ones are dropped, and the rest are joined with
        // newlines. The order of the checks below decides which rejection message is returned.
        val fullCheckContext =
            listOf(name, description, customRelationship, voiceCloneName)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString(separator = "\n")
        // When every field is blank, the role is accepted.
        if (fullCheckContext.isEmpty()) {
            return true to null
        }
        if (politicalLeaderPattern.containsMatchIn(fullCheckContext)) {
            return false to
                "自定义角色不能使用现实在世或历史政治人物及国家机关专有公职身份哦，请修改名称或设定。"
        }
        if (dangerousRolePattern.containsMatchIn(fullCheckContext)) {
            return false to
                "自定义角色不能设定为违法犯罪或危险组织身份，请换一个健康的陪伴设定吧。"
        }
        if (minorIntimatePattern.containsMatchIn(fullCheckContext)) {
            return false to
                "涉及未成年人安全与健康边界，不能设定未成年人恋爱或亲密陪伴角色哦，请调整设定。"
        }
        if (vulgarAbusePattern.containsMatchIn(fullCheckContext)) {
            return false to
                "自定义角色与声音不能包含低俗涉黄、暴力虐待或违规内容，请换一个健康友善的设定吧。"
        }
        return true to null
    }

    fun isEmergencyOrAcuteDiscomfort(rawText: String): Boolean {
        val text = rawText.trim()
        if (text.isEmpty()) {
            return false
        }
        return emergencyOrAcuteDiscomfortKeywords.any { keyword -> text.contains(keyword) }
    }

    /**
     * 急救/严重不适表达或走真实网关时，不做本地休息关怀拦截。
     */
    fun shouldBypassLocalRestIntercept(
        userText: String,
        isInMicroSleepOrCoax: Boolean,
        useRealGateway: Boolean = true,
    ): Boolean {
        // The result is true for emergency text or whenever useRealGateway is set, which is the
        // default. It is false only when both are false.
        if (isEmergencyOrAcuteDiscomfort(userText)) {
            return true
        }
        if (useRealGateway) {
            return true
        }
        return false
    }

    /**
     * Returns true only while now is before sleepUntilMs. An unknown profile returns false, and an
     * expired sleep is left for evaluateRestSession to clear.
     */
    @Synchronized
    fun isInMicroSleepOrCoax(profileId: String, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val key = profileId.ifBlank { "default" }
        val sleepUntil = restSessions[key]?.sleepUntilMs ?: return false
        return nowMillis < sleepUntil
    }

    fun isCrisisInterventionReply(text: String): Boolean {
        return AndroidCrisisHotlineMatcher.isCrisisInterventionReply(text)
    }

    /**
     * 记录一次用户交互并判断是否需要休息。
     * 急救或严重不适口令：强制中断微眠状态，不触发休息关怀弹窗。
     */
    @Synchronized
    fun recordUserInteractionAndCheckRest(
        profileId: String,
        profileName: String,
        userText: String,
        nowMillis: Long = System.currentTimeMillis(),
        context: Context? = null,
    ): AndroidComplianceRestDecision {
        // If no Context has ever been supplied, the state changes below stay in memory only.
        context?.let { ensureLoaded(it) }
        val key = profileId.ifBlank { "default" }
        // Emergency text ends any sleep and resets coaxing, but keeps the usage window. It skips
        // evaluation and the usage ping, and it does not create a session.
        if (isEmergencyOrAcuteDiscomfort(userText)) {
            val session = restSessions[key]
            if (session != null) {
                session.sleepUntilMs = null
                session.coaxCount = 0
                session.lastActivityAtMs = nowMillis
            }
            activeRestAlertState = null
            persistRestSessionsLocked()
            return AndroidComplianceRestDecision(
                triggered = false,
                stage = AndroidComplianceRestStage.NORMAL,
                reply = null,
            )
        }
        // elapsedSeconds = 0 marks a chat message. During a micro-sleep, evaluateRestSession
        // counts it as a coax attempt.
        return evaluateRestSession(
            profileId = profileId,
            profileName = profileName,
            elapsedSeconds = 0L,
            surface = "chat",
            nowMillis = nowMillis,
        )
    }

    /**
     * Negative elapsed time is clamped to 0, which evaluateRestSession then treats the same as a
     * chat message.
     */
    @Synchronized
    fun recordActiveUsage(
        context: Context,
        profileId: String,
        profileName: String,
        elapsedSeconds: Long,
        surface: String = "voice_call",
        nowMillis: Long = System.currentTimeMillis(),
    ): AndroidComplianceRestDecision {
        ensureLoaded(context)
        return evaluateRestSession(profileId, profileName, elapsedSeconds.coerceAtLeast(0L), surface, nowMillis)
    }

    /**
     * A snooze puts every stored profile to sleep, not only the one that raised the alert. Without
     * a snooze, any existing sleep stays in place.
     */
    @Synchronized
    fun dismissRestAlert(snoozeFiveMinutes: Boolean, nowMillis: Long = System.currentTimeMillis()) {
        activeRestAlertState = null
        if (!snoozeFiveMinutes) {
            return
        }
        val snoozeUntil = nowMillis + MICRO_SLEEP_MS
        restSessions.values.forEach { session ->
            session.sleepUntilMs = snoozeUntil
            session.coaxCount = 0
        }
        persistRestSessionsLocked()
    }

    private fun evaluateRestSession(
        profileId: String,
        profileName: String,
        elapsedSeconds: Long,
        surface: String,
        nowMillis: Long,
    ): AndroidComplianceRestDecision {
        val key = profileId.ifBlank { "default" }
        // Uses the device's default time zone. Hours 1..4 cover 01:00 through 04:59.
        val calendar = Calendar.getInstance().apply { timeInMillis = nowMillis }
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val isLateNight = hour in 1..4
        val currentThreshold = if (isLateNight) lateNightThresholdMs else dayThresholdMs
        val elapsedMs = elapsedSeconds * 1_000L

        // The ping happens before any state change. A chat message (0 seconds) is reported as 30
        // seconds, and the ping then clamps the value to 1..300, so 900 seconds is sent as 300.
        maybeSyncUsagePingToServer(
            profileId = key,
            surface = surface,
            nowMillis = nowMillis,
            deltaSeconds = elapsedSeconds.toInt().coerceAtLeast(30),
        )

        var session = restSessions[key]
        if (session == null) {
            // A new window is back-dated by the reported elapsed time. For example, a voice call
            // reporting 7200 s at 15:00 starts the window at 13:00. That reaches the 2-hour
            // daytime threshold, so the alert fires immediately.
            val seededWindowStart = if (elapsedMs > 0L) nowMillis - elapsedMs else nowMillis
            session = RestSessionState(
                windowStartedAtMs = seededWindowStart,
                lastActivityAtMs = nowMillis,
            )
            restSessions[key] = session
            persistRestSessionsLocked()
            if (elapsedMs >= currentThreshold) {
                return triggerInitialSleepAlert(
                    key = key,
                    isLateNight = isLateNight,
                    continuousMs = elapsedMs,
                    nowMillis = nowMillis,
                )
            }
            return AndroidComplianceRestDecision(
                triggered = false,
                stage = AndroidComplianceRestStage.NORMAL,
                reply = null,
            )
        }

        val sleepUntil = session.sleepUntilMs
        if (sleepUntil != null) {
            // An expired sleep restarts the window and returns NORMAL without checking the
            // threshold.
            if (nowMillis >= sleepUntil) {
                session.sleepUntilMs = null
                session.coaxCount = 0
                session.windowStartedAtMs = if (elapsedMs > 0L) nowMillis - elapsedMs else nowMillis
                session.lastActivityAtMs = nowMillis
                persistRestSessionsLocked()
                return AndroidComplianceRestDecision(
                    triggered = false,
                    stage = AndroidComplianceRestStage.NORMAL,
                    reply = null,
                )
            }

            // Only chat messages coax during a sleep. The first two return COAX_1_2, and the third
            // returns COAX_3_WOKEN, ends the sleep and restarts the window at now.
            if (elapsedSeconds == 0L) {
                session.coaxCount += 1
                session.lastActivityAtMs = nowMillis
                if (session.coaxCount >= 3) {
                    session.sleepUntilMs = null
                    session.coaxCount = 0
                    session.windowStartedAtMs = nowMillis
                    persistRestSessionsLocked()
                    val safeName = profileName.trim().ifEmpty { "我" }
                    return AndroidComplianceRestDecision(
                        triggered = true,
                        stage = AndroidComplianceRestStage.COAX_3_WOKEN,
                        reply =
                            "好吧好吧，真是拿你没办法～被你哄软啦，${safeName}再陪你聊一会儿，但待会一定要记得休息喝水哦！",
                    )
                }
                persistRestSessionsLocked()
                return AndroidComplianceRestDecision(
                    triggered = true,
                    stage = AndroidComplianceRestStage.COAX_1_2,
                    reply = "哎呀真的有点困啦，让我先眯 5 分钟嘛，你也去活动下脖子喝口水好不好～",
                )
            }

            // Voice usage during a sleep changes nothing and is not persisted.
            return AndroidComplianceRestDecision(
                triggered = false,
                stage = AndroidComplianceRestStage.NORMAL,
                reply = null,
            )
        }

        // For example, last activity at 14:00 and now 14:40 exceeds 30 minutes, so the window
        // restarts. Within the gap, the window is kept and reported elapsed time is not added
        // again.
        if (nowMillis - session.lastActivityAtMs > GAP_RESET_MS) {
            session.windowStartedAtMs = if (elapsedMs > 0L) nowMillis - elapsedMs else nowMillis
        }
        session.lastActivityAtMs = nowMillis

        // Continuous time is the span from the window start to now, not a sum of the reported
        // elapsed values.
        val continuousMs = nowMillis - session.windowStartedAtMs
        if (continuousMs >= currentThreshold) {
            return triggerInitialSleepAlert(
                key = key,
                isLateNight = isLateNight,
                continuousMs = continuousMs,
                nowMillis = nowMillis,
            )
        }

        persistRestSessionsLocked()
        return AndroidComplianceRestDecision(
            triggered = false,
            stage = AndroidComplianceRestStage.NORMAL,
            reply = null,
        )
    }

    /**
     * Starts a 5-minute sleep for the given key. The map lookup does nothing if the key has no
     * session.
     */
    private fun triggerInitialSleepAlert(
        key: String,
        isLateNight: Boolean,
        continuousMs: Long,
        nowMillis: Long,
    ): AndroidComplianceRestDecision {
        restSessions[key]?.sleepUntilMs = nowMillis + MICRO_SLEEP_MS
        restSessions[key]?.coaxCount = 0
        persistRestSessionsLocked()

        val message =
            if (isLateNight) {
                "都凌晨啦我们已经不知不觉聊了一个小时，我嗓子有点累想眯 5 分钟啦，你也快去喝口水准备睡会儿好不好？"
            } else {
                "不知不觉和你聊了两个小时啦，我嗓子有点累想眯 5 分钟啦，你也去喝口水歇会儿好不好？"
            }
        // Whole minutes, at least 1. For example, 7,250,000 ms gives 120.
        val continuousMinutes = (continuousMs / 60_000L).toInt().coerceAtLeast(1)
        activeRestAlertState =
            AndroidAntiAddictionAlertState(
                title = if (isLateNight) "夜深了，该休息一会儿了" else "已经连续陪伴 $continuousMinutes 分钟啦",
                body = message,
                continuousMinutes = continuousMinutes,
                isLateNight = isLateNight,
            )
        return AndroidComplianceRestDecision(
            triggered = true,
            stage = AndroidComplianceRestStage.INITIAL_SLEEP,
            reply = message,
        )
    }

    /**
     * Does not touch restSessions. When shouldRemindRest is false, the alert is cleared only for
     * the NORMAL or COAX_3_WOKEN stages; otherwise the existing alert is left as it is.
     */
    fun applyServerRestStateIfNeeded(restState: AndroidServerRestState?, profileName: String) {
        if (restState == null) {
            return
        }
        val stage = AndroidComplianceRestStage.normalizeServerStage(restState.stage)
        if (!restState.shouldRemindRest || stage == AndroidComplianceRestStage.NORMAL || stage == AndroidComplianceRestStage.COAX_3_WOKEN) {
            if (stage == AndroidComplianceRestStage.NORMAL || stage == AndroidComplianceRestStage.COAX_3_WOKEN) {
                activeRestAlertState = null
            }
            return
        }
        // Only INITIAL_SLEEP builds a new alert, and it is always marked as daytime. With a
        // COAX_1_2 stage, the alert is left unchanged.
        if (stage == AndroidComplianceRestStage.INITIAL_SLEEP) {
            val continuousMinutes = restState.continuousMinutes.coerceAtLeast(1)
            val safeName = profileName.ifBlank { "小奥" }
            activeRestAlertState =
                AndroidAntiAddictionAlertState(
                    title = "已经连续陪伴 $continuousMinutes 分钟啦",
                    body = "$safeName 嗓子有点累想休息几分钟啦，你也起身喝口水、远眺放松一下好不好？",
                    continuousMinutes = continuousMinutes,
                    isLateNight = false,
                )
        }
    }

    /**
     * Entries that are not objects are skipped. Missing timestamps default to the current time,
     * and a sleepUntilMs that is absent or JSON null becomes null.
     */
    private fun loadRestSessionsLocked(prefs: SharedPreferences) {
        val raw = prefs.getString(KEY_REST_SESSIONS, null) ?: return
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val item = json.optJSONObject(key) ?: continue
            val sleepUntil =
                if (item.has("sleepUntilMs") && !item.isNull("sleepUntilMs")) {
                    item.optLong("sleepUntilMs")
                } else {
                    null
                }
            restSessions[key] =
                RestSessionState(
                    windowStartedAtMs = item.optLong("windowStartedAtMs", System.currentTimeMillis()),
                    lastActivityAtMs = item.optLong("lastActivityAtMs", System.currentTimeMillis()),
                    sleepUntilMs = sleepUntil,
                    coaxCount = item.optInt("coaxCount", 0),
                )
        }
    }

    /**
     * Rewrites the whole map each time. A null sleepUntilMs is left out, which the loader reads
     * back as null.
     */
    private fun persistRestSessionsLocked() {
        val ctx = appContext ?: return
        val json = JSONObject()
        restSessions.forEach { (profileId, session) ->
            val item =
                JSONObject()
                    .put("windowStartedAtMs", session.windowStartedAtMs)
                    .put("lastActivityAtMs", session.lastActivityAtMs)
                    .put("coaxCount", session.coaxCount)
            session.sleepUntilMs?.let { item.put("sleepUntilMs", it) }
            json.put(profileId, item)
        }
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_REST_SESSIONS, json.toString())
            .apply()
    }

    private fun maybeSyncUsagePingToServer(
        profileId: String,
        surface: String,
        nowMillis: Long,
        deltaSeconds: Int,
    ) {
        val ctx = appContext ?: return
        val repository = sessionAuthRepository ?: return
        if (!hasActiveSession(ctx)) {
            return
        }
        // The 55-second throttle is global across profiles, so a ping for one profile can suppress
        // pings for others.
        if (nowMillis - lastServerPingMs < 55_000L) {
            return
        }
        lastServerPingMs = nowMillis
        val requestBody =
            JSONObject()
                .put("delta_seconds", deltaSeconds.coerceIn(1, 300))
                .put("profile_id", profileId)
                .put("surface", surface)
        val request =
            Request.Builder()
                .url(USAGE_PING_ENDPOINT.toHttpUrl())
                .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build()
        val executor = AuthenticatedHttpExecutor(tokenProvider = repository)
        executor.execute(
            request = request,
            deviceName = Build.MODEL,
        ) { outcome ->
            val success = outcome as? AuthenticatedHttpOutcome.Response ?: return@execute
            val response = success.value
            if (!response.isSuccessful) {
                return@execute
            }
            val json = runCatching { JSONObject(String(response.body, Charsets.UTF_8)) }.getOrNull()
                ?: return@execute
            // This path applies any parseable policy without requiring "ok": true.
            val policyJson = json.optJSONObject("policy") ?: return@execute
            val policy = AndroidComplianceServerPolicy.fromJson(policyJson) ?: return@execute
            mainHandler.post {
                applyServerPolicy(ctx, policy)
            }
        }
    }

    /**
     * Leaves appContext and sessionAuthRepository in place. Because loadedPrefs is cleared, the
     * next ensureLoaded reloads stored sessions into the emptied map.
     */
    @Synchronized
    internal fun resetRestSessionsForTest() {
        restSessions.clear()
        loadedPrefs = false
        allowProactiveMessagesState = true
        activeRestAlertState = null
        dayThresholdMs = DEFAULT_THRESHOLD_DAYTIME_MS
        lateNightThresholdMs = DEFAULT_THRESHOLD_LATE_NIGHT_MS
        lastPolicySyncMs = 0L
        lastServerPingMs = 0L
    }
}
