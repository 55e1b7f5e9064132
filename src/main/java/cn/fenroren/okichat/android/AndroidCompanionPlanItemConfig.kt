/*
 * Describes one plan tier: a key, display strings for title, price, badge, note and button, and
 * integer allowances; durationDays is null when no length is set.
 */
package cn.fenroren.okichat.android

data class AndroidCompanionPlanItemConfig(
    val planKey: String,
    val title: String,
    val priceAmountText: String,
    val priceUnitText: String,
    val promoBadgeText: String,
    val subPriceNote: String,
    val ctaButtonText: String,
    val voiceMinutes: Int,
    val fastVoiceMinutes: Int,
    val imageCount: Int,
    val musicDailyCount: Int,
    val musicTotalCount: Int,
    val notebookLimit: Int,
    val textRoundsLimit: Int,
    val durationDays: Int?
)
