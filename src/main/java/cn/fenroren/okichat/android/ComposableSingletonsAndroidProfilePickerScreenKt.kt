/*
 * Holds one RowScope composable label for a new-character button, in bold 15 sp text, created once
 * as a top-level value.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val newCharacterButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "新建角色", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
