/*
 * Passes both arguments unchanged to finishAppliedDeletion to wrap up a profile deletion.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

private suspend fun finishDeletion(
    onProfileDeleted: () -> Boolean,
    deletionPhase: MutableState<AndroidSettingsDeletionPhase>
) {
    finishAppliedDeletion(onProfileDeleted, deletionPhase)
}
