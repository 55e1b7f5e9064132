/*
 * Turns the raw JSON of the server's entitlements and quota responses into one live quota snapshot
 * for the companion app, and holds the rules that pick which quota-exhausted prompt and chat reply
 * to show. Each parser first sends its input through decodePayload, which unwraps an optional
 * "payload" wrapper, so the raw JSON string is passed in rather than a parsed object.
 * parseServerResponses sums the account-level buckets and then calls resolveTier,
 * resolveHoneymoonState, parsePendingGrants and parsePlanCatalog to fill in the other snapshot
 * fields. The remaining functions take only their arguments and keep no state between calls.
 */
package cn.fenroren.okichat.android

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONObject

object AndroidCompanionQuotaPolicy {
    /**
     * Returns null when an entitlements note mentions stage-two planning, when the quota payload
     * has no buckets, when no bucket is account-level and of a known kind, or when no voice bucket
     * is among them. Image and text buckets alone never produce a snapshot.
     */
    fun parseServerResponses(entitlementsJson: String?, quotaJson: String?): AndroidCompanionLiveQuotaSnapshot? {
        val entitlementsPayload = decodePayload(entitlementsJson)
        val quotaPayload = decodePayload(quotaJson)
        // Defaults to true when the entitlements JSON is missing, fails to parse, or has no
        // quotaEnforced key. A present key is read with optBoolean, which also falls back to true
        // when the value cannot be read as a boolean.
        val quotaEnforced =
            entitlementsPayload?.let { payload ->
                val notes = payload.optJSONArray("notes")
                if (notes != null) {
                    for (index in 0 until notes.length()) {
                        val note = notes.optString(index)
                        // Entitlements noting stage-two planning yield no snapshot.
                        if (note.contains("stage-two planning", ignoreCase = true)) {
                            // This return leaves parseServerResponses itself, not just the let
                            // block, so no other field is parsed.
                            return null
                        }
                    }
                }
                if (payload.has("quotaEnforced")) {
                    payload.optBoolean("quotaEnforced", true)
                } else {
                    true
                }
            } ?: true
        // A missing or unparseable quota response, or one without a "buckets" array, gives null.
        val buckets = quotaPayload?.optJSONArray("buckets") ?: return null
        if (buckets.length() == 0) return null
        // Only account-level buckets (no okiProfileId) of known kinds are used. When none are left,
        // there is no account-level quota data and no snapshot is produced.
        val accountBuckets =
            buildList {
                for (index in 0 until buckets.length()) {
                    val bucket = buckets.optJSONObject(index) ?: continue
                    // optString returns an empty string for a missing key, so a bucket with no
                    // okiProfileId passes the blank check below.
                    val okiProfileId = bucket.optString("okiProfileId")
                    // A JSON null okiProfileId also counts as account-level (optString turns it into
                    // the text "null", so it is checked separately).
                    val isAccountLevel =
                        okiProfileId.trim().isEmpty() ||
                            bucket.isNull("okiProfileId")
                    val kind = bucket.optString("kind")
                    val isAccountLevelKind =
                        kind in setOf(
                            "realtime_voice_seconds",
                            "svip_fast_voice_seconds",
                            "svip_fast_voice_minutes",
                            "image_generation_count",
                            "text_chat_rounds",
                            "realtime_voice_minutes",
                        )
                    if (isAccountLevel && isAccountLevelKind) {
                        add(bucket)
                    }
                }
            }
        if (accountBuckets.isEmpty()) return null
        // The tier must be known before the bucket loop, because the SVIP fast-voice cases read
        // it.
        val tier = resolveTier(entitlementsPayload)
        val honeymoonState = resolveHoneymoonState(entitlementsPayload, tier)
        // Voice totals from every realtime voice bucket are added together, while SVIP fast, image
        // and text values are overwritten, so a later bucket of the same kind replaces an earlier
        // one.
        var voiceUsedMinutes = 0
        var voiceLimitMinutes = 0
        var voiceRemainingSeconds = 0
        var hasAnyVoiceBucket = false
        var svipFastUsedMinutes: Int? = null
        var svipFastLimitMinutes: Int? = null
        var svipFastRemainingSeconds = 0
        var imageUsed: Int? = null
        var imageLimit: Int? = null
        var textUsed: Int? = null
        var textLimit: Int? = null

        accountBuckets.forEach { bucket ->
            val kind = bucket.optString("kind")
            // Missing or negative limit, used and reserved values count as 0, so remaining can
            // never exceed the limit.
            val limitValue = max(0, bucket.optInt("limit", 0))
            val usedValue = max(0, bucket.optInt("used", 0))
            val reservedValue = max(0, bucket.optInt("reserved", 0))
            when (kind) {
                "realtime_voice_minutes" -> {
                    // Reserved units count as used. For example, limit 30, used 10 and reserved 5
                    // give remaining 15, used minutes 15 and remaining seconds 900.
                    val remaining = max(0, limitValue - usedValue - reservedValue)
                    hasAnyVoiceBucket = true
                    voiceLimitMinutes += limitValue
                    voiceUsedMinutes += max(0, limitValue - remaining)
                    voiceRemainingSeconds += remaining * 60
                }
                "realtime_voice_seconds" -> {
                    hasAnyVoiceBucket = true
                    // Worked example: limit 600 s, used 130, reserved 0. This gives limitMinutes
                    // 10, remainingSeconds 470 and remainingMinutes ceil(7.83) = 8, which add 2
                    // used minutes and 470 remaining seconds. Rounding remaining up keeps a
                    // partial minute from showing as spent.
                    val limitMinutes = max(0, ceil(limitValue / 60.0).toInt())
                    val remainingSeconds = max(0, limitValue - usedValue - reservedValue)
                    val remainingMinutes = if (remainingSeconds == 0) 0 else ceil(remainingSeconds / 60.0).toInt()
                    voiceLimitMinutes += limitMinutes
                    voiceUsedMinutes += max(0, limitMinutes - remainingMinutes)
                    voiceRemainingSeconds += remainingSeconds
                }
                "svip_fast_voice_minutes" -> {
                    // The bucket is ignored unless the resolved tier is SVIP, so its values stay
                    // null and 0.
                    if (tier == AndroidCompanionQuotaTier.SVIP) {
                        // Minute-unit SVIP fast-voice bucket.
                        val remaining = max(0, limitValue - usedValue - reservedValue)
                        svipFastLimitMinutes = limitValue
                        svipFastUsedMinutes = max(0, limitValue - remaining)
                        svipFastRemainingSeconds = remaining * 60
                    }
                }
                "svip_fast_voice_seconds" -> {
                    // limit/used/reserved are seconds. Convert to minutes for display, but keep
                    // remaining in seconds.
                    if (tier == AndroidCompanionQuotaTier.SVIP) {
                        val limitMinutes = max(0, ceil(limitValue / 60.0).toInt())
                        val remainingSeconds = max(0, limitValue - usedValue - reservedValue)
                        val remainingMinutes = if (remainingSeconds == 0) 0 else ceil(remainingSeconds / 60.0).toInt()
                        svipFastLimitMinutes = limitMinutes
                        svipFastUsedMinutes = max(0, limitMinutes - remainingMinutes)
                        svipFastRemainingSeconds = remainingSeconds
                    }
                }
                "image_generation_count" -> {
                    // Used is derived from remaining, so it is capped at the limit. For example,
                    // limit 10, used 8 and reserved 5 give remaining 0 and used 10.
                    val remaining = max(0, limitValue - usedValue - reservedValue)
                    imageLimit = limitValue
                    imageUsed = max(0, limitValue - remaining)
                }
                "text_chat_rounds" -> {
                    // Unlike the other kinds, text used is the raw sum of used and reserved and is
                    // not capped at the limit.
                    textLimit = limitValue
                    textUsed = usedValue + reservedValue
                }
            }
        }
        if (!hasAnyVoiceBucket) return null
        // For any tier other than SVIP, the fast-voice fields end up null and add no seconds to
        // the voice remaining total.
        if (tier != AndroidCompanionQuotaTier.SVIP) {
            svipFastLimitMinutes = null
            svipFastUsedMinutes = null
            svipFastRemainingSeconds = 0
        }
        // The card count is 0 when entitlements, the hardwareHeavyPass object or its cardCount is
        // missing, and a negative count is raised to 0.
        val hardwareHeavyPassCount =
            max(
                0,
                entitlementsPayload
                    ?.optJSONObject("hardwareHeavyPass")
                    ?.optInt("cardCount", 0) ?: 0,
            )
        // The raw entitlements string is passed again because these parsers decode the JSON
        // themselves.
        val pendingGrants = parsePendingGrants(entitlementsJson)
        // parsePlanCatalog already falls back to the payload's quotaEnforced when the catalog has
        // none. So a payload false turns off enforcement through both flags, while with no catalog
        // block the DEFAULT flag is used instead.
        val planCatalog = parsePlanCatalog(entitlementsJson) ?: AndroidCompanionPlanCatalog.DEFAULT
        // Quota is enforced only when both the top-level flag and the catalog's flag say so.
        val effectiveQuotaEnforced = quotaEnforced && planCatalog.quotaEnforced

        // Remaining voice seconds combine the regular voice pool with the SVIP fast pool. For
        // example, 900 regular seconds and 300 fast seconds report 1200.
        return AndroidCompanionLiveQuotaSnapshot(
            tier = tier,
            honeymoonState = honeymoonState,
            voiceUsedMinutes = voiceUsedMinutes,
            voiceLimitMinutes = voiceLimitMinutes,
            voiceRemainingSeconds = voiceRemainingSeconds + svipFastRemainingSeconds,
            svipFastVoiceUsedMinutes = svipFastUsedMinutes,
            svipFastVoiceLimitMinutes = svipFastLimitMinutes,
            imageUsedCount = imageUsed,
            imageLimitCount = imageLimit,
            hardwareCardCount = hardwareHeavyPassCount,
            pendingGrants = pendingGrants,
            planCatalog = planCatalog,
            quotaEnforced = effectiveQuotaEnforced,
            textUsedCount = textUsed,
            textLimitCount = textLimit,
        )
    }

    // Parses the optional top-level `planCatalog` block of an entitlements payload, overlaid on
    // `AndroidCompanionPlanCatalog.DEFAULT`. Returns null when the block is absent or not an object.
    // quotaEnforced comes from the catalog, else from the payload, else from the default; the voice
    // heartbeat is clamped to 5..120 seconds.
    fun parsePlanCatalog(entitlementsJson: String?): AndroidCompanionPlanCatalog? {
        // A blank or unparseable string, or a missing or non-object planCatalog, gives null, and
        // the caller then uses DEFAULT.
        val payload = decodePayload(entitlementsJson) ?: return null
        val catalog = payload.optJSONObject("planCatalog") ?: return null
        val defaults = AndroidCompanionPlanCatalog.DEFAULT
        // The heartbeat clamp works like this: 3 becomes 5, 300 becomes 120, and a missing value
        // uses the default before it is clamped.
        return AndroidCompanionPlanCatalog(
            vip = mergePlanItem(catalog, "vip", defaults.vip),
            svip = mergePlanItem(catalog, "svip", defaults.svip),
            hardwareHeavyPass = mergePlanItem(catalog, "hardwareHeavyPass", defaults.hardwareHeavyPass),
            freeDaily = mergePlanItem(catalog, "freeDaily", defaults.freeDaily),
            honeymoon7Day = mergePlanItem(catalog, "honeymoon7Day", defaults.honeymoon7Day),
            quotaEnforced =
                when {
                    // A catalog-level flag wins over the payload-level flag, even when the two
                    // disagree.
                    catalog.has("quotaEnforced") -> catalog.optBoolean("quotaEnforced", defaults.quotaEnforced)
                    payload.has("quotaEnforced") -> payload.optBoolean("quotaEnforced", defaults.quotaEnforced)
                    else -> defaults.quotaEnforced
                },
            voiceHeartbeatSeconds =
                catalog.optInt("voiceHeartbeatSeconds", defaults.voiceHeartbeatSeconds)
                    .coerceIn(5, 120),
        )
    }

    // Field-by-field overlay of a server plan item onto its built-in default: an absent field (and an
    // absent or JSON-null durationDays) keeps the default; blank planKey/title fall back to the
    // default; counts are clamped at 0.
    private fun mergePlanItem(
        catalog: JSONObject,
        key: String,
        default: AndroidCompanionPlanItemConfig,
    ): AndroidCompanionPlanItemConfig {
        // A missing key, or one whose value is not a JSON object, returns the default item
        // unchanged.
        val item = catalog.optJSONObject(key) ?: return default
        val durationDays =
            when {
                // When durationDays is present but not numeric, optInt falls back to the default's
                // value, or to 30 when the default has none.
                item.has("durationDays") && !item.isNull("durationDays") ->
                    item.optInt("durationDays", default.durationDays ?: 30)
                else -> default.durationDays
            }
        return AndroidCompanionPlanItemConfig(
            planKey = item.optString("planKey", default.planKey).trim().ifEmpty { default.planKey },
            title = item.optString("title", default.title).trim().ifEmpty { default.title },
            priceAmountText =
                if (item.has("priceAmountText")) {
                    // The text fields behave differently from planKey and title: a present but
                    // blank value stays an empty string and does not restore the default.
                    item.optString("priceAmountText").trim()
                } else {
                    default.priceAmountText
                },
            priceUnitText =
                if (item.has("priceUnitText")) {
                    item.optString("priceUnitText").trim()
                } else {
                    default.priceUnitText
                },
            promoBadgeText =
                if (item.has("promoBadgeText")) {
                    item.optString("promoBadgeText").trim()
                } else {
                    default.promoBadgeText
                },
            subPriceNote =
                if (item.has("subPriceNote")) {
                    item.optString("subPriceNote").trim()
                } else {
                    default.subPriceNote
                },
            ctaButtonText =
                if (item.has("ctaButtonText")) {
                    item.optString("ctaButtonText").trim()
                } else {
                    default.ctaButtonText
                },
            voiceMinutes = max(0, item.optInt("voiceMinutes", default.voiceMinutes)),
            fastVoiceMinutes = max(0, item.optInt("fastVoiceMinutes", default.fastVoiceMinutes)),
            imageCount = max(0, item.optInt("imageCount", default.imageCount)),
            musicDailyCount = max(0, item.optInt("musicDailyCount", default.musicDailyCount)),
            musicTotalCount = max(0, item.optInt("musicTotalCount", default.musicTotalCount)),
            notebookLimit = max(0, item.optInt("notebookLimit", default.notebookLimit)),
            textRoundsLimit = max(0, item.optInt("textRoundsLimit", default.textRoundsLimit)),
            durationDays = durationDays,
        )
    }

    // Reads the entitlements payload's `pendingGrants`. Tolerant of payloads that omit the field, and
    // of partial entries: an item is dropped when grantId is blank, when its status (default
    // pending_activation) is anything else, or when cardKind is not one of vip / svip /
    // hardware_heavy_pass.
    fun parsePendingGrants(entitlementsJson: String?): List<AndroidCompanionPendingGrant> {
        // A blank or unparseable input, or a missing pendingGrants array, gives an empty list
        // rather than null.
        val payload = decodePayload(entitlementsJson) ?: return emptyList()
        val array = payload.optJSONArray("pendingGrants") ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val grantId = item.optString("grantId").trim()
                if (grantId.isEmpty()) continue
                // A missing status counts as pending_activation, so only an explicit different
                // status drops the item. The match is case-sensitive.
                val status = item.optString("status", "pending_activation").trim()
                if (status != "pending_activation") continue
                // cardKind is trimmed and lowercased before matching, so " VIP " is accepted. The
                // else branch skips the item through continue.
                val tier =
                    when (item.optString("cardKind").trim().lowercase(Locale.ROOT)) {
                        "vip" -> AndroidCompanionQuotaTier.VIP
                        "svip" -> AndroidCompanionQuotaTier.SVIP
                        "hardware_heavy_pass" -> AndroidCompanionQuotaTier.HARDWARE_HEAVY_PASS
                        else -> continue
                    }
                // Absent or JSON-null durationDays -> null.
                val durationDays =
                    item
                        .takeIf { obj -> obj.has("durationDays") && !obj.isNull("durationDays") }
                        ?.optInt("durationDays")
                // A missing source becomes "admin_gift", and blank note and grantedAt values
                // become null.
                add(
                    AndroidCompanionPendingGrant(
                        grantId = grantId,
                        cardKind = tier,
                        status = status,
                        source = item.optString("source", "admin_gift").trim(),
                        durationDays = durationDays,
                        originalPriceLabel =
                            item.optString("originalPriceLabel").trim().ifEmpty {
                                // When originalPriceLabel is blank, the fallback label depends on
                                // the card kind resolved above.
                                when (tier) {
                                    AndroidCompanionQuotaTier.VIP -> "¥15/月"
                                    AndroidCompanionQuotaTier.SVIP -> "¥35/月"
                                    AndroidCompanionQuotaTier.HARDWARE_HEAVY_PASS -> "实体典藏权益"
                                    else -> "内测权益"
                                }
                            },
                        title = item.optString("title").trim().ifEmpty { "恭喜获得内测专属权益" },
                        note = item.optString("note").trim().takeIf { it.isNotEmpty() },
                        grantedAt = item.optString("grantedAt").trim().takeIf { it.isNotEmpty() },
                    ),
                )
            }
        }
    }

    // Decides which quota airbag modal the frontend should open when a text/voice/image
    // quota-exceeded signal arrives. A pending card waiting to be activated comes first, then the
    // honeymoon claim for free users, then the airbag for the exhausted kind.
    fun resolveAirbagOnQuotaExceeded(
        context: AndroidCompanionAirbagContext,
        exhaustedKind: AndroidCompanionExhaustedKind,
        honeymoonState: AndroidCompanionHoneymoonState,
        used: Int,
        total: Int,
        pendingGrantsCount: Int = 0,
        tier: AndroidCompanionQuotaTier = AndroidCompanionQuotaTier.FREE,
    ): AndroidCompanionAirbagKind {
        // A pending grant outranks both the honeymoon claim and the exhausted-kind airbag,
        // whatever the tier or honeymoon state.
        if (pendingGrantsCount > 0) {
            return AndroidCompanionAirbagKind.ActivatePendingGrant(pendingGrantsCount, context)
        }
        // Honeymoon claim only applies to a user still on the free tier; a paid user whose state
        // reads "unclaimed" falls through to the airbag for the exhausted kind.
        if (tier == AndroidCompanionQuotaTier.FREE &&
            honeymoonState is AndroidCompanionHoneymoonState.Unclaimed
        ) {
            return AndroidCompanionAirbagKind.ClaimHoneymoon7Day(context)
        }
        return when (exhaustedKind) {
            AndroidCompanionExhaustedKind.TEXT -> AndroidCompanionAirbagKind.TextQuotaExhausted
            // The counts are clamped for display, so used -3 becomes 0 and total 0 becomes 1. TEXT
            // carries no counts at all.
            AndroidCompanionExhaustedKind.IMAGE ->
                AndroidCompanionAirbagKind.ImageQuotaExhausted(
                    used = max(0, used),
                    total = max(1, total),
                )
            AndroidCompanionExhaustedKind.VOICE ->
                AndroidCompanionAirbagKind.VoiceQuotaExhausted(
                    used = max(0, used),
                    total = max(1, total),
                )
        }
    }

    // The personalized soft reply shown in the chat when the quota runs out. When a pending card
    // exists, the reply nudges the user toward it instead of the free/upgrade options.
    fun personalizedChatQuotaReply(
        addressUserAs: String?,
        tier: AndroidCompanionQuotaTier,
        honeymoonState: AndroidCompanionHoneymoonState,
        pendingGrantsCount: Int,
    ): String {
        // The prefix is omitted when the name is null, blank or exactly the literal shown.
        // Otherwise the trimmed name is followed by a full-width comma, so " X " becomes "X，".
        val trimmed = addressUserAs?.trim().orEmpty()
        val prefix = if (trimmed.isEmpty() || trimmed == "你") "" else "$trimmed，"
        val reply =
            when {
                // The branches are checked in the same order as in resolveAirbagOnQuotaExceeded:
                // pending grant first, then the unclaimed honeymoon for FREE, then FREE, then
                // every other tier.
                pendingGrantsCount > 0 ->
                    "我也想继续听你说呀～额度刚用完，你还有一张陪伴卡等着激活。点下面免费激活，我们接着聊。"
                tier == AndroidCompanionQuotaTier.FREE &&
                    honeymoonState is AndroidCompanionHoneymoonState.Unclaimed ->
                    "我也想跟你再聊一会儿～今天的额度用完啦，我给你留了一张 7 天免费体验卡。点下面领了，我们接着聊。"
                tier == AndroidCompanionQuotaTier.FREE ->
                    "我也想继续陪你说话～今天的免费额度用完啦。你可以点下面看看 VIP，或者等今晚 00:00 刷新了，我们再聊。"
                else ->
                    "咱们这期的额度用完啦。你可以点下面看看升级或续期，我在这儿等你回来接着聊。"
            }
        return prefix + reply
    }

    // Maps a chat error code to the exhausted quota kind, or null for any other code.
    fun chatQuotaKind(code: String): AndroidCompanionExhaustedKind? =
        when (code.uppercase(Locale.ROOT)) {
            "QUOTA_EXCEEDED", "VOICE_QUOTA_EXCEEDED" -> AndroidCompanionExhaustedKind.VOICE
            "IMAGE_QUOTA_EXCEEDED" -> AndroidCompanionExhaustedKind.IMAGE
            "TEXT_QUOTA_EXCEEDED" -> AndroidCompanionExhaustedKind.TEXT
            else -> null
        }

    // True when a voice error message signals that the quota is spent.
    fun isVoiceQuotaExceededSignal(message: String): Boolean {
        // The check is a substring match on the trimmed, lowercased message, so any message that
        // merely contains one of the markers returns true. A blank message always returns false.
        val lower = message.trim().lowercase(Locale.ROOT)
        if (lower.isEmpty()) return false
        return listOf(
            "quota_exceeded",
            "voice_quota_exceeded",
            "realtime_voice_minutes",
            "realtime_voice_seconds",
            "配额已满",
            "额度已用完",
        ).any { lower.contains(it) }
    }

    /**
     * Both ids are normalized first, so null and "" count as the same account and so do "a" and "
     * a ". Only a real difference returns true.
     */
    fun shouldResetForAccountChange(
        previousAccountId: String?,
        incomingAccountId: String?,
    ): Boolean = normalizeAccountId(previousAccountId) != normalizeAccountId(incomingAccountId)

    private fun normalizeAccountId(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        return trimmed.ifEmpty { null }
    }

    /**
     * Every parser depends on this. A response wrapped as {"payload": {...}} and a bare object are
     * read the same way, and invalid JSON gives null instead of throwing.
     */
    private fun decodePayload(rawJson: String?): JSONObject? {
        val trimmed = rawJson?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val root = runCatching { JSONObject(trimmed) }.getOrNull() ?: return null
        return root.optJSONObject("payload") ?: root
    }

    /**
     * Both spellings of the multi-word tiers are accepted after trimming and lowercasing. Null
     * entitlements, a missing field or an unknown value all resolve to FREE.
     */
    private fun resolveTier(entitlements: JSONObject?): AndroidCompanionQuotaTier =
        when (entitlements?.optString("subscriptionTier")?.trim()?.lowercase(Locale.ROOT)) {
            "svip" -> AndroidCompanionQuotaTier.SVIP
            "vip" -> AndroidCompanionQuotaTier.VIP
            "hardwareheavypass", "hardware_heavy_pass" -> AndroidCompanionQuotaTier.HARDWARE_HEAVY_PASS
            "honeymoon7day", "honeymoon_7day" -> AndroidCompanionQuotaTier.HONEYMOON_7DAY
            else -> AndroidCompanionQuotaTier.FREE
        }

    private fun resolveHoneymoonState(
        entitlements: JSONObject?,
        fallbackTier: AndroidCompanionQuotaTier,
    ): AndroidCompanionHoneymoonState {
        // An explicit state from the server wins over the tier. Active days default to 7 and are
        // at least 1, so 0 becomes 1.
        when (entitlements?.optString("honeymoonState")?.trim()?.lowercase(Locale.ROOT)) {
            "unclaimed" -> return AndroidCompanionHoneymoonState.Unclaimed
            "active" ->
                return AndroidCompanionHoneymoonState.Active(
                    max(1, entitlements.optInt("honeymoonDaysRemaining", 7)),
                )
            "expired" -> return AndroidCompanionHoneymoonState.Expired
        }
        // Without a usable state, only the HONEYMOON_7DAY tier counts as active. Every other tier
        // reads as Unclaimed, which is why callers also require the FREE tier before offering the
        // claim.
        return when (fallbackTier) {
            AndroidCompanionQuotaTier.HONEYMOON_7DAY ->
                AndroidCompanionHoneymoonState.Active(
                    max(1, entitlements?.optInt("honeymoonDaysRemaining", 7) ?: 7),
                )
            AndroidCompanionQuotaTier.FREE,
            AndroidCompanionQuotaTier.VIP,
            AndroidCompanionQuotaTier.SVIP,
            AndroidCompanionQuotaTier.HARDWARE_HEAVY_PASS,
            -> AndroidCompanionHoneymoonState.Unclaimed
        }
    }
}
