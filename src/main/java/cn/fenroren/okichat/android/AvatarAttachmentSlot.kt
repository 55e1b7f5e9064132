/*
 * Lists avatar attachment slots with their wire strings. fromWireKey matches exactly and
 * case-sensitively and returns null for unknown keys, which the manifest parser turns into a parse
 * failure.
 */
package cn.fenroren.okichat.android

enum class AvatarAttachmentSlot(val wireKey: String) {
    HAIR("hair"),
    OUTFIT("outfit"),
    EYEWEAR("eyewear"),
    HEADWEAR("headwear"),
    ACCESSORY("accessory"),
    HELD_PROP("held_prop"),
    ;

    companion object {
        fun fromWireKey(value: String): AvatarAttachmentSlot? {
            return entries.firstOrNull { it.wireKey == value }
        }
    }
}
