/*
 * Result of checking a code submission: Ready carries the code and its id, Invalid an error
 * message.
 */
package cn.fenroren.okichat.android

sealed interface AndroidCodeSubmitValidation {
    data class Ready(
        val code: String,
        val codeId: String
    ) : AndroidCodeSubmitValidation

    data class Invalid(
        val errorMessage: String
    ) : AndroidCodeSubmitValidation
}
