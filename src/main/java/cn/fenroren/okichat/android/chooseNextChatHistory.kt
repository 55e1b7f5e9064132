/*
 * Asks the data store to choose chat history for one record's sync gap, always with the "sync"
 * action.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal fun chooseNextChatHistory(
    context: Context,
    item: AndroidPhysicalBoundRecord,
    gap: AndroidPhysicalChatSyncGap,
) = AndroidPhysicalDataStore.chooseChatHistorySync(
    context = context,
    record = item,
    gapId = gap.gapId,
    action = "sync",
)
