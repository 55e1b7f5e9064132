/*
 * Defines the asynchronous music-job contract: results arrive through onComplete, and
 * onSubmissionAccepted defaults to null so callers can omit it.
 */
package cn.fenroren.okichat.android

interface AndroidMusicJobServing {
    fun execute(
        action: AndroidServerCapabilityAction,
        fallbackActionId: String,
        triggerText: String,
        profile: AndroidChatProfile,
        deviceName: String,
        onSubmissionAccepted: (() -> Unit)? = null,
        onComplete: (AndroidMusicJobOutcome) -> Unit
    )
}
