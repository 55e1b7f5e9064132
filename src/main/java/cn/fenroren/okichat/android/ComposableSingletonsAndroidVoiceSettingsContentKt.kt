/*
 * Defines three composable texts about replacing a cloned voice: a white confirm label, a red
 * continue-replace label and a bold question title. They take no receiver, so they fit slots that
 * do not provide RowScope.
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

/**
 * The padding is on the text itself, so the label carries its own inset of 16 dp on each side and
 * 9 dp above and below.
 */
internal val confirmButtonLabel: @Composable () -> Unit = { Text(text = "确认", modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }

internal val continueReplaceButtonLabel: @Composable () -> Unit = { Text(text = "继续替换", modifier = Modifier.padding(12.dp), color = settingsRed, fontWeight = FontWeight.Bold) }

internal val replaceClonedVoiceTitle: @Composable () -> Unit = { Text(text = "替换现有克隆音色？", fontWeight = FontWeight.Bold) }
