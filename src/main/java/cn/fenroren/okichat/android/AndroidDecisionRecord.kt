/*
 * A question with its options and recommendation, given a random UUID id by default.
 */
package cn.fenroren.okichat.android

import java.util.UUID

data class AndroidDecisionRecord(
    val id: String = UUID.randomUUID().toString(),
    val question: String,
    val options: List<AndroidDecisionOption>,
    val recommendation: String,
)
