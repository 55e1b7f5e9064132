/*
 * Supplies the colours and one shared text style for the recovery screens. androidRecoveryPalette
 * reads the account's dark flag from the composition and returns one of two fixed palettes, and
 * androidRecoveryTextButtonTitle draws a label in the palette's secondary text colour. Callers
 * fetch the palette once and pass it down, so labels follow the same scheme as the backgrounds and
 * surfaces.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal data class AndroidRecoveryPalette(
    val isDark: Boolean,
    val background: Brush,
    val primaryText: Color,
    val secondaryText: Color,
    val secondarySurface: Color,
    val backSurface: Color,
    val backBorder: Color
)

/**
 * The recovery screens' colours: warm paper in the light scheme, near black in the dark one, as
 * the account appearance says.
 */
@Composable
internal fun androidRecoveryPalette(): AndroidRecoveryPalette {
    /**
     * Reading the composition local makes callers recompose with the other palette whenever the
     * account's dark flag changes.
     */
    val isDark = LocalAndroidAccountIsDark.current
    return if (isDark) {
        AndroidRecoveryPalette(
            isDark = true,
            background = Brush.verticalGradient(listOf(Color(0xFF17141B), Color(0xFF0E0C0A))),
            primaryText = Color(0xFFF8F5F2),
            secondaryText = Color(0xFF9D9896),
            secondarySurface = Color(0xFF2A2522),
            backSurface = Color(0xFF262629),
            backBorder = Color.White.copy(alpha = 0.12f),
        )
    } else {
        AndroidRecoveryPalette(
            isDark = false,
            background = Brush.verticalGradient(listOf(Color(0xFFFFF8EF), Color(0xFFFAF5EE))),
            primaryText = Color(0xFF171717),
            secondaryText = Color(0xFF716C68),
            secondarySurface = Color(0xFFF3E7DA),
            backSurface = Color.White,
            backBorder = Color.Black.copy(alpha = 0.08f),
        )
    }
}

/** A text button's label on the recovery screens. */
@Composable
internal fun RowScope.androidRecoveryTextButtonTitle(
    title: String,
    palette: AndroidRecoveryPalette,
) {
    // Size and weight are fixed at 15sp semibold; only the colour comes from the palette.
    Text(
        title,
        color = palette.secondaryText,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
