/*
 * When a slave sheet is disposed, removes its companion observer from the game bridge coordinator.
 * For game packages only, it also detaches the bridge instance.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class AndroidWebAssetSlaveSheetDisposeEffect(
    private val gameInstanceKey: String,
    private val context: Context,
    private val profileId: String,
    private val currentLaunch: MutableState<AndroidMiniGameLaunchRequest>
) : DisposableEffectResult {
    override fun dispose() {
        AndroidGameBridgeCoordinator.shared.unregisterCompanionObserver(gameInstanceKey)
        // A package id containing ".game." marks a game launch. The id is read at dispose time, so
        // the latest value in currentLaunch decides.
        if (currentLaunch.value.packageId.contains(".game.")) {
            AndroidGameBridgeCoordinator.shared.detach(
                instanceKey = gameInstanceKey,
                context = context,
                explicitProfileId = profileId
            )
        }
    }
}
