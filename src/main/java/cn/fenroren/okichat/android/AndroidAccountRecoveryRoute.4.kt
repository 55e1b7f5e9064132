package cn.fenroren.okichat.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the height is fixed; width comes from the caller's modifier or the "<" glyph, and
 * CircleShape fully rounds the ends into a pill.
 */
@Composable
private fun RecoveryBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = androidRecoveryPalette()
    // Passing onClick makes the Surface itself clickable, so no separate clickable modifier is
    // needed.
    Surface(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = CircleShape,
        color = palette.backSurface,
        contentColor = palette.primaryText,
        border = BorderStroke(1.dp, palette.backBorder),
    ) { Text("<") }
}

// Label of the logout text button in the recovery status screen.
@Composable
private fun RowScope.recoveryStatusLogoutText(
    palette: AndroidRecoveryPalette,
) {
    // The RowScope receiver is unused here; it only limits calls to Row content.
    Text(
        "退出登录",
        color = palette.secondaryText,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
