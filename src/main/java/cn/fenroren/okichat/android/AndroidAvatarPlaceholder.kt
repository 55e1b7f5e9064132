/*
 * Draws two Compose pieces: a spinner with a caption for loading, and an avatar placeholder card
 * sized 244 by 312 dp. The avatar view asks AndroidAvatarPlaceholderAssetLookup for an asset file
 * name from the role id, then for a bitmap from that name. Each result is cached with remember and
 * recomputed only when its key changes. With a bitmap, the chosen style draws the image masked by
 * gradients. With no bitmap, the style is forced to EDITORIAL_TYPOGRAPHY, which draws the name's
 * first character over a tinted radial background.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stacks a 22 dp spinner above a single-line caption, centred horizontally with 10 dp between
 * them. The caller sets the caption colour and can replace the default title.
 */
@Composable
fun Android3DLoadingIndicator(
    textColor: Color,
    title: String = "3D 加载中",
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Color(0xFFFF832D),
            strokeWidth = 2.2.dp
        )
        Text(
            text = title,
            color = textColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * The style parameter only takes effect when a bitmap was loaded. isDark picks the tint and the
 * text colours used by the typographic fallback.
 */
@Composable
fun AndroidAvatarPlaceholderView(
    roleId: String?,
    displayName: String,
    isDark: Boolean,
    style: AndroidAvatarPlaceholderStyle = AndroidAvatarPlaceholderStyle.defaultStyle,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on roleId only, so a change of context alone does not repeat the lookup. A null name
    // skips loading and leaves bitmap null.
    val assetFileName = remember(roleId) {
        AndroidAvatarPlaceholderAssetLookup.resolveAssetFileName(
            context = context,
            roleId = roleId
        )
    }
    val bitmap = remember(assetFileName) {
        assetFileName?.let {
            AndroidAvatarPlaceholderAssetLookup.loadBitmap(
                context = context,
                assetName = it
            )
        }
    }

    // Both image styles draw nothing when bitmap is null, so any missing asset is shown as the
    // typographic card instead of an empty box.
    val resolvedStyle = if (bitmap == null) {
        AndroidAvatarPlaceholderStyle.EDITORIAL_TYPOGRAPHY
    } else {
        style
    }

    // tint is the theme-dependent middle stop of the fallback background, and base is the accent
    // used for the glow and the name text.
    val tint = if (isDark) Color(0xFF0E0C0A) else Color(0xFFFAF5EE)
    val base = Color(0xFFEA580C)

    Box(
        modifier = modifier.size(244.dp, 312.dp),
        contentAlignment = Alignment.Center
    ) {
        when(resolvedStyle) {
            // Both image styles share this one rendering path, so they look the same.
            AndroidAvatarPlaceholderStyle.SUBJECT_CUTOUT,
            AndroidAvatarPlaceholderStyle.POSTER_BLEED -> {
                bitmap?.let { value ->
                    Image(
                        bitmap = value.asImageBitmap(),
                        contentDescription = displayName,
                        modifier = Modifier
                            .fillMaxSize()
                            .offset(x = 12.dp)
                            .clip(RoundedCornerShape(28.dp))
                            .graphicsLayer {
                                // Offscreen compositing makes the DstIn masks below act only on
                                // this layer's pixels. Without it, the blend would also cut into
                                // whatever is drawn behind the card.
                                compositingStrategy = CompositingStrategy.Offscreen
                            }
                            .drawWithContent {
                                // The image is drawn first, then each DstIn rect multiplies its
                                // alpha by the gradient's alpha. At 244 by 312 dp, the radial
                                // centre sits near (137, 137) dp with radius 0.68 × 244 ≈ 166 dp,
                                // so pixels reach full transparency about 159 dp from the centre.
                                drawContent()
                                // Mask the image with soft radial and horizontal fades
                                drawRect(
                                    brush = Brush.radialGradient(
                                        0f to Color.Black,
                                        0.46f to Color.Black.copy(alpha = 0.92f),
                                        0.74f to Color.Black.copy(alpha = 0.30f),
                                        0.96f to Color.Transparent,
                                        center = Offset(size.width * 0.56f, size.height * 0.44f),
                                        radius = size.minDimension * 0.68f
                                    ),
                                    blendMode = BlendMode.DstIn
                                )
                                // This mask fades the sides. Alpha rises from 0 at the left edge
                                // to 0.35 at 14% of the width and to full at 30%, stays full up to
                                // 90%, then falls to 0 at the right edge. Each pixel ends up with
                                // the product of both masks.
                                drawRect(
                                    brush = Brush.horizontalGradient(
                                        0f to Color.Transparent,
                                        0.14f to Color.Black.copy(alpha = 0.35f),
                                        0.30f to Color.Black,
                                        0.90f to Color.Black,
                                        1f to Color.Transparent
                                    ),
                                    blendMode = BlendMode.DstIn
                                )
                            },
                        contentScale = ContentScale.Crop
                    )
                }
            }

            AndroidAvatarPlaceholderStyle.EDITORIAL_TYPOGRAPHY -> {
                // Trimming keeps leading spaces from becoming the initial, so "  river" gives "r".
                // An empty or all-blank name uses the fixed fallback glyph.
                val initial = displayName.trim().firstOrNull()?.toString() ?: "灵"

                // The radial background uses default centre and radius, fading from a faint accent
                // through the theme tint to transparent. Alphas are slightly higher in dark mode.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(28.dp))
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    base.copy(alpha = if (isDark) 0.16f else 0.12f),
                                    tint.copy(alpha = if (isDark) 0.65f else 0.72f),
                                    Color.Transparent
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            initial,
                            color = (if (isDark) Color.White else Color(0xFF171412))
                                .copy(alpha = if (isDark) 0.84f else 0.82f),
                            fontSize = 72.sp,
                            fontWeight = FontWeight.Black
                        )
                        // The full name sits under the initial in the accent colour, limited to
                        // one line.
                        Text(
                            displayName,
                            color = base.copy(alpha = 0.88f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 2.sp,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
