/*
 * Ends a role-story load: loading is always cleared, and only a Memories outcome replaces the
 * list, keeping items of kind role_story, so failures keep the previous list.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

internal fun reloadRoleStoriesOutcome(
    outcome: AndroidMemoryOutcome,
    loading: MutableState<Boolean>,
    roleStories: MutableState<List<AndroidServerMemory>>
) {
    loading.value = false
    if (outcome is AndroidMemoryOutcome.Memories) {
        roleStories.value = outcome.items.filter { it.kind == "role_story" }
    }
}
