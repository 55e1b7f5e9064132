/*
 * Immutable energy value plus an optional last-interaction time in epoch milliseconds.
 */
package cn.fenroren.okichat.android

internal data class AndroidOkiEmotionState(
    val energy: Double = AndroidOkiEmotionContract.DEFAULT_ENERGY,
    val lastInteractionAtEpochMillis: Long? = null
)
