/*
 * Holds one sync gap's time span, whether it needs a choice, and any decision.
 */
package cn.fenroren.okichat.android

data class AndroidPhysicalChatSyncGap(
    val gapId: String,
    val startedAt: String,
    val endedAt: String?,
    val needsChoice: Boolean,
    val decision: String?,
)
