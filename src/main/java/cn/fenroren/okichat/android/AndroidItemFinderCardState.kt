/*
 * Item list with an optional query text and matched record, both null by default.
 */
package cn.fenroren.okichat.android

data class AndroidItemFinderCardState(
    val items: List<AndroidItemRecord>,
    val queried: String? = null,
    val matched: AndroidItemRecord? = null,
)
