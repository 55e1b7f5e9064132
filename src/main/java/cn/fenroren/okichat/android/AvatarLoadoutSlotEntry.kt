package cn.fenroren.okichat.android

/** 单个槽位的装扮条目。 */
data class AvatarLoadoutSlotEntry(
    val slot: AvatarAttachmentSlot,
    val itemId: String,
    val version: String,
    val relativePath: String,
    val bindMode: AvatarAttachmentBindMode,
    /** 可选的挂接节点名。 */
    val socketName: String? = null,
)
