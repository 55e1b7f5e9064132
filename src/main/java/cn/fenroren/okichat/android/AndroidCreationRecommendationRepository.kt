/*
 * Sends a trimmed intent text to a creation recommendation endpoint and reports either a ranked
 * role list or a failure code through a callback. recommend checks the input, derives role
 * constraints from the intent with AndroidCreationRoleMatcher, builds a POST with makeRequest and
 * hands it to the authenticated executor. One generated request ID goes into the X-Request-ID
 * header and must come back in the response envelope, which decode checks strictly: exact key
 * sets, fixed version and schema strings, contiguous ranks, and unique, known role IDs. Any decode
 * failure, or any returned role that breaks the local constraints, becomes a response-invalid
 * failure rather than a partial list.
 */
package cn.fenroren.okichat.android

import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/** Typed client for the dedicated creation recommendation service. */
internal class AndroidCreationRecommendationRepository(
    private val httpExecutor: AuthenticatedHttpServing,
    private val endpoint: HttpUrl = "https://api.service.example/v1/oki/creation-recommendation".toHttpUrl(),
    private val requestIdFactory: () -> String = { UUID.randomUUID().toString().lowercase(Locale.ROOT) }
) {
    // Invalid input is reported synchronously, before any network call; every other result arrives
    // through the executor's callback, and each branch calls onComplete exactly once. Example: an
    // intent of 501 characters after trimming, or maxResults 0 or 13, fails with
    // CREATION_RECOMMENDATION_REQUEST_INVALID.
    fun recommend(
        intent: String,
        deviceName: String,
        maxResults: Int = 12,
        onComplete: (AndroidCreationRecommendationOutcome) -> Unit
    ) {
        val trimmed = intent.trim()
        if (trimmed.isEmpty() || trimmed.length > 500 || maxResults !in 1..12) {
            onComplete(
                AndroidCreationRecommendationOutcome.Failure(
                    "CREATION_RECOMMENDATION_REQUEST_INVALID"
                )
            )
            return
        }

        // The factory is called once so that the header value and the ID that decode expects back
        // are the same string.
        val requestId = requestIdFactory()
        // These constraints are sent to the server and are also used below to reject any returned
        // role that does not satisfy them.
        val constraints = AndroidCreationRoleMatcher.constraints(trimmed)
        val request = makeRequest(trimmed, maxResults, constraints, requestId)
        httpExecutor.execute(request, deviceName) { outcome ->
            when (outcome) {
                AuthenticatedHttpOutcome.MissingDeviceIdentity -> {
                    onComplete(AndroidCreationRecommendationOutcome.Failure("DEVICE_AUTH_MISSING"))
                }

                is AuthenticatedHttpOutcome.TransportFailure -> {
                    onComplete(
                        AndroidCreationRecommendationOutcome.Failure(
                            "CREATION_RECOMMENDATION_TRANSPORT"
                        )
                    )
                }

                is AuthenticatedHttpOutcome.Response -> {
                    // A code parsed from the error body wins; otherwise the status is used, so a
                    // 503 with no parsable code yields CREATION_RECOMMENDATION_HTTP_503.
                    if (outcome.value.code != 200) {
                        val code = extractProtocolFailureCode(
                            String(outcome.value.body, Charsets.UTF_8)
                        ) ?: "CREATION_RECOMMENDATION_HTTP_${outcome.value.code}"
                        onComplete(AndroidCreationRecommendationOutcome.Failure(code))
                        // This leaves only the callback lambda, which skips decoding an error
                        // body.
                        return@execute
                    }

                    val recommendations = decode(outcome.value.body, requestId, maxResults)
                    // A single role that fails the constraint check rejects the whole list, not
                    // just that entry.
                    if (recommendations == null ||
                        recommendations.any { option ->
                            !AndroidCreationRoleMatcher.satisfies(option.role, constraints)
                        }
                    ) {
                        onComplete(
                            AndroidCreationRecommendationOutcome.Failure(
                                "CREATION_RECOMMENDATION_RESPONSE_INVALID"
                            )
                        )
                    } else {
                        onComplete(
                            AndroidCreationRecommendationOutcome.Success(
                                requestId,
                                recommendations
                            )
                        )
                    }
                }
            }
        }
    }

    // Null constraint fields and empty ID lists are left out, so an intent with no constraints
    // sends an empty constraints object.
    internal fun makeRequest(
        intent: String,
        maxResults: Int,
        constraint: AndroidCreationRecommendationConstraint,
        requestId: String
    ) = Request.Builder()
        .url(endpoint)
        .post(
            JSONObject()
                .put(
                    "schema",
                    REQUEST_SCHEMA
                )
                .put("intent_text", intent.trim())
                .put("max_results", maxResults)
                .put(
                    "constraints",
                    JSONObject().apply {
                        constraint.requiredGender?.let { put("required_gender", it) }
                        constraint.genderLean?.let { put("gender_lean", it) }
                        if (constraint.namedRoleIds.isNotEmpty()) {
                            put("named_role_ids", JSONArray(constraint.namedRoleIds))
                        }
                        if (constraint.excludedRoleIds.isNotEmpty()) {
                            put("excluded_role_ids", JSONArray(constraint.excludedRoleIds))
                        }
                    }
                )
                .toString()
                .toRequestBody(JSON_MEDIA_TYPE)
        )
        .header("Accept", "application/json")
        .header("Content-Type", "application/json")
        .header("X-Request-ID", requestId)
        .build()

    // Every failed require, missing key or wrong JSON type throws inside runCatching and turns
    // into null, so callers only ever see a complete list or null.
    internal fun decode(
        bytes: ByteArray,
        expectedRequestId: String,
        maxResults: Int
    ): List<AndroidCreationRecommendation>? = runCatching {
        require(maxResults in 1..12)
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        // Set equality rejects both extra keys and missing keys.
        require(root.keysSet() == setOf("version", "requestId", "occurredAt", "payload"))
        require(root.getString("version") == "1.2.0")
        require(root.getString("requestId") == expectedRequestId)
        // The timestamp is only checked for being parsable; its value is not kept.
        require(parseTimestamp(root.getString("occurredAt")))

        val payload = root.getJSONObject("payload")
        require(
            payload.keysSet() == setOf(
                "schema",
                "authority_revision",
                "decision_source",
                "recommendations",
                "fallback_policy"
            )
        )
        require(payload.getString("schema") == RESPONSE_SCHEMA)
        // matches needs the whole string to fit: "sha256:" followed by exactly 64 lowercase hex
        // digits.
        require(AUTHORITY_REVISION.matches(payload.getString("authority_revision")))
        require(payload.getString("decision_source") == "server_authoritative")
        require(
            payload.getString("fallback_policy") == "transport_or_contract_failure_only"
        )
        val rows = payload.getJSONArray("recommendations")
        // An empty list is invalid, and so is a longer list than the caller asked for.
        require(rows.length() in 1..maxResults)
        val seen = linkedSetOf<String>()
        (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            require(
                row.keysSet() == setOf(
                    "rank",
                    "role_id",
                    "confidence",
                    "is_confident_match",
                    "matched_signals"
                )
            )
            // Ranks must follow array order, so the second row must carry rank 2.
            require(row.getInt("rank") == index + 1)
            val roleId = row.getString("role_id")
            // add returns false on a repeated role ID, which fails the check.
            require(seen.add(roleId))
            // A role ID missing from the catalog rejects the whole response.
            val role = requireNotNull(AndroidRoleCatalog.option(roleId))
            val confidence = row.getInt("confidence")
            require(confidence in 0..100)
            val signals = row.getJSONArray("matched_signals")
            // Each row needs one to three signals; codes are only checked, while the trimmed,
            // non-blank labels become the reasons.
            require(signals.length() in 1..3)
            val reasons = (0 until signals.length()).map { signalIndex ->
                val signal = signals.getJSONObject(signalIndex)
                require(signal.keysSet() == setOf("code", "label"))
                require(signal.getString("code") in ALLOWED_SIGNAL_CODES)
                signal.getString("label").trim().also { require(it.isNotEmpty()) }
            }
            AndroidCreationRecommendation(
                role = role,
                score = confidence,
                matchedSignals = reasons,
                isConfidentMatch = row.getBoolean("is_confident_match"),
                source = AndroidCreationRecommendationSource.SERVER_AUTHORITATIVE
            )
        }
    }.getOrNull()

    private fun JSONObject.keysSet(): Set<String> = keys().asSequence().toSet()

    // Returns true if either parser accepts the text.
    private fun parseTimestamp(value: String): Boolean =
        runCatching { Instant.parse(value) }.isSuccess ||
            runCatching { OffsetDateTime.parse(value).toInstant() }.isSuccess

    private companion object {
        const val REQUEST_SCHEMA = "okichat.creation_recommendation.request.v1"
        const val RESPONSE_SCHEMA = "okichat.creation_recommendation.response.v1"
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
        val AUTHORITY_REVISION = Regex("sha256:[0-9a-f]{64}")
        val ALLOWED_SIGNAL_CODES = setOf(
            "persona",
            "interaction",
            "values",
            "needs",
            "interests",
            "appearance"
        )
    }
}
