/*
 * Result of a rest check: whether it triggered, the resulting stage, and an optional reply.
 */
package cn.fenroren.okichat.android

data class AndroidComplianceRestDecision(
    val triggered: Boolean,
    val stage: AndroidComplianceRestStage,
    val reply: String?
)
