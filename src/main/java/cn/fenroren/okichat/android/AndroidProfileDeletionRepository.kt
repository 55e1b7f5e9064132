/*
 * Sends an authenticated HTTP DELETE for one profile and turns the result into an
 * AndroidProfileDeletionOutcome passed to a callback. deleteProfile checks the id, builds the URL
 * and hands the request to the injected executor. Executor results with no HTTP response map
 * straight to failure codes, while HTTP responses go to handleResponse. That method accepts a 410
 * carrying OKI_PROFILE_DELETED as an already-deleted target, rejects other unsuccessful codes,
 * then strictly checks the receipt and the optional account snapshot before reporting success.
 * Within these two methods, each path calls onComplete once and then returns.
 */
package cn.fenroren.okichat.android

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * The default endpoint ends in a slash, so OkHttp's addPathSegment replaces the empty last
 * segment: profile id "p1" gives .../oki-profiles/p1, with any reserved characters in the id
 * percent-encoded.
 */
class AndroidProfileDeletionRepository(private val httpExecutor: AuthenticatedHttpServing,
    private val profileEndpoint: HttpUrl = "https://api.profiles.example/v1/oki-profiles/"
        .toHttpUrl()) : AndroidProfileDeletionServing {
    override fun deleteProfile(profileId: String, deviceName: String,
        onComplete: (AndroidProfileDeletionOutcome) -> Unit) {
        // An id the contract rejects fails at once, without a network call, and onComplete runs
        // before deleteProfile returns.
        if (!AndroidAccountManagementContract.validProfileId(profileId)) {
            onComplete(AndroidProfileDeletionOutcome.Failure(AndroidAccountManagementFailure("PROFILE_DELETE_TARGET_INVALID")))
            return
        }
        val url = profileEndpoint.newBuilder().addPathSegment(profileId).build()
        val request = Request.Builder().url(url).delete().header("Accept", "application/json").build()
        // The device name goes to the executor with the request; a missing device identity and a
        // transport error each become a fixed failure code.
        httpExecutor.execute(request, deviceName) { outcome ->
            when (outcome) {
                AuthenticatedHttpOutcome.MissingDeviceIdentity -> onComplete(AndroidProfileDeletionOutcome.Failure(AndroidAccountManagementFailure("DEVICE_AUTH_MISSING")))
                is AuthenticatedHttpOutcome.TransportFailure -> onComplete(AndroidProfileDeletionOutcome.Failure(AndroidAccountManagementFailure("PROFILE_DELETE_TRANSPORT")))
                is AuthenticatedHttpOutcome.Response -> handleResponse(outcome.value, onComplete)
            }
        }
    }

    private fun handleResponse(response: AuthenticatedHttpResponse,
        onComplete: (AndroidProfileDeletionOutcome) -> Unit) {
        // The body is decoded before the success check because a 410 whose failure code is
        // OKI_PROFILE_DELETED counts as success: the profile is already gone, so there is no
        // receipt or snapshot.
        val code = extractProtocolFailureCode(String(response.body, Charsets.UTF_8))
        if (response.code == 410 && code == "OKI_PROFILE_DELETED") {
            onComplete(AndroidProfileDeletionOutcome.Tombstoned(AndroidProfileDeletionAcknowledgement(
                receipt = null, accountSnapshot = null, targetAlreadyTombstoned = true)))
            return
        }
        if (!response.isSuccessful) {
            // Any other unsuccessful status becomes a code carrying the number, for example 404
            // gives "PROFILE_DELETE_HTTP_404".
            onComplete(AndroidProfileDeletionOutcome.Failure(failure(response, "PROFILE_DELETE_HTTP_${response.code}")))
            return
        }
        val payload = response.body.jsonObjectOrNull()?.optJSONObject("payload")
        val receipt = payload?.optJSONObject("receipt")
        // A missing receipt or status becomes "", which matches no wire value and so yields null,
        // failing the check below.
        val status = AndroidProfileDeletionStatus.fromWireValue(receipt?.optString("status") ?: "")
        val counts = receipt?.optJSONObject("counts")
        // counts must be an object whose every value is a non-negative number: {"messages": 3}
        // passes, while -1 or the string "3" fails, and an empty object passes.
        val validCounts = counts != null && counts.keys().asSequence().all {
            (counts.opt(it) as? Number)?.toLong()?.let { value -> value >= 0 } == true
        }
        val tombstoned = receipt?.optBoolean("tombstoned") == true
        // A successful receipt needs a known status, non-blank deletionId, acceptedAt and
        // updatedAt, valid counts, a completedAt that is absent, JSON null or a string, and
        // tombstoned set to true.
        if (receipt == null || status == null ||
            receipt.optString("deletionId", "").isBlank() ||
            receipt.optString("acceptedAt", "").isBlank() ||
            receipt.optString("updatedAt", "").isBlank() || !validCounts ||
            !(!receipt.has("completedAt") || receipt.isNull("completedAt") ||
                receipt.opt("completedAt") is String) || !tombstoned) {
            onComplete(AndroidProfileDeletionOutcome.Failure(AndroidAccountManagementFailure(
                "PROFILE_DELETE_INVALID", response.code, requestId(response))))
            return
        }
        // A snapshot that is absent or JSON null gives a null snapshot. A present but malformed
        // one fails the whole result, and because let is inline the return below exits
        // handleResponse itself.
        val snapshot = payload?.takeIf { it.has("accountSnapshot") && !it.isNull("accountSnapshot") }?.let {
            val snapshotJson = it.optJSONObject("accountSnapshot")
            // A missing revision defaults to -1, so it fails the revision < 0 test.
            val revision = snapshotJson?.optInt("revision", -1) ?: -1
            val digest = snapshotJson?.optString("digest").orEmpty()
            val primaryProfileId = snapshotJson?.opt("primaryProfileId")
            // primaryProfileId may be absent, JSON null, or a string the account contract accepts;
            // any other type fails.
            val primaryValid = primaryProfileId == null || primaryProfileId == JSONObject.NULL ||
                (primaryProfileId is String &&
                    AndroidAccountManagementContract.validProfileId(primaryProfileId))
            if (snapshotJson == null || revision < 0 || digest.isBlank() || !primaryValid) {
                onComplete(AndroidProfileDeletionOutcome.Failure(AndroidAccountManagementFailure("PROFILE_DELETE_INVALID", response.code, requestId(response))))
                return
            }
            AndroidDeletionAccountSnapshot(revision, digest,
                (primaryProfileId as? String)?.takeIf(String::isNotBlank))
        }
        // Here tombstoned is always true, since the check above rejects any other value, and
        // targetAlreadyTombstoned is false to tell this path apart from the 410 one.
        onComplete(AndroidProfileDeletionOutcome.Tombstoned(AndroidProfileDeletionAcknowledgement(
            receipt = AndroidProfileDeletionReceipt(receipt.optString("deletionId"), status,
                tombstoned), accountSnapshot = snapshot, targetAlreadyTombstoned = false)))
    }
}
