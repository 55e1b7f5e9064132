/*
 * Holds reusable Compose content lambdas for the image preview gallery: a loading spinner with a
 * caption, white icons for closing, saving, editing and sharing, and short labels for text buttons
 * and an actions dialog. Each is an internal top-level value rather than a function, so callers
 * pass it straight into slot parameters. The RowScope-receiver lambdas fit button content slots,
 * while the plain ones fit icon, title and text slots.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stacks the spinner above its caption, 12 dp apart and centred, while the full-size image is
 * being read.
 */
internal val loadingContent: @Composable () -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(
            color = Color(0xFFFF9500),
            strokeWidth = 2.dp,
        )
        Text(
            text = "正在读取原图",
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 13.sp,
        )
    }
}

/**
 * The RowScope receiver matches the content slot of a text button.
 */
internal val retryTextButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "重新读取",
        color = Color(0xFFFF9500),
    )
}

/**
 * The icon has no visible label, so its contentDescription is what accessibility services
 * announce. The other icons follow the same pattern.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "关闭图片预览",
        tint = Color.White,
    )
}

internal val saveToAlbumIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Download,
        contentDescription = "保存到相册",
        tint = Color.White,
    )
}

internal val editIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.AutoFixHigh,
        contentDescription = "让小奥改这张",
        tint = Color.White,
    )
}

internal val shareIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Share,
        contentDescription = "分享图片",
        tint = Color.White,
    )
}

internal val saveTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("保存")
}

internal val editTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("让小奥改")
}

internal val shareTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("分享")
}

internal val imageActionsTitle: @Composable () -> Unit = {
    Text("图片操作")
}

internal val imageActionsDescription: @Composable () -> Unit = {
    Text("选择对当前图片执行的操作。")
}

/**
 * Shorter label for the same edit action as editTextButtonContent.
 */
internal val editShortText: @Composable RowScope.() -> Unit = {
    Text("改")
}

internal val cancelTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val editDescription: @Composable () -> Unit = {
    Text("让小奥改这张")
}
