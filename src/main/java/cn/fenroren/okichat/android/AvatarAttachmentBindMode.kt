/*
 * Maps attachment bind modes to their wire strings. fromWireKey matches exactly and
 * case-sensitively, and returns null for any unknown key.
 */
package cn.fenroren.okichat.android

enum class AvatarAttachmentBindMode(val wireKey: String) {
    SKINNED_TO_RIG("skinned_to_rig"),
    SOCKET_ATTACHED("socket_attached"),
    ;

    companion object {
        fun fromWireKey(value: String): AvatarAttachmentBindMode? {
            return entries.firstOrNull { it.wireKey == value }
        }
    }
}
