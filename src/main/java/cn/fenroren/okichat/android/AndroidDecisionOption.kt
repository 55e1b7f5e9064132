/*
 * Pairs the title of a decision option with its vote count, which starts at zero.
 */
package cn.fenroren.okichat.android

data class AndroidDecisionOption(
    val title: String,
    val votes: Int = 0
)
