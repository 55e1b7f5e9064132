/*
 * Dialog content with a default confirm label and an optional confirm callback.
 */
package cn.fenroren.okichat.android

internal data class AndroidChatNotice(
    val title: String,
    val message: String,
    val confirmLabel: String = "知道了",
    val onConfirm: (() -> Unit)? = null,
)
