/*
 * Renders one recommended creation role as a tappable cell in a lazy list, with a circular avatar
 * above its display name. The role at index is read from items, its profile is looked up in the
 * catalog by role id, and a tap reports that index back through onSelectIndex. Selection is not
 * stored here: it comes from comparing index with selectedIndex, which changes the ring width and
 * colour and the label's colour and weight.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.AndroidCreationRecommendationItem(
    items: List<AndroidCreationRecommendation>,
    selectedIndex: Int,
    onSelectIndex: (Int) -> Unit,
    palette: CreationAdaptivePalette,
    index: Int,
) {
    // Indexing the list throws if index is outside items, so the caller must pass an index that
    // lies within it.
    val recommendation = items[index]
    // The profile is handled as nullable below, so a role with no catalog entry still renders with
    // the default image.
    val profile = AndroidCreationProfileCatalog.profile(recommendation.role.roleId)
    val selected = index == selectedIndex
    // Keying remember on both onSelectIndex and index keeps the same click lambda across
    // recompositions and replaces it only when either one changes.
    val action = remember(onSelectIndex, index) {
        { onSelectIndex(index) }
    }
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = action)
            .padding(horizontal = 2.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 2dp padding between the border and the second clip insets the image, leaving a 44dp
        // circle inside the 48dp ring.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .border(
                    if (selected) 2.5.dp else 1.dp,
                    if (selected) Color(0xFFFF7B3F) else palette.border,
                    CircleShape
                )
                .padding(2.dp)
                .clip(CircleShape)
        ) {
            // The image falls back from the avatar asset to the full image, then to a fixed
            // default file.
            AndroidCreationAssetImage(
                assetName = profile?.avatarImageAssetName
                    ?: profile?.fullImageAssetName
                    ?: "role_xiaoning_avatar.jpg",
                contentDescription = recommendation.role.displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Setting maxLines to 1 keeps a long name on a single line.
        Text(
            text = recommendation.role.displayName,
            color = if (selected) palette.primary else palette.secondary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}
