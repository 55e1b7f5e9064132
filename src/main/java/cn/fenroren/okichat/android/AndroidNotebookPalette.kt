package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Color

/**
 * Bundles six colour roles of the notebook screen into one value.
 */
internal data class AndroidNotebookPalette(
    val background: Color,
    val surface: Color,
    val raised: Color,
    val primary: Color,
    val secondary: Color,
    val stroke: Color,

)
