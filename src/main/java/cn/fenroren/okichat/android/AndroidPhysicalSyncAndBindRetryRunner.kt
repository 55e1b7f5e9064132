/*
 * Sends the "skip" choice for one gap to the data store on the IO dispatcher, then writes the
 * result back into Compose state.
 */
package cn.fenroren.okichat.android

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runPhysicalSyncAndBindRetry(
    device: AndroidPhysicalBoundRecord,
    gap: AndroidPhysicalChatSyncGap,
    busyBindingId: MutableState<String?>,
    gapsByBindingId: MutableState<Map<String, List<AndroidPhysicalChatSyncGap>>>,
    context: Context
) {
    val next = withContext(Dispatchers.IO) {
        AndroidPhysicalDataStore.chooseChatHistorySync(context, device, gap.gapId, "skip")
    }
    // A null result leaves the map unchanged; otherwise a new map replaces this binding's gap
    // list.
    if (next != null) gapsByBindingId.value = gapsByBindingId.value + (device.bindingId to next)
    // Cleared on both paths, after the map update.
    busyBindingId.value = null
}
