/*
 * Process-wide hub where the UI layer installs single handlers and keyed listeners, and each emit
 * call passes its event to every registered listener. Collection-sync events are also held in
 * Compose state, so composables can observe the latest one.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap

/**
 * 世界相关事件的全局通道：各处理器与监听器由界面层挂载。
 */
internal object AndroidWorldEventBus {
    var openChatIntentHandler: ((AndroidOpenChatIntentEvent) -> Unit)? = null

    var startVoiceCallHandler: ((AndroidStartVoiceCallWithStageEvent) -> Unit)? = null

    var complianceFeedbackHandler: (() -> Unit)? = null

    /**
     * Keyed by a caller-chosen id, so registering under an existing key replaces that listener.
     */
    var collectionSyncListeners = ConcurrentHashMap<String, (AndroidCollectionSyncEvent) -> Unit>()

    var capabilityToggleListeners = ConcurrentHashMap<String, (String, Boolean) -> Unit>()

    var nativeFeatureHandler: ((String, String) -> Unit)? = null

    var pendingLittleWorldReturnSubPackage: AndroidWebSubPackageLaunchItem? = null

    /**
     * 最近一次收藏同步事件；[collectionSyncRevision] 每次发送新事件时递增。
     */
    var latestCollectionSync: AndroidCollectionSyncEvent? by mutableStateOf(null)
        private set

    var collectionSyncRevision: Int by mutableIntStateOf(0)
        private set

    /**
     * Stores the event before notifying listeners. The revision bump lets observers react even
     * when an event equal to the last one is emitted, because mutableStateOf ignores writes of a
     * structurally equal value.
     */
    fun emitCollectionSync(event: AndroidCollectionSyncEvent) {
        latestCollectionSync = event
        collectionSyncRevision += 1
        // 单个监听器抛出的异常不影响其余监听器
        collectionSyncListeners.values.forEach { listener ->
            runCatching { listener.invoke(event) }
        }
    }

    /**
     * Toggles are not stored, so only listeners registered at emit time receive them.
     */
    fun emitCapabilityToggle(capabilityId: String, enabled: Boolean) {
        capabilityToggleListeners.values.forEach { listener ->
            runCatching { listener.invoke(capabilityId, enabled) }
        }
    }
}
