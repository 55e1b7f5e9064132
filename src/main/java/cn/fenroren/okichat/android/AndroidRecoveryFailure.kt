/*
 * Carries a recovery failure's code, the phase it hit, and message.
 */
package cn.fenroren.okichat.android

internal data class AndroidRecoveryFailure(
    val code: String,
    val phase: String,
    val message: String
)
