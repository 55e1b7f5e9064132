/*
 * Holds either a success value or a failure; Failure uses Nothing, so it fits any T.
 */
package cn.fenroren.okichat.android

sealed interface AndroidSoftApPortalResult<out T> {
    data class Success<T>(val value: T) : AndroidSoftApPortalResult<T>
    data class Failure(val error: AndroidSoftApPortalFailure) : AndroidSoftApPortalResult<Nothing>
}
