/*
 * Draws the app's home-screen icons as outline shapes in a tint the caller picks. Each icon kind
 * gets its ImageVector built once, when the private map is first set up, by running okiLineIcon
 * over that kind's path steps. AndroidOkiVectorIcon then looks the vector up and passes it to
 * Material3 Icon. okiLineIcon sets a 24-unit viewport and a 1.8-unit black stroke with round caps
 * and no fill, and Icon recolors that stroke with the tint.
 */
package cn.fenroren.okichat.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * One home icon in the given tint. Each kind is a plain line shape on a 24-unit grid.
 */
@Composable
internal fun AndroidOkiVectorIcon(
    kind: AndroidOkiHomeIcon,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // getValue cannot miss here, because the map is built from every entry of AndroidOkiHomeIcon.
    Icon(
        imageVector = androidOkiHomeIconVectors.getValue(kind),
        contentDescription = null,
        tint = tint,
        modifier = modifier,
    )
}

/**
 * The name "OkiHome.<kind name>" gives each vector its own name.
 */
private val androidOkiHomeIconVectors: Map<AndroidOkiHomeIcon, ImageVector> =
    AndroidOkiHomeIcon.entries.associateWith { kind ->
        okiLineIcon("OkiHome.${kind.name}") {
            when (kind) {
                AndroidOkiHomeIcon.PROFILE -> {
                    circle(12f, 8f, 4f)
                    // The curve from (4,20) to (20,20) has both control points at y 15, so it
                    // bulges upward into shoulders under the head circle.
                    moveTo(4f, 20f); curveTo(5f, 15f, 19f, 15f, 20f, 20f)
                }
                AndroidOkiHomeIcon.VOICE -> {
                    moveTo(9f, 4f); lineTo(15f, 4f); lineTo(15f, 13f); lineTo(9f, 13f); close()
                    // This arc runs from (5,11) to (19,11) through control points at y 20, so it
                    // curves below the microphone body.
                    moveTo(5f, 11f); curveTo(5f, 20f, 19f, 20f, 19f, 11f)
                    moveTo(12f, 17f); lineTo(12f, 21f)
                }
                AndroidOkiHomeIcon.MEMORY -> {
                    circle(12f, 12f, 8f)
                    moveTo(12f, 7f); lineTo(12f, 12f); lineTo(15f, 14f)
                }
                AndroidOkiHomeIcon.MESSAGE -> {
                    moveTo(4f, 5f); lineTo(20f, 5f); lineTo(20f, 16f); lineTo(10f, 16f)
                    // Points (10,16), (5,20) and (5,16) form the speech tail before close joins
                    // back to (4,5).
                    lineTo(5f, 20f); lineTo(5f, 16f); lineTo(4f, 16f); close()
                }
                AndroidOkiHomeIcon.PHONE -> {
                    moveTo(6f, 3f); lineTo(10f, 3f); lineTo(11f, 8f); lineTo(8.5f, 9.5f)
                    curveTo(9.5f, 12f, 12f, 14.5f, 14.5f, 15.5f); lineTo(16f, 13f)
                    lineTo(21f, 14f); lineTo(21f, 18f); curveTo(21f, 20f, 19f, 21f, 17f, 21f)
                    curveTo(10f, 20f, 4f, 14f, 3f, 7f); curveTo(3f, 5f, 4f, 3f, 6f, 3f); close()
                }
                AndroidOkiHomeIcon.PEOPLE -> {
                    circle(9f, 8f, 3.5f)
                    circle(17f, 9f, 2.5f)
                    moveTo(2f, 20f); curveTo(3f, 14f, 15f, 14f, 16f, 20f)
                    moveTo(17f, 14f); curveTo(19.5f, 14f, 21.5f, 16f, 22f, 19f)
                }
                AndroidOkiHomeIcon.SETTINGS -> {
                    circle(12f, 12f, 3f)
                    // Two circles share the centre (12,12), with radii 3 and 8.
                    circle(12f, 12f, 8f)
                }
                AndroidOkiHomeIcon.CHEVRON -> {
                    // The path is never closed, so it stays an open V that points right.
                    moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f)
                }
            }
        }
    }

/**
 * A 24 x 24 icon of one stroked path, drawn in the tint that Icon applies.
 */
internal fun okiLineIcon(name: String, pathBuilder: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).path(
        fill = null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        pathBuilder = pathBuilder,
    ).build()

/**
 * A single SVG-style arc whose start and end are the same point draws nothing, so the circle is
 * two half arcs. For circle(12f, 8f, 4f), the path moves to (8,8), arcs 8 units right to (16,8),
 * then arcs back to (8,8).
 */
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    moveTo(cx - r, cy)
    arcToRelative(r, r, 0f, true, true, 2 * r, 0f)
    arcToRelative(r, r, 0f, true, true, -2 * r, 0f)
    close()
}
