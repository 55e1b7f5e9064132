/*
 * Changes a record's chat sync through the data store, restoring the stored selection.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal fun changeChatSyncRecord(context: Context, item: AndroidPhysicalBoundRecord) =
    AndroidPhysicalDataStore.changeChatSyncSync(context, item, restoreStoredSelection = true)
