/*
 * Groups a device token, its installation credential, an optional account id and an expiry time.
 */
package cn.fenroren.okichat.android

data class IssuedDeviceIdentity(
    val token: String,
    val installationCredential: String,
    val accountId: String?,
    val expiresAt: Double,
)
