/*
 * Wraps the store's synchronous binding fetch as a suspend callable and returns its list
 * unchanged.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal class FetchBindingsStep(
    private val context: Context
) {
    suspend operator fun invoke(): List<AndroidPhysicalBoundRecord> =
        AndroidPhysicalDataStore.fetchBindingsSync(context)
}
