/*
 * Phases of the settings deletion flow: confirming, deleting, done, or pending with a message
 * string.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidSettingsDeletionPhase {
    data object Confirming : AndroidSettingsDeletionPhase
    data object Deleting : AndroidSettingsDeletionPhase
    data object Done : AndroidSettingsDeletionPhase
    data class Pending(val message: String) : AndroidSettingsDeletionPhase
}
