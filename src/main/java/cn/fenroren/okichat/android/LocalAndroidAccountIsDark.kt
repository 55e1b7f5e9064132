package cn.fenroren.okichat.android

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Whether the account screens draw in their dark scheme. OKichatProductApp provides it from
 * the saved appearance mode; outside the app root it is light.
 */
val LocalAndroidAccountIsDark = staticCompositionLocalOf { false }

/**
 * The app-wide appearance mode saved by the settings screen. Nothing saved, or an unreadable
 * entry, counts as LIGHT, like AndroidAppearanceMode.fromRawValue.
 */
internal fun loadAndroidAppAppearanceMode(context: Context): AndroidAppearanceMode =
    AndroidAppAppearanceStore(
        AndroidEncryptedFileStore(
            context.applicationContext,
            "cn.fenroren.okichat.android.client-settings.aes-v1",
            "okichat_client_settings_v1",
        ),
    ).load() ?: AndroidAppearanceMode.LIGHT

/**
 * SYSTEM follows the night mode of the current configuration.
 */
@Composable
internal fun androidAccountIsDark(mode: AndroidAppearanceMode): Boolean = when (mode) {
    AndroidAppearanceMode.LIGHT -> false
    AndroidAppearanceMode.DARK -> true
    AndroidAppearanceMode.SYSTEM ->
        (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
}
