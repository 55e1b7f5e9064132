package cn.fenroren.okichat.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One content report being written: the Oki, conversation and message it is about (absent when
 * opened from a sheet), and the text that was on screen.
 */
data class AndroidComplianceFeedbackRequest(
    val profileId: String?,
    val conversationId: String?,
    val messageId: String?,
    val contextSnapshot: String,
)

/**
 * Holds the content-report flow that is open, if any. Any screen can open it; the report sheet
 * hosted by the app root shows it and sends it through DeviceAuthRepository.submitComplianceReport.
 */
object AndroidComplianceFeedbackHost {
    var request by mutableStateOf<AndroidComplianceFeedbackRequest?>(null)
        private set

    fun openFeedbackFlowFromSecondarySheet(contextSnapshot: String) {
        request = AndroidComplianceFeedbackRequest(null, null, null, contextSnapshot)
    }

    fun open(profileId: String?, conversationId: String?, messageId: String?, contextSnapshot: String) {
        request = AndroidComplianceFeedbackRequest(profileId, conversationId, messageId, contextSnapshot)
    }

    fun dismiss() {
        request = null
    }
}
