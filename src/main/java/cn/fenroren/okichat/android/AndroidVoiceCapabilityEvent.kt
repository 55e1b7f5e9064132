package cn.fenroren.okichat.android

/**
 * One progress update for a voice action. Optional fields default to absent or false.
 */
internal data class AndroidVoiceCapabilityEvent(
    val actionId: String,
    val actionType: String,
    val stage: AndroidVoiceCapabilityStage,
    val title: String,
    val detail: String? = null,
    val attachment: AndroidChatAttachment? = null,
    val notificationPermissionRequired: Boolean = false,
)
