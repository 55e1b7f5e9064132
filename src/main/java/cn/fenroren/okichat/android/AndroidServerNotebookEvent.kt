/*
 * A notebook event from the server, with its creation time in epoch milliseconds.
 */
package cn.fenroren.okichat.android

data class AndroidServerNotebookEvent(
    val id: String,
    val content: String,
    val source: String,
    val createdAtEpochMillis: Long,
)
