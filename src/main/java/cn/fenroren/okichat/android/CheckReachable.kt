/*
 * Asks the soft AP client, synchronously, whether the access point is reachable.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal suspend fun checkReachable(context: Context): Boolean =
    AndroidPhysicalSoftApClient.isSoftApReachableSync(context)
