// Stand-in for the Android side of Compose UI's dialogs (Compose desktop lacks it): the
// DialogProperties parameters that only Android has, and DialogWindowProvider.
package androidx.compose.ui.window

import android.view.Window

interface DialogWindowProvider {
    val window: Window
}

fun DialogProperties(
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    usePlatformDefaultWidth: Boolean = true,
    decorFitsSystemWindows: Boolean = true,
): DialogProperties = DialogProperties(
    dismissOnBackPress = dismissOnBackPress,
    dismissOnClickOutside = dismissOnClickOutside,
    usePlatformDefaultWidth = usePlatformDefaultWidth,
    usePlatformInsets = decorFitsSystemWindows,
)
