/*
 * Describes one legal link by its id, display title and URL.
 */
package cn.fenroren.okichat.android

data class AndroidComplianceLegalLink(
    val id: String,
    val title: String,
    val url: String
)
