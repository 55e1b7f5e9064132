/*
 * Records one proposed change to a profile target, with the user text behind it, a reason and its
 * creation time.
 */
package cn.fenroren.okichat.android

data class AndroidChatProfilePatch(
    val id: String,
    val profileId: String,
    val target: AndroidChatProfilePatchTarget,
    val value: String,
    val sourceUserText: String,
    val reason: String,
    val createdAtEpochMillis: Long,
)
