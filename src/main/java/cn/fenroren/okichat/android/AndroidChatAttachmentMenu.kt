/*
 * Draws a full-width rounded panel with one tappable tile per AndroidChatAttachmentAction entry,
 * each an icon square above a one-line label. The dark flag sets every color once, all tiles share
 * those colors and the one enabled flag, and a tap only reports its entry through onAction.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AndroidChatAttachmentMenu(
    enabled: Boolean,
    onAction: (AndroidChatAttachmentAction) -> Unit,
) {
    // Read from a composition local, so a new provided value recomposes this menu with the other
    // palette.
    val isDark = LocalAndroidAccountIsDark.current
    val containerColor = if (isDark) Color(0xFF1C1C1E) else Color(0xFFF2F2F6)
    val tileColor = if (isDark) Color(0xFF2C2C2E) else Color.White
    val contentTint = Color(if (isDark) 0xFFF5F5F7 else 0xFF1C1C1E)
    val borderColor = if (isDark) Color(0xFF3A3A3C) else Color.Transparent

    // Only dark mode gets a 1 dp outline; in light mode border is null, so the Transparent
    // borderColor is never drawn.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        shape = RoundedCornerShape(24.dp),
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = if (isDark) BorderStroke(1.dp, borderColor) else null,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp, bottom = 16.dp, start = 14.dp, end = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tiles follow the enum's declaration order, and weight(1f) splits the row equally
            // after the 16 dp gaps; with three entries, each takes a third of what remains after
            // two gaps.
            AndroidChatAttachmentAction.entries.forEach { action ->
                Surface(
                    modifier = Modifier.weight(1f),
                    onClick = { onAction(action) },
                    enabled = enabled,
                    color = Color.Transparent,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // With 15 dp padding on each side, the icon inside this 54 dp square gets
                        // 24 dp (54 − 2 × 15).
                        Surface(
                            modifier = Modifier.size(54.dp),
                            shape = RoundedCornerShape(16.dp),
                            color = tileColor,
                        ) {
                            // The title also serves as the accessibility description, so the icon
                            // announces the same text as the label.
                            Icon(
                                imageVector = action.icon,
                                contentDescription = action.title,
                                modifier = Modifier.padding(15.dp),
                                tint = contentTint,
                            )
                        }
                        // One line keeps a long title from making its tile taller than the others.
                        Text(
                            text = action.title,
                            color = contentTint,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
