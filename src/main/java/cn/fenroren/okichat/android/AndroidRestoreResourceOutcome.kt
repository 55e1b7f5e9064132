/*
 * Result of preparing restore resources: the prepared resources on success, or a string failure
 * code.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidRestoreResourceOutcome {
    data class Success(val resources: AndroidPreparedRestoreResources) : AndroidRestoreResourceOutcome
    data class Failure(val code: String) : AndroidRestoreResourceOutcome
}
