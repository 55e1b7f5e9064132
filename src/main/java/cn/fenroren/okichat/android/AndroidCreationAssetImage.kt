package cn.fenroren.okichat.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Shows an image bundled in the APK's assets, decoded once through [AndroidAssetBitmapCache]. An
 * asset that is missing or cannot be decoded leaves a plain dark tile of the same size.
 */
@Composable
fun AndroidCreationAssetImage(
    assetName: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val context = LocalContext.current
    val image = remember(assetName) { AndroidAssetBitmapCache.load(context, assetName) }
    if (image != null) {
        Image(bitmap = image, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
    } else {
        Box(
            modifier
                .background(Color(0xFF2A2A2E))
                .semantics { contentDescription?.let { this.contentDescription = it } },
        )
    }
}
