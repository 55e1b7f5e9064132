/*
 * Saves a chat image attachment into the shared Pictures collection, or saves a watermarked copy
 * and opens the system share sheet for it. run loads, watermarks and writes on a new background
 * thread, then reports a status string through onResult, on the UI thread when the context is an
 * Activity. Sharing uses the saved MediaStore URI, so both actions leave a file in the gallery.
 */
package cn.fenroren.okichat.android

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

internal object AndroidImageExport {
    fun run(
        context: Context,
        fileStore: AndroidChatAttachmentFileStore?,
        attachment: AndroidChatAttachment,
        action: AndroidImageExportAction,
        onResult: (String) -> Unit
    ) {
        Thread {
            val sourceBytes = AndroidAttachmentDataResolver.load(fileStore, attachment)
            // Only SHARE is watermarked, and if decoding or drawing fails the unmarked bytes are
            // shared instead.
            val outputBytes = if (action == AndroidImageExportAction.SHARE && sourceBytes != null) {
                addAolinuWatermark(sourceBytes) ?: sourceBytes
            } else {
                sourceBytes
            }
            // Null here means either that the attachment couldn't be loaded or that the save
            // failed, and both cases report the same read-failure message.
            val savedUri = outputBytes?.let { bytes -> save(context, attachment, bytes) }
            val activity = context as? Activity ?: run {
                // Without an activity the result is reported directly from the worker thread.
                onResult(if (savedUri == null) "原图读取失败" else "已保存到相册")
                return@Thread
            }
            activity.runOnUiThread {
                when {
                    savedUri == null -> onResult("原图读取失败")
                    action == AndroidImageExportAction.SAVE -> onResult("已保存到相册")
                    else -> {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                            .setType((outputBytes?.let { exportMimeType(attachment, it) } ?: attachment.mimeType).ifBlank { "image/*" })
                            .putExtra(Intent.EXTRA_STREAM, savedUri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(Intent.createChooser(shareIntent, "分享图片"))
                        onResult("已打开分享面板")
                    }
                }
            }
        }.start()
    }

    private fun addAolinuWatermark(bytes: ByteArray): ByteArray? = runCatching {
        // The returns inside the inline runCatching leave the whole function with null, so images
        // under 80 pixels on either side are shared unmarked.
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        if (source.width < 80 || source.height < 80) {
            source.recycle()
            return null
        }
        val mutable = source.copy(Bitmap.Config.ARGB_8888, true) ?: run {
            source.recycle()
            return null
        }
        if (mutable != source) source.recycle()
        val canvas = Canvas(mutable)
        val label = "由 aolinu AI 生成"
        // Text size is 2.2% of the width, clamped to 20..42: a 1000px image gives 22, a 500px one
        // gives 20, and a 3000px one gives 42.
        val textSize = max(20f, min(42f, mutable.width * 0.022f))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(194, 255, 255, 255)
            this.textSize = textSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(4f, 0f, 1.5f, Color.argb(140, 0, 0, 0))
        }
        val textWidth = paint.measureText(label)
        // The baseline sits one margin in from the bottom-right corner, but never left of margin
        // or above textSize + margin, so the label stays on narrow or short images. For example,
        // width 400 gives a margin of 10, which is clamped to 16.
        val margin = max(16f, mutable.width * 0.025f)
        canvas.drawText(
            label,
            max(margin, mutable.width - textWidth - margin),
            max(textSize + margin, mutable.height - margin),
            paint
        )
        // Re-encoding as JPEG at quality 92 drops any alpha channel and makes exportMimeType see
        // the JPEG signature.
        ByteArrayOutputStream().use { output ->
            mutable.compress(Bitmap.CompressFormat.JPEG, 92, output)
            mutable.recycle()
            output.toByteArray()
        }
    }.getOrNull()

    // JPEG bytes (such as watermarked output) are reported as image/jpeg; otherwise the attachment's type.
    private fun exportMimeType(attachment: AndroidChatAttachment, bytes: ByteArray): String =
        if (bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()) {
            "image/jpeg"
        } else {
            attachment.mimeType
        }

    private fun save(context: Context, attachment: AndroidChatAttachment, bytes: ByteArray): Uri? = runCatching {
        val resolver = context.contentResolver
        val mimeType = exportMimeType(attachment, bytes)
        val extension = when (mimeType.lowercase(Locale.ROOT)) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "aolinu_${System.currentTimeMillis()}.$extension")
            put(MediaStore.Images.Media.MIME_TYPE, mimeType.ifBlank { "image/jpeg" })
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/aolinu")
                // On Android 10 and later the row is inserted as pending so the gallery doesn't
                // show a half-written file, and the flag is cleared after the write.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val uri = resolver.insert(collection, values) ?: return null
        try {
            (resolver.openOutputStream(uri, "w") ?: error("IMAGE_EXPORT_STREAM")).use { it.write(bytes) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
            uri
        } catch (error: Throwable) {
            resolver.delete(uri, null, null)
            throw error
        }
    }.getOrNull()
}
