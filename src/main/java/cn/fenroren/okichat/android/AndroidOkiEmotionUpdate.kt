/*
 * Pairs a resulting state with whether its write was verified.
 */
package cn.fenroren.okichat.android

internal data class AndroidOkiEmotionUpdate(
    val state: AndroidOkiEmotionState,
    val persisted: Boolean
)
