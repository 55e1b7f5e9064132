/*
 * Holds the account API endpoint constants and the format and length checks for device binding IDs
 * and profile IDs.
 */
package cn.fenroren.okichat.android

object AndroidAccountManagementContract {
    const val AUTH_ENDPOINT: String = "https://api.app.example/v1/auth/"
    const val ACCOUNT_ENDPOINT: String = "https://api.app.example/v1/auth/account"
    const val PROFILE_ENDPOINT: String = "https://api.app.example/v1/oki-profiles/"
    const val MAX_DEVICE_BINDING_ID_LENGTH: Int = 96
    const val MAX_PROFILE_ID_LENGTH: Int = 160

    /**
     * The bare prefix account_device_ (15 chars) passes on its own, and the cap counts the prefix
     * toward the 96.
     */
    fun validDeviceBindingId(value: String): Boolean =
        value.startsWith("account_device_") && value.length <= MAX_DEVICE_BINDING_ID_LENGTH

    /**
     * Any non-blank ID is accepted, with no prefix required.
     */
    fun validProfileId(value: String): Boolean =
        value.isNotBlank() && value.length <= MAX_PROFILE_ID_LENGTH
}
