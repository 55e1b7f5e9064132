/*
 * Holds the server's player and companion JSON, and reads the session ID and revision from the
 * player object.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidGameSessionServerView(
    val player: JSONObject,
    val companion: JSONObject,
) {
    val gameSessionID: String get() = player.optString("gameSessionId", "")
    val revision: Int get() = player.optInt("revision", -1)
}
