package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

/**
 * Only ever clears the flag; without a pending deletion, state is untouched.
 */
internal fun resetConfirmAccountDeletion(confirmAccountDeletion: MutableState<Boolean>) {
    // A deletion already in progress makes the confirmation dialog obsolete.
    if (AndroidAccountDeletionCoordinator.activePendingDeletion != null) {
        confirmAccountDeletion.value = false
    }
}
