/*
 * Holds one expense record, with a random UUID id and the current time as defaults.
 */
package cn.fenroren.okichat.android

import java.util.UUID

data class AndroidExpenseEntry(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val category: String,
    val amount: Double,
    val dateEpochMillis: Long = System.currentTimeMillis(),
)
