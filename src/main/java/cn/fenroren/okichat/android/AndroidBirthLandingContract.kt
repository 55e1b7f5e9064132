/*
 * Pure functions that fold renderer events and voice-call phases into fresh copies of
 * AndroidBirthCallBridgeState, each touching only its own flags. They also build a per-profile
 * greeting and seed a chat list that has no user messages with it.
 */
package cn.fenroren.okichat.android

import java.util.UUID

internal object AndroidBirthLandingContract {
    /**
     * An error keeps rendererReady as it was, and a later firstFrame or stabilized clears the
     * failure.
     */
    fun observeRenderer(
        current: AndroidBirthCallBridgeState,
        event: RendererEvent,
    ): AndroidBirthCallBridgeState = when (event.type) {
        "firstFrame", "stabilized" -> current.copy(rendererReady = true, rendererFailed = false)
        "error" -> current.copy(rendererFailed = true)
        else -> current
    }

    /**
     * Each phase overwrites both flags, so going from SPEAKING to QUOTA_PAUSED yields false, true.
     */
    fun observeRuntime(
        current: AndroidBirthCallBridgeState,
        phase: AndroidVoiceCallPhase,
    ): AndroidBirthCallBridgeState = current.copy(
        runtimeReady = phase in setOf(
            AndroidVoiceCallPhase.LISTENING,
            AndroidVoiceCallPhase.THINKING,
            AndroidVoiceCallPhase.SPEAKING,
        ),
        quotaPaused = phase == AndroidVoiceCallPhase.QUOTA_PAUSED,
    )

    // The greeting id is derived from the profile id, so the same profile always gets the same message id.
    fun greeting(profile: AndroidChatProfile): AndroidChatMessage = AndroidChatMessage(
        id = UUID.nameUUIDFromBytes("oki-birth-greeting:${profile.profileId}".toByteArray()).toString(),
        text = "我叫${profile.displayName}，刚醒过来。你好啊。",
        sender = AndroidChatSender.OKI,
    )

    fun injectGreetingIfNeeded(
        profile: AndroidChatProfile,
        messages: List<AndroidChatMessage>,
    ): List<AndroidChatMessage> {
        if (messages.any { it.sender == AndroidChatSender.USER }) {
            return messages
        }
        val greeting = greeting(profile)
        // A user-free list becomes just the greeting, dropping other messages, unless the greeting
        // is already there.
        return if (messages.any { it.id == greeting.id }) messages else listOf(greeting)
    }
}
