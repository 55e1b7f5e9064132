/*
 * Records the game, session, launch ticket and revision returned on launch.
 */
package cn.fenroren.okichat.android

data class AndroidGameSessionLaunchReceipt(
    val gameID: String,
    val gameSessionID: String,
    val launchTicket: String,
    val revision: Int
)
