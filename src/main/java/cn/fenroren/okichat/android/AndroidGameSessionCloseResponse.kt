/*
 * Pairs a close request's status string with the server's session view.
 */
package cn.fenroren.okichat.android

data class AndroidGameSessionCloseResponse(
    val status: String,
    val view: AndroidGameSessionServerView
)
