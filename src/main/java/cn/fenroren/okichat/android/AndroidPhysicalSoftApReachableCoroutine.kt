/*
 * Suspend wrapper that calls the synchronous SoftAP reachability check on the caller's dispatcher.
 */
package cn.fenroren.okichat.android

import android.content.Context

/** 检查 SoftAP 是否已可连通。 */
internal suspend fun isSoftApReachable(
    context: Context,
): Boolean {
    return AndroidPhysicalSoftApClient.isSoftApReachableSync(context)
}
