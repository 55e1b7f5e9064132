/*
 * Result of a device login: success with an optional account ID, a request for an account ID, or a
 * coded failure.
 */
package cn.fenroren.okichat.android

sealed interface DeviceAuthOutcome {
    data class Success(val accountId: String?) : DeviceAuthOutcome
    data object AccountIdRequired : DeviceAuthOutcome
    data class Failure(
        val code: String,
        val httpStatus: Int? = null,
        val requestId: String = "none"
    ) : DeviceAuthOutcome
}
