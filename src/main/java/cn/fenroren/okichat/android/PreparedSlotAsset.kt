/*
 * Holds one prepared attachment item: its slot, item id, version, local file, bind mode and
 * optional socket name.
 */
package cn.fenroren.okichat.android

import java.io.File

data class PreparedSlotAsset(
    val slot: AvatarAttachmentSlot,
    val itemId: String,
    val version: String,
    val assetFile: File,
    val bindMode: AvatarAttachmentBindMode,
    val socketName: String? = null,
)
