package cn.fenroren.okichat.android

import android.content.Context
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// This file shows part 9 of 11 of the AndroidLifeSkillCoordinator class. This part builds the
// universal skill card model for a payload, and cleans up theater and game state on hangup.
// Members from other parts that this code uses:
//   fun setActiveVoiceCallCard(payload: AndroidLifeSkillCardPayload?)
// Declared in other parts with these defaults:
//   fun evaluateTurn(context: Context? = null, text: String,
//       explicitSkill: AndroidLifeSkillCapability? = null, profileId: String = "default"): TurnEvaluationOutcome
class AndroidLifeSkillCoordinator {
    @Volatile
    private var appContext: Context? = null

    companion object {
        val shared: AndroidLifeSkillCoordinator = AndroidLifeSkillCoordinator()
    }

    fun toUniversalSkillCardModel(card: AndroidLifeSkillCardPayload): AndroidUniversalSkillCardModel {
        // If the cache lookup throws, the card still builds with the derived package id and route
        // "/".
        val cache = runCatching { AndroidWebAssetCache.getInstance(appContext) }.getOrNull()
        val resolution = cache?.resolveTarget(card.capabilityId)
        val spec = resolution?.let { cache?.resolvedPackageForLaunch(it) }
        // For example, capabilityId "travel_packing" becomes "com.oki.cap.travel-packing".
        val packageId = spec?.packageId ?: "com.oki.cap.${card.capabilityId.replace('_', '-')}"
        val route = spec?.route ?: "/"

        val facts =
            when (card) {
                is AndroidLifeSkillCardPayload.ExpenseLedger ->
                    listOfNotNull(
                        card.lastTitle?.let { "$it · ¥${String.format(Locale.CHINA, "%.2f", card.lastAmount ?: 0.0)}" },
                        "今日 ¥${String.format(Locale.CHINA, "%.2f", card.todayTotal)} ｜ 本月 ¥${String.format(Locale.CHINA, "%.2f", card.monthTotal)}",
                    )
                is AndroidLifeSkillCardPayload.CareReminder ->
                    listOf(card.title, card.subtitle).filter { it.isNotBlank() }
                is AndroidLifeSkillCardPayload.TravelPacking ->
                    listOf(
                        "${card.checklist.destination} · ${card.checklist.days}天行程",
                        card.checklist.items.take(4).joinToString("、") { it.name }
                            .ifBlank { "点击查看完整打包清单" },
                    )
                is AndroidLifeSkillCardPayload.ExpressTracker ->
                    card.packages.firstOrNull()?.let { firstPackage ->
                        listOf("${firstPackage.courierName} · ${firstPackage.statusBadge}", firstPackage.latestTrackDetail)
                    } ?: listOf("点击绑定手机号或输入运单号查询实时物流")
                is AndroidLifeSkillCardPayload.ItemFinder ->
                    listOf(
                        card.state.matched?.let { "${it.itemName}：${it.zone} · ${it.location}" }
                            ?: "点击查看收纳位置记录",
                    )
                is AndroidLifeSkillCardPayload.DecisionHelper ->
                    listOf(card.state.record.question, "推荐选择：${card.state.record.recommendation}")
                is AndroidLifeSkillCardPayload.WhatToEat ->
                    listOf(card.state.recipe.dishName, "食材：${card.state.inputIngredients.joinToString("、")}")
                is AndroidLifeSkillCardPayload.GiftMemo ->
                    listOf(
                        "${card.state.person.personName}（${card.state.person.relation}）",
                        "喜好：${card.state.person.preferences.joinToString("、")}",
                    )
                is AndroidLifeSkillCardPayload.DynamicCloud ->
                    listOf(card.payload.headline, card.payload.primaryText).filter { it.isNotBlank() }
            }

        // A card whose facts all filter out, such as a CareReminder with blank title and subtitle,
        // shows its display title as the single fact.
        return AndroidUniversalSkillCardModel(
            packageId = packageId,
            title = card.getDisplayTitle(),
            subtitle = if (card is AndroidLifeSkillCardPayload.DynamicCloud) card.payload.badge else "生活搭子",
            icon = if (card is AndroidLifeSkillCardPayload.DynamicCloud) card.payload.icon else "sparkles",
            colorHex = if (card is AndroidLifeSkillCardPayload.DynamicCloud) card.payload.accentColor else "#FF8A00",
            facts = facts.ifEmpty { listOf(card.getDisplayTitle()) },
            route = route,
        )
    }

    fun cleanupServerTheaterAndGameStateOnHangup(
        context: Context?,
        profileId: String,
        conversationId: String,
        clearLocalCard: Boolean = true,
        paths: List<String> = listOf(
            "/v1/little-world/exit-theater",
            "/v1/little-world/exit-game",
        ),
    ) {
        // The local card is cleared first and synchronously, so the call UI drops it even if the
        // network cleanup never runs.
        if (clearLocalCard) {
            setActiveVoiceCallCard(null)
        }
        // With no context passed and no app context set, nothing is sent, but the local card has
        // already been cleared above.
        val ctx = context ?: appContext ?: return
        // Trimming the trailing '/' keeps the base plus "/v1/..." from forming "//v1/...".
        val baseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(ctx).trimEnd('/')
        // Any failure reading auth yields a null token, and the device-token header is then left
        // out rather than the cleanup being skipped.
        val token = runCatching {
            val authPersistence = AndroidDeviceAuthPersistence(ctx)
            val nowSec = System.currentTimeMillis() / 1000.0
            // A cached token still valid at the current time in seconds is preferred; otherwise
            // the renewal token is used.
            authPersistence.cachedToken(nowSec) ?: authPersistence.renewalToken()
        }.getOrNull()
        // Both camelCase and snake_case keys carry the same ids. The body is built once from a
        // string and posted again for every path.
        val requestBody = JSONObject()
            .put("profileId", profileId)
            .put("profile_id", profileId)
            .put("conversationId", conversationId)
            .put("conversation_id", conversationId)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        // Best-effort: each path is posted in turn and failures are ignored.
        Thread {
            // An injected override client is used as is; otherwise the default client has 6-second
            // connect and read timeouts.
            val client = AndroidLifeSkillCloudCollectionClient.httpClientOverride
                ?: AndroidHttpClientFactory.newApiClientBuilder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .readTimeout(6, TimeUnit.SECONDS)
                    .build()
            // Each path has its own runCatching, so a failed exit-theater post still lets
            // exit-game be posted. Paths go out in list order on one background thread.
            paths.forEach { path ->
                runCatching {
                    val request = Request.Builder()
                        .url("$baseUrl$path")
                        .post(requestBody)
                        .header("Content-Type", "application/json")
                        .header("x-oki-profile-id", profileId)
                        .apply {
                            if (!token.isNullOrBlank()) {
                                header("x-oki-device-token", token)
                            }
                        }
                        .build()
                    // Closing the response releases the connection; the response is not inspected.
                    client.newCall(request).execute().close()
                }
            }
        }.start()
    }

}
