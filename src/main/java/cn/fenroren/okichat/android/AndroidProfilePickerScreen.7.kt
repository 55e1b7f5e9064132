package cn.fenroren.okichat.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val ProfilePickerOrange = Color(0xFFFF832D)

// Accessibility setup of the "new role" avatar.
private fun SemanticsPropertyReceiver.newRoleSemantics() {
    role = Role.Button
    contentDescription = "新建角色"
}

// Plus sign drawn on the "new role" avatar.
private fun DrawScope.drawNewRoleCross() {
    // Round caps stick out half a stroke past each end. With a 14% stroke and endpoints at 10% and
    // 90%, the plus spans about 3% to 97% of a square area.
    val stroke = size.width * 0.14f
    drawLine(
        color = ProfilePickerOrange,
        start = Offset(size.width * 0.5f, size.height * 0.10f),
        end = Offset(size.width * 0.5f, size.height * 0.90f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = ProfilePickerOrange,
        start = Offset(size.width * 0.10f, size.height * 0.5f),
        end = Offset(size.width * 0.90f, size.height * 0.5f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
}

/**
 * 62dp tappable avatar. Its spoken label adds suffixes for the current and highlighted states, and
 * a green badge marks the current profile.
 */
@Composable
private fun AndroidProfileAvatarButton(
    option: AndroidPublishedProfileOption,
    isCurrent: Boolean,
    isHighlighted: Boolean,
    onClick: () -> Unit,
) {
    val isDark = LocalAndroidAccountIsDark.current
    Box(
        modifier = Modifier
            .size(62.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                role = Role.Button
                // Both suffixes can appear, the current one first.
                contentDescription = buildString {
                    append(option.profile.displayName)
                    if (isCurrent) append("，交流中")
                    if (isHighlighted) append("，已选中")
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        val context = LocalContext.current
        // Uses the contract's asset name, otherwise role_<roleId>_avatar.jpg, with role id
        // "xiaosen" looked up as "xiaoshen". Recomputed only when the profile or role id changes.
        val avatarAssetName = remember(option.profile, option.role.roleId) {
            AndroidChatUiContract.avatarAssetName(option.profile)
                ?: "role_${option.role.roleId.let { if (it == "xiaosen") "xiaoshen" else it }}_avatar.jpg"
        }
        // Reloaded only when the context or asset name changes. A null result shows the name's
        // first character instead.
        val avatarBitmap = remember(context, avatarAssetName) {
            avatarAssetName?.let {
                AndroidAssetBitmapCache.load(
                    context,
                    it,
                    256,
                )
            }
        }
        // 58dp circle inside the 62dp box, leaving 2dp on each side.
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(CircleShape)
                .background(Color(0xFF252525))
                .border(
                    width = if (isHighlighted) 3.dp else 1.dp,
                    color = when {
                        // Highlight wins over the theme colour and also thickens the border from
                        // 1dp to 3dp.
                        isHighlighted -> ProfilePickerOrange
                        isDark -> Color.White.copy(alpha = 0.14f)
                        else -> Color.Black.copy(alpha = 0.14f)
                    },
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (avatarBitmap != null) {
                Image(
                    bitmap = avatarBitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // An empty display name gives empty text here.
                Text(
                    text = option.profile.displayName.take(1),
                    color = getProfilePickerPrimary(),
                    fontWeight = FontWeight.Black,
                )
            }
        }
        // 15dp dot at the bottom-end corner, pulled 1dp inward. Its ring colour follows the dark
        // setting.
        if (isCurrent) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = (-1).dp, y = (-1).dp)
                    .size(15.dp)
                    .background(Color(0xFF2CC95B), CircleShape)
                    .border(
                        width = 2.dp,
                        color = if (isDark) Color(0xFF111313) else Color(0xFFFFF7EE),
                        shape = CircleShape,
                    ),
            )
        }
    }
}
