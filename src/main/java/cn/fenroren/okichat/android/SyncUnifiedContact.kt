/*
 * Writes sanitizedAuthContact's result for the contact into the unified contact state.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

internal fun syncUnifiedContact(contact: String, unifiedContact: MutableState<String?>) {
    val sanitizedContact = sanitizedAuthContact(contact)
    unifiedContact.value = sanitizedContact
}
