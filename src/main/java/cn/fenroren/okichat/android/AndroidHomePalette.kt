/*
 * Holds one immutable set of theme colors plus a dark flag, so two palettes with equal fields
 * compare equal and can be copied with changes.
 */
package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Color

data class AndroidHomePalette(
    val isDark: Boolean,
    val primary: Color,
    val secondary: Color,
    val tertiary: Color,
    val card: Color,
    val cardBorder: Color,
    val cardSheen: List<Color>,
    val divider: Color,
    val barcode: Color,
    val wordmark: Color,
    val notebookPaper: Color,
    val notebookStroke: Color
)
