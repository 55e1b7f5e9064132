/*
 * Holds two composable lambdas that draw white Material icons for a camera screen: a back arrow
 * and a camera-switch glyph. Each lambda is built once, when the object is first used, and is
 * reused wherever a no-argument composable slot is expected.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Suppress("unused", "UNUSED_ANONYMOUS_PARAMETER")
internal object ComposableSingletonsAndroidChatCameraScreenKt {
    /**
     * The icon has no accessibility label of its own because contentDescription is null, and the
     * auto-mirrored arrow flips direction in right-to-left layouts.
     */
    public val backIcon: @Composable() (() -> Unit) = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null,
                modifier = Modifier.size(22.dp), tint = Color.White)
    }

    /**
     * Sized 1 dp larger than the back icon, and also has no label.
     */
    public val switchCameraIcon: @Composable() (() -> Unit) = {
        Icon(imageVector = Icons.Default.Cameraswitch,
                contentDescription = null, modifier = Modifier.size(23.dp), tint = Color.White)
    }
}
