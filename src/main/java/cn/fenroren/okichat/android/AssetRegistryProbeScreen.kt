/*
 * Screen that fetches the asset registry, prepares the "xiaoning" role's files in the on-device 3D
 * cache, renders them, and reports each stage as one status line. The effect calls
 * repository.fetch; on success it calls store.prepareRole. Those callbacks change Compose state
 * only through posts to the main looper. Once preparedRole is set, RendererWebView draws the model
 * behind the status card, and its events overwrite the status.
 */
package cn.fenroren.okichat.android

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun AssetRegistryProbeScreen() {
    val context = LocalContext.current
    var status by remember { mutableStateOf("正在读取 28 角色资源清单") }
    var preparedRole by remember { mutableStateOf<AndroidPreparedRoleComponents?>(null) }
    val repository = remember { AndroidAssetRegistryRepository() }
    // Keyed on context, so a new context yields a new store and restarts the effect below.
    val store = remember(context) { AndroidAssetResourceStore(Android3DAssetCacheRoot.resolve(context)) }
    // Callback state writes go through this main-looper handler, so they run on the main thread
    // whatever thread the callback uses.
    val handler = remember { Handler(Looper.getMainLooper()) }

    // Both keys are remembered, so the fetch runs once unless the store is recreated.
    LaunchedEffect(repository, store) {
        repository.fetch { outcome ->
            when (outcome) {
                is AndroidAssetRegistryOutcome.Failure -> handler.post { status = "G3_ASSET_REGISTRY_FAIL ${outcome.code}" }
                is AndroidAssetRegistryOutcome.Success -> {
                    val registry = outcome.registry
                    // The role is prepared only after a successful fetch, because preparation
                    // needs the fetched registry.
                    store.prepareRole("xiaoning", registry) { result ->
                        val next = when (result) {
                            is AndroidPreparedRoleOutcome.Failure -> "G3_ASSET_PREPARE_FAIL ${result.code}"
                            is AndroidPreparedRoleOutcome.Success -> {
                                // This post is queued before the status post below, so the
                                // renderer is set up before the PASS text appears. If listFiles
                                // returns null, the face count shows 0.
                                handler.post { preparedRole = result.components }
                                "G3_ASSET_PREPARE_PASS release=${registry.releaseVersion} roles=${registry.roles.size} model=${result.components.model.modelFile.length()} face=${(result.components.face.root.listFiles() ?: emptyArray<File>()).size}"
                            }
                        }
                        handler.post { status = next }
                    }
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF17121E))
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While null, only the card shows. The renderer is drawn first, so the card sits on top of
        // it.
        preparedRole?.let { components ->
            RendererWebView(
                components.model.modelFile,
                components.face.root,
            ) { event ->
                when {
                    // Either event counts as a pass. A missing active animation shows as "none".
                    event.type in setOf("firstFrame", "stabilized") ->
                        status = "G3_ASSET_RENDER_PASS role=xiaoning animations=${event.animationCount} active=${event.activeAnimation ?: "none"}"
                    // Any other event type leaves the status unchanged.
                    event.type == "error" -> status = "G3_ASSET_RENDER_FAIL ${event.detail ?: "unknown"}"
                }
            }
        }

        Surface(
            shape = RoundedCornerShape(22.dp),
            color = Color(0xE617121E),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("G3 · 28 角色资源", color = Color.White, style = MaterialTheme.typography.headlineSmall)
                Text(status, color = Color(0xFFDCCFE8), style = MaterialTheme.typography.bodyMedium)
                Text("只读资源 CDN · 未触碰账号与服务器数据", color = Color(0xFF9B8DA6), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
