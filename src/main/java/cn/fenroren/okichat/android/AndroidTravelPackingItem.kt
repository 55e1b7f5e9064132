/*
 * One packing entry, unchecked by default, with a random UUID id.
 */
package cn.fenroren.okichat.android

import java.util.UUID

data class AndroidTravelPackingItem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val category: String,
    val isChecked: Boolean = false
)
