package cn.fenroren.okichat.android

/**
 * Result of asking the server to activate a restore; Failure carries only a string code.
 */
sealed interface AndroidRestoreActivationOutcome {
    data object Accepted : AndroidRestoreActivationOutcome
    data class Failure(val code: String) : AndroidRestoreActivationOutcome
}
