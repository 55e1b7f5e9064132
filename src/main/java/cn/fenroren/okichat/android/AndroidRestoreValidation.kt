/*
 * Holds a validation result: either a validated restore or an invalid string code.
 */
package cn.fenroren.okichat.android

sealed interface AndroidRestoreValidation {
    data class Valid(val value: AndroidValidatedRestore) : AndroidRestoreValidation

    data class Invalid(val code: String) : AndroidRestoreValidation
}
