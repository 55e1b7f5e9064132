/*
 * Holds one reading of companion quota usage and limits; unless given, remaining voice seconds are
 * (limit − used) × 60 floored at zero, so limit 30 and used 25 give 300.
 */
package cn.fenroren.okichat.android

import kotlin.math.max

data class AndroidCompanionLiveQuotaSnapshot(
    val tier: AndroidCompanionQuotaTier,
    val honeymoonState: AndroidCompanionHoneymoonState,
    val voiceUsedMinutes: Int,
    val voiceLimitMinutes: Int,
    val voiceRemainingSeconds: Int = max(0, (voiceLimitMinutes - voiceUsedMinutes) * 60),
    val svipFastVoiceUsedMinutes: Int?,
    val svipFastVoiceLimitMinutes: Int?,
    val imageUsedCount: Int?,
    val imageLimitCount: Int?,
    val hardwareCardCount: Int = 0,
    val pendingGrants: List<AndroidCompanionPendingGrant> = emptyList(),
    val planCatalog: AndroidCompanionPlanCatalog = AndroidCompanionPlanCatalog.DEFAULT,
    val quotaEnforced: Boolean = true,
    val textUsedCount: Int? = null,
    val textLimitCount: Int? = null
) {
    /**
     * Exhausted only when enforced and the text limit is positive: limit 50 with 50 used is true,
     * while a null or zero limit, or quotaEnforced false, always yields false.
     */
    val isTextQuotaExhausted: Boolean
        get() = quotaEnforced && (textLimitCount ?: 0) > 0 && (textUsedCount ?: 0) >= (textLimitCount ?: 0)
}
