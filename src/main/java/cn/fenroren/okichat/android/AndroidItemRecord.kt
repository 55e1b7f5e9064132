/*
 * Immutable item record with zone and location; id defaults to a random UUID, timestamp to current
 * epoch millis.
 */
package cn.fenroren.okichat.android

import java.util.UUID

data class AndroidItemRecord(
    val id: String = UUID.randomUUID().toString(),
    val itemName: String,
    val zone: String,
    val location: String,
    val note: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
