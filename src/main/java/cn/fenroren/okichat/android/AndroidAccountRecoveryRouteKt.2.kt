package cn.fenroren.okichat.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Title, message, footer and the back button are always shown; evidence, spinner and retry appear
 * only when passed in.
 */
@Composable
private fun RecoveryStatusScreen(
    title: String,
    message: String,
    footer: String = "资料完整后才会进入主页",
    evidence: String? = null,
    progress: Boolean = false,
    onRetry: (() -> Unit)? = null,
    onReturnToLogin: () -> Unit,
) {
    // Short screens get a tighter layout.
    val compact = LocalConfiguration.current.screenHeightDp < 700
    val palette = androidRecoveryPalette()
    Box(Modifier.fillMaxSize().background(palette.background)) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The two equal-weight spacers split the leftover height evenly, so the content block
            // stays vertically centred at any screen size.
            Spacer(Modifier.weight(1f))
            // Width is capped at 640dp; on a 360dp-wide phone the 20dp side padding leaves 320dp,
            // so the cap only applies on wide screens.
            Column(
                modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(if (compact) 18.dp else 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(if (compact) 96.dp else 116.dp).background(palette.secondarySurface, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ArrowCircleDown,
                        contentDescription = null,
                        modifier = Modifier.size(if (compact) 48.dp else 54.dp),
                        tint = Color(0xFFFF9500),
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(title, color = palette.primaryText, fontSize = if (compact) 25.sp else 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(message, color = palette.secondaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                }
                if (evidence != null) {
                    Text(
                        evidence,
                        color = palette.secondaryText.copy(alpha = 0.82f),
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                    )
                }
                // Uses the same orange as the icon and retry button.
                if (progress) CircularProgressIndicator(Modifier.size(22.dp), color = Color(0xFFFF9500), strokeWidth = 2.4.dp)
                // The retry button appears only when a callback is supplied, independent of
                // progress.
                if (onRetry != null) {
                    Button(
                        onClick = onRetry,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9500), contentColor = Color.White),
                    ) { Text("刷新重试") }
                }
                // While progress is shown this button is hidden; the corner back button below
                // still calls onReturnToLogin, so there is always a way out.
                if (!progress) TextButton(onReturnToLogin) { androidRecoveryTextButtonTitle("返回登录", palette) }
                Text(
                    footer,
                    color = palette.secondaryText.copy(alpha = 0.90f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.weight(1f))
        }
        // This is drawn after the Column so it sits on top of it in the Box, pinned top-left below
        // the status bar.
        RecoveryBackButton(
            onClick = onReturnToLogin,
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(start = 16.dp, top = 8.dp),
        )
    }
}
