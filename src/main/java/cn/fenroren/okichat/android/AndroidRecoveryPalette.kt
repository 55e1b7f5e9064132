package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

internal data class AndroidRecoveryPalette(
    val isDark: Boolean,
    val background: Brush,
    val primaryText: Color,
    val secondaryText: Color,
    val secondarySurface: Color,
    val backSurface: Color,
    val backBorder: Color
)
