/*
 * Drag callback for press-to-talk. It takes whether the finger is in the cancel zone and forwards
 * that, with the press-active and cancel-armed holders, to updateVoiceMessageDrag.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

/**
 * 按住说话拖动时更新语音消息的取消状态，转发到 updateVoiceMessageDrag。
 */
internal class UpdateVoiceMessageDragAction(
    private val voicePressActive: MutableState<Boolean>,
    private val voiceCancelArmed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(inCancelZone: Boolean) {
        updateVoiceMessageDrag(
            voicePressActive = voicePressActive,
            voiceCancelArmed = voiceCancelArmed,
            inCancelZone = inCancelZone,
        )
    }
}
