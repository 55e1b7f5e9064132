package cn.fenroren.okichat.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern

class AndroidLifeSkillCoordinator {
    companion object {
        val shared: AndroidLifeSkillCoordinator = AndroidLifeSkillCoordinator()
    }

    // MARK: - State
    @Volatile
    private var appContext: Context? = null
    private val messageCardsPrefsName = "timecat_native_life_skill_cards"
    /**
     * Keys are "SCOPE::messageId". This cache lives only in memory and holds only routes that were
     * found.
     */
    private val serverCardRouteByMessageId: MutableMap<String, String> = mutableMapOf()
    /**
     * Maps a profile id to its last accepted transcript and the epoch millis when it was accepted.
     */
    private val lastVoiceTranscriptDedupByProfile: MutableMap<String, Pair<String, Long>> =
        mutableMapOf()

    // MARK: - Voice Transcript
    fun processVoiceTranscriptTurn(
        context: Context,
        userText: String,
        profileId: String,
        isNonCoachTheater: Boolean
    ) {
        // Non-coach theater turns return before dedup and matching, so they leave no trace in the
        // dedup map.
        if (isNonCoachTheater) return

        val normalizedText = userText.trim()
        if (normalizedText.isEmpty()) return

        // Filtered utterances return before the dedup check, so they never replace the last
        // recorded transcript for the profile.
        if (isFalseTriggerChatUtterance(normalizedText)) return

        // Ignore the same transcript repeated for this profile within 15 seconds.
        val now = System.currentTimeMillis()
        val existing = lastVoiceTranscriptDedupByProfile[profileId]
        if (existing != null && existing.first == normalizedText && now - existing.second < 15_000L) {
            return
        }
        lastVoiceTranscriptDedupByProfile[profileId] = Pair(normalizedText, now)

        attachContext(context)

        val allowedSkillIds = setOf(
            "dialect_master",
            "kids_mandarin",
            "kids_english",
            "kids_brain_quest",
            "iot_mijia_home",
            "what_to_eat",
            "care_reminder"
        )
        val cloudStore = AndroidCloudCapabilityStore.shared
        cloudStore.initFromContext(context)
        // Only capabilities whose id is in the allow-list above take part in voice matching.
        val cloudItems = cloudStore.capabilities.filter { allowedSkillIds.contains(it.capabilityId) }
        val lower = normalizedText.lowercase()

        var matched: AndroidCloudCapabilityItem? = null
        var triggerKind = ""
        var matchedSignal = ""

        // Every keyword of every capability is tried before any situational rule, so a keyword hit
        // always beats a regex hit. The first capability in store order wins. Matching is a
        // case-insensitive substring test, but the signal keeps the keyword's original spelling.
        for (item in cloudItems) {
            for (keyword in item.triggerKeywords) {
                val key = keyword.trim().lowercase()
                if (key.isNotEmpty() && lower.contains(key)) {
                    matched = item
                    triggerKind = "keyword"
                    matchedSignal = keyword
                    break
                }
            }
            if (matched != null) break
        }

        if (matched == null) {
            for (item in cloudItems) {
                for (rule in item.situationalRules) {
                    // A rule that fails to compile is skipped, so one malformed pattern does not
                    // stop the remaining rules from being checked.
                    val matcher = runCatching {
                        Pattern.compile(rule, Pattern.CASE_INSENSITIVE).matcher(normalizedText)
                    }.getOrNull()
                    if (matcher != null && matcher.find()) {
                        matched = item
                        triggerKind = "situational"
                        val found = matcher.group()
                        // A pattern can match an empty string. In that case the capability title
                        // is reported as the signal instead of a blank value.
                        matchedSignal = if (found.isNullOrBlank()) item.title else found
                        break
                    }
                }
                if (matched != null) break
            }
        }

        val card: AndroidLifeSkillCardPayload? = if (matched != null) {
            // Only the first component of the evaluation result is used to build the card.
            val (payload) = cloudStore.evaluateTurn(context, matched!!, normalizedText, triggerKind, matchedSignal, profileId, false)
            AndroidLifeSkillCardPayload.DynamicCloud(payload) as AndroidLifeSkillCardPayload
        } else {
            // When no allowed cloud capability matched, the turn falls back to the local
            // evaluation.
            evaluateTurn(context, normalizedText, null, profileId)?.card
        }

        // Nothing is recorded and the revision stays unchanged unless a card was produced.
        if (card != null) {
            setActiveVoiceCallCard(card)
            recordLatestCard(card, profileId)
            bumpRevision()
        }
    }

    // MARK: - Server Card Route
    fun routeOverride(messageId: String?, profileId: String, accountId: String? = null, context: Context? = null): String? {
        // A null or blank message id never has a route.
        val mid = messageId?.trim() ?: return null
        if (mid.isEmpty()) return null
        val ctx = context ?: appContext
        val scope = resolvedMessageCardAccountScope(ctx, accountId)
        // The memory cache key holds the account scope and message id but no profile, so the first
        // route found serves every profile in that scope.
        val memoryKey = "$scope::$mid"
        val memoryRoute = serverCardRouteByMessageId[memoryKey]
        if (memoryRoute != null) return memoryRoute
        // With no cached route and no context available, nothing can be read, so the result is
        // null.
        val context = ctx ?: return null
        val prefs = context.getSharedPreferences(messageCardsPrefsName, Context.MODE_PRIVATE)
        val anonKey = "route::$scope::_account_::$mid"
        val profileKey = "route::$scope::$profileId::$mid"
        // The account-wide key is checked before the profile-specific key.
        val route = (prefs.getString(anonKey, null) ?: prefs.getString(profileKey, null))
            ?.trim()
            ?.takeIf { it.isNotEmpty() } ?: return null
        serverCardRouteByMessageId[memoryKey] = route
        return route
    }

    private fun resolvedMessageCardAccountScope(context: Context?, accountId: String?): String {
        val explicit = accountId?.trim()?.takeIf { it.isNotEmpty() }
        val resolved = explicit ?: run {
            val ctx = context ?: appContext
            if (ctx != null) AndroidWebLocalCollectionStore.resolvedAccountId(ctx) else "anon"
        }
        // Scopes are trimmed and uppercased, so " ab12 " and "AB12" share entries. An empty value
        // and the "anon" fallback both become "ANON".
        return resolved.trim().uppercase().ifEmpty { "ANON" }
    }

    // MARK: - Internal Serialization
    private fun serializeCardPayload(card: AndroidLifeSkillCardPayload): JSONObject {
        // Every variant writes a "kind" discriminator that names the payload type.
        return when (card) {
            is AndroidLifeSkillCardPayload.ExpenseLedger -> JSONObject()
                .put("kind", "expense_ledger")
                .put("latestEntryId", card.latestEntryId ?: "")
                .put("lastTitle", card.lastTitle ?: "")
                .put("lastAmount", card.lastAmount ?: Double.NaN)
                .put("lastCategory", card.lastCategory ?: "")
                .put("todayTotal", card.todayTotal)
                .put("monthTotal", card.monthTotal)
            is AndroidLifeSkillCardPayload.CareReminder -> {
                val obj = JSONObject()
                    .put("kind", "care_reminder")
                    .put("activeTab", card.activeTab)
                    .put("title", card.title)
                    .put("subtitle", card.subtitle)
                    .put("remainingSeconds", card.remainingSeconds)
                    .put("waterGlasses", card.waterGlasses)
                    .put("waterTarget", card.waterTarget)
                    .put("pillTaken", card.pillTaken)
                // Unlike the empty-string defaults used elsewhere, remainingDays is left out
                // entirely when it is null.
                card.remainingDays?.let { obj.put("remainingDays", it) }
                obj
            }
            is AndroidLifeSkillCardPayload.TravelPacking -> {
                val items = JSONArray()
                for (item in card.checklist.items) {
                    items.put(
                        JSONObject()
                            .put("id", item.id)
                            .put("name", item.name)
                            .put("category", item.category)
                            .put("isChecked", item.isChecked)
                    )
                }
                JSONObject()
                    .put("kind", "travel_packing")
                    .put("id", card.checklist.id)
                    .put("destination", card.checklist.destination)
                    .put("days", card.checklist.days)
                    .put("items", items)
            }
            is AndroidLifeSkillCardPayload.ExpressTracker -> {
                val packages = JSONArray()
                for (item in card.packages) {
                    packages.put(
                        JSONObject()
                            .put("id", item.id)
                            .put("trackingNumber", item.trackingNumber)
                            .put("courierName", item.courierName)
                            .put("statusBadge", item.statusBadge)
                            .put("pickupCode", item.pickupCode ?: "")
                            .put("destinationArea", item.destinationArea)
                            .put("latestTrackTime", item.latestTrackTime)
                            .put("latestTrackDetail", item.latestTrackDetail)
                    )
                }
                JSONObject()
                    .put("kind", "express_tracker")
                    .put("packageId", card.packageId)
                    .put("packages", packages)
            }
            is AndroidLifeSkillCardPayload.ItemFinder -> {
                val items = JSONArray()
                for (item in card.state.items) {
                    items.put(
                        JSONObject()
                            .put("id", item.id)
                            .put("itemName", item.itemName)
                            .put("zone", item.zone)
                            .put("location", item.location)
                            .put("timestamp", item.timestamp)
                    )
                }
                JSONObject()
                    .put("kind", "item_finder")
                    .put("queried", card.state.queried ?: "")
                    .put("items", items)
            }
            is AndroidLifeSkillCardPayload.DecisionHelper -> {
                val options = JSONArray()
                for (option in card.state.record.options) {
                    options.put(
                        JSONObject()
                            .put("title", option.title)
                            .put("votes", option.votes)
                    )
                }
                JSONObject()
                    .put("kind", "decision_helper")
                    .put("id", card.state.record.id)
                    .put("question", card.state.record.question)
                    .put("recommendation", card.state.record.recommendation)
                    .put("historyCount", card.state.historyCount)
                    .put("companionAdvice", card.state.companionAdvice)
                    .put("options", options)
            }
            is AndroidLifeSkillCardPayload.WhatToEat -> JSONObject()
                .put("kind", "what_to_eat")
                .put("id", card.state.recipe.id)
                .put("dishName", card.state.recipe.dishName)
                .put("category", card.state.recipe.category)
                .put("cookingTimeMinutes", card.state.recipe.cookingTimeMinutes)
                .put("caloriesKcal", card.state.recipe.caloriesKcal)
                .put("inputIngredients", JSONArray(card.state.inputIngredients))
                .put("steps", JSONArray(card.state.recipe.steps))
                .put("alternativeDishes", JSONArray(card.state.alternativeDishes))
            is AndroidLifeSkillCardPayload.GiftMemo -> JSONObject()
                .put("kind", "gift_memo")
                .put("id", card.state.person.id)
                .put("personName", card.state.person.personName)
                .put("relation", card.state.person.relation)
                .put("shoeSize", card.state.person.shoeSize)
                .put("preferences", JSONArray(card.state.person.preferences))
                .put("taboos", JSONArray(card.state.person.taboos))
                .put("giftIdeas", JSONArray(card.state.person.giftIdeas))
                .put("totalProfilesCount", card.state.totalProfilesCount)
                .put("giftRecommendation", card.state.giftRecommendation)
            is AndroidLifeSkillCardPayload.DynamicCloud -> JSONObject()
                .put("kind", "dynamic_cloud")
                .put("id", card.payload.id)
                .put("capabilityId", card.payload.capabilityId)
                .put("title", card.payload.title)
                .put("shortLabel", card.payload.shortLabel)
                .put("category", card.payload.category)
                .put("icon", card.payload.icon)
                .put("accentColor", card.payload.accentColor)
                .put("badge", card.payload.badge)
                .put("headline", card.payload.headline)
                .put("primaryText", card.payload.primaryText)
                .put("secondaryText", card.payload.secondaryText)
                .put("voiceGuideText", card.payload.voiceGuideText)
                .put("interactiveQuestion", card.payload.interactiveQuestion)
                .put("rewardBadge", card.payload.rewardBadge)
                .put("totalStars", card.payload.totalStars)
                .put("triggerKind", card.payload.triggerKind)
                .put("matchedSignal", card.payload.matchedSignal)
                .put("samplePrompts", JSONArray(card.payload.samplePrompts))
                .put("createdAtEpochMillis", card.payload.createdAtEpochMillis)
        }
    }
}
