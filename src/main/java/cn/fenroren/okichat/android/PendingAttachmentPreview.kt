/*
 * Decodes a pending attachment's bytes into a Compose `ImageBitmap` no larger than 180 by 180
 * pixels, or null if decoding fails.
 */
package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun decodePendingAttachmentPreview(pending: AndroidPendingChatAttachment): ImageBitmap? =
    AndroidChatImageCache.decodeDownsampled(
        bytes = pending.data,
        maxWidthPx = 180,
        maxHeightPx = 180,
    )?.asImageBitmap()
