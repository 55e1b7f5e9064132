package cn.fenroren.okichat.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

// Renderer event handling, the option and primary-button callbacks,
// and the header of the profile picker. Members declared elsewhere in this file and used here:
//   @Composable private fun getProfilePickerPrimary(): Color
//   @Composable private fun getProfilePickerSecondary(): Color
//   private fun headerSemantics(semantics: SemanticsPropertyReceiver)
//   private fun drawHeaderDot(color: Color, canvas: DrawScope)
internal fun onRendererEvent(
    option: AndroidPublishedProfileOption,
    rendererLoaded: MutableState<Boolean>,
    statusText: MutableState<String>,
    event: RendererEvent,
) {
    // Event types other than these four leave both states unchanged. Each motion tick rewrites the
    // same ready text, so repeats are harmless.
    when (event.type) {
        "firstFrame",
        "motionTick",
        "stabilized" -> {
            rendererLoaded.value = true
            statusText.value = "${option.profile.displayName} 已就绪"
        }

        "error" -> {
            // An error clears the loaded flag even after an earlier first frame, so the preview
            // reads as not loaded until the next frame or tick event.
            rendererLoaded.value = false
            statusText.value = "3D 预览暂未加载"
        }
    }
}

internal fun onProfileIdSelected(
    selectedProfileId: MutableState<String>,
    isMenuOpen: MutableState<Boolean>,
    profileId: String,
) {
    // Picking a profile always closes the menu, so a second tap needs the menu reopened.
    selectedProfileId.value = profileId
    isMenuOpen.value = false
}

internal fun onPrimaryClick(
    onSelect: (() -> Unit)?,
    isMenuOpen: MutableState<Boolean>,
) {
    // With no selection callback, the primary button opens the menu instead of selecting, so the
    // same button serves both roles.
    if (onSelect != null) {
        onSelect()
    } else {
        isMenuOpen.value = true
    }
}

internal fun onOptionClick(
    onSelect: (String) -> Unit,
    option: AndroidPublishedProfileOption,
) {
    // Only the profile id is passed on; the caller resolves the rest from it.
    onSelect(option.profile.profileId)
}

@Composable
internal fun RowScope.primaryButtonLabel(
    option: AndroidPublishedProfileOption,
    activeProfileId: String,
) {
    // The label text depends on whether this option's profile is the active one.
    Text(
        text = AndroidProfilePickerUiContract.primaryActionLabel(
            option.profile.profileId,
            activeProfileId,
        ),
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun AndroidProfilePickerHeader(onBack: () -> Unit) {
    val isDark = localAndroidAccountIsDark.current
    val primary = getProfilePickerPrimary()
    // The z-index of 10 draws the header above sibling content with a lower z-index.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .zIndex(10f)
            .padding(horizontal = 20.dp)
            .padding(top = 10.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip comes before the click handler, so the touch area and ripple follow the 38 dp
        // circle.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(if (isDark) Color(0xFF262629) else Color.White)
                .border(
                    1.dp,
                    if (isDark) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.08f),
                    CircleShape,
                )
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { headerSemantics(this) },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.size(16.dp)) {
                drawHeaderDot(primary, this)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                "切换角色",
                color = getProfilePickerPrimary(),
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                "每个角色都有自己的记忆和聊天",
                color = getProfilePickerSecondary(),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
