/*
 * Keeps the state of a verification-code form as an immutable value, where each handler returns a
 * new copy for the caller to store. A send result is recorded by onCodeSentSuccess or
 * onCodeSentFailure only while the typed contact still has the same key as the one the code was
 * sent to. A later edit to a different contact drops the pending challenge. tickCountdown counts
 * the resend timer down, and validateForCodeSubmit decides whether the code, codeId, contact and
 * scene allow a submit.
 */
package cn.fenroren.okichat.android

data class AndroidVerificationCodeBindingState(
    val contactInput: String = "",
    val codeInput: String = "",
    val codeId: String? = null,
    val codeSentContact: String? = null,
    val codeSentScene: String? = null,
    val codeCountdown: Int = 0,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
) {
    fun onContactChanged(nextContact: String): AndroidVerificationCodeBindingState {
        // Edits that keep the same normalized key only update the text and leave the challenge in
        // place. A different key wipes the code, the challenge fields and the messages, so an old
        // codeId can't be submitted for a new contact.
        if (normalizeVerificationContactKey(contactInput) != normalizeVerificationContactKey(nextContact)) {
            return copy(
                contactInput = nextContact,
                codeInput = "",
                codeId = null,
                codeSentContact = null,
                codeSentScene = null,
                codeCountdown = 0,
                statusMessage = null,
                errorMessage = null,
            )
        }
        return copy(contactInput = nextContact)
    }

    fun onCodeInputChanged(nextCode: String): AndroidVerificationCodeBindingState {
        // Drops non-digits and keeps at most six, so "a1b2c3d4e5f6g7" becomes "123456".
        val digitsOnly = nextCode.filter(Char::isDigit).take(6)
        return copy(codeInput = digitsOnly)
    }

    fun onCodeSentSuccess(
        sentContactNormalized: String,
        scene: String,
        codeId: String?,
        statusMessage: String,
        countdownSeconds: Int = 60,
    ): AndroidVerificationCodeBindingState {
        // A result for a contact the user has since changed is stale and is ignored.
        if (normalizeVerificationContactKey(contactInput) != normalizeVerificationContactKey(sentContactNormalized)) {
            return this
        }
        val normalizedCodeId = codeId?.trim()?.takeIf { it.isNotEmpty() }
        // A blank or missing codeId leaves nothing to submit against, so the challenge is cleared
        // and only an error remains.
        if (normalizedCodeId == null) {
            return copy(
                codeInput = "",
                codeId = null,
                codeSentContact = null,
                codeSentScene = null,
                codeCountdown = 0,
                statusMessage = null,
                errorMessage = "验证码凭证缺失，请重新获取验证码。",
            )
        }
        return copy(
            codeId = normalizedCodeId,
            codeSentContact = sentContactNormalized,
            codeSentScene = scene,
            codeCountdown = countdownSeconds.coerceAtLeast(0),
            statusMessage = statusMessage,
            errorMessage = null,
        )
    }

    fun onCodeSentFailure(
        sentContactNormalized: String,
        errorMessage: String,
    ): AndroidVerificationCodeBindingState {
        if (normalizeVerificationContactKey(contactInput) != normalizeVerificationContactKey(sentContactNormalized)) {
            return this
        }
        return copy(errorMessage = errorMessage)
    }

    fun tickCountdown(): AndroidVerificationCodeBindingState {
        // Stops at 0 and returns the same instance rather than going negative.
        return if (codeCountdown > 0) copy(codeCountdown = codeCountdown - 1) else this
    }

    /**
     * Keeps contactInput. With clearMessages false, the status and error survive while the
     * challenge is dropped.
     */
    fun clearCodeChallenge(clearMessages: Boolean = true): AndroidVerificationCodeBindingState {
        return copy(
            codeInput = "",
            codeId = null,
            codeSentContact = null,
            codeSentScene = null,
            codeCountdown = 0,
            statusMessage = if (clearMessages) null else statusMessage,
            errorMessage = if (clearMessages) null else errorMessage,
        )
    }

    fun resetForModalLifecycle(preserveContact: Boolean = true): AndroidVerificationCodeBindingState {
        return copy(
            contactInput = if (preserveContact) contactInput else "",
            codeInput = "",
            codeId = null,
            codeSentContact = null,
            codeSentScene = null,
            codeCountdown = 0,
            statusMessage = null,
            errorMessage = null,
        )
    }

    /**
     * Checks run in order and the first failure wins: code format, then codeId and sent contact,
     * then scene.
     */
    fun validateForCodeSubmit(
        expectedContactNormalized: String,
        expectedScene: String,
    ): AndroidCodeSubmitValidation {
        val normalizedCode = codeInput.trim()
        if (normalizedCode.length != 6 || !normalizedCode.all(Char::isDigit)) {
            return AndroidCodeSubmitValidation.Invalid("请输入 6 位数字验证码。")
        }
        val normalizedCodeId = codeId?.trim()?.takeIf { it.isNotEmpty() }
        // This uses plain equality, not key normalization, so expectedContactNormalized must match
        // the exact string passed to onCodeSentSuccess.
        if (normalizedCodeId == null || codeSentContact != expectedContactNormalized) {
            return AndroidCodeSubmitValidation.Invalid("当前邮箱或手机号尚未获取验证码，请重新获取验证码。")
        }
        if (codeSentScene != expectedScene) {
            return AndroidCodeSubmitValidation.Invalid("当前登录方式已切换，请重新获取验证码。")
        }
        return AndroidCodeSubmitValidation.Ready(
            code = normalizedCode,
            codeId = normalizedCodeId,
        )
    }
}

/**
 * The key a verification code is bound to: the normalized phone or email, or for input that is
 * neither, the trimmed lowercase text.
 */
internal fun normalizeVerificationContactKey(raw: String): String =
    evaluateUnifiedContact(raw).normalized.ifEmpty { raw.trim().lowercase() }
