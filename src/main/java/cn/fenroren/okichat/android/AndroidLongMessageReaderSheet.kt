/*
 * Renders a full-screen reader for one message's text. The text is split into paragraphs once per
 * text value and shown in a selectable lazy list. Above it sits a header with a copy button, the
 * sender name with a character count, and a close button. Colours follow a dark flag read from the
 * composition. The composable never hides itself: the close button, the dialog's dismiss request
 * and the back handler all call onDismiss, and the caller decides whether the reader stays on
 * screen.
 */
package cn.fenroren.okichat.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 长消息全文阅读层，以铺满屏幕的 Dialog 窗口展示，顶部提供复制与关闭操作。
 */
@Composable
internal fun AndroidLongMessageReaderSheet(senderName: String, text: String, onDismiss: () -> Unit) {
    val isDark = LocalAndroidAccountIsDark.current
    val clipboard = LocalClipboardManager.current
    // Keyed on text, so opening the reader for a different message resets the label to its
    // uncopied state. Nothing else sets it back to false once a copy has happened.
    var copied by remember(text) { mutableStateOf(false) }
    // The split is remembered per text, so recompositions such as the copied flag flipping do not
    // re-split a long message.
    val paragraphs = remember(text) { AndroidChatLongSessionPolicy.splitReaderParagraphs(text) }

    val pageBackground = if (isDark) Color(0xFF141416) else Color(0xFFFBF9F5)
    val rowFill = if (isDark) Color(0xFF1F1F23) else Color(0xFFFFFFFF)
    val ink = if (isDark) Color(0xFFF5F5F7) else Color(0xFF171412)
    val inkMute = if (isDark) Color(0xFF9C9894) else Color(0xFF6E6B70)
    val stroke = if (isDark) Color(0xFF323236) else Color(0xFFE7E2DA)
    val accent = Color(0xFFFF9500)

    // usePlatformDefaultWidth = false lets the window span the full width. decorFitsSystemWindows
    // = false lets content draw under the system bars, which is why the column below adds status
    // and navigation bar padding itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // A back press also closes the reader through the same onDismiss callback.
        BackHandler(onBack = onDismiss)
        Column(
            Modifier
                .fillMaxSize()
                .background(pageBackground)
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            // —— 顶端操作区：复制 + 标题 + 关闭。
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Surface(
                    modifier = Modifier.clickable(role = Role.Button) {
                        // Copies the whole original text in one piece, not the split paragraphs.
                        clipboard.setText(AnnotatedString(text))
                        copied = true
                    },
                    shape = CircleShape,
                    color = rowFill,
                    border = BorderStroke(0.75.dp, stroke)
                ) {
                    // The label switches to the accent colour after a copy and keeps it until the
                    // text changes.
                    Text(
                        if (copied) "已复制" else "复制全文",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                        color = if (copied) accent else ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // weight(1f) gives the title column the width left over after both buttons. A long
                // sender name is therefore ellipsized instead of pushing the close button off the
                // row.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        senderName,
                        color = ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // String.length counts UTF-16 code units, so a character outside the BMP, such
                    // as an emoji, adds 2 to this count.
                    Text("全文 · 共 ${text.length} 字", color = inkMute, fontSize = 12.sp, maxLines = 1)
                }
                Surface(
                    modifier = Modifier.clickable(role = Role.Button, onClick = onDismiss),
                    shape = CircleShape,
                    color = accent.copy(alpha = 0.14f),
                    border = BorderStroke(0.75.dp, accent.copy(alpha = 0.34f))
                ) {
                    Text(
                        "关闭",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                        color = accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // This is a hairline divider drawn with the same width and colour as the button
            // borders.
            Box(Modifier.fillMaxWidth().height(0.75.dp).background(stroke))
            // —— 正文：可长按选择；空白段落只占一小段间距。
            SelectionContainer {
                // The list lives inside the SelectionContainer, so a long-press selection can
                // cover the paragraphs that are currently composed.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Items are keyed by position, which stays stable because the list only
                    // changes along with text. A blank paragraph between two text paragraphs turns
                    // the usual 10dp gap into 10 + 4 + 10 = 24dp.
                    itemsIndexed(paragraphs, key = { index, _ -> index }) { _, paragraph ->
                        if (paragraph.isBlank()) Spacer(Modifier.height(4.dp))
                        else Text(paragraph, color = ink, fontSize = 16.sp, lineHeight = 25.sp, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}
