/*
 * Bundles a recovery screen's title, status line and explanatory note text.
 */
package cn.fenroren.okichat.android

data class AndroidRecoveryUiCopy(
    val title: String,
    val status: String,
    val note: String
)
