/*
 * Applies a forget-story result: Forgotten drops every entry sharing the story's id and shows a
 * confirmation flagged false, Failure shows an error flagged true, and other outcomes change
 * nothing.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableState

internal fun handleForgetStoryOutcome(
    outcome: AndroidMemoryOutcome,
    roleStories: MutableState<List<AndroidServerMemory>>,
    story: AndroidServerMemory,
    roleStoryFeedback: MutableState<Pair<String, Boolean>?>
) {
    if (outcome is AndroidMemoryOutcome.Forgotten) {
        roleStories.value = roleStories.value.filterNot { it.id == story.id }
        roleStoryFeedback.value = "已忘记这段往事。" to false
    } else if (outcome is AndroidMemoryOutcome.Failure) {
        roleStoryFeedback.value = memoryFailureMessage(outcome.code) to true
    }
}
