package cn.fenroren.okichat.android

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Turns the device-token response into a [DeviceAuthRepository.TokenRequestOutcome]. A terminal
 * code (revoked binding, replaced session) is also handed to the repository, so the stored
 * credentials follow the server's answer.
 */
internal class RequestTokenCallback(
    private val onComplete: (DeviceAuthRepository.TokenRequestOutcome) -> Unit,
    private val repository: DeviceAuthRepository,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onComplete(DeviceAuthRepository.TokenRequestOutcome.Failure(DeviceAuthOutcome.Failure("DEVICE_AUTH_NETWORK_FAILED")))
    }

    override fun onResponse(call: Call, response: Response) {
        val requestId = sanitizeRequestId(response.header("x-request-id"))
        val body = try {
            response.use { it.body.string() }
        } catch (e: IOException) {
            onComplete(DeviceAuthRepository.TokenRequestOutcome.Failure(DeviceAuthOutcome.Failure("DEVICE_AUTH_NETWORK_FAILED")))
            return
        }
        val payload = DeviceTokenResponsePayload.parse(body)
        val outcome = when {
            payload == null -> DeviceAuthRepository.TokenRequestOutcome.Failure(
                DeviceAuthOutcome.Failure("DEVICE_AUTH_RESPONSE_INVALID", response.code, requestId)
            )
            // The account id is asked for whatever the status, so the entry screen can show its
            // field.
            payload.accountIdRequired -> DeviceAuthRepository.TokenRequestOutcome.AccountIdRequired
            response.isSuccessful && payload.ok && payload.token != null ->
                DeviceAuthRepository.TokenRequestOutcome.Success(payload)
            else -> {
                val code = payload.errorCode ?: sanitizeFailureCode(null)
                if (code in DeviceAuthRepository.TERMINAL_AUTH_CODES) repository.handleAuthenticatedRejection(code)
                DeviceAuthRepository.TokenRequestOutcome.Failure(DeviceAuthOutcome.Failure(code, response.code, requestId))
            }
        }
        onComplete(outcome)
    }
}
