/*
 * Groups a dark-mode flag with the five colors the physical dashboard uses.
 */
package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Color

data class AndroidPhysicalDashboardColors(
    val isDark: Boolean,
    val primary: Color,
    val secondary: Color,
    val cardBg: Color,
    val insetBg: Color,
    val cardBorder: Color,
)
