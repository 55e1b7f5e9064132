/*
 * Outcome of revoking a device binding: its binding id on success, or a failure value.
 */
package cn.fenroren.okichat.android

sealed interface AndroidDeviceRevokeOutcome {
    data class Success(val bindingId: String) : AndroidDeviceRevokeOutcome
    data class Failure(val value: AndroidAccountManagementFailure) : AndroidDeviceRevokeOutcome
}
