package cn.fenroren.okichat.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The plain paper behind home-style screens: warm white, or near black in the dark scheme. It
 * fills the box it is placed in, under the content drawn after it.
 */
@Composable
fun AndroidOkiPaperBackdrop() {
    Box(
        Modifier
            .fillMaxSize()
            .background(if (LocalAndroidAccountIsDark.current) Color(0xFF0E0C0A) else Color(0xFFFAF5EE))
    )
}
