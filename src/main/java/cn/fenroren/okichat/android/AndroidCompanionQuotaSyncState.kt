/*
 * Models where companion quota data comes from: a beta preview, a debug preview, or a live
 * snapshot.
 */
package cn.fenroren.okichat.android

sealed interface AndroidCompanionQuotaSyncState {
    /**
     * Only the beta preview hides the progress bars; live and debug states show them.
     */
    val shouldShowProgressBars: Boolean
        get() = when (this) {
            is Live -> true
            BetaPreview -> false
            DebugPreview -> true
        }

    data object BetaPreview : AndroidCompanionQuotaSyncState
    data object DebugPreview : AndroidCompanionQuotaSyncState
    data class Live(val snapshot: AndroidCompanionLiveQuotaSnapshot) : AndroidCompanionQuotaSyncState
}
