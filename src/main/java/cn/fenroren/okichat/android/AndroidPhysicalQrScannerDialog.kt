/*
 * Shows a full-screen dialog that gets camera permission, runs a CameraX preview with frame
 * analysis, and passes the first decoded QR text to the caller. The public dialog holds the
 * permission state, the message shown in the bottom card and the tap-focus marker. It composes the
 * private preview only while permission is held. The preview reports back through onFailure,
 * onTapFocus and onScan. Once the camera provider is ready, the preview binds the preview and
 * analysis use cases, then applies fixed zoom, exposure and centre-focus tuning. Pinch zoom and
 * tap focus act on the bound camera through a shared camera reference.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Size
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** 扫码界面的品牌强调色，用于对焦框与按钮。 */
internal val ScannerBrandOrange = Color(0xFFFF8A00)

/**
 * CameraX：在全屏 Dialog 内预览摄像头画面并扫描二维码。
 * 支持双指缩放、轻触画面对焦并显示对焦框。
 */
@Composable
fun AndroidPhysicalQrScannerDialog(
    onCancel: () -> Unit,
    onManualInput: (() -> Unit)? = null,
    onScan: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val density = LocalDensity.current
    // Camera callbacks read the latest onScan through this state, so a new lambda from the caller
    // is used without rebinding the camera.
    val currentOnScan by rememberUpdatedState(onScan)
    // Seeded from the current grant, so a camera that is already allowed skips the request; the
    // request result and the ON_RESUME check below update it later.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Null means the bottom card shows the default hint; otherwise it holds the permission-denied
    // text or a camera failure text reported by the preview.
    var permissionError by remember { mutableStateOf<String?>(null) }
    /** 点对焦指示：预览视图内的像素坐标，用于短暂显示对焦框。 */
    var focusTapOffsetPx by remember { mutableStateOf<Offset?>(null) }

    // A denial stores the permission message; a grant clears any message.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasCameraPermission = granted
        permissionError = if (granted) null else "相机权限未开启，请在系统设置中允许使用相机。"
    }

    // Keyed on Unit, so the prompt is requested at most once per entry into composition; later
    // grants come from the settings page and are picked up on resume.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Rechecks permission on every ON_RESUME, for example after returning from the app settings
    // page. A grant clears the message; a revoked permission only hides the preview and leaves any
    // existing message unchanged.
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val granted =
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA,
                    ) == PackageManager.PERMISSION_GRANTED
                hasCameraPermission = granted
                if (granted) {
                    permissionError = null
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Hides the focus marker 1100 ms after a tap. A new tap changes the key, which cancels this
    // run and starts a fresh timer; the equality check stops a stale run from clearing a newer
    // point.
    LaunchedEffect(focusTapOffsetPx) {
        val pt = focusTapOffsetPx ?: return@LaunchedEffect
        delay(1100L)
        if (focusTapOffsetPx == pt) {
            focusTapOffsetPx = null
        }
    }

    // With platform width and decor fitting both off, the dialog covers the whole screen,
    // including the area under the system bars, so the overlay column adds status and navigation
    // bar padding itself.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // The preview and its camera binding exist only while permission is held; losing
            // permission on resume disposes the preview, which unbinds the camera.
            if (hasCameraPermission) {
                AndroidPhysicalQrCameraPreview(
                    onFailure = { permissionError = it },
                    onTapFocus = { focusTapOffsetPx = it },
                    onScan = { qr -> currentOnScan(qr) },
                )
            }

            // 点对焦反馈：以点击位置为中心的橙色方框
            focusTapOffsetPx?.let { pt ->
                val navPx = with(density) { 38.dp.roundToPx() }
                // navPx is half of the 76 dp box, so the offset centres the box on the tap;
                // coercing at zero keeps it inside the left and top edges. At density 2, navPx is
                // 76 px and a tap at (20, 100) gives offset (0, 24), so near edges the box is no
                // longer centred.
                Box(
                    modifier = Modifier
                        .offset {
                            IntOffset(
                                (pt.x.roundToInt() - navPx).coerceAtLeast(0),
                                (pt.y.roundToInt() - navPx).coerceAtLeast(0),
                            )
                        }
                        .size(76.dp)
                        .background(
                            color = ScannerBrandOrange.copy(alpha = 0.08f),
                            shape = RoundedCornerShape(12.dp),
                        )
                        .border(2.dp, ScannerBrandOrange, RoundedCornerShape(12.dp)),
                )
            }

            // 上层：顶部导航栏（仅文字按钮）
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding(),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        onClick = onCancel,
                    ) {
                        Text("返回")
                    }
                    Text(
                        text = "扫描实体二维码",
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Without a manual-input handler, a 56 dp spacer fills the third slot, so
                    // SpaceBetween still places the title between two items.
                    if (onManualInput != null) {
                        TextButton(
                            onClick = onManualInput,
                        ) {
                            Text(
                                text = "手动输入",
                            )
                        }
                    } else {
                        Spacer(Modifier.size(56.dp))
                    }
                }

                // This weighted spacer and the one after the brackets split the free height
                // equally, which centres the hint and the viewfinder vertically.
                Spacer(Modifier.weight(1f))

                // 纯四角取景（无中央线框）
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "扫描实体屏幕上的二维码",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    ScannerViewfinderBrackets(
                        modifier = Modifier.size(240.dp),
                    )
                }

                Spacer(Modifier.weight(1f))

                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(18.dp),
                    shape = RoundedCornerShape(18.dp),
                    color = Color(0xFF1E1C1A).copy(alpha = 0.9f),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Shows the stored message when present, otherwise the default
                        // instructions.
                        Text(
                            text = permissionError
                                ?: "将实体屏幕上的二维码放入框内，支持自动对焦与屏幕强光自适应（也可轻触画面对焦）。",
                            color = Color.White,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 20.sp,
                        )
                        // The settings button appears when permission is missing or when the
                        // message is the permission-denied text, the only message here containing
                        // that word; camera start failures alone do not show it.
                        if (!hasCameraPermission || permissionError?.contains("权限") == true) {
                            Button(
                                onClick = {
                                    runCatching {
                                        // Opens this app's system detail page in a new task;
                                        // runCatching drops the exception if no activity can
                                        // handle the intent.
                                        context.startActivity(
                                            Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.fromParts("package", context.packageName, null),
                                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                        )
                                    }
                                },
                                shape = CircleShape,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = ScannerBrandOrange,
                                ),
                            ) {
                                Text("去设置")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Runs the camera and decodes frames until one QR text is delivered; it also turns pinches into
 * zoom and taps into focus on the same PreviewView.
 */
@Composable
private fun AndroidPhysicalQrCameraPreview(
    onFailure: (String?) -> Unit,
    onTapFocus: (Offset) -> Unit,
    onScan: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The listeners below are created once per effect run, so they read the callbacks through
    // updated state.
    val currentOnFailure by rememberUpdatedState(onFailure)
    val currentOnTapFocus by rememberUpdatedState(onTapFocus)
    val currentOnScan by rememberUpdatedState(onScan)
    // Scan results are posted here because the analyzer runs on a background thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Makes delivery one-shot: once set, later frames return early, and nothing resets it while
    // this composable stays in composition.
    val hasDelivered = remember { AtomicBoolean(false) }
    // A single daemon thread decodes frames one at a time, never in parallel; being a daemon, it
    // does not keep the process alive.
    val analysisExecutor = remember {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "oki-physical-qr-analyzer").apply { isDaemon = true }
        }
    }
    // Set once binding succeeds and cleared on dispose; the gesture handlers do nothing while it
    // is null.
    val cameraRef = remember { mutableStateOf<Camera?>(null) }
    // COMPATIBLE mode renders through a TextureView. FILL_CENTER scales the stream to cover the
    // view and crops the overflow, and the view's metering point factory accounts for that when
    // mapping taps.
    val previewView = remember(context) {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    // Any key change rebuilds the listeners and rebinds the camera. disposed is read by the
    // provider callback and by posted scan results, both on the main thread, so neither acts after
    // onDispose.
    DisposableEffect(context, lifecycleOwner, previewView) {
        var disposed = false
        var providerHolder: ProcessCameraProvider? = null
        // 双指缩放：按手势比例调整相机变焦
        val scaleGestureDetector = ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Multiplies the current zoom by the pinch factor and clamps the result to the
                // camera's range. For example, 2.0 with factor 1.1 gives 2.2, and 7.5 with factor
                // 1.2 against a maximum of 8.0 gives 8.0. Returns false while no camera or zoom
                // state exists.
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val cam = cameraRef.value ?: return false
                    val zoom = cam.cameraInfo.zoomState.value ?: return false
                    val ratio = (zoom.zoomRatio * detector.scaleFactor)
                        .coerceIn(zoom.minZoomRatio, zoom.maxZoomRatio)
                    cam.cameraControl.setZoomRatio(ratio)
                    return true
                }
            },
        )
        // Every event goes to the scale detector first, and a lift ending a gesture that never had
        // a second finger counts as a tap. Returning true consumes all touches on the preview.
        var multiTouchSeen = false
        previewView.setOnTouchListener { v, event ->
            scaleGestureDetector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> multiTouchSeen = false
                MotionEvent.ACTION_POINTER_DOWN -> multiTouchSeen = true
            }
            if (event.actionMasked == MotionEvent.ACTION_UP && !scaleGestureDetector.isInProgress && !multiTouchSeen) {
                val cam = cameraRef.value
                if (cam != null && v.width > 0 && v.height > 0) {
                    // Converts the view coordinate to a metering point and starts AF and AE there,
                    // cancelled automatically after 3 s. The same pixel point is sent up to draw
                    // the marker.
                    val point = previewView.meteringPointFactory.createPoint(event.x, event.y)
                    val action = FocusMeteringAction.Builder(
                        point,
                        FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE,
                    )
                        .setAutoCancelDuration(3, TimeUnit.SECONDS)
                        .build()
                    cam.cameraControl.startFocusAndMetering(action)
                    currentOnTapFocus(Offset(event.x, event.y))
                }
                // performClick keeps accessibility click handling in step with the custom touch
                // listener.
                v.performClick()
            }
            true
        }
        // The provider arrives asynchronously. Its listener runs on the main executor and returns
        // early if the effect was already disposed.
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            if (disposed) {
                return@addListener
            }
            try {
                val provider = providerFuture.get()
                providerHolder = provider
                // Prefers the back camera, falls back to the front one, and reports a failure if
                // neither exists.
                val cameraSelector = when {
                    provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) -> CameraSelector.DEFAULT_BACK_CAMERA
                    provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) -> CameraSelector.DEFAULT_FRONT_CAMERA
                    else -> null
                }
                if (cameraSelector == null) {
                    currentOnFailure("未检测到可用摄像头，请检查设备相机状态。")
                    return@addListener
                }
                val preview = Preview.Builder().build().also { p ->
                    p.setSurfaceProvider(previewView.surfaceProvider)
                }
                // Asks for 1280x720 for analysis, taking the closest larger size first and a
                // smaller one otherwise.
                val resolutionSelector = ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(1280, 720),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                        ),
                    )
                    .build()
                // Keep-only-latest drops frames that arrive while the analyzer is busy, so
                // decoding always works on the newest image.
                val analysis = ImageAnalysis.Builder()
                    .setResolutionSelector(resolutionSelector)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                val frameDecoder = PhysicalQrFrameDecoder()
                analysis.setAnalyzer(analysisExecutor) { image ->
                    try {
                        if (hasDelivered.get()) {
                            return@setAnalyzer
                        }
                        val text = frameDecoder.decode(image)?.trim()
                        // compareAndSet lets only the first non-empty, trimmed result through. It
                        // is posted to the main thread and dropped if the effect was disposed in
                        // the meantime.
                        if (!text.isNullOrEmpty() && hasDelivered.compareAndSet(false, true)) {
                            mainHandler.post {
                                if (!disposed) {
                                    currentOnScan(text)
                                }
                            }
                        }
                    } finally {
                        // Closing each image in finally, including after early returns and decode
                        // exceptions, lets CameraX deliver the next frame.
                        image.close()
                    }
                }
                // Clears any use cases already bound on the shared provider before binding preview
                // and analysis to the lifecycle owner, so the camera follows its start and stop.
                provider.unbindAll()
                val camera = provider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    preview,
                    analysis,
                )
                // Published before tuning, so pinch and tap work at once; the null failure then
                // clears any older message in the card.
                cameraRef.value = camera
                tuneCameraForEmissiveScreen(camera, previewView)
                currentOnFailure(null)
            } catch (e: Throwable) {
                // Any exception from get, binding or tuning ends here with a generic start-failure
                // message.
                currentOnFailure("相机启动失败，请确认相机未被其他应用占用后重试。")
            }
        }, ContextCompat.getMainExecutor(context))
        // Marks the effect disposed, shuts down the analysis thread, clears the camera reference
        // so gestures stop acting, and unbinds if the provider had resolved.
        onDispose {
            disposed = true
            analysisExecutor.shutdown()
            cameraRef.value = null
            providerHolder?.unbindAll()
        }
    }

    // Embeds the remembered PreviewView, so the effect above and the layout share the same view
    // instance.
    AndroidView(
        factory = { previewView },
        modifier = Modifier.fillMaxSize(),
    )
}

/** 四角取景框：淡色圆角外框加上四个角的白色短线。 */
@Composable
private fun ScannerViewfinderBrackets(modifier: Modifier = Modifier) {
    // Draws a faint rounded outline plus two short strokes per corner, each running along an edge
    // from inset to armPx. At any size the strokes span 10 dp to 36 dp from each corner, which
    // leaves the curved corner itself open.
    Canvas(modifier = modifier) {
        val stroke = 3.dp.toPx()
        val armPx = 36.dp.toPx()
        val r = 20.dp.toPx()
        val inset = r * 0.5f
        val w = size.width
        val h = size.height

        drawRoundRect(
            color = Color.White.copy(alpha = 0.22f),
            topLeft = Offset.Zero,
            size = size,
            cornerRadius = CornerRadius(r, r),
            style = Stroke(width = 1.dp.toPx()),
        )

        drawLine(Color.White, Offset(0f, armPx), Offset(0f, inset), stroke, StrokeCap.Round)
        drawLine(Color.White, Offset(inset, 0f), Offset(armPx, 0f), stroke, StrokeCap.Round)
        drawLine(Color.White, Offset(w - armPx, 0f), Offset(w - inset, 0f), stroke, StrokeCap.Round)
        drawLine(Color.White, Offset(w, inset), Offset(w, armPx), stroke, StrokeCap.Round)
        drawLine(Color.White, Offset(0f, h - armPx), Offset(0f, h - inset), stroke, StrokeCap.Round)
        drawLine(Color.White, Offset(inset, h), Offset(armPx, h), stroke, StrokeCap.Round)
        drawLine(Color.White, Offset(w - armPx, h), Offset(w - inset, h), stroke, StrokeCap.Round)
        drawLine(Color.White, Offset(w, h - inset), Offset(w, h - armPx), stroke, StrokeCap.Round)
    }
}

/**
 * 针对发光屏幕上的二维码：小幅数码变焦、略负曝光补偿，并对画面中心对焦。
 */
private fun tuneCameraForEmissiveScreen(
    camera: Camera,
    previewView: PreviewView,
) {
    // runCatching swallows any exception from these camera calls, so tuning is best effort and the
    // binding still counts as a success.
    runCatching {
        val zoomState = camera.cameraInfo.zoomState.value
        if (zoomState != null) {
            // 小幅拉近，变焦上限不超过 4 倍。
            val target = 1.25f
            // Aims for 1.25x, with the upper bound capped at 4x; a camera whose maximum is 1.0
            // stays at 1.0.
            val clamped = target.coerceIn(
                zoomState.minZoomRatio,
                zoomState.maxZoomRatio.coerceAtMost(4f),
            )
            camera.cameraControl.setZoomRatio(clamped)
        }
        val exposure = camera.cameraInfo.exposureState
        if (exposure.isExposureCompensationSupported) {
            // Converts -0.65 EV into whole index steps. With 1/3 EV steps, -0.65 / 0.333 is about
            // -1.95, which rounds to -2; with 0.5 EV steps, -1.3 rounds to -1. The result is
            // clamped to the supported index range.
            val stepEv = exposure.exposureCompensationStep.toFloat()
            if (stepEv > 0f) {
                val desiredEv = -0.65f
                val steps = (desiredEv / stepEv).roundToInt()
                val range = exposure.exposureCompensationRange
                camera.cameraControl.setExposureCompensationIndex(
                    steps.coerceIn(range.lower, range.upper),
                )
            }
        }
        // Posted so the view has been laid out first; if it still has no size, centre focus is
        // skipped. Otherwise AF and AE meter at the centre and cancel automatically after 3 s.
        previewView.post {
            if (previewView.width > 0 && previewView.height > 0) {
                val cx = previewView.width * 0.5f
                val cy = previewView.height * 0.5f
                val point = previewView.meteringPointFactory.createPoint(cx, cy)
                val action = FocusMeteringAction.Builder(
                    point,
                    FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE,
                )
                    .setAutoCancelDuration(3, TimeUnit.SECONDS)
                    .build()
                camera.cameraControl.startFocusAndMetering(action)
            }
        }
    }
}
