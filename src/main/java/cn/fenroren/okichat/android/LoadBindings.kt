/*
 * Fetches the bound device records from the data store with a blocking call.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal fun loadBindings(context: Context): List<AndroidPhysicalBoundRecord> =
    AndroidPhysicalDataStore.fetchBindingsSync(context)
