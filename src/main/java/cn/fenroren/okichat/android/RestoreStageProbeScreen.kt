/*
 * Shows a full-screen status panel for a probe of the encrypted file store. It starts with an
 * initial message and runs AndroidEncryptedFileStore.probe off the main thread. It then replaces
 * the message with either a pass line of result tokens or a single fail code.
 */
package cn.fenroren.okichat.android

import android.content.Context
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun RestoreStageProbeScreen() {
    val context = LocalContext.current
    // Held with remember so the result survives recomposition, and assigning it redraws the status
    // Text.
    var status by remember { mutableStateOf("正在验证恢复暂存区") }

    // Keyed on context, so the probe reruns only when the context changes and is cancelled if the
    // screen leaves composition.
    LaunchedEffect(context) {
        val passed =
            withContext(Dispatchers.IO) {
                // Moved to Dispatchers.IO so a blocking probe does not stall the main thread; only
                // its Boolean result comes back.
                AndroidEncryptedFileStore.probe(context)
            }

        // Runs after withContext returns to the effect's own context, so the state write happens
        // on the main thread.
        status =
            if (passed) {
                "G2_RESTORE_STAGE_STORE_PASS " +
                    "restart_read=true " +
                    "ciphertext_only=true " +
                    "aad_bound=true"
            } else {
                "G2_RESTORE_STAGE_STORE_FAIL"
            }
    }

    // Dark background with 28dp padding, and the column is centred both ways.
    Box(
        modifier =
            Modifier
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
                text = "G2 · 安全恢复暂存",
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )

            Text(
                text = status,
                color = Color(0xFFDCCFE8),
                style = MaterialTheme.typography.bodyMedium,
            )

            // Fixed footer label that stays the same whatever the probe returns.
            Text(
                text = "未创建生产 restore intent",
                color = Color(0xFF9B8DA6),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
