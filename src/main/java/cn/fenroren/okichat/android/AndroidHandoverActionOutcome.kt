/*
 * Handover action result: a binding id on success, or an account-management failure.
 */
package cn.fenroren.okichat.android

sealed interface AndroidHandoverActionOutcome {
    data class Success(val bindingId: String) : AndroidHandoverActionOutcome
    data class Failure(val value: AndroidAccountManagementFailure) : AndroidHandoverActionOutcome
}
