/*
 * Declares asynchronous image-action execution: callers supply the action, conversation context
 * and device, and receive one outcome through onComplete.
 */
package cn.fenroren.okichat.android

interface AndroidImageWorkerServing {
    fun execute(
        action: AndroidServerCapabilityAction,
        fallbackActionId: String,
        triggerText: String,
        profile: AndroidChatProfile,
        history: List<AndroidChatMessage>,
        deviceName: String,
        onComplete: (AndroidImageWorkerOutcome) -> Unit,
    )
}
