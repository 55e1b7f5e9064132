/*
 * Draws one row of a relationship picker list: the row shows its label, and it gets a tinted
 * background and a check mark when its value matches the current relationship. Clicking the row
 * reports its value and closes the menu. RelationshipItemContent holds the shared list, current
 * value and menu state, and is called once per index from a lazy list item scope.
 * RelationshipSelectAction is the click callback each row builds and remembers.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

/**
 * Items are (value, label) pairs; relationship is the currently chosen value, and each row's value
 * is compared against it to decide which row is selected.
 */
internal class RelationshipItemContent(
    private val items: List<Pair<String, String>>,
    private val relationship: String,
    private val onRelationshipChange: (String) -> Unit,
    private val relationshipMenuOpen: MutableState<Boolean>,
    private val palette: CreationAdaptivePalette,
) {
    /**
     * Index must lie within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val (value, label) = items[index]
        // Plain string equality, so with duplicate values every matching row shows as selected.
        val selected = relationship == value
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(
                        onClick =
                            remember(onRelationshipChange, value) {
                                // Remembered per callback and value, so recompositions reuse the
                                // same action; being a data class, it also compares equal by its
                                // fields.
                                RelationshipSelectAction(
                                    onRelationshipChange = onRelationshipChange,
                                    value = value,
                                    relationshipMenuOpen = relationshipMenuOpen,
                                )
                            },
                    ).background(if (selected) Color(0x1AFF9500) else Color.Transparent)
                    .padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the label all the width the check icon leaves, which pushes the icon
            // to the row's end.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = palette.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Unselected rows draw no icon, so their label spans the full row.
            if (selected) {
                Icon(
                    Icons.Rounded.Check,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFFFF9500),
                )
            }
        }
    }
}

/**
 * Holds the shared menu flag so that picking an entry also dismisses the menu.
 */
private data class RelationshipSelectAction(
    private val onRelationshipChange: (String) -> Unit,
    private val value: String,
    private val relationshipMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Reports the choice first, then closes the menu by setting the shared flag to false.
        onRelationshipChange(value)
        relationshipMenuOpen.value = false
    }
}
