/*
 * Groups the dark-mode flag with the colours used across the settings screens.
 */
package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Color

internal data class AndroidSettingsPalette(
    val isDark: Boolean,
    val primary: Color,
    val secondary: Color,
    val section: Color,
    val inset: Color,
    val border: Color,
    val tab: Color,
)
