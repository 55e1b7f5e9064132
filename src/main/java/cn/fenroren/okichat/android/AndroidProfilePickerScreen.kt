package cn.fenroren.okichat.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// This part holds the picker's orange accent and its primary and secondary colours, which follow the dark or light account appearance.
private val ProfilePickerOrange = Color(0xFFFF832D)
/**
 * Readable only during composition; each read checks LocalAndroidAccountIsDark, so the colour
 * follows appearance changes without caching.
 */
private val ProfilePickerPrimary: Color
    @Composable get() = if (LocalAndroidAccountIsDark.current) Color(0xFFF8F5F2) else Color(0xFF171717)
private val ProfilePickerSecondary: Color
    @Composable get() = if (LocalAndroidAccountIsDark.current) Color(0xFF9D9896) else Color(0xFF716C68)
