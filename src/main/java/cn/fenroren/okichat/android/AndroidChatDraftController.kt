/*
 * Tracks a text-field draft changed by both user edits and code, using counters to signal pending
 * external values and focus requests. setExternal stores a clamped value and bumps
 * externalSyncVersion. A consumer can compare that with lastConsumedSyncVersion to find an
 * unapplied value and then call markExternalSyncConsumed. A user edit marks every sync so far as
 * consumed.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class AndroidChatDraftController(initial: TextFieldValue) {
    var latestValue = initial

    var pendingExternalValue = initial
        private set

    var externalSyncVersion by mutableIntStateOf(0)
        private set

    var lastConsumedSyncVersion by mutableIntStateOf(0)
        private set

    var focusRequestVersion by mutableIntStateOf(0)
        private set

    fun markExternalSyncConsumed(version: Int) {
        // Only moves forward, so a late report of an older version cannot make a newer external
        // value look pending again.
        if (version > lastConsumedSyncVersion) {
            lastConsumedSyncVersion = version
        }
    }

    fun onUserEdited(value: TextFieldValue) {
        latestValue = value
        pendingExternalValue = value
        lastConsumedSyncVersion = externalSyncVersion
    }

    fun setExternal(value: TextFieldValue, requestFocus: Boolean = false) {
        val clamped = AndroidChatLongSessionPolicy.clampDraft(value.text).first
        // Selection is rebuilt only when clamping changed the length, keeping both ends inside the
        // new text; for example, a cursor at 5 on text clamped to length 3 lands at 3.
        val next = if (clamped.length != value.text.length) {
            TextFieldValue(
                text = clamped,
                selection = TextRange(
                    start = value.selection.start.coerceIn(0, clamped.length),
                    end = value.selection.end.coerceIn(0, clamped.length)
                )
            )
        } else {
            value
        }
        latestValue = next
        pendingExternalValue = next
        externalSyncVersion += 1
        if (requestFocus) {
            focusRequestVersion += 1
        }
    }

    fun mergeAndFocus(incomingText: String): String {
        val incoming = incomingText.trim()
        val current = latestValue.text.trim()
        // Trimmed texts are joined with one space unless one is empty or current already contains
        // incoming; for example, "hi" plus "there" gives "hi there", with the cursor at the end.
        val merged = when {
            incoming.isEmpty() -> current
            current.isEmpty() -> incoming
            current.contains(incoming) -> current
            else -> "$current $incoming"
        }
        setExternal(TextFieldValue(merged, TextRange(merged.length)), requestFocus = true)
        return latestValue.text
    }
}
