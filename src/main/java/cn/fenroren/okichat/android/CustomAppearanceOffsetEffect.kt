package cn.fenroren.okichat.android

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class CustomAppearanceOffsetEffect(
    private val distance: Float,
    private val item: LazyListItemInfo?,
    private val viewportCenter: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layerScope: GraphicsLayerScope) {
        // distance 0 leaves the item as is; distance 0.5 gives scale 0.93, alpha 0.81 and ±9°
        // rotation.
        layerScope.scaleX = 1f - distance * 0.14f
        layerScope.scaleY = 1f - distance * 0.14f
        // Items left of the viewport center turn one way, items right of it the other.
        layerScope.rotationY =
            distance *
            if ((item?.offset ?: 0) < viewportCenter) 18f else -18f
        layerScope.alpha = 1f - distance * 0.38f
    }
}
