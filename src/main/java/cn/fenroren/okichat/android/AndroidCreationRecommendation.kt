/*
 * Holds one recommended role with its score, matched signals, confidence flag and source.
 */
package cn.fenroren.okichat.android

internal data class AndroidCreationRecommendation(
    val role: AndroidRoleOption,
    val score: Int,
    val matchedSignals: List<String>,
    val isConfidentMatch: Boolean,
    val source: AndroidCreationRecommendationSource,
)
