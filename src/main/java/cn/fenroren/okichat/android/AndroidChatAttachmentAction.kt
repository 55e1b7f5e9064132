/*
 * Lists the fixed attachment choices, each pairing a display title with a Material icon and an
 * ARGB tint color.
 */
package cn.fenroren.okichat.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

enum class AndroidChatAttachmentAction(
    val title: String,
    val icon: ImageVector,
    val tint: Color,
) {
    /**
     * entries and values() return these in declaration order, so reordering them changes any list
     * built by walking the enum.
     */
    CAMERA("拍照", Icons.Filled.CameraAlt, Color(0xFFFF9500)),
    PHOTO("发图", Icons.Filled.PhotoLibrary, Color(0xFFFF2D78)),
    FILE("文件", Icons.Filled.Description, Color(0xFF0A84FF)),
    NOTEBOOK("记一条", Icons.Filled.EditNote, Color(0xFF34C759)),
}
