/*
 * Holds ready-made composable labels for the memory settings screen, which callers pass as content
 * slots. The RowScope ones suit Row-based slots such as Material3 button content; all others take
 * no receiver. Destructive labels share settingsRed, while reload uses settingsOrange.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val reloadButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "重新加载",
        color = settingsOrange,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The chip spacing comes from padding on the Text itself, since this label adds no container.
 */
internal val forgetChipText: @Composable (() -> Unit) = {
    Text(
        text = "忘记",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = settingsRed,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * No color or weight is set, so it takes whatever text style the enclosing dialog provides.
 */
internal val clearProfileWarningText: @Composable (() -> Unit) = {
    Text(
        text = "会清空这篇画像，且不会从旧记录里恢复。不影响聊天记录。"
    )
}

internal val clearButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "清空",
        color = settingsRed,
        fontWeight = FontWeight.Bold
    )
}

internal val forgetMemoryTitleText: @Composable (() -> Unit) = {
    Text(
        text = "忘记这段往事？"
    )
}

internal val confirmForgetButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "确认忘记",
        color = settingsRed,
        fontWeight = FontWeight.Bold
    )
}
