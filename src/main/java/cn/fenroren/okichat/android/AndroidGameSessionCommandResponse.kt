/*
 * Carries a command's status and ID with the resulting server session view.
 */
package cn.fenroren.okichat.android

data class AndroidGameSessionCommandResponse(
    val status: String,
    val commandID: String,
    val view: AndroidGameSessionServerView
)
