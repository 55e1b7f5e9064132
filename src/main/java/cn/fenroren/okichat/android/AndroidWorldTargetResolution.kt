/*
 * Result of mapping a requested id to a package item and route, flagging retired or alias matches.
 */
package cn.fenroren.okichat.android

internal data class AndroidWorldTargetResolution(
    val requestedId: String,
    val packageId: String,
    val itemId: String,
    val route: String,
    val displayName: String,
    val isRetired: Boolean,
    val isAlias: Boolean,
)
