/*
 * Refreshes a bound record's details through the data store, permitting remote mutation, and
 * returns the resulting record.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal suspend fun refreshBoundRecord(
    context: Context,
    bound: AndroidPhysicalBoundRecord,
): AndroidPhysicalBoundRecord =
    AndroidPhysicalDataStore.refreshBoundRecordDetailsSync(
        context = context,
        record = bound,
        allowRemoteMutation = true,
    )
