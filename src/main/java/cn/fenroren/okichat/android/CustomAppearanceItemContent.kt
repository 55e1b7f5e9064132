/*
 * Draws one role card in a lazy list, scaling, tilting and fading it by how far its center sits
 * from the viewport center. It reads the shared listState layout info on every composition, and
 * tapping a card animates the list so that card scrolls into place. The selected role, matched by
 * roleId against the draft, gets an orange border.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * One instance serves every index of items; the caller invokes it with the item scope and index.
 */
class CustomAppearanceItemContent(
    private val items: List<AndroidCreationRoleProfile>,
    private val listState: LazyListState,
    private val draft: AndroidCreationReviewDraft,
    private val cardWidth: Dp,
    private val cardHeight: Dp,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val role = items[i]
        val info = listState.layoutInfo
        // The viewport midpoint uses the same coordinates as the item offsets, so the two can be
        // compared directly.
        val center = (info.viewportStartOffset + info.viewportEndOffset) / 2f
        // This is null when the item is not currently laid out.
        val visible = info.visibleItemsInfo.firstOrNull { it.index == i }
        // Distance of the card's center from the viewport center, in card sizes, clamped to 0..1
        val dist = visible?.let {
            val ic = it.offset + it.size / 2f
            (abs(ic - center) / it.size.coerceAtLeast(1)).coerceIn(0f, 1f)
        } ?: 1f
        // Selection comes only from the draft's roleId, not from scroll position.
        val selected = role.role.roleId == draft.roleId
        // Keyed remembers rebuild the lambdas only when position or index inputs change.
        val graphicsBlock = remember(dist, visible, center) { cardGraphicsBlock(dist, visible, center) }
        val onClick = remember(scope, listState, i) { scrollToItemAction(scope, listState, i) }
        Surface(
            modifier = Modifier.width(cardWidth).height(cardHeight).graphicsLayer(graphicsBlock).clickable(onClick = onClick),
            shape = RoundedCornerShape(28.dp),
            color = Color(0xFF171719),
            shadowElevation = if (selected) 7.dp else 12.dp,
            border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) Color(0xFFFF8A2B).copy(alpha = 0.92f) else Color.White.copy(alpha = 0.16f))
        ) { roleCardContent(role) }
    }
}

/**
 * Scale follows distance bands: below 0.18 it is 1.08; at 0.28 it is 1.08 - 0.10/0.20*0.20 = 0.98;
 * at 0.38 it drops to 0.88; at 0.68 it is 0.78, which then holds beyond that. Each boundary meets
 * the next band, so the size changes without jumps.
 */
private fun cardGraphicsBlock(dist: Float, visible: androidx.compose.foundation.lazy.LazyListItemInfo?, center: Float): GraphicsLayerScope.() -> Unit = {
    val layoutScale = when {
        visible == null -> 0.88f
        dist < 0.18f -> 1.08f
        dist < 0.38f -> (1.08f - (dist - 0.18f) / 0.20f * 0.20f)
        dist < 0.68f -> (0.88f - (dist - 0.38f) / 0.30f * 0.10f)
        else -> 0.78f
    }
    scaleX = layoutScale; scaleY = layoutScale
    rotationZ = (((visible?.offset?.plus(visible.size / 2f)) ?: center) - center) / 140f * 8f
    alpha = (1f - (dist - 0.46f) * 0.95f).coerceIn(0.18f, 1f)
}

/**
 * The scroll runs in the given scope, so the click handler returns immediately.
 */
private fun scrollToItemAction(scope: CoroutineScope, listState: LazyListState, i: Int): () -> Unit = {
    scope.launch { listState.animateScrollToItem(i) }
}
