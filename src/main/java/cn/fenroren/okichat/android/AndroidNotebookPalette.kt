package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; bundles six colour roles into one value.
 */
private data class AndroidNotebookPalette(
    val background: Color,
    val surface: Color,
    val raised: Color,
    val primary: Color,
    val secondary: Color,
    val stroke: Color,

)
