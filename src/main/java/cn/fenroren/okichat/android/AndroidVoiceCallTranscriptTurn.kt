/*
 * One transcript turn; archiveId joins session and sequence, so session "abc", turn 3 gives
 * "abc:3".
 */
package cn.fenroren.okichat.android

data class AndroidVoiceCallTranscriptTurn(
    val callSessionId: String,
    val sequence: Int,
    val sender: AndroidChatSender,
    val text: String,
    val occurredAtEpochMillis: Long,
) {
    val archiveId: String
        get() = "$callSessionId:$sequence"
}
