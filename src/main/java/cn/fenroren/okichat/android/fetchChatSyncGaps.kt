/*
 * Reads the chat sync state of an updated record from the data store.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal fun fetchChatSyncGaps(context: Context, updated: AndroidPhysicalBoundRecord) =
    AndroidPhysicalDataStore.fetchChatSyncStateSync(context, updated)
