/*
 * Presents a Xiaomi account authorization page in a WebView and a smart-home panel driven by the
 * shared AndroidMijiaSmartHomeStore. The sheet's own close action and its WebViewClient share one
 * settled flag, and both report through finishResult, so a caller's onAuthResult is invoked at
 * most once per sheet. The panel asks the store to refresh its status on entry and reads the
 * store's devices, scenes and binding fields to build its rows. It sends scene runs, toggles and
 * unbinding back through the store. The panel opens the sheet by setting
 * store.isOAuthSheetPresented and passes no onAuthResult.
 */
package cn.fenroren.okichat.android

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog

/**
 * Reports the OAuth outcome once: a second callback (a late redirect after the user closed the
 * sheet, say) finds [settled] set and is dropped.
 */
internal fun finishResult(
    callback: (Boolean, String?, Boolean) -> Unit,
    onDismiss: () -> Unit,
    settled: MutableState<Boolean>,
    ok: Boolean,
    code: String?,
    cancelled: Boolean,
) {
    // Check-then-set on the shared flag. Once settled, a later call returns here without calling
    // the callback or onDismiss again.
    if (settled.value) return
    settled.value = true
    // The callback runs before onDismiss, so the result is delivered while the sheet is still
    // composed.
    callback(ok, code, cancelled)
    onDismiss()
}

/**
 * 小米账号授权页。回调地址带回授权码后：有 [onAuthResult] 时交给它（网页包发起的授权），
 * 否则由米家 store 换取令牌并完成绑定。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AndroidMijiaOAuthSheet(
    authorizeUrl: String,
    onAuthResult: ((Boolean, String?, Boolean) -> Unit)?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // This is the same shared store instance the panel uses; it is handed to the WebViewClient.
    val store = AndroidMijiaSmartHomeStore.shared
    // The flag starts true, and the WebViewClient is the only code here that receives it.
    val pageLoading = remember { mutableStateOf(true) }
    // Remembered without a key, so each new sheet composition starts unsettled.
    val settled = remember { mutableStateOf(false) }
    // With a caller callback, closing reports (ok = false, code = null, cancelled = true) through
    // finishResult; after a result is settled, this close does nothing, not even dismiss. Without
    // a callback, it simply dismisses.
    val close = {
        if (onAuthResult != null) {
            finishResult(onAuthResult, onDismiss, settled, false, null, true)
        } else {
            onDismiss()
        }
    }
    // A back press or an outside tap goes through the same close path as the 取消 text.
    Dialog(onDismissRequest = close) {
        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "小米账号授权",
                        modifier = Modifier.weight(1f),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF1F2A2A),
                    )
                    Text(
                        "取消",
                        modifier = Modifier.clickable(onClick = close).padding(6.dp),
                        color = Color(0xFF00B4AA),
                        fontSize = 14.sp,
                    )
                }
                if (pageLoading.value) {
                    Text("正在打开小米授权页…", color = Color(0xFF6B7B7B), fontSize = 13.sp)
                }
                // The factory runs once for this view, so the page is loaded once with the
                // authorizeUrl seen at creation; onRelease destroys the WebView when the view
                // leaves composition.
                AndroidView(
                    factory = { viewContext ->
                        WebView(viewContext).apply {
                            // JavaScript and DOM storage are turned on for the authorization page;
                            // the SetJavaScriptEnabled lint suppression on the function covers
                            // this line.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            webViewClient = AndroidMijiaOAuthWebViewClient(
                                pageLoading = pageLoading,
                                authorizeUrl = authorizeUrl,
                                onAuthResult = onAuthResult,
                                store = store,
                                context = context,
                                onDismiss = onDismiss,
                                settled = settled,
                            )
                            // The client is installed before loadUrl, so the first navigation
                            // already passes through it.
                            loadUrl(authorizeUrl)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(420.dp),
                    onRelease = { it.destroy() },
                )
            }
        }
    }
}

/**
 * 米家全屋智控面板：账号状态、场景、设备清单（在线优先、工作室优先、按品类与名称排序）与一键开关、
 * 授权与解绑。
 */
@Composable
fun AndroidMijiaSmartHomePanel(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val store = AndroidMijiaSmartHomeStore.shared
    val isDark = LocalAndroidAccountIsDark.current
    // Keyed on Unit, so the status refresh runs once when the panel enters composition.
    LaunchedEffect(Unit) { store.refreshStatus(context) }
    val page = if (isDark) Color(0xFF101615) else Color(0xFFF3FAF9)
    val ink = if (isDark) Color(0xFFEAF5F4) else Color(0xFF1F2A2A)
    val inkMuted = if (isDark) Color.White.copy(alpha = 0.6f) else Color(0xFF6B7B7B)
    val accent = Color(0xFF00B4AA)
    // The list is re-sorted only when store.revision or store.devices changes. The comparators are
    // nested, each wrapping the next, with AndroidMijiaOnlineFirstComparator innermost; sortedWith
    // returns a new list and leaves store.devices as it is.
    val sortedDevices = remember(store.revision, store.devices) {
        store.devices.sortedWith(
            AndroidMijiaThenByNameComparator(
                AndroidMijiaCategoryPriorityComparator(
                    AndroidMijiaWorkshopFirstComparator(AndroidMijiaOnlineFirstComparator()),
                ),
            ),
        )
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = page) {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("米家全屋智控", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // When bound, the subtitle shows the home name and online/total counts, for
                // example "在线 3/5 台".
                Text(
                    if (store.bound) {
                        "已绑定「${store.homeName}」 · 在线 ${store.onlineDevices}/${store.totalDevices} 台"
                    } else {
                        "尚未连接米家账号"
                    },
                    color = inkMuted,
                    fontSize = 13.sp,
                )
                store.toastMessage?.let { Text(it, color = accent, fontSize = 13.sp) }
                // An unbound account sees only the authorize button; it raises the store flag that
                // shows the sheet below.
                if (!store.bound) {
                    MijiaPanelButton("授权连接米家", accent, filled = true) { store.isOAuthSheetPresented = true }
                } else {
                    if (store.scenes.isNotEmpty()) {
                        Text("一键场景", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        store.scenes.forEach { scene ->
                            MijiaPanelButton(scene.name, parseAccentHexColor(scene.accentHex, accent), filled = false) {
                                // Scenes go through the same controlDevice call as devices,
                                // identified by sceneId with the operation "run_scene".
                                store.controlDevice(context, sceneId = scene.sceneId, operation = "run_scene")
                            }
                        }
                    }
                    Text("设备", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    sortedDevices.forEach { device ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(device.name, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                // Offline takes precedence. Otherwise modeLabel is used when it is
                                // non-null, and only then isOn picks 运行中 or 已关闭. For example, an
                                // online device with no modeLabel that is on shows "room ·
                                // category · 运行中".
                                Text(
                                    "${device.roomName} · ${device.categoryLabel} · " +
                                        (if (!device.isOnline) "离线" else device.modeLabel ?: if (device.isOn) "运行中" else "已关闭"),
                                    color = inkMuted,
                                    fontSize = 12.sp,
                                )
                            }
                            // Offline devices get no toggle. A device that is on shows a filled 关闭
                            // button, and one that is off shows an outlined 打开 button.
                            if (device.isOnline) {
                                MijiaPanelButton(if (device.isOn) "关闭" else "打开", accent, filled = device.isOn) {
                                    store.controlDevice(context, did = device.did, operation = "toggle")
                                }
                            }
                        }
                    }
                    MijiaPanelButton("解除米家绑定", Color(0xFFE5484D), filled = false) { store.unbindAccount(context) }
                }
                MijiaPanelButton("关闭", inkMuted, filled = false, onClick = onDismiss)
            }
        }
    }

    // onAuthResult is null here, so closing the sheet just clears the store flag, and any
    // authorization code is left to the store path.
    if (store.isOAuthSheetPresented) {
        AndroidMijiaOAuthSheet(
            authorizeUrl = store.oauthAuthorizeUrl,
            onAuthResult = null,
            onDismiss = { store.isOAuthSheetPresented = false },
        )
    }
}

/**
 * A filled button has a solid background in the given colour with white text; an unfilled one has
 * a transparent background with a 1 dp border and text in that colour.
 */
@Composable
private fun MijiaPanelButton(label: String, color: Color, filled: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = CircleShape,
        color = if (filled) color else Color.Transparent,
        border = if (filled) null else BorderStroke(1.dp, color),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = if (filled) Color.White else color,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
