/*
 * Identifies a game session and its launch ticket; revision defaults to 0.
 */
package cn.fenroren.okichat.android

data class AndroidGameSessionReceipt(
    val gameSessionId: String,
    val gameId: String,
    val launchTicket: String,
    val revision: Int = 0
)
