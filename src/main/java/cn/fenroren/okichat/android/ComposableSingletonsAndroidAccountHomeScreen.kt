/*
 * Holds fixed Compose content for the account home screen as top-level lambda values, so each one
 * is created once and the same instance can be handed to any slot that wants it. There are three
 * kinds of value: plain `() -> Unit` values for dialog titles and messages, `RowScope` labels for
 * action buttons, and two small layouts, an avatar-update badge and a settings entry row. None of
 * them holds state or reads arguments. Each draws the same fixed text, icons and colours whenever
 * a caller invokes it during composition.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The `RowScope` receiver lets this label fill a row-scoped content slot, such as Material 3
 * button content. The title and message values below use a plain `() -> Unit` and fit slots with
 * no receiver.
 */
@Suppress("ktlint:standard:function-naming")
internal val teenModeDismissLabel: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

@Suppress("ktlint:standard:function-naming")
internal val teenModeTitle: @Composable () -> Unit = {
    Text("青少年模式守护中")
}

@Suppress("ktlint:standard:function-naming")
internal val micPermissionTitle: @Composable () -> Unit = {
    Text("需要开启麦克风权限")
}

@Suppress("ktlint:standard:function-naming")
internal val micPermissionMessage: @Composable () -> Unit = {
    Text("麦克风权限已在系统设置中关闭，无法进行 3D 实时语音通话。请前往系统「设置 → 权限管理」开启麦克风权限后再试。")
}

@Suppress("ktlint:standard:function-naming")
internal val micPermissionSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("前往设置")
}

@Suppress("ktlint:standard:function-naming")
internal val micPermissionLaterLabel: @Composable RowScope.() -> Unit = {
    Text("稍后再说")
}

@Suppress("ktlint:standard:function-naming")
internal val newDeviceLoginTitle: @Composable () -> Unit = {
    Text("检测到帐号在新设备登录")
}

@Suppress("ktlint:standard:function-naming")
internal val newDeviceConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("是")
}

/**
 * `Color(0xFFFF474F)` is a packed ARGB value with alpha FF, so it is fully opaque. Only the deny
 * label of the confirm/deny pair gets its own colour, which sets it apart from the plain confirm
 * label.
 */
@Suppress("ktlint:standard:function-naming")
internal val newDeviceDenyLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "否",
        color = Color(0xFFFF474F)
    )
}

@Suppress("ktlint:standard:function-naming")
internal val uploadConsentTitle: @Composable () -> Unit = {
    Text("是否同意上传本机角色资料")
}

@Suppress("ktlint:standard:function-naming")
internal val uploadConsentMessage: @Composable () -> Unit = {
    Text("将上传本机全部角色资料信息到服务器，不包含图片、文本等多媒体。新设备确认后才能恢复。")
}

@Suppress("ktlint:standard:function-naming")
internal val uploadConsentConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("同意上传")
}

@Suppress("ktlint:standard:function-naming")
internal val uploadConsentCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

@Suppress("ktlint:standard:function-naming")
internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
    Text("重试")
}

@Suppress("ktlint:standard:function-naming")
internal val uploadResultCloseLabel: @Composable RowScope.() -> Unit = {
    Text("关闭")
}

@Suppress("ktlint:standard:function-naming")
internal val reuploadButtonLabel: @Composable RowScope.() -> Unit = {
    Text("重新上传")
}

/**
 * The padding sits inside the row. `spacedBy(7.dp)` puts a 7dp gap between the icon and the text,
 * and `CenterVertically` lines up the 17dp icon with the 13sp text.
 */
@Suppress("ktlint:standard:function-naming")
internal val avatarUpdateBadge: @Composable () -> Unit = {
    Row(
        Modifier.padding(
            horizontal = 14.dp,
            vertical = 9.dp
        ),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null `contentDescription` makes accessibility services skip the icon. The text next to
        // it carries the meaning.
        Icon(
            imageVector = Icons.Filled.DownloadForOffline,
            contentDescription = null,
            Modifier.width(17.dp).height(17.dp)
        )
        Text(
            "形象可更新",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * `0xFFFF832D` is the same accent used by the three bold action labels below, so the icon and
 * those actions match. Changing the accent means editing every one of them.
 */
@Suppress("ktlint:standard:function-naming")
internal val avatarUpdateIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.DownloadForOffline,
        contentDescription = null,
        tint = Color(0xFFFF832D)
    )
}

@Suppress("ktlint:standard:function-naming")
internal val avatarUpdateTitle: @Composable () -> Unit = {
    Text(
        "3D 形象更新",
        fontWeight = FontWeight.Black
    )
}

@Suppress("ktlint:standard:function-naming")
internal val avatarUpdateNowLabel: @Composable RowScope.() -> Unit = {
    Text(
        "立即更新",
        color = Color(0xFFFF832D),
        fontWeight = FontWeight.Bold
    )
}

@Suppress("ktlint:standard:function-naming")
internal val avatarRecheckLabel: @Composable RowScope.() -> Unit = {
    Text(
        "重新检查",
        color = Color(0xFFFF832D),
        fontWeight = FontWeight.Bold
    )
}

@Suppress("ktlint:standard:function-naming")
internal val avatarUpdateOkLabel: @Composable RowScope.() -> Unit = {
    Text(
        "好的",
        color = Color(0xFFFF832D),
        fontWeight = FontWeight.Bold
    )
}

@Suppress("ktlint:standard:function-naming")
internal val avatarUpdateLaterLabel: @Composable RowScope.() -> Unit = {
    Text("稍后更新")
}

@Suppress("ktlint:standard:function-naming")
internal val avatarUpdateCloseLabel: @Composable RowScope.() -> Unit = {
    Text("关闭")
}

/**
 * The row has a fixed height of 83dp and 18dp of horizontal padding. It is laid out left to right
 * as: leading 24dp icon, 13dp spacer, text column, trailing 20dp chevron.
 */
@Suppress("ktlint:standard:function-naming")
internal val settingsEntryRow: @Composable () -> Unit = {
    Row(
        Modifier
            .fillMaxWidth()
            .height(83.dp)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AndroidOkiVectorIcon(
            kind = AndroidOkiHomeIcon.SETTINGS,
            tint = Color.White,
            modifier = Modifier.width(24.dp).height(24.dp)
        )
        Spacer(Modifier.width(13.dp))
        // `weight(1f)` gives the column all the width left after the icon, spacer and chevron,
        // which pins the chevron to the right edge. Without it, the chevron would sit right after
        // the text.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "设置",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = "aolinu 体验版 " + " v1.0 (build 1)",
                color = Color(0xFFAAA39D),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // The trailing chevron is 20dp, slightly smaller than the 24dp leading icon, and uses the
        // same white tint.
        AndroidOkiVectorIcon(
            kind = AndroidOkiHomeIcon.CHEVRON,
            tint = Color.White,
            modifier = Modifier.width(20.dp).height(20.dp)
        )
    }
}
