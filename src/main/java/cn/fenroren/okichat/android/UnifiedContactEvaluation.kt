/*
 * Holds a contact check result: validity, whether it is a phone, normalized text and error.
 */
package cn.fenroren.okichat.android

data class UnifiedContactEvaluation(
    val isValid: Boolean,
    val isPhone: Boolean,
    val normalized: String,
    val errorMessage: String?
)
