/*
 * The result of preparing creation resources: a release version with prepared role components, or
 * a failure code.
 */
package cn.fenroren.okichat.android

sealed interface AndroidCreationResourceOutcome {
    data class Success(
        val releaseVersion: String,
        val components: AndroidPreparedRoleComponents
    ) : AndroidCreationResourceOutcome

    data class Failure(val code: String) : AndroidCreationResourceOutcome
}
