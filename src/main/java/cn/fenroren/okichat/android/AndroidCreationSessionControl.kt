/*
 * Turns a creation session's control state into a JSON object: session_id is written only when
 * non-blank and activation_epoch is always written.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidCreationSessionControl(
    val sessionId: String?,
    val activationEpoch: Long,
    val capability: String?
) {
    fun toJson(): JSONObject = JSONObject().apply {
        if (!sessionId.isNullOrBlank()) {
            put("session_id", sessionId)
        }
        put("activation_epoch", activationEpoch)
        if (capability.isNullOrBlank()) {
            // A blank capability still writes the key as JSON null, whereas a blank session_id
            // writes no key.
            put("capability", JSONObject.NULL)
        } else {
            put("capability", capability)
        }
    }
}
