/*
 * Adapts the back handling to a no-argument callback. It passes the captured step index, back
 * callback and mutable step state to androidCreationCustomScreenHandleBack.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

internal class AndroidCreationCustomScreenHandleBackAction(
    private val stepIndex: Int,
    private val onBack: () -> Unit,
    private val step: MutableState<AndroidCustomCreationStep>,
) : () -> Unit {
    override fun invoke() {
        androidCreationCustomScreenHandleBack(stepIndex, onBack, step)
    }
}
