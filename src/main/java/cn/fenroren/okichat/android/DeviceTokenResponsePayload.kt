/*
 * Parses a device-token response into typed fields, and returns null when the text cannot be
 * parsed as a JSON object.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class DeviceTokenResponsePayload(
    val ok: Boolean,
    val token: String?,
    val expiresAt: Double?,
    val installationCredential: String?,
    val accountIdRequired: Boolean,
    val accountId: String?,
    val errorCode: String?
) {
    companion object {
        fun parse(jsonText: String): DeviceTokenResponsePayload? = runCatching {
            val json = JSONObject(jsonText)
            val error = json.optJSONObject("error")
            val errorCode = error?.optString("code")
            // Blank strings and a missing expiry (NaN) become null. account_id_required is true
            // from a flag, a plain error string or an error object's code. When error is an object
            // its code is used, otherwise the error string, and either one is passed through
            // sanitizeFailureCode.
            DeviceTokenResponsePayload(
                ok = json.optBoolean("ok"),
                token = json.optString("token").takeIf(String::isNotBlank),
                expiresAt = json.optDouble("expires_at").takeUnless(Double::isNaN),
                installationCredential = json.optString("installation_credential").takeIf(String::isNotBlank),
                accountIdRequired = json.optBoolean("account_id_required") ||
                    json.optString("error") == "account_id_required" ||
                    errorCode == "account_id_required",
                accountId = normalizeAccountId(json.optString("account_id")),
                errorCode = sanitizeFailureCode(errorCode ?: json.optString("error"))
            )
        }.getOrNull()
    }
}
