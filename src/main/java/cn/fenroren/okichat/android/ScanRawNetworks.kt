package cn.fenroren.okichat.android

import android.content.Context

/**
 * Returns the detailed scan result as is, with no filtering here.
 */
private fun scanRawNetworks(context: Context): List<AndroidPhysicalSoftApNetwork> =
    AndroidPhysicalSoftApClient.scanNetworksDetailedSync(context)
