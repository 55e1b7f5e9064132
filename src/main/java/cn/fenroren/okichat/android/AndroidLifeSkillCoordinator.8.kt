package cn.fenroren.okichat.android

import android.content.Context
import java.util.UUID

// This file shows one part of AndroidLifeSkillCoordinator. This part attaches server-side little-world cards to a
// message: it resolves a card for the capability, falls back to theater or cloud cards, and stores the route.
// Members used here and declared elsewhere in the class:
//   private fun resolvedMessageCardAccountScope(context: Context?, accountId: String?): String
//   fun card(messageId: String, profileId: String, accountId: String?, context: Context?): AndroidLifeSkillCardPayload?
//   fun setCard(card: AndroidLifeSkillCardPayload, messageId: String, profileId: String, accountId: String?, context: Context?)
//   private fun resolveGameDirectSpec(rawId: String, queryText: String): GameDirectCardSpec?
//   private fun buildGameDirectCard(spec: GameDirectCardSpec): AndroidLifeSkillCardPayload.DynamicCloud
//   fun resolveTheaterScenarioForCard(capabilityId: String, okiName: String, hintText: String): AndroidTheaterScenario?
//   private fun buildTheaterDirectCard(scenario: AndroidTheaterScenario): AndroidLifeSkillCardPayload.DynamicCloud
//   private fun normalizeServerCapabilityAlias(rawId: String, queryText: String): String
//   private class GameDirectCardSpec
// The final fields below are initialized in the other parts of the class.
class AndroidLifeSkillCoordinator {
    @Volatile
    private var appContext: Context? = null

    private val serverCardRouteByMessageId: MutableMap<String, String>

    private val messageCardsPrefsName: String

    fun syncCollectionFromCloud(
        context: Context?,
        skill: AndroidLifeSkillCapability,
        profileId: String,
        accountId: String? = null
    ) {
        // Falls back to the stored application context; with neither context, nothing is synced.
        val ctx = context ?: appContext ?: return
        if (profileId.isBlank()) {
            return
        }
        // This `when` is exhaustive over the enum, so a new capability will not compile until its
        // cloud tables are listed here.
        val tables = when (skill) {
            AndroidLifeSkillCapability.EXPENSE_LEDGER -> listOf("expense_ledger_entries", "expense_ledger_budget")
            AndroidLifeSkillCapability.TRAVEL_PACKING -> listOf("travel_packing_lists")
            AndroidLifeSkillCapability.ITEM_FINDER -> listOf("item_finder_records")
            AndroidLifeSkillCapability.CARE_REMINDER -> listOf("care_reminder_timers", "care_reminder_anniversaries", "care_reminder_health_logs")
            AndroidLifeSkillCapability.EXPRESS_TRACKER -> listOf("express_packages", "express_phone_binding")
            AndroidLifeSkillCapability.WHAT_TO_EAT -> listOf("fridge_inventory")
            AndroidLifeSkillCapability.DECISION_HELPER -> listOf("decision_pk_records")
            AndroidLifeSkillCapability.GIFT_MEMO -> listOf("gift_memo_profiles")
        }
        for (table in tables) {
            AndroidLifeSkillCloudCollectionClient.queryAndHydrate(ctx, table, profileId, accountId = accountId)
        }
    }

    fun attachServerLittleWorldCard(
        context: Context? = null,
        itemId: String,
        title: String?,
        subtitle: String?,
        route: String? = null,
        userText: String? = null,
        messageId: String,
        profileId: String,
        accountId: String? = null,
        okiName: String = "小奥",
        recordId: String? = null,
        badge: String? = null,
        icon: String? = null,
        accentHex: String? = null,
        summaryLines: List<String> = emptyList()
    ) {
        val raw = itemId.trim()
        if (raw.isEmpty()) return
        val ctx = context ?: appContext
        val trimmedRoute = route?.trim()
        // The route is recorded before the existing-card check below, so a repeat call still
        // refreshes it. The in-memory key is "scope::messageId". The stored preference key adds
        // the "route::" and "_account_" parts. Without a context, only the in-memory map is
        // updated.
        if (!trimmedRoute.isNullOrEmpty() && messageId.isNotBlank()) {
            val scope = resolvedMessageCardAccountScope(ctx, accountId)
            serverCardRouteByMessageId["$scope::$messageId"] = trimmedRoute
            ctx?.getSharedPreferences(messageCardsPrefsName, Context.MODE_PRIVATE)
                ?.edit()?.putString("route::$scope::_account_::$messageId", trimmedRoute)?.apply()
        }
        // If this message already has a card, stop here; a blank messageId skips this check.
        // Neither the card nor the collection sync is redone.
        if (messageId.isNotBlank() && card(messageId, profileId, accountId, ctx) != null) return
        val cleanSubtitle = subtitle?.trim()?.takeIf { it.isNotEmpty() }
        // Bare confirmation replies such as "开启" or "好的" are dropped, so they never become the
        // card summary or part of the query hint.
        val cleanUserText = userText?.trim()?.takeIf { text ->
            text.isNotEmpty() && text != "开启" && text != "开启。" && text != "是的" && text != "好的"
        }
        // The summary prefers the subtitle, then the filtered user text, then the title, which may
        // be empty.
        val cardSummary = cleanSubtitle ?: cleanUserText ?: title?.trim().orEmpty()
        val queryHint = listOfNotNull(cleanUserText, cleanSubtitle, title)
            .joinToString(" ")
            .trim()

        resolveGameDirectSpec(raw, queryHint)?.let { spec ->
            setCard(buildGameDirectCard(spec), messageId, profileId, accountId, ctx)
            return
        }
        // A game-prefixed id that has no direct spec gets no card and no collection sync.
        if (raw.startsWith("game_") || raw.startsWith("com.oki.game.")) return

        resolveTheaterScenarioForCard(raw, okiName.trim().ifBlank { "小奥" }, queryHint)?.let { scenario ->
            setCard(buildTheaterDirectCard(scenario), messageId, profileId, accountId, ctx)
            return
        }
        // The same applies to theater ids that resolve to no scenario.
        if (raw.startsWith("theater_") || raw == "com.oki.theater-stage") return

        val capabilityId = normalizeServerCapabilityAlias(raw, queryHint)
        if (capabilityId in AndroidWebAssetCache.fullArchivedItemIds) return
        val skill = AndroidLifeSkillCapability.fromRaw(capabilityId)
        val cleanSummaryLines = summaryLines.map { it.trim() }.filter { it.isNotEmpty() }
        // A given recordId becomes the card id, so repeat calls reuse it. Without one, each call
        // gets a new random id.
        val targetCardId = recordId?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        val card = if (skill != null) {
            val resolvedTitle = title?.trim()?.takeIf { it.isNotEmpty() } ?: skill.label
            // The title leads only when it differs from the skill label and the first summary line
            // does not already contain it. For example, title "周末预算" with lines ["支出 320", "剩余
            // 680", "餐饮 120"] gives primary "周末预算", secondary "支出 320" and detail "剩余 680 · 餐饮
            // 120". When the title equals the label, each line moves up one slot.
            val lineTitleFirst = resolvedTitle != skill.label &&
                cleanSummaryLines.firstOrNull()?.contains(resolvedTitle) != true
            val primaryTitle = if (lineTitleFirst) resolvedTitle else cleanSummaryLines.firstOrNull() ?: resolvedTitle
            val secondaryFallback = if (lineTitleFirst) {
                cleanSummaryLines.firstOrNull()
            } else {
                cleanSummaryLines.getOrNull(1)
            }
            // The subtitle is used only when it does not repeat the primary title; otherwise the
            // fixed sync notice is shown.
            val resolvedSecondary = secondaryFallback
                ?: subtitle?.trim()?.takeIf { it.isNotEmpty() && it != primaryTitle }
                ?: "已同步最新记录，点击查看详情"
            val detail = if (lineTitleFirst) {
                cleanSummaryLines.drop(1).joinToString(" · ")
            } else {
                cleanSummaryLines.drop(2).joinToString(" · ")
            }
            AndroidLifeSkillCardPayload.DynamicCloud(
                AndroidDynamicCapabilityCardPayload(
                    targetCardId,
                    capabilityId,
                    resolvedTitle,
                    skill.shortBarLabel,
                    "生活搭子",
                    icon?.trim()?.takeIf { it.isNotEmpty() } ?: "sparkles",
                    accentHex?.trim()?.takeIf { it.isNotEmpty() } ?: "#FF8A00",
                    badge?.trim()?.takeIf { it.isNotEmpty() } ?: "生活搭子",
                    primaryTitle,
                    resolvedSecondary,
                    detail,
                    "",
                    "",
                    badge?.trim().orEmpty(),
                    0,
                    "server_ssot_card",
                    targetCardId,
                    emptyList()
                )
            )
        } else if (cleanSummaryLines.isNotEmpty()) {
            val resolvedTitle = title?.trim()?.takeIf { it.isNotEmpty() }
                ?: AndroidLittleWorldCapabilityStore.canonicalChatBarLabel(capabilityId, raw)
            AndroidLifeSkillCardPayload.DynamicCloud(
                AndroidDynamicCapabilityCardPayload(
                    targetCardId,
                    capabilityId,
                    resolvedTitle,
                    AndroidLittleWorldCapabilityStore.canonicalChatBarLabel(capabilityId, resolvedTitle),
                    "云端能力",
                    icon?.trim()?.takeIf { it.isNotEmpty() } ?: "sparkles",
                    accentHex?.trim()?.takeIf { it.isNotEmpty() } ?: "#FF8A00",
                    badge?.trim()?.takeIf { it.isNotEmpty() } ?: "云端同步",
                    cleanSummaryLines.first(),
                    cleanSummaryLines.getOrNull(1) ?: subtitle?.trim()?.takeIf {
                        it.isNotEmpty() && it != cleanSummaryLines.first()
                    } ?: resolvedTitle,
                    cleanSummaryLines.drop(2).joinToString(" · "),
                    "",
                    "",
                    badge?.trim().orEmpty(),
                    0,
                    "server_ssot_card",
                    targetCardId,
                    emptyList()
                )
            )
        } else {
            // With no summary lines, the cloud store builds the payload. A null result means no
            // card is set.
            val payload = AndroidCloudCapabilityStore.shared.buildDynamicCardFromServer(
                ctx,
                capabilityId,
                title,
                cardSummary,
                profileId
            )
            payload?.let { AndroidLifeSkillCardPayload.DynamicCloud(it) }
        }
        if (card != null) {
            setCard(card, messageId, profileId, accountId, ctx)
        }
        // The sync runs for every known skill, even when no card was produced.
        skill?.let { syncCollectionFromCloud(ctx, it, profileId, accountId) }
    }
}
