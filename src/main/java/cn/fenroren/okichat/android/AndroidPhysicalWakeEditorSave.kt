package cn.fenroren.okichat.android

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.Pair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePhysicalWakeEditor(
    context: Context,
    onSaved: () -> Unit,
    device: AndroidPhysicalBoundRecord,
    valid: Pair<String, String>,
    wakeWordSaving: MutableState<Boolean>
) {
    // Both store writes and the device sync happen on the IO dispatcher.
    val updated = withContext(Dispatchers.IO) {
        physicalWakeWordUpdate(device, valid, context)
    }
    // This write runs after the IO block returns. It keeps whatever status the sync produced.
    AndroidPhysicalDataStore.updateDevice(context, updated)
    // The saving flag is cleared before onSaved runs.
    wakeWordSaving.value = false
    onSaved()
}
