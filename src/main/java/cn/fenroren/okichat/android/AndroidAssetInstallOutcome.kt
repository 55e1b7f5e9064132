/*
 * Result of an install step: either a value or a failure code string.
 */
package cn.fenroren.okichat.android

sealed interface AndroidAssetInstallOutcome<out T> {
    data class Success<T>(val value: T) : AndroidAssetInstallOutcome<T>
    data class Failure(val code: String) : AndroidAssetInstallOutcome<Nothing>
}
