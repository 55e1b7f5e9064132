/*
 * Holds one plain RowScope text label for a button that allows the camera and runs.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val allowCameraAndRunButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "允许相机并运行") }
