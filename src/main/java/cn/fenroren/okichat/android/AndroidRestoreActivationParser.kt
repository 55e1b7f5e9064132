package cn.fenroren.okichat.android

import org.json.JSONObject

object AndroidRestoreActivationParser {
    /**
     * Accepted only for a 2xx envelope whose payload names this intent as activated (and the
     * expected vault, when one is given). A failure code from the error body is preferred;
     * otherwise the status is appended, e.g. RESTORE_ACTIVATION_HTTP_503.
     */
    fun parse(
        statusCode: Int,
        body: String,
        restoreIntentId: String,
        expectedRestoreVaultId: String?,
    ): AndroidRestoreActivationOutcome {
        if (statusCode !in 200..299) {
            return AndroidRestoreActivationOutcome.Failure(
                extractProtocolFailureCode(body) ?: "RESTORE_ACTIVATION_HTTP_$statusCode"
            )
        }
        val payload = runCatching { JSONObject(body).getJSONObject("payload") }.getOrNull()
            ?: return AndroidRestoreActivationOutcome.Failure("RESTORE_ACTIVATION_RESPONSE_INVALID")
        if (payload.optionalString("restoreIntentId") != restoreIntentId ||
            (expectedRestoreVaultId != null && payload.optionalString("restoreVaultId") != expectedRestoreVaultId)
        ) {
            return AndroidRestoreActivationOutcome.Failure("RESTORE_ACTIVATION_MISMATCH")
        }
        return if (payload.optionalString("activationStatus") == "accepted") {
            AndroidRestoreActivationOutcome.Accepted
        } else {
            AndroidRestoreActivationOutcome.Failure("RESTORE_ACTIVATION_NOT_ACCEPTED")
        }
    }
}
