package cn.fenroren.okichat.android

/**
 * Why a voice turn failed: a stable code and the text shown to the user.
 */
data class AndroidVoiceMessageError(
    val code: String,
    val message: String,
)
