/*
 * Tracks the honeymoon state: not yet claimed, active with a count of days remaining, or expired.
 */
package cn.fenroren.okichat.android

sealed interface AndroidCompanionHoneymoonState {
    data object Unclaimed : AndroidCompanionHoneymoonState

    data class Active(val daysRemaining: Int) : AndroidCompanionHoneymoonState

    data object Expired : AndroidCompanionHoneymoonState
}
