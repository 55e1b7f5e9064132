/*
 * Shows chat image attachments as a full-screen, swipeable gallery and lets the user save, share
 * or AI-edit the current image. AndroidAttachmentImage loads one attachment through
 * AndroidChatImageCache, which reads bytes via AndroidAttachmentDataResolver, and maps the outcome
 * to a loading, failed or loaded state. AndroidImageGalleryScreen hosts one such image per pager
 * page and keeps screen-level state for the export message, the long-press menu, the edit dialog
 * and an export that is waiting for permission. Save and share both go through the local export
 * function, which may first request the storage permission and then hands off to
 * AndroidImageExport.run.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

@Composable
internal fun AndroidAttachmentImage(
    attachment: AndroidChatAttachment,
    fileStore: AndroidChatAttachmentFileStore?,
    contentDescription: String,
    modifier: Modifier,
    contentScale: ContentScale,
    reloadRevision: Int = 0,
    onLoading: @Composable () -> Unit,
    onLoadFailed: @Composable () -> Unit
) {
    val context = LocalContext.current
    // The key joins assetId and sha256, so the same asset with a different hash gets its own cache
    // entry and does not reuse a stale bitmap.
    val cacheKey = "${attachment.assetId}:${attachment.sha256}"
    // The initial value comes from a memory-only peek, so an already cached image shows on the
    // first frame without a Loading pass. Any change in the listed keys restarts the producer,
    // including a bump of reloadRevision.
    val state = produceState<AndroidAttachmentImageState>(
        initialValue = AndroidChatImageCache
            .peekMemory(cacheKey, 680, 780)
            ?.let { AndroidAttachmentImageState.Loaded(it) }
            ?: AndroidAttachmentImageState.Loading,
        attachment.assetId,
        attachment.localPath,
        attachment.remoteUrl,
        attachment.sha256,
        fileStore,
        reloadRevision
    ) {
        // The same 680 and 780 arguments are passed to peekMemory above, so the two calls must
        // change together or the memory peek will not match what loadDownsampled stores. The
        // lambda supplies the bytes only when loadDownsampled asks for them. A null result becomes
        // Failed, which stays until one of the producer keys changes.
        value = AndroidChatImageCache.loadDownsampled(
            context,
            cacheKey,
            680,
            780
        ) {
            AndroidAttachmentDataResolver.load(fileStore, attachment)
        }?.let { AndroidAttachmentImageState.Loaded(it) }
            ?: AndroidAttachmentImageState.Failed
    }.value
    // Loading and Failed render the caller's slots, so the caller decides what an empty or broken
    // image looks like.
    when (state) {
        AndroidAttachmentImageState.Loading -> onLoading()
        AndroidAttachmentImageState.Failed -> onLoadFailed()
        is AndroidAttachmentImageState.Loaded -> Image(
            bitmap = state.bitmap.asImageBitmap(),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    }
}

@Composable
internal fun AndroidImageGalleryScreen(
    items: List<AndroidImageGalleryItem>,
    initialAssetId: String,
    fileStore: AndroidChatAttachmentFileStore?,
    onClose: () -> Unit,
    onEdit: (AndroidChatAttachment, String) -> Unit
) {
    // An empty list throws IllegalArgumentException, because the pager, the page counter and the
    // page lookups all index into items.
    require(items.isNotEmpty())
    val context = LocalContext.current
    // indexOfFirst gives -1 when no item has initialAssetId, and coerceAtLeast turns that into
    // page 0, so an unknown id opens the first image.
    val initialIndex = items.indexOfFirst { it.attachment.assetId == initialAssetId }.coerceAtLeast(0)
    val pagerState = rememberPagerState(initialPage = initialIndex) { items.size }
    var exportMessage by remember { mutableStateOf<String?>(null) }
    var exportMenuVisible by remember { mutableStateOf(false) }
    var editAttachment by remember { mutableStateOf<AndroidChatAttachment?>(null) }
    var editPrompt by remember { mutableStateOf("") }
    var pendingExport by remember { mutableStateOf<AndroidImageExportAction?>(null) }

    // The attachment is read from the page shown at call time, so a save or share always targets
    // the image on screen when the action fires.
    fun export(action: AndroidImageExportAction) {
        val attachment = items.getOrNull(pagerState.currentPage)?.attachment ?: return
        // Before Android 10 writing to the shared gallery needs the storage permission first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The action is parked in pendingExport. The LaunchedEffect below sees the change and
            // asks for permission, and the permission callback retries it.
            pendingExport = action
            return
        }
        // A progress text is shown at once. The callback then replaces it with whatever result
        // text AndroidImageExport reports.
        exportMessage = "正在读取原图…"
        AndroidImageExport.run(context, fileStore, attachment, action) { result ->
            exportMessage = result
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val action = pendingExport
        // pendingExport is cleared before retrying, so a later request for the same action changes
        // the effect key again and is not ignored.
        pendingExport = null
        // A denied permission, or a callback with no parked action, ends in the no-permission
        // message instead of an export.
        if (granted && action != null) export(action) else exportMessage = "没有相册写入权限"
    }
    // The effect is keyed on pendingExport, so it runs each time the value changes and does
    // nothing when it becomes null. Setting the same action again while one is pending does not
    // change the key, so no second request starts.
    LaunchedEffect(pendingExport) {
        if (pendingExport != null) {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }
    // The system back gesture closes the gallery instead of going back past it.
    BackHandler(onBack = onClose)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .semantics { contentDescription = "图片预览" }
    ) {
        // Keying pages by assetId keeps each page's remembered state tied to its asset when items
        // shift position.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            key = { items[it].attachment.assetId }
        ) { page ->
            val item = items[page]
            // The retry counter is local to the page and resets when the page shows a different
            // asset.
            var reloadRevision by remember(item.attachment.assetId) { mutableIntStateOf(0) }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(item.attachment.assetId) {
                        // A tap anywhere on the page closes the gallery, and a long press opens
                        // the action menu. The pointerInput key restarts the detector when the
                        // page's asset changes.
                        detectTapGestures(
                            onTap = { onClose() },
                            onLongPress = { exportMenuVisible = true }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                AndroidAttachmentImage(
                    attachment = item.attachment,
                    fileStore = fileStore,
                    contentDescription = "${item.senderLabel}发送的图片",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                    reloadRevision = reloadRevision,
                    onLoading = {},
                    onLoadFailed = {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text("原图读取失败", color = Color.White.copy(alpha = .82f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // Bumping reloadRevision changes a produceState key in
                            // AndroidAttachmentImage, which runs the load again.
                            TextButton(onClick = { reloadRevision += 1 }) {
                                Text("重新读取", color = Color.White)
                            }
                        }
                    }
                )
            }
        }
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onClose,
                modifier = Modifier.background(Color(0x66000000), CircleShape)
            ) {
                Icon(Icons.Rounded.Close, "关闭预览", tint = Color.White)
            }
            // getOrNull guards against the current page falling outside items, in which case the
            // title text is empty.
            val current = items.getOrNull(pagerState.currentPage)
            // The suffix is added when aiGenerated is exactly true (null counts as false) or when
            // the sender label is anything other than the literal "我". For example, aiGenerated =
            // null with label "我" shows "我", while label "Bot" shows "Bot · AI 生成".
            Text(
                current?.let { if (it.attachment.aiGenerated == true || it.senderLabel != "我") "${it.senderLabel} · AI 生成" else it.senderLabel }.orEmpty(),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The counter is 1-based, so page index 0 of three items reads "1/3".
            Text(
                "${pagerState.currentPage + 1}/${items.size}",
                color = Color.White.copy(alpha = .72f),
                fontSize = 13.sp
            )
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The message pill appears only while exportMessage is non-null.
            exportMessage?.let {
                Text(
                    it,
                    color = Color.White.copy(alpha = .82f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .background(Color(0x88000000), CircleShape)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
            Row(
                modifier = Modifier
                    .background(Color(0xB31C1C1E), CircleShape)
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // These buttons call the same export path as the long-press menu, including the
                // permission step.
                IconButton(onClick = { export(AndroidImageExportAction.SAVE) }, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Rounded.Download, "保存到相册", tint = Color.White, modifier = Modifier.size(26.dp))
                }
                // Opening the edit dialog clears any previous prompt and captures the current
                // page's attachment. If there is no current item, editAttachment stays null and no
                // dialog appears.
                IconButton(
                    onClick = {
                        editPrompt = ""
                        editAttachment = items.getOrNull(pagerState.currentPage)?.attachment
                    },
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(Icons.Rounded.AutoFixHigh, "AI 编辑", tint = Color.White, modifier = Modifier.size(26.dp))
                }
                IconButton(onClick = { export(AndroidImageExportAction.SHARE) }, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Rounded.IosShare, "分享原图", tint = Color.White, modifier = Modifier.size(26.dp))
                }
            }
        }
        // Each menu button hides the menu before starting its action, so the dialog never stays
        // open over a permission request or the edit dialog.
        if (exportMenuVisible) {
            AlertDialog(
                onDismissRequest = { exportMenuVisible = false },
                confirmButton = {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        TextButton(onClick = {
                            exportMenuVisible = false
                            export(AndroidImageExportAction.SAVE)
                        }) { Text("保存到相册") }
                        TextButton(onClick = {
                            exportMenuVisible = false
                            editPrompt = ""
                            editAttachment = items.getOrNull(pagerState.currentPage)?.attachment
                        }) { Text("AI 编辑") }
                        TextButton(onClick = {
                            exportMenuVisible = false
                            export(AndroidImageExportAction.SHARE)
                        }) { Text("分享原图") }
                    }
                },
                title = { Text("图片操作") },
                text = { Text("选择要对这张图片执行的操作") }
            )
        }

        // The attachment is the one captured when the dialog opened, not the current page at
        // confirm time, so swiping behind the dialog does not change the edit target.
        editAttachment?.let { attachment ->
            AlertDialog(
                onDismissRequest = { editAttachment = null },
                title = { Text("AI 编辑") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("想改成什么？")
                        Surface(shape = CircleShape, color = Color(0xFFF0EEEC)) {
                            // Input is cut to 500 characters on each change, so pasting longer
                            // text keeps only the first 500.
                            BasicTextField(
                                value = editPrompt,
                                onValueChange = { editPrompt = it.take(500) },
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                singleLine = true,
                                textStyle = TextStyle(color = Color(0xFF171717), fontSize = 15.sp)
                            )
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = editPrompt.isNotBlank(),
                        onClick = {
                            val prompt = editPrompt.trim()
                            editAttachment = null
                            onClose()
                            onEdit(attachment, prompt)
                        }
                    ) { Text("编辑") }
                },
                dismissButton = {
                    TextButton(onClick = { editAttachment = null }) { Text("取消") }
                }
            )
        }
    }
}
