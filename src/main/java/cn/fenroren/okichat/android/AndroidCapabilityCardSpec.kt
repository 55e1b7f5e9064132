package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only code in this file can build these card specs.
 */
private data class AndroidCapabilityCardSpec(
    val title: String,
    val value: String,
    val icon: ImageVector,
    val tint: Color
)
