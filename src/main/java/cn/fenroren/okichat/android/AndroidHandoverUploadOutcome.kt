/*
 * An upload result, which is either plain success or a failure carrying details.
 */
package cn.fenroren.okichat.android

sealed interface AndroidHandoverUploadOutcome {
    data object Success : AndroidHandoverUploadOutcome
    data class Failure(val value: AndroidHandoverUploadFailure) : AndroidHandoverUploadOutcome
}
