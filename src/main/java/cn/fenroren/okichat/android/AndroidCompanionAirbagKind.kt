/*
 * Defines a closed set of airbag cases: activating a pending grant, the ClaimHoneymoon7Day claim,
 * or exhausted text, image or voice quota; the two helpers test which variant an instance is by
 * its type.
 */
package cn.fenroren.okichat.android

sealed interface AndroidCompanionAirbagKind {
    fun isHoneymoonClaim(): Boolean = this is ClaimHoneymoon7Day

    fun isPendingGrantActivation(): Boolean = this is ActivatePendingGrant

    data class ActivatePendingGrant(
        val count: Int,
        val context: AndroidCompanionAirbagContext,
    ) : AndroidCompanionAirbagKind

    data class ClaimHoneymoon7Day(
        val context: AndroidCompanionAirbagContext,
    ) : AndroidCompanionAirbagKind

    data class VoiceQuotaExhausted(
        val used: Int,
        val total: Int,
    ) : AndroidCompanionAirbagKind

    /**
     * Unlike the image and voice variants, text exhaustion carries no used or total counts.
     */
    data object TextQuotaExhausted : AndroidCompanionAirbagKind

    data class ImageQuotaExhausted(
        val used: Int,
        val total: Int,
    ) : AndroidCompanionAirbagKind
}
