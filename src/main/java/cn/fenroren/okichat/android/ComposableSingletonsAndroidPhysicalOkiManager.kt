/*
 * Holds fixed pieces of Compose UI as lambda values on one object: button captions, dialog titles,
 * field labels and placeholders, status pills and close icons. Because each value is built once,
 * callers pass the same lambda instance on every recomposition instead of allocating a new one.
 * Values typed RowScope.() -> Unit match the content slot of Material3 buttons, and the plain ()
 * -> Unit values fit slots that take ordinary content, such as titles and field labels. No value
 * holds state or takes parameters; each one draws only literals, Material icons and BrandOrange,
 * so any of them can be used any number of times in any order.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, capture-free composable content used by the physical Oki manager screens.
internal object `ComposableSingletons$AndroidPhysicalOkiManagerKt` {

    /**
     * Pill caption. softWrap false together with maxLines 1 keeps it on a single line, so a narrow
     * parent clips the text rather than making the pill taller. The padding is inside the text, so
     * whatever draws the pill's background wraps this inset.
     */
    internal val `lambda$1124187953`: @Composable () -> Unit = {
        Text(
            text = "查看 / 解绑",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
        )
    }

    /**
     * The receiver is RowScope only so the value fits a button's content slot; the body does not
     * use it. The same caption is repeated at 174, 301 and 323 as separate instances, so changing
     * one leaves the others as they are.
     */
    internal val `lambda$1370682420`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$_379233964`: @Composable RowScope.() -> Unit = {
        Text(
            text = "完成",
            color = BrandOrange,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * This Box has no size modifier, so it wraps the text. The centering only takes effect when
     * the slot it is placed in imposes a minimum size larger than the text.
     */
    internal val `lambda$1403165408`: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // This color value also appears on the removal caption at 241; keep the two the same
            // if destructive actions should look alike.
            Text(
                text = "解除绑定",
                color = Color(0xFFD93025),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    internal val `lambda$_264102269`: @Composable () -> Unit = {
        Text("外观设定不匹配提示")
    }

    internal val `lambda$1013637096`: @Composable RowScope.() -> Unit = {
        Text("慎重取消")
    }

    /**
     * Uses Bold, where most other BrandOrange captions use SemiBold, so this action stands out in
     * its dialog next to the plain cancel caption at 69.
     */
    internal val `lambda$44363434`: @Composable RowScope.() -> Unit = {
        Text(
            text = "继续绑定（支持 DIY）",
            color = BrandOrange,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Identical to the value at 178 but a separate instance. The 16.dp icon is tinted white, so it
     * relies on a darker background supplied by the caller to be visible.
     */
    internal val `lambda$_1822653570`: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "关闭",
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
        }
    }

    internal val `lambda$263996705`: @Composable () -> Unit = {
        Text("或粘贴二维码串码")
    }

    /**
     * The muted literal reads as a hint of the expected input form. Nothing here parses or checks
     * what the user types.
     */
    internal val `lambda$_1389940800`: @Composable () -> Unit = {
        Text(
            text = "OKI:DEVICE:...",
            color = Color(0xFF77726C),
        )
    }

    internal val `lambda$517988955`: @Composable RowScope.() -> Unit = {
        Text(
            text = "相机扫码",
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * This color is shared with the secondary text links at 136 and 152, which marks them as
     * lower-priority actions than the white or orange captions.
     */
    internal val `lambda$_893087635`: @Composable RowScope.() -> Unit = {
        Text(
            text = "已连上热点？点击扫描附近 Wi-Fi",
            color = Color(0xFFA09890),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    internal val `lambda$1719260682`: @Composable () -> Unit = {
        Text("Wi-Fi 名称 (SSID)")
    }

    internal val `lambda$338857565`: @Composable () -> Unit = {
        Text("Wi-Fi 密码")
    }

    /**
     * White text on its own assumes a filled button background from the caller; on a light surface
     * it would not be readable.
     */
    internal val `lambda$135287648`: @Composable RowScope.() -> Unit = {
        Text(
            text = "下发配网凭据并绑定",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$287356068`: @Composable RowScope.() -> Unit = {
        Text(
            text = "实体已连上 Wi-Fi？跳过配网直接绑定",
            color = Color(0xFFA09890),
            fontSize = 12.sp,
        )
    }

    internal val `lambda$619155152`: @Composable RowScope.() -> Unit = {
        Text(
            text = "重新扫码",
            color = BrandOrange,
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val `lambda$_1302970567`: @Composable RowScope.() -> Unit = {
        Text(
            text = "修改 Wi-Fi",
            color = Color(0xFFA09890),
        )
    }

    internal val `lambda$_81844483`: @Composable RowScope.() -> Unit = {
        Text(
            text = "重试",
            color = Color.White,
        )
    }

    internal val `lambda$1941719326`: @Composable RowScope.() -> Unit = {
        Text(
            text = "完成并返回",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$1158468110`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$1359527053`: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "关闭",
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
        }
    }

    /**
     * A smaller 12.sp size than the other white button captions, which suggests a compact button;
     * nothing here sets the button's size.
     */
    internal val `lambda$1844810210`: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存唤醒词",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$1837002092`: @Composable RowScope.() -> Unit = {
        Text(
            text = "解除与当前实体绑定",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The Row adds its own padding, so the badge's background and shape, applied by the caller,
     * surround this inset. spacedBy puts 4.dp only between the icon and the text, not at the ends.
     */
    internal val `lambda$_157472419`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null because the adjacent text already states the status, so
            // accessibility services read only the text.
            Icon(
                imageVector = Icons.Filled.Link,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = Color(0xFF34C759),
            )
            Text(
                text = "实体已绑定",
                color = Color(0xFF34C759),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
            )
        }
    }

    /**
     * Uses the same color as the bound badge at 206, and the same single-line settings as the pill
     * at 30, in a smaller size.
     */
    internal val `lambda$1905376391`: @Composable () -> Unit = {
        Text(
            text = "已联网",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color(0xFF34C759),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
        )
    }

    internal val `lambda$_1208722350`: @Composable RowScope.() -> Unit = {
        Text(
            text = "移除",
            color = Color(0xFFD93025),
            fontSize = 12.sp,
        )
    }

    /**
     * fillMaxSize makes the Row take all the space the caller allows. Arrangement.Center then
     * centers the icon, spacer and text as a group, so the caller's size decides where the group
     * sits.
     */
    internal val `lambda$248814335`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.AddCircle,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = BrandOrange,
            )
            // A fixed 6.dp gap; the badge at 206 gets its gap from spacedBy instead.
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "预置随身热点 / 添加备用 Wi-Fi",
                color = BrandOrange,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    internal val `lambda$_189644567`: @Composable () -> Unit = {
        Text(
            text = "添加备用 Wi-Fi",
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$749366645`: @Composable RowScope.() -> Unit = {
        Text(
            text = "快捷预置：填入手机个人热点（iPhone）",
            color = BrandOrange,
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val `lambda$1663980984`: @Composable () -> Unit = {
        Text("Wi-Fi 名称（SSID）")
    }

    /**
     * The 8–64 range is only shown in the label text. No length check happens in this lambda, so
     * any limit must be enforced where the field's value is handled.
     */
    internal val `lambda$_1350565187`: @Composable () -> Unit = {
        Text("Wi-Fi 密码（8–64 位）")
    }

    internal val `lambda$_1321547395`: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存并下发",
            color = Color.White,
        )
    }

    internal val `lambda$_1503989106`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$1009236976`: @Composable () -> Unit = {
        Text(
            text = "设置位置名称",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Example text for the location-name field; it is displayed only and never used as a default
     * value.
     */
    internal val `lambda$_1431989825`: @Composable () -> Unit = {
        Text("例如：家里 · 客厅")
    }

    internal val `lambda$54030468`: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存",
            color = Color.White,
        )
    }

    /**
     * The last of four identical cancel captions; they are not shared, so a change to the wording
     * has to be made in each one.
     */
    internal val `lambda$_1498744683`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
