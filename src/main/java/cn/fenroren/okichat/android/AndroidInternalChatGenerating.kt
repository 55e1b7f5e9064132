/*
 * Declares an asynchronous internal chat generation that reports its result through onComplete.
 */
package cn.fenroren.okichat.android

interface AndroidInternalChatGenerating {
    fun generateInternal(
        prompt: String,
        history: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        deviceName: String,
        onComplete: (AndroidChatOutcome) -> Unit,
    )
}
