/*
 * Suspending wrapper that returns AndroidPhysicalDataStore.fetchBindingsSync results unchanged.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal suspend fun loadAccountBindings(context: Context): List<AndroidPhysicalBoundRecord> {
    return AndroidPhysicalDataStore.fetchBindingsSync(context)
}
