/*
 * Holds two fixed button labels built as RowScope composable lambdas: a plain back label and a
 * bold save label.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val backButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "返回") }

internal val saveButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "保存", fontWeight = FontWeight.Bold) }
