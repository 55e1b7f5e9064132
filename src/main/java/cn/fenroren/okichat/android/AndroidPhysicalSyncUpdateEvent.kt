/*
 * Reports a sync's account and profile, imported item count and reason.
 */
package cn.fenroren.okichat.android

data class AndroidPhysicalSyncUpdateEvent(
    val accountId: String,
    val profileId: String,
    val importedCount: Int,
    val reason: String,
)
