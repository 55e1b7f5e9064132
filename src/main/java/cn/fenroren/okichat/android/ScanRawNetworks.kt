/*
 * Lists nearby soft-AP networks in detail through a blocking client call.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal fun scanRawNetworks(context: Context): List<AndroidPhysicalSoftApNetwork> =
    AndroidPhysicalSoftApClient.scanNetworksDetailedSync(context)
