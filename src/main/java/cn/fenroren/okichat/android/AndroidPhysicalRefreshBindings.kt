/*
 * Returns bound records straight from AndroidPhysicalDataStore.fetchBindingsSync, unfiltered.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal fun refreshBindings(context: Context): List<AndroidPhysicalBoundRecord> =
    AndroidPhysicalDataStore.fetchBindingsSync(context)
