/*
 * Value type holding a capsule's id and label; creationCapability stays null unless given.
 */
package cn.fenroren.okichat.android

internal data class AndroidChatBarCapsuleSpec(
    val id: String,
    val label: String,
    val creationCapability: AndroidCreationCapability? = null,
)
