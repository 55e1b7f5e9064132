/*
 * Holds one snapshot of a voice call screen's state, with defaults describing a fresh call that is
 * still connecting, and turns it into a single status line.
 */
package cn.fenroren.okichat.android

import kotlin.collections.emptyList

/**
 * All fields are vals, so any update is made by copying with the changed values.
 */
internal data class AndroidVoiceCallUiState(
    val phase: AndroidVoiceCallPhase = AndroidVoiceCallPhase.CONNECTING,
    val userCaption: String = "",
    val okiCaption: String = "",
    val micMuted: Boolean = false,
    val backgroundMuted: Boolean = false,
    val outputMuted: Boolean = false,
    val worldActive: Boolean = false,
    val cameraLens: CameraLens = CameraLens.FRONT,
    val reconnectAttempt: Int = 0,
    val errorMessage: String? = null,
    val statusHint: VoiceCallStatusHint? = null,
    val isStandbyHold: Boolean = false,
    val standbyElapsedSeconds: Int = 0,
    val sessionTimbreDegraded: Boolean = false,
    val quotaExceeded: Boolean = false,
    val autoCloseAfterCutoff: Boolean = false,
    val micLevel: Float = 0f,
    val okiTurnId: Int = 0,
    val okiCompletedTurnId: Int = 0,
    val userFinalTurnId: Int = 0,
    val pendingUserFinalTurns: List<Pair<Int, String>> = emptyList(),
    val activeDialectCode: String? = null,
) {
    /**
     * An explicit statusHint overrides everything. Otherwise the first matching case wins, so
     * quota pause, then quota exceeded, then standby hold all outrank the phase. For example,
     * phase SPEAKING with isStandbyHold true shows the standby text, not the in-call text.
     */
    fun statusText(displayName: String): String = statusHint?.text ?: when {
        phase == AndroidVoiceCallPhase.QUOTA_PAUSED -> "语音额度已用完 · 点下方继续聊"
        quotaExceeded -> "语音时长已用完，已暂停收音"
        isStandbyHold -> "网络暂断，保持通话等待恢复…"
        else -> when (phase) {
            AndroidVoiceCallPhase.CONNECTING -> "接通中…"
            AndroidVoiceCallPhase.PREPARING -> "${displayName}准备中，请稍等～"
            AndroidVoiceCallPhase.LISTENING -> "在听你说"
            AndroidVoiceCallPhase.THINKING -> "思考中"
            AndroidVoiceCallPhase.SPEAKING -> "通话中"
            AndroidVoiceCallPhase.RECONNECTING -> "网络重连中，录音保持中"
            AndroidVoiceCallPhase.QUOTA_PAUSED -> "语音额度已用完 · 点下方继续聊"
            // A failed call shows errorMessage when it is set, and the generic message only when
            // it is null.
            AndroidVoiceCallPhase.FAILED -> errorMessage ?: "通话暂时无法连接"
            AndroidVoiceCallPhase.ENDED -> "已挂断"
        }
    }
}
