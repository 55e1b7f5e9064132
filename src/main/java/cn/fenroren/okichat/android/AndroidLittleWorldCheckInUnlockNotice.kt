/*
 * Pairs a capability id with a message for a check-in unlock.
 */
package cn.fenroren.okichat.android

data class AndroidLittleWorldCheckInUnlockNotice(
    val capabilityId: String,
    val message: String,
)
