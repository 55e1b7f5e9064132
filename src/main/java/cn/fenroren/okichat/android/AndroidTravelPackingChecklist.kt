/*
 * Immutable packing list for a destination and trip length.
 */
package cn.fenroren.okichat.android

import java.util.UUID

data class AndroidTravelPackingChecklist(
    val id: String = UUID.randomUUID().toString(),
    val destination: String,
    val days: Int,
    val items: List<AndroidTravelPackingItem>
)
