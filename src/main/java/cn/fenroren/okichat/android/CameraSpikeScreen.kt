package cn.fenroren.okichat.android

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun CameraSpikeScreen() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once at first composition, like the voice probe; a later grant arrives through the
    // launcher.
    var permissionGranted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    var state by remember { mutableStateOf(CameraSpikeState()) }
    val previewView = remember(context) { PreviewView(context) }
    val controller = remember(context, lifecycleOwner, previewView) {
        CameraSpikeController(context, lifecycleOwner, previewView) { state = it }
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionGranted = granted
    }
    // Closing unbinds the camera and ends the analysis thread; a closed controller never restarts.
    DisposableEffect(controller) {
        onDispose { controller.close() }
    }
    LaunchedEffect(controller, permissionGranted) {
        if (permissionGranted) controller.start()
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xff17121e))) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
            shape = RoundedCornerShape(22.dp),
            color = Color(0xE617121E),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("G1 · 前后摄像头", color = Color.White, style = MaterialTheme.typography.headlineSmall)
                Text(
                    text = when {
                        !permissionGranted -> "等待相机权限"
                        state.error != null -> "G1_CAMERA_FAIL ${state.error}"
                        state.passed -> "G1_CAMERA_PASS frames=${state.frameCount} lens=${state.lens.name.lowercase()}"
                        state.switching -> "正在切换到${if (state.lens == CameraLens.FRONT) "后置" else "前置"}摄像头"
                        state.active -> "${if (state.lens == CameraLens.FRONT) "前置" else "后置"}摄像头 · 已收到 ${state.frameCount} 帧"
                        else -> "正在打开摄像头"
                    },
                    color = Color(0xffdccfe8),
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (!permissionGranted) {
                    Button(onClick = { launcher.launch(Manifest.permission.CAMERA) }) { Text("授予相机权限") }
                }
            }
        }
    }
}
