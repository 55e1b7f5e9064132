package cn.fenroren.okichat.android

import android.content.Context

import kotlin.Pair

internal fun physicalWakeWordUpdate(
    device: AndroidPhysicalBoundRecord,
    valid: Pair<String, String>,
    context: Context
): AndroidPhysicalBoundRecord {
    // The first value of the pair is the wake word and the second is the sensitivity.
    val pending = device.copy(
        wakeWord = valid.first,
        wakeSensitivity = valid.second,
        wakeStatusText = "正在处理…"
    )
    // The pending values are stored before the device sync, so they are kept even if the sync
    // returns null.
    AndroidPhysicalDataStore.updateDevice(context, pending)
    // Falls back to the locally saved record when the device does not confirm the change
    return AndroidPhysicalDataStore.syncWakeWordSync(
        context,
        pending,
        valid.first,
        valid.second
    ) ?: pending.copy(
        wakeStatusText = "设置已保存，等待实体确认"
    )
}
