/*
 * Pairs a status-hint category with the text shown for it.
 */
package cn.fenroren.okichat.android

data class VoiceCallStatusHint(
    val kind: VoiceCallStatusHintKind,
    val text: String,
)
