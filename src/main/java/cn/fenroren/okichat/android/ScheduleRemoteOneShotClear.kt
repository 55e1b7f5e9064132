/*
 * After the hold time, this clears the remote one-shot body intent and ends BGM dancing for
 * dances. It does so only if no newer command has changed the sequence.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun scheduleRemoteOneShotClear(
    holdMs: Long,
    seq: Int,
    isDance: Boolean,
    bgm: AndroidCallBgmController,
    sequenceState: MutableIntState,
    bodyIntentState: MutableState<String?>,
) {
    delay(holdMs)
    // A different sequence means a later command owns the body intent, so it is left alone.
    if (sequenceState.intValue != seq) return
    bodyIntentState.value = null
    if (isDance) {
        bgm.setDancing(false)
    }
}
