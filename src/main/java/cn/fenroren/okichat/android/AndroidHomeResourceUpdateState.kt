/*
 * Closed set of update states: checking, current or available with details, updating with progress
 * and status text, or unavailable with a message, so a when over it can be exhaustive.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidHomeResourceUpdateState {
    data object Checking : AndroidHomeResourceUpdateState

    data class Current(
        val info: AndroidHomeResourceUpdateInfo
    ) : AndroidHomeResourceUpdateState

    data class Available(
        val info: AndroidHomeResourceUpdateInfo
    ) : AndroidHomeResourceUpdateState

    data class Updating(
        val progress: Float,
        val status: String
    ) : AndroidHomeResourceUpdateState

    data class Unavailable(
        val message: String
    ) : AndroidHomeResourceUpdateState
}
