/*
 * Submission result: accepted, possibly confirmed by ack, or rejected with a user message.
 */
package cn.fenroren.okichat.android

sealed interface AndroidSoftApSubmitOutcome {
    data class Accepted(val confirmedByAck: Boolean) : AndroidSoftApSubmitOutcome
    data class Rejected(val userMessage: String) : AndroidSoftApSubmitOutcome
}
