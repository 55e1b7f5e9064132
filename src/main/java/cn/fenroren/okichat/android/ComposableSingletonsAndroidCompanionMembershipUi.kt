/*
 * Keeps the fixed text of a membership screen as stored composable lambdas: two badge variants, an
 * unavailable message, a longer explanation and a dismiss label. Each lambda is built once and
 * passed into slots rather than rebuilt.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("unused", "UNUSED_ANONYMOUS_PARAMETER")
internal object ComposableSingletonsAndroidCompanionMembershipUiKt {
    /**
     * Both badge variants share the same text, colour, size and 12 sp line height, and this one
     * uses 2 dp vertical padding.
     */
    public val grantedBadge: @Composable() (() -> Unit) = {
        Text(text = "恭喜获得内测权益",
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = Color.White,
                fontSize = 9.5.sp, fontWeight = FontWeight.Bold,
                lineHeight = 12.sp)
    }

    /**
     * Only the vertical padding differs, at 1.5 dp, which gives a slightly shorter badge.
     */
    public val grantedBadgeCompact: @Composable() (() -> Unit) = {
        Text(text = "恭喜获得内测权益",
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.5.dp), color = Color.White,
                fontSize = 9.5.sp, fontWeight = FontWeight.Bold,
                lineHeight = 12.sp)
    }

    public val unavailableText: @Composable() (() -> Unit) = {
        Text(text = "\u5185\u6d4b\u7248\u672c\u6682\u65f6\u65e0\u6cd5\u4ed8\u8d39")
    }

    public val descriptionText: @Composable() (() -> Unit) = {
        Text(text = "当前处于内测阶段，应用商店连续订阅通道将在正式上线时开启（开通后默认 30 天自动续费，可在应用商店订阅中随时取消）。如你已收到内测赠卡，可直接在上方卡片点击激活。")
    }

    /**
     * The RowScope receiver lets this fit row-scoped slots such as a button's content lambda.
     */
    public val dismissLabel: @Composable() (RowScope.() -> Unit) = {
        Text(text = "知道了")
    }
}
