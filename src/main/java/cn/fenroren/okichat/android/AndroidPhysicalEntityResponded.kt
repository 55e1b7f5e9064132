/*
 * Marks the entity as having responded by setting the Compose state to true.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

suspend fun androidPhysicalEntityResponded(entityResponded: MutableState<Boolean>) {
    entityResponded.value = true
}
