/*
 * Holds one parsed server-sent event and decides from its kind whether it should prompt a sync or
 * signals a revoked binding.
 */
package cn.fenroren.okichat.android

data class AndroidPhysicalSseEvent(
    val event: String,
    val kind: String,
    val profileId: String?,
    val eventId: String?,
    val conversationId: String? = null,
    val latestSequence: Int? = null,
    val originDeviceBindingId: String? = null,
) {
    /**
     * Unlisted kinds fall back to the event name, so kind "foo" under event "sync" triggers a
     * sync.
     */
    val shouldTriggerSync: Boolean
        get() =
            when (kind) {
                "chat_turn",
                "voice_turn",
                "proactive_turn",
                "entity_turn",
                "app_origin",
                "policy_changed",
                "sync_ready",
                -> true
                "heartbeat", "connected", "binding_revoked" -> false
                else -> event in setOf("chat_sync", "physical_sync", "sync")
            }

    val isBindingRevoked: Boolean
        get() = kind == "binding_revoked"
}
