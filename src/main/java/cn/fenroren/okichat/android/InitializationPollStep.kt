/*
 * Runs one tick of polling while a bound record initializes: it reads the shared poll counter
 * without changing it, fetches the initialization state, refreshes the record's details and
 * returns the state.
 */
package cn.fenroren.okichat.android

import android.content.Context
import kotlin.jvm.internal.Ref

internal class InitializationPollStep(
    private val polls: Ref.IntRef,
    private val context: Context,
    private val current: AndroidPhysicalBoundRecord
) {
    suspend operator fun invoke(): AndroidPhysicalInitializationState {
        // Even polls (0, 2, 4…) also refetch bindings, and that result is discarded.
        if (polls.element % 2 == 0) {
            AndroidPhysicalDataStore.fetchBindingsSync(context)
        }
        val state = AndroidPhysicalDataStore.fetchInitializationSync(context, current.bindingId)
        AndroidPhysicalDataStore.refreshBoundRecordDetailsSync(
            context,
            current,
            polls.element == 0 || polls.element % 4 == 0
        )
        return state
    }
}
