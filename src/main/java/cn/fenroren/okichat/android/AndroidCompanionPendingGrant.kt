/*
 * Describes one pending card grant for a quota tier, with status, source, optional duration and
 * labels.
 */
package cn.fenroren.okichat.android

data class AndroidCompanionPendingGrant(
    val grantId: String,
    val cardKind: AndroidCompanionQuotaTier,
    val status: String,
    val source: String,
    val durationDays: Int?,
    val originalPriceLabel: String,
    val title: String,
    val note: String?,
    val grantedAt: String?
)
