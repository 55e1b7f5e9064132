/*
 * Shows a full-screen status panel that runs AndroidKeystoreValueStore.probe once, off the main
 * thread, and replaces the placeholder message with a pass or fail line. The Boolean result goes
 * from the IO dispatcher into a remembered mutable state, and that state change recomposes the
 * status Text.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AuthSecureStoreProbeScreen() {
    val context = LocalContext.current
    val state = remember { mutableStateOf("正在验证 Android Keystore") }
    // Keyed on context, so the probe runs again only when the composition's Context changes. The
    // effect is cancelled if the screen leaves composition before the probe finishes.
    LaunchedEffect(context) {
        // Runs the probe on Dispatchers.IO so it stays off the main thread. The state assignment
        // after withContext resumes on the effect's own dispatcher.
        val passed = withContext(Dispatchers.IO) { AndroidKeystoreValueStore.probe(context) }
        state.value = if (passed) {
            "G2_AUTH_SECURE_STORE_PASS restart_read=true ciphertext_only=true aad_bound=true"
        } else {
            "G2_AUTH_SECURE_STORE_FAIL"
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF17121E))
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "G2 · 账号安全基础",
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White,
            )
            // Reads state.value during composition, so this text recomposes once the effect writes
            // the probe outcome.
            Text(
                text = state.value,
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFFDCCFE8),
            )
            Text(
                text = "未连接生产认证服务",
                style = MaterialTheme.typography.labelMedium,
                color = Color(0xFF9B8DA6),
            )
        }
    }
}
