package cn.fenroren.okichat.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ProfilePickerOrange = Color(0xFFFF832D)

// Semantics of the header's back button.
private fun headerBackSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.role = Role.Button
    semantics.contentDescription = "返回主页"
}

// Back chevron: two rounded strokes meeting at the left middle of the canvas.
private fun headerIconDraw(color: Color, canvas: DrawScope) {
    with(canvas) {
        // Both strokes share the point at 32% width and half height. The stroke is 15% of the
        // width, so a 24-unit canvas gets a 3.6-unit line.
        drawLine(
            color,
            Offset(size.width * 0.66f, size.height * 0.16f),
            Offset(size.width * 0.32f, size.height * 0.5f),
            strokeWidth = size.width * 0.15f,
            cap = StrokeCap.Round
        )
        drawLine(
            color,
            Offset(size.width * 0.32f, size.height * 0.5f),
            Offset(size.width * 0.66f, size.height * 0.84f),
            strokeWidth = size.width * 0.15f,
            cap = StrokeCap.Round
        )
    }
}

@Composable
private fun AndroidProfileAvatarStrip(profiles: List<AndroidPublishedProfileOption>, currentProfileId: String, highlightedProfileId: String, onHighlight: (String) -> Unit, onCreateNew: () -> Unit) {
    LazyRow(
        modifier = Modifier.fillMaxWidth().height(88.dp),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Keys must be unique within the row, and a repeated profileId throws. The index is
        // recomputed with indexOf for every item.
        items(profiles, key = { it.profile.profileId }) { option ->
            ProfileAvatarStripItem(profiles, currentProfileId, highlightedProfileId, onHighlight, profiles.indexOf(option))
        }
        // The create-new tile always comes after every profile, so it still shows when the list is
        // empty. Its key must not equal any profileId.
        item(key = "create-new-oki") {
            Column(
                modifier = Modifier.width(66.dp).offset(y = 7.dp).clickable(role = Role.Button, onClick = onCreateNew)
                    .semantics(mergeDescendants = false) { createNewSemantics(this) },
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier.size(50.dp).border(1.5.dp, ProfilePickerOrange.copy(alpha = 0.50f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(modifier = Modifier.size(22.dp)) { createNewIconDraw(this) }
                }
                Text("新建角色", color = ProfilePickerOrange, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}
