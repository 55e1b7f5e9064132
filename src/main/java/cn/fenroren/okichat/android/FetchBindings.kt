/*
 * Loads the stored bound-device records through the data store's synchronous fetch.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal suspend fun fetchBindings(
    context: Context,
): List<AndroidPhysicalBoundRecord> = AndroidPhysicalDataStore.fetchBindingsSync(context)
