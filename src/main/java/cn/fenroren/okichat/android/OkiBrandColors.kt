package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Color

/**
 * The brand accents shared by several screens; the warm orange is the one the home labels use.
 */
internal val BrandOrange = Color(0xFFFF832D)

internal val ExperienceBrandOrange = BrandOrange

internal val ExperienceRed = Color(0xFFFF3B30)

internal val settingsOrange = BrandOrange

internal val settingsRed = ExperienceRed
