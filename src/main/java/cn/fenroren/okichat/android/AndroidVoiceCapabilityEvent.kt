/*
 * Reports one voice capability action's stage and display text, with an optional result text or
 * attachment.
 */
package cn.fenroren.okichat.android

internal data class AndroidVoiceCapabilityEvent(
    val actionId: String,
    val type: String,
    val stage: AndroidVoiceCapabilityStage,
    val text: String,
    val resultText: String? = null,
    val resultAttachment: AndroidChatAttachment? = null,
    val notificationPermissionRequired: Boolean = false,
)
