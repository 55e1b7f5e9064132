/*
 * On disposal, detaches the given owner from the foreground realtime sync coordinator with reason
 * preview_dispose, but only when a live override was held.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult

private class AndroidPreviewOverrideDisposable(
    private val hasLiveOverride: Boolean,
    private val owner: String,
) : DisposableEffectResult {
    override fun dispose() {
        if (hasLiveOverride) {
            AndroidPhysicalRealtimeSyncCoordinator.detachForeground(
                owner = owner,
                reason = "preview_dispose",
            )
        }
    }
}
