/*
 * A memory from the server: summary, kind, and update time as text.
 */
package cn.fenroren.okichat.android

data class AndroidServerMemory(
    val id: String,
    val summary: String,
    val kind: String,
    val updatedAt: String,
)
