/*
 * Wraps the relationship editor's save step as a no-argument function object. It captures the
 * teen-mode flag, the save callback and the Compose state holders, so it can be passed wherever a
 * () -> Unit is expected. Each call passes every captured value unchanged to
 * saveRelationshipEditor.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

internal class AndroidRelationshipSaveAction(
    private val teenModeEnabled: Boolean,
    private val onSave: (AndroidProfileOverride) -> Boolean,
    private val draft: MutableState<AndroidProfileOverride>,
    private val validationMessage: MutableState<String>,
    private val saveSucceeded: MutableState<Boolean>,
    private val savedValue: MutableState<AndroidProfileOverride>,
    private val saveSuccessText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        saveRelationshipEditor(
            teenModeEnabled = teenModeEnabled,
            onSave = onSave,
            draft = draft,
            validationMessage = validationMessage,
            saveSucceeded = saveSucceeded,
            savedValue = savedValue,
            saveSuccessText = saveSuccessText,
        )
    }
}
