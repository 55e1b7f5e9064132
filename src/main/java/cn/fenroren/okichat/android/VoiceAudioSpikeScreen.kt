/*
 * Shows a screen that gets microphone permission, then runs a voice audio probe and shows its
 * outcome as one status line. Permission is checked once on first composition. If it is missing, a
 * button opens the system request, and its callback updates both the permission flag and the
 * status. A LaunchedEffect keyed on that flag starts the probe, the probe's callback rewrites the
 * status, and a DisposableEffect stops the probe when the screen leaves composition.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.core.content.ContextCompat

@Composable
fun VoiceAudioSpikeScreen() {
    val context = LocalContext.current
    var status by remember { mutableStateOf("等待麦克风权限") }
    var permissionGranted by remember {
        // Seeded from the current grant, so an app already holding the permission never shows the
        // button and starts the probe on first composition.
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // Keyed on context, so one probe survives recompositions; its callback is the only place a
    // pass or fail result reaches the status text.
    val probe = remember(context) {
        VoiceAudioProbe(context) { result ->
            status = if (result.passed) {
                "G1_VOICE_PROBE_PASS captured=${result.capturedBytes} played=${result.playedBytes} aec=${result.acousticEchoCancelerEnabled}"
            } else {
                "G1_VOICE_PROBE_FAIL captured=${result.capturedBytes} played=${result.playedBytes} error=${result.error}"
            }
        }
    }
    // A denial leaves the flag false, so the button stays visible for another try.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionGranted = granted
        status = if (granted) "正在执行 16k 上行 / 24k 下行探针" else "G1_VOICE_PROBE_FAIL permission_denied"
    }
    // stop runs when the screen leaves composition or when a new context replaces the probe.
    DisposableEffect(probe) {
        onDispose { probe.stop() }
    }
    // The status is also set here because the pre-granted path never passes through the launcher
    // callback.
    LaunchedEffect(permissionGranted) {
        if (permissionGranted) {
            status = "正在执行 16k 上行 / 24k 下行探针"
            probe.start()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xff17121e))
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("G1 · Voice 双向音频", color = Color.White, style = MaterialTheme.typography.headlineSmall)
            Text(status, color = Color(0xffdccfe8), style = MaterialTheme.typography.bodyMedium)
            if (!permissionGranted) {
                Button(onClick = { launcher.launch(Manifest.permission.RECORD_AUDIO) }) { Text("授予麦克风权限") }
            }
        }
    }
}
