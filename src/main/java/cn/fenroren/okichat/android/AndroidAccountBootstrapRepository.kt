/*
 * Fetches the account overview with an authenticated GET and turns the executor's callback result
 * into an AndroidAccountBootstrapOutcome. classify sends the request with deviceName and maps each
 * HTTP outcome to a failure code. On a successful response, it parses the body with parseOverview
 * and derives the entry from the current device's session state, the restore source and the
 * local-Oki flag. parseOverview is a standalone function that returns null for any rejected or
 * malformed payload, and classify reports that as ACCOUNT_OVERVIEW_INVALID.
 */
package cn.fenroren.okichat.android

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

internal class AndroidAccountBootstrapRepository(
    private val httpExecutor: AuthenticatedHttpServing,
    val endpoint: HttpUrl = "https://api.service.example/v1/auth/account".toHttpUrl(),
) {
    /**
     * The outcome is never returned. It reaches the caller only through onComplete, which runs
     * inside the executor's callback.
     */
    fun classify(
        deviceName: String,
        hasExistingLocalOki: Boolean,
        onComplete: (AndroidAccountBootstrapOutcome) -> Unit,
    ) {
        val request = Request.Builder()
            .url(endpoint)
            .get()
            .header("Accept", "application/json")
            .build()

        httpExecutor.execute(request, deviceName) { result ->
            onComplete(
                when (result) {
                    // Outcomes other than Response map to fixed codes without reading any body.
                    AuthenticatedHttpOutcome.MissingDeviceIdentity -> AndroidAccountBootstrapOutcome.Failure("DEVICE_AUTH_MISSING")
                    is AuthenticatedHttpOutcome.TransportFailure -> AndroidAccountBootstrapOutcome.Failure("ACCOUNT_OVERVIEW_TRANSPORT")
                    is AuthenticatedHttpOutcome.Response -> {
                        val response = result.value
                        // The body is decoded before the status check so that error responses can
                        // also supply a protocol failure code.
                        val body = response.body.toString(Charsets.UTF_8)
                        // The server's code is preferred. When extractProtocolFailureCode yields
                        // null, a 503, for example, becomes ACCOUNT_OVERVIEW_HTTP_503.
                        if (!response.isSuccessful) {
                            AndroidAccountBootstrapOutcome.Failure(
                                extractProtocolFailureCode(body)
                                    ?: "ACCOUNT_OVERVIEW_HTTP_${response.code}",
                            )
                        } else {
                            // A successful status with an unparseable or rejected body still
                            // fails, as ACCOUNT_OVERVIEW_INVALID.
                            parseOverview(body)
                                ?.let { overview ->
                                    AndroidAccountBootstrapOutcome.Success(
                                        overview = overview,
                                        entry = AndroidAccountEntryClassifier.classify(
                                            sessionState = overview.currentSessionState,
                                            restoreSource = overview.restoreSource,
                                            hasExistingLocalOki = hasExistingLocalOki,
                                        ),
                                    )
                                }
                                ?: AndroidAccountBootstrapOutcome.Failure("ACCOUNT_OVERVIEW_INVALID")
                        }
                    }
                },
            )
        }
    }

    companion object {
        /**
         * The `return null` statements exit parseOverview directly, because runCatching is inline.
         * A thrown exception from get* on a missing field or wrong type, or from check, becomes
         * null through getOrNull. One bad device entry therefore rejects the whole overview.
         */
        fun parseOverview(jsonText: String): AndroidAccountOverview? =
            runCatching {
                val payload = JSONObject(jsonText)
                // A missing or non-boolean "ok" counts as false.
                if (!payload.optBoolean("ok")) {
                    return null
                }
                val accountId = normalizeAccountId(payload.optString("account_id")) ?: return null
                // The array must be present, but it may be empty. An empty array gives no devices
                // and a null currentSessionState.
                val deviceArray = payload.optJSONArray("devices") ?: return null
                val devices = buildList {
                    for (index in 0 until deviceArray.length()) {
                        val item = deviceArray.getJSONObject(index)
                        add(
                            AndroidAccountDevice(
                                deviceBindingId = item.getString("device_binding_id"),
                                deviceLabel = item.getString("device_label"),
                                status = item.getString("status"),
                                sessionState = item.optString("session_state").takeUnless { value -> value.isBlank() || value == "null" },
                                isCurrent = item.getBoolean("is_current"),
                                createdAt = item.getString("created_at"),
                                lastSeenAt = item.getString("last_seen_at"),
                                revokedAt = item.optString("revoked_at")
                                    .takeUnless { value -> value.isBlank() || value == "null" },
                                handoverConsent = item.optString("handover_consent")
                                    .takeUnless { value -> value.isBlank() || value == "null" },
                            ),
                        )
                    }
                }
                // An absent or JSON-null pending_handover yields null. A present one must have a
                // valid binding id and a label that is non-blank after trimming. For example, a
                // label of "  " fails check and nulls the entire overview.
                val pendingHandover = payload.takeIf { it.has("pending_handover") && !it.isNull("pending_handover") }
                    ?.getJSONObject("pending_handover")
                    ?.let { pending ->
                        AndroidPendingHandover(
                            deviceBindingId = pending.getString("device_binding_id"),
                            deviceLabel = pending.getString("device_label").trim(),
                        ).also { parsed ->
                            check(
                                AndroidAccountManagementContract.validDeviceBindingId(parsed.deviceBindingId) &&
                                    parsed.deviceLabel.isNotBlank(),
                            )
                        }
                    }
                val accountStatus = payload.optString("account_status")
                    .takeUnless { value -> value.isBlank() || value == "null" }
                // Unlike pending_handover, a deletion object with no usable status (neither its
                // own nor account_status) is dropped as null rather than failing the parse.
                val deletion = payload.optJSONObject("deletion")
                    ?.let { value ->
                        // 删除状态缺失时回退到 account_status
                        val status = value.optString("status").takeUnless { item -> item.isBlank() || item == "null" }
                            ?: accountStatus
                            ?: return@let null
                        AndroidAccountDeletionStatusPayload(
                            status = status,
                            requestId = value.optString("request_id").takeUnless { item -> item.isBlank() || item == "null" },
                            requestedAt = value.optString("requested_at").takeUnless { item -> item.isBlank() || item == "null" },
                            scheduledPurgeAt = value.optString("scheduled_purge_at").takeUnless { item -> item.isBlank() || item == "null" },
                            remainingSeconds = value.optInt("remaining_seconds", -1).takeIf { item -> item >= 0 },
                        )
                    }
                // restoreSource and continuityRole are filtered only for blankness.
                // currentSessionState comes from the first device flagged isCurrent, so with
                // several flagged devices only the first one counts.
                AndroidAccountOverview(
                    accountId = accountId,
                    currentSessionState = devices.firstOrNull { device -> device.isCurrent }?.sessionState,
                    restoreSource = payload.optString("restore_source").takeIf { value -> value.isNotBlank() },
                    devices = devices,
                    continuityRole = payload.optString("continuity_role").takeIf { value -> value.isNotBlank() },
                    pendingHandover = pendingHandover,
                    inviteCode = normalizeInviteCode(payload.optString("invite_code")),
                    accountStatus = accountStatus,
                    deletion = deletion,
                )
            }.getOrNull()
    }
}
