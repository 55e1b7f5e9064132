/*
 * Defines three RowScope composable labels for buttons: cancel and open-settings text in white,
 * and a manual-input label in ScannerBrandOrange.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "取消", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium) }

/**
 * At 14 sp it is set smaller than the 16 sp cancel label.
 */
internal val manualInputButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "手动输入", color = ScannerBrandOrange, fontSize = 14.sp, fontWeight = FontWeight.Medium) }

internal val openSystemSettingsButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "打开系统设置", color = Color.White, fontWeight = FontWeight.Bold) }
