/*
 * Refreshes the cached chat-sync gaps, keyed by bindingId, for bindings that are both active and
 * sync-enabled.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal fun syncChatGaps(
    refreshed: List<AndroidPhysicalBoundRecord>,
    loadedGaps: MutableMap<String, List<AndroidPhysicalChatSyncGap>>,
    context: Context,
) {
    // Map entries for other bindings stay as they were.
    refreshed.filter { it.isActive && it.chatSyncEnabled }.forEach { record ->
        loadedGaps[record.bindingId] = AndroidPhysicalDataStore.fetchChatSyncStateSync(context, record)
    }
}
