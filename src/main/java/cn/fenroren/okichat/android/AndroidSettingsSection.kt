/*
 * Supplies the settings screen's light and dark colour sets and two pieces drawn with them: a
 * bordered, titled card whose rows come from the caller, and a fixed-size pill for the detail tab
 * row. The composables take the palette as a parameter instead of reading a theme, so a caller
 * picks the scheme once with androidSettingsPalette and passes the result down. Card icons and the
 * selected pill use settingsOrange, which no palette field replaces.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The settings colours of the light or dark account scheme. */
internal fun androidSettingsPalette(isDark: Boolean): AndroidSettingsPalette =
    if (isDark) {
        // Dark scheme: near-white text on near-black cards, with the border as a 10% white overlay
        // so it shows against any dark surface behind it.
        AndroidSettingsPalette(
            isDark = true,
            primary = Color(0xFFF8F5F2),
            secondary = Color(0xFF9D9896),
            section = Color(0xFF1C1B1D),
            inset = Color(0xFF262629),
            border = Color.White.copy(alpha = 0.10f),
            tab = Color(0xFF2C2C2E),
        )
    } else {
        // Light scheme: white cards on a warm inset tone, with a fainter border (6% black), since
        // dark lines stand out more on white.
        AndroidSettingsPalette(
            isDark = false,
            primary = Color(0xFF171717),
            secondary = Color(0xFF716C68),
            section = Color.White,
            inset = Color(0xFFF7F1EA),
            border = Color.Black.copy(alpha = 0.06f),
            tab = Color(0xFFEFE7DC),
        )
    }

/** One titled card of the settings screen; its rows are laid out in [content]. */
@Composable
internal fun SettingsSectionContainer(
    title: String,
    icon: ImageVector,
    palette: AndroidSettingsPalette,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Surface draws the 18dp rounded background and the 1dp border in one place, so the rows
    // passed in need neither.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = palette.section,
        border = BorderStroke(1.dp, palette.border),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon has no content description because the title text beside it already names
            // the section.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = settingsOrange)
                Text(title, color = palette.primary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            // The caller's rows join this column, so they get the same 12dp spacing below the
            // header as between each other.
            content()
        }
    }
}

/** One pill of the detail tab row; a tab that is not yet available is dimmed and inert. */
@Composable
internal fun SettingsDetailTab(
    module: AndroidOkiDetailModule,
    selected: Boolean,
    enabled: Boolean,
    palette: AndroidSettingsPalette,
    onSelect: (AndroidOkiDetailModule) -> Unit,
) {
    // Modifier order matters here: alpha comes first so a disabled pill dims its fill and text
    // together, and clip comes before background and clickable so the ripple stays inside the 19dp
    // radius, which is half the 38dp height and gives fully round ends.
    Box(
        modifier = Modifier
            .width(88.dp)
            .height(38.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(19.dp))
            .background(if (selected) settingsOrange else palette.tab)
            .border(1.dp, if (selected) Color.Transparent else palette.border, RoundedCornerShape(19.dp))
            .clickable(enabled = enabled, role = Role.Tab) { onSelect(module) }
            .semantics { this.selected = selected },
        contentAlignment = Alignment.Center,
    ) {
        // Selected pills put white text on orange; unselected ones use the palette's primary text
        // colour on the tab fill.
        Text(
            module.title,
            color = if (selected) Color.White else palette.primary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
