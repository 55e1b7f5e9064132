/*
 * Scans for soft-AP networks on the IO dispatcher and puts the detailed result list into Compose
 * state.
 */
package cn.fenroren.okichat.android

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scanProvisioningNetworks(
    context: Context,
    provisioningNetworks: MutableState<List<AndroidPhysicalSoftApNetwork>?>,
) {
    // The old list stays in place until the scan finishes.
    provisioningNetworks.value = withContext(Dispatchers.IO) {
        AndroidPhysicalSoftApClient.scanNetworksDetailedSync(context)
    }
}
