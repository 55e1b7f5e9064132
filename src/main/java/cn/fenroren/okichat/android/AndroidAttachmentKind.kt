/*
 * Lists the attachment kinds, each with its string form in wireValue.
 */
package cn.fenroren.okichat.android

enum class AndroidAttachmentKind(val wireValue: String) {
    IMAGE("image"),
    AUDIO("audio"),
    LONG_TEXT("longText"),
}
