/*
 * Wraps saveProfileBasics as a no-argument function object, so it can be passed wherever a () ->
 * Unit is expected. Each invoke forwards the same captured context, callback and states.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ProfileBasicsSaveAction(
    val context: Context,
    val onSave: (AndroidProfileOverride) -> Boolean,
    val draft: MutableState<AndroidProfileOverride>,
    val validationMessage: MutableState<String?>,
    val saveSucceeded: MutableState<Boolean>,
    val savedValue: MutableState<AndroidProfileOverride?>,
) : () -> Unit {
    override fun invoke() {
        saveProfileBasics(context, onSave, draft, validationMessage, saveSucceeded, savedValue)
    }
}
