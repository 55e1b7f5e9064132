package cn.fenroren.okichat.android

internal data class AndroidRecoveryUiCopy(
    val title: String,
    val status: String,
    val footer: String
)
