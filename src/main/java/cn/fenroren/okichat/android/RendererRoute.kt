/*
 * A closed set of renderer targets: the model itself, an asset path, a face file, a rig, or an
 * item in an attachment slot.
 */
package cn.fenroren.okichat.android

sealed interface RendererRoute {
    data object Model : RendererRoute
    data class Asset(val path: String) : RendererRoute
    data class Face(val fileName: String) : RendererRoute
    data class Rig(val rigId: String) : RendererRoute
    data class Slot(
        val slot: AvatarAttachmentSlot,
        val itemId: String,
    ) : RendererRoute
}
