package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Groups the Compose colors and background brush for one theme, with isDark recording whether they
 * suit a dark scheme.
 */
internal data class CreationAdaptivePalette(
    val isDark: Boolean,
    val primary: Color,
    val secondary: Color,
    val surface: Color,
    val secondarySurface: Color,
    val dropdownSurface: Color,
    val border: Color,
    val pageBackground: Brush
)
