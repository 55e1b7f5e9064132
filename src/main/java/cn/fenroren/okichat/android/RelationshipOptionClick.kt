/*
 * Click handler for one relationship option. It passes the option's value to the change callback,
 * then closes the menu by setting the shared open state to false.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

internal class RelationshipOptionClick(
    private val onRelationshipChange: (String) -> Unit,
    private val value: String,
    private val relationshipMenuOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        onRelationshipChange(value)
        relationshipMenuOpen.value = false
    }
}
