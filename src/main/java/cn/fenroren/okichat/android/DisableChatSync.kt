/*
 * Turns chat sync off for one binding through the data store's blocking call, passing back its
 * nullable record.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal fun disableChatSync(context: Context, record: AndroidPhysicalBoundRecord): AndroidPhysicalBoundRecord? =
    AndroidPhysicalDataStore.changeChatSyncSync(context, record, false)
