/*
 * Bundles one reply message with its server actions, server id, recall flag and optional rest
 * state.
 */
package cn.fenroren.okichat.android

data class AndroidChatResponseEnvelope(
    val message: AndroidChatMessage,
    val capabilityActions: List<AndroidServerCapabilityAction>,
    val serverMessageId: String?,
    val recallPending: Boolean,
    val restState: AndroidServerRestState? = null
)
