/*
 * Holds app-wide, Compose-observable quota and entitlement state for the signed-in account. The
 * state is filled from two parallel server reads that are merged into one live snapshot on the
 * main thread. Refreshes, honeymoon claims, grant activations and voice-usage reports all go
 * through AuthenticatedHttpExecutor and post their results back through onMain, and any result
 * whose account no longer matches lastLoadedAccountId is dropped. A generation counter stops an
 * older refresh from overwriting a newer one, and resetForAccountSwitch raises that counter to
 * void everything in flight. Exhaustion is tracked separately for chat (chatExhausted,
 * activeAirbag) and voice (activeVoiceAirbag), and integer version and token counters signal
 * one-shot events to observers that react when the value changes.
 */
package cn.fenroren.okichat.android

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 配额状态与气囊通道的存储（服务端 Live 快照平铺到各字段）。 */
object AndroidCompanionQuotaStore {
    /**
     * Starts as BetaPreview and becomes Live only in applyLiveSnapshot; exhaustion checks and
     * handleBackendQuotaExceeded read the live snapshot through this field.
     */
    var syncState: AndroidCompanionQuotaSyncState by mutableStateOf(AndroidCompanionQuotaSyncState.BetaPreview)
        private set
    var tier: AndroidCompanionQuotaTier by mutableStateOf(AndroidCompanionQuotaTier.FREE)
        private set
    var honeymoonState: AndroidCompanionHoneymoonState by mutableStateOf(AndroidCompanionHoneymoonState.Unclaimed)
        private set
    var voiceUsedMinutes by mutableIntStateOf(0)
        private set
    var voiceLimitMinutes by mutableIntStateOf(0)
        private set
    /**
     * Null means the snapshot did not provide the value; for image counts,
     * handleBackendQuotaExceeded then falls back to 5.
     */
    var svipFastVoiceUsedMinutes: Int? by mutableStateOf(null)
        private set
    var svipFastVoiceLimitMinutes: Int? by mutableStateOf(null)
        private set
    var imageUsedCount: Int? by mutableStateOf(null)
        private set
    var imageLimitCount: Int? by mutableStateOf(null)
        private set
    var hardwareCardCount by mutableIntStateOf(0)
        private set
    /**
     * Replaced either by the entitlements parse or by the snapshot; its size feeds airbag
     * resolution and its card kinds decide recommendedUpgradePlan.
     */
    var pendingGrants: List<AndroidCompanionPendingGrant> by mutableStateOf(emptyList())
        private set
    /**
     * Non-null while an activation request is in flight; activatePendingGrant returns early while
     * it is set, so only one activation runs at a time.
     */
    var activatingGrantId: String? by mutableStateOf(null)
        private set
    var planCatalog: AndroidCompanionPlanCatalog by mutableStateOf(AndroidCompanionPlanCatalog.DEFAULT)
        private set
    /**
     * When enforcement is on, a value of zero or less counts as exhausted; a positive value in a
     * new snapshot clears the voice airbag.
     */
    var voiceRemainingSeconds by mutableIntStateOf(0)
        private set
    /**
     * Written both from the parsed plan catalog and from the snapshot; false turns off every
     * exhaustion check in this store.
     */
    var quotaEnforced by mutableStateOf(true)
        private set
    /** 语音额度用尽时自增，用于通知语音页掐断通话。 */
    var voiceCutoffVersion by mutableIntStateOf(0)
        private set
    /** 语音局部气囊激活态：与 activeAirbag 通道拆分。 */
    var activeVoiceAirbag: AndroidCompanionAirbagKind? by mutableStateOf(null)
        private set
    /**
     * Incremented only when a snapshot clears a voice airbag that was showing, so observers can
     * react to the restore once.
     */
    var quotaRestoredVersion by mutableIntStateOf(0)
        private set
    /**
     * Incremented when a voice-context claim or activation refresh finds that no voice airbag
     * remains.
     */
    var activationVersion by mutableIntStateOf(0)
        private set
    /**
     * Observers react to each change; the numeric value itself carries no meaning.
     */
    var chatAirbagShakeToken by mutableIntStateOf(0)
        private set
    var voiceAirbagShakeToken by mutableIntStateOf(0)
        private set
    /**
     * Elapsed-realtime time of the last accepted voice shake, used for the 1.8 s throttle; cleared
     * on account reset.
     */
    private var lastVoiceShakeAt: Long? = null
    /**
     * Guards against duplicate claims; set before the request and cleared in its callback.
     */
    var claimingHoneymoon by mutableStateOf(false)
        private set
    /**
     * Chat kinds that are currently locked; filled by handleBackendQuotaExceeded for CHAT and by
     * updateChatAvailability, and emptied when a snapshot shows quota is back.
     */
    private val chatExhausted = mutableSetOf<AndroidCompanionExhaustedKind>()
    /**
     * For each kind, the conversation ids that have already received their first exhausted reply;
     * cleared for a kind when it becomes available again.
     */
    private val chatReplies = mutableMapOf<AndroidCompanionExhaustedKind, MutableSet<String>>()
    var activeAirbag: AndroidCompanionAirbagKind? by mutableStateOf(null)
    var showUpgradeSheet by mutableStateOf(false)
    var selectedPlan by mutableStateOf(AndroidCompanionUpgradePlan.SVIP)
    var showBetaPaymentNotice by mutableStateOf(false)
    var transientBanner: String? by mutableStateOf(null)

    /**
     * The account the current state belongs to; each network callback compares it with its own
     * trimmed id so that late results for another account are discarded.
     */
    private var lastLoadedAccountId: String? = null
    /**
     * Wall-clock time of the last applied snapshot; 0 makes the 15 s cache check and the 30 s
     * recency check fail.
     */
    private var lastLoadedAtMs: Long = 0L
    /**
     * Each refresh takes the next generation; a result is applied only if its generation is above
     * lastAppliedSnapshot.
     */
    private var snapshotGeneration = 0
    private var lastAppliedSnapshot = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Runs the block inline when the caller is already on the main looper and posts it otherwise,
     * so all state writes happen on the main thread.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * With an id, returns unchanged unless the policy says the account changed; with null, always
     * resets and leaves no account loaded. planCatalog, selectedPlan and the version and token
     * counters are kept.
     */
    fun resetForAccountSwitch(incomingAccountId: String? = null) {
        if (incomingAccountId != null &&
            !AndroidCompanionQuotaPolicy.shouldResetForAccountChange(lastLoadedAccountId, incomingAccountId)
        ) return
        syncState = AndroidCompanionQuotaSyncState.BetaPreview
        tier = AndroidCompanionQuotaTier.FREE
        honeymoonState = AndroidCompanionHoneymoonState.Unclaimed
        voiceUsedMinutes = 0
        voiceLimitMinutes = 0
        svipFastVoiceUsedMinutes = null
        svipFastVoiceLimitMinutes = null
        imageUsedCount = null
        imageLimitCount = null
        hardwareCardCount = 0
        pendingGrants = emptyList()
        activatingGrantId = null
        voiceRemainingSeconds = 0
        quotaEnforced = true
        activeVoiceAirbag = null
        lastVoiceShakeAt = null
        chatExhausted.clear()
        chatReplies.clear()
        // Raising the generation and marking it applied voids in-flight refreshes: a refresh
        // holding generation 4 sees 4 <= 5 after reset and skips.
        snapshotGeneration++
        lastAppliedSnapshot = snapshotGeneration
        claimingHoneymoon = false
        activeAirbag = null
        showUpgradeSheet = false
        showBetaPaymentNotice = false
        transientBanner = null
        // A blank or whitespace-only id becomes null, so no later callback's trimmed id can match
        // it.
        lastLoadedAccountId = incomingAccountId?.trim()?.takeIf { it.isNotEmpty() }
        // Zeroing the load time makes the next refresh skip the cache.
        lastLoadedAtMs = 0L
    }

    /** 并行拉取权益与配额，两者都返回后在主线程合并为 Live 快照。 */
    fun refreshFromServerIfAuthenticated(
        accountId: String?,
        deviceName: String,
        authRepository: DeviceAuthRepository?,
        force: Boolean = false,
        onComplete: (() -> Unit)? = null,
    ) {
        val trimmed = accountId?.trim().orEmpty()
        // A missing account or repository clears all state through an unconditional reset but
        // still completes the callback.
        if (trimmed.isEmpty() || authRepository == null) {
            resetForAccountSwitch()
            onComplete?.invoke()
            return
        }
        // Resets before fetching so fields from the previous account are not shown while the new
        // data loads.
        if (AndroidCompanionQuotaPolicy.shouldResetForAccountChange(lastLoadedAccountId, trimmed)) {
            resetForAccountSwitch(trimmed)
        }
        val now = System.currentTimeMillis()
        // The cache counts only for the same account, within 15 s, and in Live state; for example,
        // a snapshot loaded at 100000 ms is still fresh at 110000 ms, so the call returns unless
        // force is set.
        val cacheValid = lastLoadedAccountId == trimmed &&
            now - lastLoadedAtMs < 15_000L &&
            syncState is AndroidCompanionQuotaSyncState.Live
        if (cacheValid && !force) {
            onComplete?.invoke()
            return
        }
        // Captured for this refresh only; a later refresh or reset raises the counter, and this
        // result is then ignored.
        val generation = ++snapshotGeneration
        val http = AuthenticatedHttpExecutor(authRepository)
        val entitlementsRequest = Request.Builder()
            .url(
                "https://api.companion.example/v1/entitlements".toHttpUrl().newBuilder()
                    .addQueryParameter("userId", trimmed)
                    .build(),
            )
            .get()
            .header("Accept", "application/json")
            .build()
        val quotaRequest = Request.Builder()
            .url(
                "https://api.companion.example/v1/quota".toHttpUrl().newBuilder()
                    .addQueryParameter("userId", trimmed)
                    .build(),
            )
            .get()
            .header("x-aolinu-quota-contract", "text-rounds-v1")
            .header("Accept", "application/json")
            .build()
        // Each body stays null on transport failure or a non-2xx response.
        var entitlementsBody: String? = null
        var quotaBody: String? = null
        // Counts outstanding requests. Each callback decrements it under a lock on the store
        // object, and only the callback that reaches zero goes on to merge.
        var pending = 2
        fun tryApply() {
            synchronized(this) {
                pending--
                if (pending > 0) return
            }
            val entitlementsSuccess = entitlementsBody
            val quotaSuccess = quotaBody
            // A full snapshot needs both bodies, but grants and catalog need only entitlements, so
            // a partial success still updates them.
            val snapshot = if (entitlementsSuccess != null && quotaSuccess != null) {
                AndroidCompanionQuotaPolicy.parseServerResponses(entitlementsSuccess, quotaSuccess)
            } else {
                null
            }
            val grants = entitlementsSuccess?.let { body ->
                AndroidCompanionQuotaPolicy.parsePendingGrants(body)
            }
            val parsedCatalog = entitlementsSuccess?.let { body ->
                AndroidCompanionQuotaPolicy.parsePlanCatalog(body)
            }
            // Parsing runs on the callback thread; only applying the results happens on the main
            // thread.
            onMain {
                // Skips results when the account has changed or a newer generation has already
                // been applied; onComplete is still invoked either way.
                if (lastLoadedAccountId != trimmed || generation <= lastAppliedSnapshot) {
                    onComplete?.invoke()
                    return@onMain
                }
                lastAppliedSnapshot = generation
                grants?.let { pendingGrants = it }
                parsedCatalog?.let {
                    planCatalog = it
                    // May be overwritten again by the snapshot's own flag in applyLiveSnapshot
                    // when both bodies arrived.
                    quotaEnforced = it.quotaEnforced
                }
                if (snapshot != null) {
                    applyLiveSnapshot(snapshot, trimmed)
                }
                onComplete?.invoke()
            }
        }
        // Both requests start without waiting for each other, and the order in which they finish
        // does not matter.
        http.execute(entitlementsRequest, deviceName) { outcome ->
            if (outcome is AuthenticatedHttpOutcome.Response && outcome.value.isSuccessful) {
                entitlementsBody = String(outcome.value.body, Charsets.UTF_8)
            }
            tryApply()
        }
        http.execute(quotaRequest, deviceName) { outcome ->
            if (outcome is AuthenticatedHttpOutcome.Response && outcome.value.isSuccessful) {
                quotaBody = String(outcome.value.body, Charsets.UTF_8)
            }
            tryApply()
        }
    }

    /**
     * Claims the honeymoon card. Success or a 409 triggers a forced refresh; other responses and
     * transport failures only set a banner.
     */
    fun claimHoneymoon7Day(
        accountId: String?,
        deviceName: String,
        authRepository: DeviceAuthRepository?,
        quotaContext: AndroidCompanionAirbagContext? = null,
    ) {
        val trimmed = accountId?.trim().orEmpty()
        if (trimmed.isEmpty() || authRepository == null) {
            transientBanner = "请先登录后领取体验卡"
            return
        }
        // Only one claim can run at a time.
        if (claimingHoneymoon) return
        claimingHoneymoon = true
        val http = AuthenticatedHttpExecutor(authRepository)
        val body = JSONObject().put("userId", trimmed).toString()
        val request = Request.Builder()
            .url("https://api.companion.example/v1/entitlements/claim-honeymoon")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()
        http.execute(request, deviceName) { outcome ->
            onMain {
                // Drops the result if the account changed meanwhile.
                if (lastLoadedAccountId != trimmed) return@onMain
                claimingHoneymoon = false
                when (outcome) {
                    is AuthenticatedHttpOutcome.Response -> {
                        if (outcome.value.isSuccessful) {
                            transientBanner = "已为你开启 7 天陪伴体验卡"
                            // After the forced refresh, closeQuotaSheetIfRestored checks whether
                            // the triggering airbag was cleared.
                            refreshFromServerIfAuthenticated(
                                trimmed,
                                deviceName,
                                authRepository,
                                force = true,
                                onComplete = { closeQuotaSheetIfRestored(quotaContext) },
                            )
                        } else if (outcome.value.code == 409) {
                            // A 409 marks the honeymoon Expired at once, without a banner, and the
                            // refresh then brings in the server state.
                            honeymoonState = AndroidCompanionHoneymoonState.Expired
                            refreshFromServerIfAuthenticated(
                                trimmed,
                                deviceName,
                                authRepository,
                                force = true,
                            )
                        } else {
                            transientBanner = "暂时未能完成领取，请稍后重试～"
                        }
                    }
                    else -> {
                        // A non-Response outcome means the request produced no HTTP response.
                        transientBanner = "网络好像开小差了，请稍后重试～"
                    }
                }
            }
        }
    }

    /** 激活待领取的权益卡。 */
    fun activatePendingGrant(
        grant: AndroidCompanionPendingGrant,
        accountId: String?,
        deviceName: String,
        authRepository: DeviceAuthRepository?,
        quotaContext: AndroidCompanionAirbagContext? = null,
    ) {
        if (activatingGrantId != null) return
        // Computed from the tier at tap time, before the refresh changes it: an SVIP user
        // activating an SVIP card gets the extend banner, while a FREE user activating a VIP card
        // gets the activate banner.
        val isRenewalSameTier = grant.cardKind == tier &&
            (tier == AndroidCompanionQuotaTier.VIP || tier == AndroidCompanionQuotaTier.SVIP)
        val trimmed = accountId?.trim().orEmpty()
        if (trimmed.isEmpty() || authRepository == null) {
            transientBanner = "请先登录后再激活权益卡～"
            return
        }
        // Set before the request so that taps during the call are ignored.
        activatingGrantId = grant.grantId
        val http = AuthenticatedHttpExecutor(authRepository)
        val body = JSONObject().put("userId", trimmed).put("grantId", grant.grantId).toString()
        val request = Request.Builder()
            .url("https://api.companion.example/v1/entitlements/activate-grant")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()
        http.execute(request, deviceName) { outcome ->
            onMain {
                if (lastLoadedAccountId != trimmed) return@onMain
                // Cleared for every outcome of the request.
                activatingGrantId = null
                when (outcome) {
                    is AuthenticatedHttpOutcome.Response -> {
                        if (outcome.value.isSuccessful) {
                            val kindLabel = when (grant.cardKind) {
                                AndroidCompanionQuotaTier.VIP -> "VIP 轻享陪伴卡（30天）"
                                AndroidCompanionQuotaTier.SVIP -> "SVIP 尊享超能卡（30天）"
                                AndroidCompanionQuotaTier.HARDWARE_HEAVY_PASS -> "实体小奥典藏卡（永久可叠加）"
                                else -> "陪伴权益卡"
                            }
                            transientBanner = if (isRenewalSameTier) {
                                "已延长 $kindLabel 的有效期，本期可用额度不变"
                            } else {
                                "已为你激活 $kindLabel"
                            }
                            // 乐观移除，待刷新校准
                            pendingGrants = pendingGrants.filterNot { it.grantId == grant.grantId }
                            refreshFromServerIfAuthenticated(
                                trimmed,
                                deviceName,
                                authRepository,
                                force = true,
                                onComplete = { closeQuotaSheetIfRestored(quotaContext) },
                            )
                        } else {
                            transientBanner = "权益卡暂未能激活，请稍后再试～"
                        }
                    }
                    else -> {
                        transientBanner = "网络好像开小差了，请稍后重试～"
                    }
                }
            }
        }
    }

    /** 激活/领取后刷新完成：聊天气囊已撤则关闭升级面板；语音气囊已撤则递增 activationVersion。 */
    private fun closeQuotaSheetIfRestored(context: AndroidCompanionAirbagContext?) {
        // Only the context that raised the sheet is checked; with null, nothing happens.
        when (context) {
            AndroidCompanionAirbagContext.CHAT -> if (activeAirbag == null) dismissUpgradeSheet()
            AndroidCompanionAirbagContext.VOICE -> if (activeVoiceAirbag == null) activationVersion++
            null -> Unit
        }
    }

    /** 同一账号 30 秒内加载的快照显示语音额度已用尽时返回 true。 */
    fun hasRecentExhaustedVoiceSnapshot(accountId: String?): Boolean {
        // Returns false for any other account. The range also rejects negative ages and the
        // never-loaded case, where lastLoadedAtMs is 0.
        if (accountId == null || accountId != lastLoadedAccountId) return false
        val ageMs = System.currentTimeMillis() - lastLoadedAtMs
        if (ageMs !in 0L until 30_000L) return false
        return isVoiceQuotaCurrentlyExhausted()
    }

    fun isVoiceQuotaCurrentlyExhausted(): Boolean {
        // 未启用配额限制时不视为用尽
        if (!quotaEnforced || !planCatalog.quotaEnforced) return false
        val live = syncState as? AndroidCompanionQuotaSyncState.Live ?: return false
        if (!live.snapshot.quotaEnforced) return false
        return voiceRemainingSeconds <= 0
    }

    fun dismissVoiceAirbag() {
        activeVoiceAirbag = null
    }

    fun isChatQuotaExhausted(kind: AndroidCompanionExhaustedKind): Boolean =
        kind in chatExhausted

    /**
     * getOrPut creates the set on first use; add returns true only the first time for a given
     * pair.
     */
    fun claimFirstChatQuotaReply(kind: AndroidCompanionExhaustedKind, conversationId: String): Boolean =
        chatReplies.getOrPut(kind) { mutableSetOf() }.add(conversationId)

    /** 用尽气囊命中时触发震动反馈（语音气囊 1.8 秒内节流）。 */
    fun triggerAirbagShake(context: AndroidCompanionAirbagContext) {
        if (context == AndroidCompanionAirbagContext.CHAT) {
            chatAirbagShakeToken++
        } else if (activeVoiceAirbag != null) {
            val now = SystemClock.elapsedRealtime()
            val last = lastVoiceShakeAt
            if (last != null && now - last < 1_800L) return
            lastVoiceShakeAt = now
            voiceAirbagShakeToken++
        }
    }

    /**
     * 上报语音使用秒数（钳到 1..600）；<=0 不上报。
     * 429 且为语音用尽信号，或成功响应带 quotaExhausted 时起语音气囊并请求掐话。
     */
    fun reportVoiceUsageSeconds(
        accountId: String?,
        deviceName: String,
        authRepository: DeviceAuthRepository?,
        seconds: Int,
        source: String = "app_virtual",
        idempotencyKey: String,
        slotIndex: Int? = null,
    ) {
        val trimmed = accountId?.trim().orEmpty()
        // Nothing is sent for zero or negative seconds, a blank account or a missing repository.
        if (trimmed.isEmpty() || authRepository == null || seconds <= 0) return
        val http = AuthenticatedHttpExecutor(authRepository)
        val body = JSONObject()
            .put("userId", trimmed)
            .put("seconds", seconds.coerceIn(1, 600))
            .put("source", source)
            .put("idempotencyKey", idempotencyKey)
            .apply { if (slotIndex != null && slotIndex > 0) put("slotIndex", slotIndex) }
            .toString()
        val request = Request.Builder()
            .url("https://api.companion.example/v1/quota/voice-usage")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()
        http.execute(request, deviceName) { outcome ->
            onMain {
                if (lastLoadedAccountId != trimmed) return@onMain
                // Transport failures are ignored without any feedback.
                val response = (outcome as? AuthenticatedHttpOutcome.Response)?.value ?: return@onMain
                val responseBody = String(response.body, Charsets.UTF_8)
                // A 429 carrying the voice signal raises the airbag and cutoff, then returns with
                // no refresh. Any other 429 falls through, and since it is not successful, nothing
                // else happens.
                if (response.code == 429) {
                    val signal = extractProtocolFailureCode(responseBody).orEmpty()
                    if (AndroidCompanionQuotaPolicy.isVoiceQuotaExceededSignal(signal)) {
                        handleBackendQuotaExceeded(AndroidCompanionAirbagContext.VOICE, AndroidCompanionExhaustedKind.VOICE)
                        voiceCutoffVersion++
                        return@onMain
                    }
                }
                if (response.isSuccessful &&
                    parseQuotaExhaustedFlag(responseBody)
                ) {
                    // 本次用完：起气囊 + 请求掐话
                    handleBackendQuotaExceeded(AndroidCompanionAirbagContext.VOICE, AndroidCompanionExhaustedKind.VOICE)
                    voiceCutoffVersion++
                }
                // Every success refreshes, including the exhausted case; a snapshot that shows
                // remaining seconds can then clear the airbag.
                if (response.isSuccessful) {
                    // 刷新余额
                    refreshFromServerIfAuthenticated(trimmed, deviceName, authRepository, force = true)
                }
            }
        }
    }

    /** 解析响应中的 quotaExhausted 标记（根字段，或 data / payload 下）。 */
    private fun parseQuotaExhaustedFlag(rawJson: String): Boolean {
        // Malformed JSON counts as not exhausted.
        val root = runCatching { JSONObject(rawJson) }.getOrNull() ?: return false
        if (root.optBoolean("quotaExhausted", false)) return true
        // data takes precedence; payload is read only when data is absent or is not an object.
        val data = root.optJSONObject("data") ?: root.optJSONObject("payload")
        return data?.optBoolean("quotaExhausted", false) == true
    }

    /** 服务端判定额度用尽：按当前用量/上限解析气囊；聊天通道同时锁定该类型。 */
    fun handleBackendQuotaExceeded(context: AndroidCompanionAirbagContext, kind: AndroidCompanionExhaustedKind) {
        // May be null before the first live snapshot, in which case text uses the 0 and 1
        // fallbacks.
        val live = syncState as? AndroidCompanionQuotaSyncState.Live
        val used = when (kind) {
            AndroidCompanionExhaustedKind.IMAGE -> imageUsedCount ?: 5
            AndroidCompanionExhaustedKind.VOICE -> voiceUsedMinutes
            AndroidCompanionExhaustedKind.TEXT -> live?.snapshot?.textUsedCount ?: 0
        }
        val limit = when (kind) {
            AndroidCompanionExhaustedKind.IMAGE -> imageLimitCount ?: 5
            // The voice limit is floored at 1, so a limit of 0 is passed as 1.
            AndroidCompanionExhaustedKind.VOICE -> maxOf(1, voiceLimitMinutes)
            AndroidCompanionExhaustedKind.TEXT -> live?.snapshot?.textLimitCount ?: 1
        }
        val airbag = AndroidCompanionQuotaPolicy.resolveAirbagOnQuotaExceeded(
            context,
            kind,
            honeymoonState,
            used,
            limit,
            pendingGrants.size,
            tier,
        )
        // Only the chat context locks the kind; voice sets its own airbag and leaves chatExhausted
        // untouched.
        if (context == AndroidCompanionAirbagContext.CHAT) {
            chatExhausted.add(kind)
            activeAirbag = airbag
        } else {
            activeVoiceAirbag = airbag
        }
    }

    fun dismissAirbag() {
        activeAirbag = null
    }

    /**
     * Recommends VIP only when a pending VIP card exists and no SVIP card does; otherwise,
     * including with no grants at all, it recommends SVIP.
     */
    fun recommendedUpgradePlan(): AndroidCompanionUpgradePlan =
        if (pendingGrants.any { it.cardKind == AndroidCompanionQuotaTier.VIP } &&
            pendingGrants.none { it.cardKind == AndroidCompanionQuotaTier.SVIP }
        ) {
            AndroidCompanionUpgradePlan.VIP
        } else {
            AndroidCompanionUpgradePlan.SVIP
        }

    /**
     * The default plan is recomputed from pendingGrants on every call.
     */
    fun openUpgradeSheet(plan: AndroidCompanionUpgradePlan = recommendedUpgradePlan()) {
        selectedPlan = plan
        showUpgradeSheet = true
    }

    fun dismissUpgradeSheet() {
        showUpgradeSheet = false
    }

    /**
     * Only shows the beta notice; no payment request is made here.
     */
    fun attemptSubscribe() {
        showBetaPaymentNotice = true
    }

    fun clearTransientBanner() {
        transientBanner = null
    }

    /**
     * Records the account and load time, which drive the 15 s cache and the 30 s recency checks,
     * then copies each snapshot field.
     */
    private fun applyLiveSnapshot(snapshot: AndroidCompanionLiveQuotaSnapshot, accountId: String) {
        lastLoadedAccountId = accountId
        lastLoadedAtMs = System.currentTimeMillis()
        syncState = AndroidCompanionQuotaSyncState.Live(snapshot)
        tier = snapshot.tier
        honeymoonState = snapshot.honeymoonState
        voiceUsedMinutes = snapshot.voiceUsedMinutes
        voiceLimitMinutes = snapshot.voiceLimitMinutes
        svipFastVoiceUsedMinutes = snapshot.svipFastVoiceUsedMinutes
        svipFastVoiceLimitMinutes = snapshot.svipFastVoiceLimitMinutes
        imageUsedCount = snapshot.imageUsedCount
        imageLimitCount = snapshot.imageLimitCount
        hardwareCardCount = snapshot.hardwareCardCount
        // Replaces the grants and catalog that refreshFromServerIfAuthenticated set from the
        // entitlements body just before.
        pendingGrants = snapshot.pendingGrants
        planCatalog = snapshot.planCatalog
        voiceRemainingSeconds = snapshot.voiceRemainingSeconds
        // 额度恢复或未启用限制时撤下语音气囊
        quotaEnforced = snapshot.quotaEnforced
        // For example, remaining 120 s with a voice airbag showing clears it and bumps
        // quotaRestoredVersion; remaining 0 with enforcement on leaves it in place.
        if (!quotaEnforced || snapshot.voiceRemainingSeconds > 0) {
            val wasExhausted = activeVoiceAirbag != null
            activeVoiceAirbag = null
            if (wasExhausted) quotaRestoredVersion++
        }

        // 仅当后端真正下发了文本/生图上限时才更新聊天可用性：
        // 上限为 null 时不能据此断言"未用尽"，否则会清空 handleBackendQuotaExceeded 刚写入的用尽状态。
        if (!quotaEnforced || snapshot.textLimitCount != null) {
            updateChatAvailability(AndroidCompanionExhaustedKind.TEXT, snapshot.isTextQuotaExhausted)
        }
        val imageUsed = snapshot.imageUsedCount
        val imageLimit = snapshot.imageLimitCount
        // With enforcement off, image chat is unlocked; otherwise it is updated only when both
        // counts are known.
        if (!quotaEnforced) {
            updateChatAvailability(AndroidCompanionExhaustedKind.IMAGE, false)
        } else if (imageLimit != null && imageUsed != null) {
            // For example, 5 used against a limit of 5 locks image chat, while 4 of 5 unlocks it
            // and clears its reply record.
            updateChatAvailability(AndroidCompanionExhaustedKind.IMAGE, quotaEnforced && imageUsed >= imageLimit)
        }

        // TEXT takes priority over IMAGE. The airbag is re-resolved from the fresh numbers, or
        // cleared once no chat kind is locked.
        val firstExhausted = listOf(
            AndroidCompanionExhaustedKind.TEXT,
            AndroidCompanionExhaustedKind.IMAGE,
        ).firstOrNull { chatExhausted.contains(it) }
        if (firstExhausted != null) {
            handleBackendQuotaExceeded(AndroidCompanionAirbagContext.CHAT, firstExhausted)
        } else if (activeAirbag != null) {
            activeAirbag = null
        }
    }

    /**
     * Unlocking a kind also forgets which conversations already got its exhausted reply, so the
     * reply can be sent again after the next exhaustion.
     */
    private fun updateChatAvailability(kind: AndroidCompanionExhaustedKind, isExhausted: Boolean) {
        if (isExhausted) {
            chatExhausted.add(kind)
        } else {
            chatExhausted.remove(kind)
            chatReplies.remove(kind)
        }
    }

    @Suppress("unused")
    fun applyDebugPreviewBeta() = Unit

    @Suppress("unused")
    fun applyDebugPreviewSvipAndExhausted() = Unit

    @Suppress("unused")
    fun applyDebugPreviewClaimAirbag() = Unit

    @Suppress("unused")
    fun applyDebugPreviewAdminGift() = Unit
}
