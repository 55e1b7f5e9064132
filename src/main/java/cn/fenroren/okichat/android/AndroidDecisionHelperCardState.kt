/*
 * Wraps a decision record with a history count that defaults to one, plus fixed companion advice.
 */
package cn.fenroren.okichat.android

data class AndroidDecisionHelperCardState(
    val record: AndroidDecisionRecord,
    val historyCount: Int = 1,
    val companionAdvice: String = "不管选哪个，迈出第一步就是最好的答案！"
)
