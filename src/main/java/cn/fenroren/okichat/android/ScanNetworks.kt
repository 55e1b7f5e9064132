/*
 * Returns the detailed soft AP network list from the client's synchronous scan.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal suspend fun scanNetworks(context: Context): List<AndroidPhysicalSoftApNetwork> =
    AndroidPhysicalSoftApClient.scanNetworksDetailedSync(context)
