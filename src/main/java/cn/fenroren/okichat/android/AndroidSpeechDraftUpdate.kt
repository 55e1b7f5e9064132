/*
 * Draft text from speech input, paired with a cursor offset.
 */
package cn.fenroren.okichat.android

data class AndroidSpeechDraftUpdate(
    val text: String,
    val cursorOffset: Int,
)
