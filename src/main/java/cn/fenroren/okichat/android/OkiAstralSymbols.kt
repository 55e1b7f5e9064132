/*
 * Holds three line symbols as ImageVectors. Each one is built from a path passed to okiLineIcon
 * under its own name the first time it is read, and that same vector is returned on every later
 * read.
 */
package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The few line symbols the profile screens show beside their labels, drawn like the home icons.
 */
object OkiAstralSymbols {
    /**
     * A pencil drawn as a closed five-point outline, plus a separate stroke along the bottom edge
     * from x 13 to 20.
     */
    val PencilLine: ImageVector by lazy {
        okiLineIcon("OkiAstral.PencilLine") {
            moveTo(15f, 4f); lineTo(20f, 9f); lineTo(9f, 20f); lineTo(4f, 20f); lineTo(4f, 15f); close()
            moveTo(13f, 20f); lineTo(20f, 20f)
        }
    }

    /**
     * Two page curves meet at the spine at x 12, and the last moveTo draws the spine itself from y
     * 7 to 20.
     */
    val BookOpen: ImageVector by lazy {
        okiLineIcon("OkiAstral.BookOpen") {
            moveTo(12f, 7f); curveTo(9f, 5f, 5f, 5f, 3f, 6f); lineTo(3f, 19f)
            curveTo(5f, 18f, 9f, 18f, 12f, 20f); curveTo(15f, 18f, 19f, 18f, 21f, 19f)
            lineTo(21f, 6f); curveTo(19f, 5f, 15f, 5f, 12f, 7f); close()
            moveTo(12f, 7f); lineTo(12f, 20f)
        }
    }

    /**
     * A bubble outline with a tail at the lower left, holding two text lines. The second line is
     * shorter, ending at x 13.5 instead of 15.5.
     */
    val ChatCircleText: ImageVector by lazy {
        okiLineIcon("OkiAstral.ChatCircleText") {
            moveTo(6f, 19f); lineTo(3f, 21f); lineTo(4f, 17f)
            curveTo(1f, 11f, 6f, 3f, 12f, 3f); curveTo(18f, 3f, 21f, 7.5f, 21f, 12f)
            curveTo(21f, 17.5f, 13f, 22f, 6f, 19f); close()
            moveTo(8.5f, 10.5f); lineTo(15.5f, 10.5f)
            moveTo(8.5f, 14f); lineTo(13.5f, 14f)
        }
    }
}
