package cn.fenroren.okichat.android

internal data class AndroidQuickReplyAction(
    val label: String,
    val sendText: String
)
