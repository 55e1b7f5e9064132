/*
 * Suspend wrapper that reports whether the soft AP is reachable, using the hotspot client's
 * synchronous check.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal class SoftApReachableStep(
    private val context: Context
) {
    suspend operator fun invoke(): Boolean =
        AndroidPhysicalSoftApClient.isSoftApReachableSync(context)
}
