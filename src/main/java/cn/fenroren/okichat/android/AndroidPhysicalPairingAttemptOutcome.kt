/*
 * Models a pairing attempt's outcome as either Success with an intent result or Failure with an
 * error.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidPhysicalPairingAttemptOutcome {
    data class Success(val result: AndroidPhysicalPairingIntentResult) : AndroidPhysicalPairingAttemptOutcome
    data class Failure(val error: AndroidPhysicalPairingError) : AndroidPhysicalPairingAttemptOutcome
}
