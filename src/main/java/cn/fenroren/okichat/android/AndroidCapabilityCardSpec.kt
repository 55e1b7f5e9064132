package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so the capability settings content can build these card specs.
 */
internal data class AndroidCapabilityCardSpec(
    val title: String,
    val value: String,
    val icon: ImageVector,
    val tint: Color
)
