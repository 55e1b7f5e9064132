/*
 * Request body for the device-token call; toJson always writes the device ID and name, and adds
 * the invite code, account ID and installation credential only when non-null.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

internal data class DeviceTokenRequestPayload(
    val deviceId: String,
    val inviteCode: String?,
    val accountId: String?,
    val deviceName: String,
    val installationCredential: String?
) {
    fun toJson(): String = JSONObject()
        .put("device_id", deviceId)
        .put("device_name", deviceName)
        .apply {
            inviteCode?.let { put("invite_code", it) }
            accountId?.let { put("account_id", it) }
            installationCredential?.let { put("installation_credential", it) }
        }
        .toString()
}
