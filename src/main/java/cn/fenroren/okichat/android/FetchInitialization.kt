/*
 * Fetches the initialization state of one bound record, passing only its bindingId to the data
 * store.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal suspend fun fetchInitialization(
    context: Context,
    bound: AndroidPhysicalBoundRecord,
): AndroidPhysicalInitializationState =
    AndroidPhysicalDataStore.fetchInitializationSync(context, bound.bindingId)
