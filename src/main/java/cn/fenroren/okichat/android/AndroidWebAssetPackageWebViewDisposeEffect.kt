/*
 * Runs when a packaged web asset WebView leaves composition. It detaches the game bridge and
 * points both the WebView's context wrapper and its bridge back at the application context. It
 * then either returns a master hall instance to the governor's pool or unregisters any other
 * instance, and finally clears the shared WebView reference.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.MutableContextWrapper
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class AndroidWebAssetPackageWebViewDisposeEffect(
    private val instanceKey: String,
    private val context: Context,
    private val profileId: String,
    private val isMasterHall: Boolean,
    private val webViewRef: MutableState<WebView?>,
    private val bridgeRef: MutableState<AndroidWorldWebBridge?>
) : DisposableEffectResult {
    override fun dispose() {
        AndroidGameBridgeCoordinator.shared.detach(
            instanceKey = instanceKey,
            context = context,
            explicitProfileId = profileId
        )
        val originalAppContext = context.applicationContext
        val webView = webViewRef.value
        val webViewContext = webView?.context
        // Swapping in the application context keeps a pooled or lingering WebView from holding on
        // to the departing context.
        if (webViewContext is MutableContextWrapper) {
            webViewContext.setBaseContext(originalAppContext)
        }
        bridgeRef.value?.context = originalAppContext
        if (isMasterHall) {
            // The first-frame observer is cleared before pooling, so a later ready signal does not
            // reach this disposed composition.
            AndroidWebViewInstanceGovernor.shared.observeFirstFrameReady(instanceKey, null)
            AndroidWebViewInstanceGovernor.shared.detachMasterHallToPool(instanceKey)
        } else {
            AndroidWebViewInstanceGovernor.shared.unregister(instanceKey)
        }
        webViewRef.value = null
    }
}
