/*
 * Supplies device tokens to authenticated requests and accepts the rejection codes those requests
 * receive from the server.
 */
package cn.fenroren.okichat.android

interface DeviceTokenProvider {
    fun tokenForAuthenticatedRequest(
        forceRefresh: Boolean = false,
        rejectedToken: String? = null,
        deviceName: String,
        onComplete: (String?) -> Unit
    )

    fun handleAuthenticatedRejection(code: String?)
}
