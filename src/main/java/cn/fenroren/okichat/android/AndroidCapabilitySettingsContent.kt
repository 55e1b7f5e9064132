/*
 * Renders a capability settings section: a two-column grid of fixed capability cards, then summary
 * rows for the role and its motion, with a plain resource heading between them.
 * AndroidCapabilitySettingsContent builds the card specs, splits them into rows and hands each
 * item to CapabilityCard or CapabilitySummaryRow. Both helpers use the same rounded, bordered
 * surface in the palette's inset colour. Only role.roleId and the text from
 * AndroidCapabilityUiContract.motionDescription come from the inputs; every other label is fixed.
 * CapabilitySummaryRow keeps its own expand state, which resets to collapsed whenever its title or
 * shown value changes.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The profile is read only to build the motion description, the role supplies its id and motion
 * text, and the palette supplies every non-fixed colour.
 */
@Composable
internal fun AndroidCapabilitySettingsContent(
    profile: AndroidChatProfile,
    role: AndroidRoleOption,
    palette: AndroidSettingsPalette,
) {
    // The list is rebuilt on each recomposition, and its order sets the grid order: left to right,
    // then top to bottom.
    val cards = listOf(
        AndroidCapabilityCardSpec(
            title = "实时通话",
            value = "已接入",
            icon = Icons.Filled.Phone,
            tint = Color(0xFF30D158),
        ),
        AndroidCapabilityCardSpec(
            title = "看世界",
            value = "通话内开眼",
            icon = Icons.Filled.CenterFocusStrong,
            tint = Color(0xFFFF8A2D),
        ),
        AndroidCapabilityCardSpec(
            title = "图片理解",
            value = "聊天图入口",
            icon = Icons.Filled.PhotoLibrary,
            tint = Color(0xFFD936E8),
        ),
        AndroidCapabilityCardSpec(
            title = "文档能力",
            value = "写作与提炼",
            icon = Icons.Filled.Description,
            tint = Color(0xFFFF8A2D),
        ),
    )

    SettingsSectionContainer(
        title = "能力",
        icon = Icons.Filled.Bolt,
        palette = palette,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked(2) yields pairs, so these four specs make two full rows. An odd count would
            // leave a last row with one card, and that card, weighted 1f alone, would span the
            // full width.
            cards.chunked(2).forEach { rowCards ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Modifier.weight is available because this lambda runs in RowScope, so each
                    // card in a pair gets an equal share of the width left after the 10dp gap.
                    rowCards.forEach { spec ->
                        CapabilityCard(
                            spec = spec,
                            palette = palette,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
        // A blank roleId, whether empty or whitespace only, is replaced here by a fixed label, so
        // the row's own fallback is never reached for this value.
        CapabilitySummaryRow(
            title = "3D角色",
            value = role.roleId.ifBlank { "静态形象" },
            icon = Icons.Filled.ViewInAr,
            palette = palette,
        )
        // This heading row has no click or expand behaviour. Its semantics description repeats the
        // visible text, and the icon's null description keeps the icon out of accessibility
        // output.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp, vertical = 2.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = "3D角色资源"
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.ViewInAr,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFFF8A2D),
            )
            Text(
                text = "3D角色资源",
                color = palette.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // If the contract returns a blank string, CapabilitySummaryRow substitutes its own
        // fallback label.
        CapabilitySummaryRow(
            title = "动作表现",
            value = AndroidCapabilityUiContract.motionDescription(profile, role),
            icon = Icons.AutoMirrored.Filled.DirectionsWalk,
            palette = palette,
        )
    }
}

/**
 * Stacks an icon, a title and a value in a tile at least 94dp tall. The parent Row aligns to the
 * top, so a card does not stretch to match a taller neighbour.
 */
@Composable
private fun CapabilityCard(
    spec: AndroidCapabilityCardSpec,
    palette: AndroidSettingsPalette,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .heightIn(min = 94.dp)
            .semantics(mergeDescendants = false) {
                // Icon descriptions are null, so this merged title-and-value string, joined by a
                // full-width comma, is what accessibility services read for the card.
                contentDescription = "${spec.title}，${spec.value}"
            },
        shape = RoundedCornerShape(14.dp),
        color = palette.inset,
        border = BorderStroke(1.dp, Color(0xFFFF8A2D).copy(alpha = 0.16f)),
        shadowElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Icon(
                imageVector = spec.icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = spec.tint,
            )
            Text(
                text = spec.title,
                color = palette.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // With maxLines = 1 and Text's default overflow, a long value is clipped rather than
            // ellipsized.
            Text(
                text = spec.value,
                color = palette.secondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Shows a title and a value whose text is capped at maxLines (default 2) while collapsed, and can
 * be toggled to full height when canExpand is true.
 */
@Composable
private fun CapabilitySummaryRow(
    title: String,
    value: String,
    icon: ImageVector,
    palette: AndroidSettingsPalette,
    maxLines: Int = 2,
) {
    // The blank check runs before the expand test and the accessibility description, so both of
    // those see the fallback text rather than an empty string.
    val displayValue = value.ifBlank { "未设置" }
    // remember is keyed on title and displayValue. When either changes, the state is recreated as
    // false, so a new value never inherits the previous expansion.
    var expanded by remember(title, displayValue) { mutableStateOf(false) }
    // Long or multi-line values can be tapped to expand.
    val canExpand = displayValue.length > 28 || displayValue.contains('\n')
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                contentDescription = "$title，$displayValue"
            },
        shape = RoundedCornerShape(14.dp),
        color = palette.inset,
        border = BorderStroke(1.dp, Color(0xFFFF8A2D).copy(alpha = 0.16f)),
        shadowElevation = 0.dp,
    ) {
        // clickable is applied before padding, so the tap target and ripple include the 12dp
        // inset. For example, a 29-character single-line value passes the length test, and so does
        // a short value containing a newline, but a 28-character value without a newline does not.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (canExpand) Modifier.clickable { expanded = !expanded } else Modifier)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = palette.secondary,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = title,
                    color = palette.secondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // While collapsed, the maxLines parameter caps the text and cuts it with an
                // ellipsis. When expanded, Int.MAX_VALUE lets the full text show.
                Text(
                    text = displayValue,
                    color = palette.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                    maxLines = if (expanded) Int.MAX_VALUE else maxLines,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The chevron is drawn only when tapping has an effect. Its icon and spoken
            // description both switch with expanded.
            if (canExpand) {
                Icon(
                    imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (expanded) "收起" else "展开",
                    modifier = Modifier
                        .size(16.dp)
                        .padding(top = 2.dp),
                    tint = palette.secondary,
                )
            }
        }
    }
}
