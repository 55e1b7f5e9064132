package cn.fenroren.okichat.android

import android.content.Context

/**
 * Returns the fetched records as is, with no caching or filtering.
 */
private fun refreshBindings(context: Context): List<AndroidPhysicalBoundRecord> =
    AndroidPhysicalDataStore.fetchBindingsSync(context)
