/*
 * Pairs the recall's anchor user message ID with the user revision recorded at start.
 */
package cn.fenroren.okichat.android

internal data class AndroidPendingRecallRequest(
    val anchorUserMessageId: String,
    val userRevisionAtStart: Long,
)
