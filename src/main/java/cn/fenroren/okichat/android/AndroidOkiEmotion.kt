/*
 * Shows an emotion "energy" value as a heart-shaped gauge and in a modal dialog that explains it.
 * The gauge scales one heart path to its canvas, paints it faintly, fills it from the bottom in
 * proportion to progress, then strokes the outline. The dialog picks colours from
 * LocalAndroidAccountIsDark and gets its percent and band labels from AndroidOkiEmotionContract.
 * It lays out the gauge, a header, four bullet lines and a footer note. Tapping the backdrop or
 * the close button calls onDismiss, while taps on the card itself are absorbed.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

@Composable
fun AndroidOkiEmotionHeartGauge(progress: Float, size: Dp, modifier: Modifier = Modifier) {
    // Clamping keeps filledTop between 0.10 and 0.88 of the height; a negative progress would
    // otherwise push the clip below the tip and hide the fill.
    val clamped = progress.coerceIn(0f, 1f)
    Canvas(modifier = modifier.size(size)) {
        val width = this.size.width
        val height = this.size.height
        // All points are fractions of the canvas, so the heart scales with size: it starts at the
        // bottom tip (0.50, 0.88), spans 0.10 to 0.90 horizontally, and dips to (0.50, 0.25)
        // between the lobes.
        val path =
            Path().apply {
                moveTo(width * 0.50f, height * 0.88f)
                cubicTo(width * 0.42f, height * 0.77f, width * 0.10f, height * 0.57f, width * 0.10f, height * 0.32f)
                cubicTo(width * 0.10f, height * 0.10f, width * 0.38f, height * 0.06f, width * 0.50f, height * 0.25f)
                cubicTo(width * 0.62f, height * 0.06f, width * 0.90f, height * 0.10f, width * 0.90f, height * 0.32f)
                cubicTo(width * 0.90f, height * 0.57f, width * 0.58f, height * 0.77f, width * 0.50f, height * 0.88f)
                close()
            }
        // Drawn first at low alpha so the unfilled part of the heart stays visible as a track.
        drawPath(path = path, color = Color(0xFFFF3B30).copy(alpha = 0.14f))
        // 填充高度随进度从心形底部向上增长
        val filledTop = height * (0.88f - 0.78f * clamped)
        // Only the part of the path below filledTop is painted. For example, progress 0.5 gives
        // 0.88 − 0.39 = 0.49 of the height, and 1.0 gives 0.10. The gradient always spans 0.10 to
        // 0.88, so a given height keeps the same colour whatever the progress.
        clipRect(top = filledTop) {
            drawPath(
                path = path,
                brush = Brush.verticalGradient(listOf(Color(0xFFFF832D), Color(0xFFFF3B30)), startY = height * 0.10f, endY = height * 0.88f)
            )
        }
        // The outline is stroked last so it covers the clipped fill edge. Its width is 8.5% of the
        // smaller side, with a floor of 1.5 px for tiny gauges.
        drawPath(
            path = path,
            color = Color(0xFFFF3B30).copy(alpha = 0.78f),
            style = Stroke(width = (this.size.minDimension * 0.085f).coerceAtLeast(1.5f), cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }
}

/**
 * Modal explanation of the energy value. The gauge divides energy by 100, so energy is read on a
 * 0–100 scale. onDismiss is wired to the backdrop, the close button and the system dismiss
 * request.
 */
@Composable
fun AndroidOkiEmotionDetailDialog(displayName: String, subjectPronoun: String, energy: Double, onDismiss: () -> Unit) {
    val isDark = LocalAndroidAccountIsDark.current
    val cardColor = if (isDark) Color(0xFF1C1C1E) else Color(0xFFF6F2EC)
    val textColor = if (isDark) Color(0xFFF5F5F7) else Color(0xFF171717)
    val mutedColor = if (isDark) Color(0xFFA1A1A6) else Color(0xFF716C68)
    val accent = Color(0xFFFF832D)
    // The percent label and the band are both taken from this one value, so they stay consistent.
    // The gauge uses the raw energy instead.
    val percent = AndroidOkiEmotionContract.percent(energy)
    val band = AndroidOkiEmotionContract.band(percent.toDouble())

    // Turning off the platform width lets the full-size Box below cover the whole window, so taps
    // anywhere outside the card reach the backdrop.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // Inside Dialog content this is the dialog's view; its parent window is reached through
        // DialogWindowProvider. The safe cast turns the call into a no-op if the parent is not a
        // provider. The 24% black Box background then serves as the only dimming.
        val dialogView = LocalView.current
        // 去掉对话框窗口自带的背景变暗
        SideEffect { (dialogView.parent as? DialogWindowProvider)?.window?.setDimAmount(0f) }
        // 遮罩和卡片的点击都不显示波纹。
        val overlayInteraction = remember { MutableInteractionSource() }
        val cardInteraction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.24f))
            .clickable(interactionSource = overlayInteraction, indication = null, onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            // The empty click handler absorbs taps on the card so they never reach the backdrop's
            // dismiss handler. The card is at most 372 dp wide after 20 dp of side padding. Its
            // semantics give the whole card the contract's detail message as its description.
            Surface(
                modifier = Modifier.padding(horizontal = 20.dp).widthIn(max = 372.dp).fillMaxWidth()
                .clickable(interactionSource = cardInteraction, indication = null, onClick = {})
                .semantics { contentDescription = AndroidOkiEmotionContract.detailMessage(displayName, subjectPronoun, energy) },
                shape = RoundedCornerShape(26.dp), color = cardColor, tonalElevation = 0.dp, shadowElevation = 24.dp,
                border = BorderStroke(1.dp, if (isDark) Color.White.copy(alpha = 0.12f) else accent.copy(alpha = 0.24f)),
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)) {
                        // Out-of-range energy is safe here because the gauge clamps progress to
                        // 0..1.
                        AndroidOkiEmotionHeartGauge(progress = (energy / 100.0).toFloat(), size = 46.dp)
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Bottom) {
                                Text("$percent%", color = textColor, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                                Text(band, modifier = Modifier.padding(bottom = 4.dp), color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            }
                            Text("${displayName}的情绪", color = textColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        }
                        // A 24 dp circular close button. The icon has no description because this
                        // Box's semantics already label it.
                        Box(
                            modifier = Modifier.size(24.dp).clip(CircleShape).background(if (isDark) Color(0xFF48484A) else Color(0xFF8A8580))
                            .clickable(role = Role.Button, onClick = onDismiss)
                            .semantics { role = Role.Button; contentDescription = "关闭情绪说明" },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(imageVector = Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White)
                        }
                    }
                    // The tint and border derive from textColor, so the panel follows the light
                    // and dark themes without extra colours.
                    Column(
                        modifier = Modifier.fillMaxWidth().background(textColor.copy(alpha = 0.025f), RoundedCornerShape(18.dp))
                            .border(1.dp, textColor.copy(alpha = 0.10f), RoundedCornerShape(18.dp)).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(11.dp)
                    ) {
                        AndroidOkiEmotionBulletLine(Icons.Filled.Favorite, accent, "多和${displayName}聊天，认真回应${subjectPronoun}、夸夸${subjectPronoun}、表达感谢，都会让情绪慢慢上升。", textColor)
                        AndroidOkiEmotionBulletLine(Icons.Filled.Phone, accent, "语音或 3D 通话会比普通短句更有分量；互动越真实、越连续，增长越明显。", textColor)
                        // The only line about falling energy uses the muted tint instead of the
                        // accent, which sets it apart from the three positive lines.
                        AndroidOkiEmotionBulletLine(Icons.Filled.DarkMode, mutedColor, "长时间不互动会自然回落；明显责骂、讨厌、否定类表达，也会让情绪下降。", textColor)
                        AndroidOkiEmotionBulletLine(Icons.Filled.AutoAwesome, accent, "达到约 80% 时，${displayName}在通话里会更容易出现开心、活跃的动作表现。", textColor)
                    }
                    Text(
                        text = "这是${displayName}现在的互动能量，不是评分；它会随着你们的聊天、通话和相处慢慢变化。情绪越高，通话里的回应和动作会越明亮。",
                        color = mutedColor, fontSize = 12.sp, lineHeight = 17.sp
                    )
                }
            }
        }
    }
}

/**
 * One icon-and-text row for the explanation panel. The icon sits in an 18 dp box with 1 dp top
 * padding so it lines up with the first 20 sp text line. The weighted Text fills the remaining
 * width, so long sentences wrap beside the icon. The icon is decorative, so only the text is read
 * out.
 */
@Composable
private fun AndroidOkiEmotionBulletLine(icon: ImageVector, tint: Color, text: String, textColor: Color) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        Box(modifier = Modifier.size(18.dp).padding(top = 1.dp), contentAlignment = Alignment.Center) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = tint)
        }
        Text(text = text, modifier = Modifier.weight(1f), color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp)
    }
}
