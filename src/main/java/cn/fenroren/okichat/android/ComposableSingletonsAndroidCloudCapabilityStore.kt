/*
 * Stores one composable, built once and shared by every caller, that renders a small bold orange
 * label.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("unused", "UNUSED_ANONYMOUS_PARAMETER")
internal object ComposableSingletonsAndroidCloudCapabilityStoreKt {
    /**
     * The padding sits on the Text itself, so any container drawn around it leaves a 7 dp
     * horizontal and 2 dp vertical inset around the characters.
     */
    public val cloudCapabilityTitle: @Composable() (() -> Unit) = {
        Text(text = "实体 + App 双端同步",
                modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                color = Color(0xFFFF9500), fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
