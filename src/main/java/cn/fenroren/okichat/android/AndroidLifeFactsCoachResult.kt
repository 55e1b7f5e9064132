/*
 * Coach verdict: whether the input is complete, what is missing, and a suggestion.
 */
package cn.fenroren.okichat.android

data class AndroidLifeFactsCoachResult(
    val complete: Boolean,
    val missing: List<String>,
    val suggestion: String
)
