/*
 * Allows a handover source upload only when the current session state equals "active".
 */
package cn.fenroren.okichat.android

object AndroidAccountHandoverContract {
    fun canUploadSource(overview: AndroidAccountOverview): Boolean =
        overview.currentSessionState == "active"
}
