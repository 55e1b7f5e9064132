/*
 * Holds a quick reply's shown label and the text it sends.
 */
package cn.fenroren.okichat.android

data class AndroidQuickReplyAction(
    val label: String,
    val sendText: String
)
