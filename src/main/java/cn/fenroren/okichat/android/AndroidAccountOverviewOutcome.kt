/*
 * Holds the result of loading an account overview: either the overview itself or an account
 * management failure.
 */
package cn.fenroren.okichat.android

sealed interface AndroidAccountOverviewOutcome {
    data class Success(val overview: AndroidAccountOverview) : AndroidAccountOverviewOutcome
    data class Failure(val value: AndroidAccountManagementFailure) : AndroidAccountOverviewOutcome
}
