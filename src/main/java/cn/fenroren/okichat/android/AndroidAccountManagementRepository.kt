/*
 * Wraps the account and device-handover HTTP endpoints for Android, turning each call into a typed
 * success or failure outcome delivered through a callback. Every public method builds an OkHttp
 * request, passes it with the device name to the authenticated executor, and maps the executor's
 * outcome onto that method's outcome type. Missing device identity, transport errors, unsuccessful
 * responses and unusable response bodies each get their own failure code. Device ids are checked
 * locally first, so bad targets fail without a request. The top-level helpers build the failure
 * codes and request ids used by these mappings.
 */
package cn.fenroren.okichat.android

import kotlin.text.Charsets

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Both endpoints can be overridden in the constructor; the default auth endpoint ends in a slash
 * and serves as the base that device paths are appended to.
 */
class AndroidAccountManagementRepository(
    private val httpExecutor: AuthenticatedHttpServing,
    private val accountEndpoint: HttpUrl = "https://api.chatservice.example/v1/auth/account".toHttpUrl(),
    private val authEndpoint: HttpUrl = "https://api.chatservice.example/v1/auth/".toHttpUrl(),
) : AndroidAccountManagementServing,
    AndroidAccountHandoverServing {
    /**
     * Sends a GET to the account endpoint and hands the parsed overview, or a failure, to
     * onComplete.
     */
    override fun loadOverview(
        deviceName: String,
        onComplete: (AndroidAccountOverviewOutcome) -> Unit,
    ) {
        httpExecutor.execute(
            request =
                Request
                    .Builder()
                    .url(accountEndpoint)
                    .get()
                    .header("Accept", "application/json")
                    .build(),
            deviceName = deviceName,
        ) { outcome ->
            onComplete(
                when (outcome) {
                    // Failures from missing identity or transport carry only a code, with no HTTP
                    // status or request id, because no response is available.
                    AuthenticatedHttpOutcome.MissingDeviceIdentity ->
                        AndroidAccountOverviewOutcome.Failure(
                            AndroidAccountManagementFailure("DEVICE_AUTH_MISSING"),
                        )

                    is AuthenticatedHttpOutcome.TransportFailure ->
                        AndroidAccountOverviewOutcome.Failure(
                            AndroidAccountManagementFailure("ACCOUNT_OVERVIEW_TRANSPORT"),
                        )

                    is AuthenticatedHttpOutcome.Response ->
                        if (outcome.value.isSuccessful) {
                            // A 2xx response whose body cannot be parsed yields
                            // ACCOUNT_OVERVIEW_INVALID, which still records the status and request
                            // id for diagnosis.
                            AndroidAccountBootstrapRepository
                                .parseOverview(outcome.value.body.toString(Charsets.UTF_8))
                                ?.let(AndroidAccountOverviewOutcome::Success)
                                ?: AndroidAccountOverviewOutcome.Failure(
                                    AndroidAccountManagementFailure(
                                        "ACCOUNT_OVERVIEW_INVALID",
                                        outcome.value.code,
                                        requestId(outcome.value),
                                    ),
                                )
                        } else {
                            // For a non-2xx response, a protocol code in the body is preferred;
                            // otherwise the code is built from the status, e.g. 503 gives
                            // ACCOUNT_OVERVIEW_HTTP_503.
                            AndroidAccountOverviewOutcome.Failure(
                                failure(outcome.value, "ACCOUNT_OVERVIEW_HTTP_${outcome.value.code}"),
                            )
                        }
                },
            )
        }
    }

    /**
     * Revokes another device's binding and reports success only when the server confirms that same
     * binding was revoked.
     */
    override fun revokeDevice(
        device: AndroidAccountDevice,
        deviceName: String,
        onComplete: (AndroidDeviceRevokeOutcome) -> Unit,
    ) {
        // The current device, any device whose status is not "active", and ids that fail the
        // contract check are all rejected here, and onComplete runs on the caller's thread before
        // any request is made.
        if (device.isCurrent ||
            device.status != "active" ||
            !AndroidAccountManagementContract.validDeviceBindingId(device.deviceBindingId)
        ) {
            onComplete(
                AndroidDeviceRevokeOutcome.Failure(
                    AndroidAccountManagementFailure("DEVICE_REVOKE_TARGET_INVALID"),
                ),
            )
            return
        }
        // Each segment is added separately so the id is path-encoded, e.g. id abc gives
        // .../v1/auth/devices/abc/revoke with the default endpoint.
        val url =
            authEndpoint.newBuilder()
                .addPathSegment("devices")
                .addPathSegment(device.deviceBindingId)
                .addPathSegment("revoke")
                .build()
        httpExecutor.execute(
            request =
                Request
                    .Builder()
                    .url(url)
                    .post(EMPTY_JSON.toRequestBody(JSON_MEDIA_TYPE))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .build(),
            deviceName = deviceName,
        ) { outcome ->
            onComplete(
                when (outcome) {
                    AuthenticatedHttpOutcome.MissingDeviceIdentity ->
                        AndroidDeviceRevokeOutcome.Failure(
                            AndroidAccountManagementFailure("DEVICE_AUTH_MISSING"),
                        )

                    is AuthenticatedHttpOutcome.TransportFailure ->
                        AndroidDeviceRevokeOutcome.Failure(
                            AndroidAccountManagementFailure("DEVICE_REVOKE_TRANSPORT"),
                        )

                    is AuthenticatedHttpOutcome.Response ->
                        if (outcome.value.isSuccessful) {
                            // A body that is not a JSON object becomes null, so every check below
                            // fails and the result is DEVICE_REVOKE_INVALID rather than an
                            // exception.
                            val json =
                                outcome.value.body.jsonObjectOrNull()
                            val revokedBindingId =
                                json?.optString("device_binding_id")
                            // A 2xx status alone is not enough: the body must have ok true, status
                            // "revoked", and a device_binding_id equal to the requested one, so a
                            // confirmation for a different binding counts as invalid.
                            if (json?.optBoolean("ok") == true &&
                                json.optString("status") == "revoked" &&
                                revokedBindingId == device.deviceBindingId
                            ) {
                                AndroidDeviceRevokeOutcome.Success(device.deviceBindingId)
                            } else {
                                AndroidDeviceRevokeOutcome.Failure(
                                    AndroidAccountManagementFailure(
                                        "DEVICE_REVOKE_INVALID",
                                        outcome.value.code,
                                        requestId(outcome.value),
                                    ),
                                )
                            }
                        } else {
                            AndroidDeviceRevokeOutcome.Failure(
                                failure(outcome.value, "DEVICE_REVOKE_HTTP_${outcome.value.code}"),
                            )
                        }
                },
            )
        }
    }

    /**
     * Approve and decline share postHandoverAction and differ only in the final path segment.
     */
    override fun approveHandover(
        bindingId: String,
        deviceName: String,
        onComplete: (AndroidHandoverActionOutcome) -> Unit,
    ) {
        postHandoverAction(
            bindingId = bindingId,
            action = "approve",
            deviceName = deviceName,
            onComplete = onComplete,
        )
    }

    override fun declineHandover(
        bindingId: String,
        deviceName: String,
        onComplete: (AndroidHandoverActionOutcome) -> Unit,
    ) {
        postHandoverAction(
            bindingId = bindingId,
            action = "decline",
            deviceName = deviceName,
            onComplete = onComplete,
        )
    }

    /**
     * Posts an empty JSON object to devices/{bindingId}/handover/{action}; the action text is also
     * upper-cased into the failure codes.
     */
    private fun postHandoverAction(
        bindingId: String,
        action: String,
        deviceName: String,
        onComplete: (AndroidHandoverActionOutcome) -> Unit,
    ) {
        // An id that fails the contract check gets HANDOVER_TARGET_INVALID on the caller's thread
        // and nothing is sent.
        if (!AndroidAccountManagementContract.validDeviceBindingId(bindingId)) {
            onComplete(
                AndroidHandoverActionOutcome.Failure(
                    AndroidAccountManagementFailure("HANDOVER_TARGET_INVALID"),
                ),
            )
            return
        }
        val url =
            authEndpoint.newBuilder()
                .addPathSegment("devices")
                .addPathSegment(bindingId)
                .addPathSegment("handover")
                .addPathSegment(action)
                .build()
        httpExecutor.execute(
            request =
                Request
                    .Builder()
                    .url(url)
                    .post(EMPTY_JSON.toRequestBody(JSON_MEDIA_TYPE))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .build(),
            deviceName = deviceName,
        ) { outcome ->
            onComplete(
                when (outcome) {
                    AuthenticatedHttpOutcome.MissingDeviceIdentity ->
                        AndroidHandoverActionOutcome.Failure(
                            AndroidAccountManagementFailure("DEVICE_AUTH_MISSING"),
                        )
                    is AuthenticatedHttpOutcome.TransportFailure ->
                        AndroidHandoverActionOutcome.Failure(
                            AndroidAccountManagementFailure(
                                "HANDOVER_${action.uppercase()}_TRANSPORT",
                            ),
                        )
                    is AuthenticatedHttpOutcome.Response -> {
                        // Unlike revoke, success here depends only on the status code, and the
                        // body is not read.
                        if (outcome.value.isSuccessful) {
                            AndroidHandoverActionOutcome.Success(bindingId)
                        } else {
                            // E.g. a decline answered with 409 and no protocol code in the body
                            // gives HANDOVER_DECLINE_HTTP_409.
                            AndroidHandoverActionOutcome.Failure(
                                failure(
                                    response = outcome.value,
                                    fallback = "HANDOVER_${action.uppercase()}_HTTP_${outcome.value.code}",
                                ),
                            )
                        }
                    }
                },
            )
        }
    }

    /**
     * Shared by the two POST calls, which send "{}" as a JSON body.
     */
    private companion object {
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
        private const val EMPTY_JSON = "{}"
    }
}

/**
 * Builds a failure from an unsuccessful response: the protocol code parsed from the UTF-8 body
 * wins, the caller's fallback is used when none is found, and the status and request id are always
 * kept.
 */
internal fun failure(
    response: AuthenticatedHttpResponse,
    fallback: String,
): AndroidAccountManagementFailure =
    AndroidAccountManagementFailure(
        code = extractProtocolFailureCode(response.body.toString(Charsets.UTF_8)) ?: fallback,
        httpStatus = response.code,
        requestId = requestId(response),
    )

/**
 * Reads the x-request-id header and passes it through sanitizeRequestId, whose result is always a
 * non-null String.
 */
internal fun requestId(response: AuthenticatedHttpResponse): String = sanitizeRequestId(response.headers["x-request-id"])

/**
 * Decodes the bytes as UTF-8 and parses a JSONObject; any exception from parsing, such as a
 * top-level array or malformed text, gives null.
 */
internal fun ByteArray.jsonObjectOrNull(): JSONObject? = runCatching { JSONObject(toString(Charsets.UTF_8)) }.getOrNull()
