/*
 * Handles pointer input for the image gallery by running detectTapGestures, which suspends and
 * keeps listening while the pointer-input scope lives. The long press only ever sets actionSheet
 * to true, and nothing here resets it.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Tap closes the gallery, long press opens the action sheet.
internal class AndroidImageGalleryTapHandler(
    private val actionSheet: MutableState<Boolean>,
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { onClose() },
            onLongPress = { actionSheet.value = true },
        )
    }
}
