/*
 * Sends broadcast commands into the voice-call UI. It reads the "cmd" extra, and the chosen branch
 * changes the shared sheet state and, for a hang-up, the call and camera controllers. A null
 * intent or a missing cmd both count as an open request, and unknown commands do nothing.
 */
package cn.fenroren.okichat.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 接收广播，根据 cmd 在 UI 层打开/关闭对应的小网页半层。
 *
 * 接受的 cmd（缺省为 `open_half_sheet`）：
 *  - `open_half_sheet`：附带 extras `item_id` 决定启动哪个小网页
 *  - `close_half_sheet`：关闭半层
 *  - `hang_up`：关闭半层 / 挂断 controller / 停摄像头 / 延迟后 onBack
 */
class AndroidVoiceCallReceiver internal constructor(
    private val appContext: Context,
    private val callController: AndroidVoiceCallControlling,
    private val cameraController: AndroidWorldCameraController,
    private val scope: CoroutineScope,
    private val activeVoiceWebSheetItem: MutableState<AndroidWebSubPackageLaunchItem?>,
    private val onBack: () -> Unit,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The fallback also covers a null intent, because the safe call turns it into null first.
        when (intent?.getStringExtra("cmd")
            ?: "open_half_sheet") {
            "close_half_sheet" -> {
                activeVoiceWebSheetItem.value = null
            }
            "open_half_sheet" -> {
                // When item_id is missing, empty or whitespace, the value is "decision_helper".
                val itemId = intent?.getStringExtra("item_id")
                    ?.takeIf { it.isNotBlank() }
                    ?: "decision_helper"
                // The item is resolved through the cache instance for the application context and
                // is marked for the voice-call sheet, which replaces any sheet already open.
                activeVoiceWebSheetItem.value = AndroidWebSubPackageLaunchItem.resolved(
                    itemIdOrPackageId = itemId,
                    inVoiceCallSheet = true,
                    cache = AndroidWebAssetCache.getInstance(appContext),
                )
            }
            // 挂断：
            //  - 立即关闭已打开的 WebSheet（如有）
            //  - 挂断通话
            //  - 停止摄像头
            //  - 延迟 160ms 再 onBack
            "hang_up" -> {
                activeVoiceWebSheetItem.value = null
                callController.hangUp()
                cameraController.stop()
                // The wait runs in the given scope, so onReceive returns at once. If that scope is
                // cancelled during the delay, onBack is never called.
                scope.launch {
                    delay(160L)
                    onBack()
                }
            }
        }
    }
}
