/*
 * Declares a pending-recall fetch whose outcome arrives through the onComplete callback, not a
 * return value.
 */
package cn.fenroren.okichat.android

interface AndroidPendingRecallServing {
    fun fetchPendingRecall(
        afterServerMessageId: String?,
        profile: AndroidChatProfile,
        deviceName: String,
        onComplete: (AndroidPendingRecallOutcome) -> Unit,
    )
}
