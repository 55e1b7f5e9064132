/*
 * Holds fixed pieces of composable content, each created once at top level so that every caller
 * reuses the same lambda instead of building a new one. The lambdas with a RowScope receiver fit
 * row-based content slots, such as button content. The plain ones fit title, text or icon slots.
 * Together they supply the wording for a microphone-permission prompt and an unsaved-changes
 * prompt, plus several white icons and a styled label.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This label and lambda-2 are the two actions of the microphone prompt: open the system settings,
 * or switch to manual input.
 */
internal val `lambda-1`: @Composable RowScope.() -> Unit = { Text("去系统设置") }

internal val `lambda-2`: @Composable RowScope.() -> Unit = { Text("改用手动输入") }

/**
 * Title and body of that prompt; the body says press-and-hold speech works once microphone access
 * is granted, and manual input remains an option.
 */
internal val `lambda-3`: @Composable () -> Unit = { Text("需要麦克风权限") }

internal val `lambda-4`: @Composable () -> Unit = { Text("开启麦克风权限后可以直接按住说话，你也可以先改用手动输入。") }

/**
 * Four white icons that differ only in glyph and size (20, 21, 18 and 20 dp); a null
 * contentDescription leaves them unlabeled for accessibility services.
 */
internal val `lambda-5`: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.Keyboard, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White) }

internal val `lambda-6`: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(21.dp), tint = Color.White) }

internal val `lambda-7`: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White) }

internal val `lambda-8`: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White) }

/**
 * Title and body of the discard prompt: unsaved edits to the role settings revert to what they
 * were when the screen opened.
 */
internal val `lambda-9`: @Composable () -> Unit = { Text("放弃未保存的修改？") }

internal val `lambda-10`: @Composable () -> Unit = { Text("你对角色设定的修改还没有保存，离开后会恢复到打开时的设定。") }

/**
 * Its two actions: discard and leave, or keep editing.
 */
internal val `lambda-11`: @Composable RowScope.() -> Unit = { Text("放弃并离开") }

internal val `lambda-12`: @Composable RowScope.() -> Unit = { Text("继续编辑") }

/**
 * Bold 13 sp label reading "one-tap complete". The padding sits on the Text itself, so it sets the
 * spacing inside whatever container holds the label.
 */
internal val `lambda-13`: @Composable () -> Unit = { Text(text = "一键补全", modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp), color = Color(4294933032), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
