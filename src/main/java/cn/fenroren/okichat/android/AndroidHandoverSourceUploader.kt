/*
 * Uploads one device's local account and its profiles to a restore service as a fixed sequence of
 * HTTP steps, then checks that the service's sealed manifest matches what was sent. The steps run
 * in this order: upload each profile snapshot, migrate each profile's message history in pages,
 * reconcile duplicate profile identities, upload the account snapshot, and seal and read back the
 * manifest. Each step continues only from its response callback, and the first failure ends the
 * attempt. A revision cursor is shared across retries and saved to the store after each accepted
 * snapshot. Reconciliation state is rebuilt on every attempt and feeds the account upload and the
 * final manifest check.
 */
package cn.fenroren.okichat.android

import android.os.Handler
import android.os.Looper
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default retry scheduler posts to the Android main looper, so every attempt after the first
 * starts on the main thread.
 */
class AndroidHandoverSourceUploader(
    private val httpExecutor: AuthenticatedHttpServing,
    private val cursorStore: AndroidHandoverUploadCursorStore,
    private val apiBase: HttpUrl = API_BASE.toHttpUrl(),
    private val retryScheduler: AndroidHandoverRetryScheduler =
        MainThreadHandoverRetryScheduler,
) : AndroidHandoverSourceUploading {
    /**
     * Validation failures are reported at once with no network call. Every other result reaches
     * onComplete once, after any retries.
     */
    override fun upload(
        source: AndroidHandoverSource,
        deviceName: String,
        onProgress: (AndroidHandoverUploadProgress) -> Unit,
        onComplete: (AndroidHandoverUploadOutcome) -> Unit,
    ) {
        // The source is rejected if normalizing its account id would change it, if it has no
        // profiles, or if the primary profile id matches none of its profiles.
        if (
            source.accountId != normalizeAccountId(source.accountId) ||
            source.profiles.isEmpty() ||
            source.profiles.none { it.profileId == source.primaryProfileId }
        ) {
            onComplete(failure("validate_source", "HANDOVER_SOURCE_INVALID"))
            return
        }
        // Each revision starts from the larger of the stored cursor value and the source's
        // expected value, so a revision the server already returned is not sent again as an older
        // one. Example: stored 5 and expected 3 gives 5. With no stored cursor, 0 and 3 give 3.
        // Only profiles in the current source become keys, so stored entries for other profiles
        // are dropped.
        val loadedCursor = cursorStore.loadLatest(source.accountId)
        val uploadCursor =
            MutableUploadCursor(
                profileRevisions = source.profiles.associateTo(LinkedHashMap()) { profile ->
                    profile.profileId to maxOf(
                        loadedCursor?.profileRevisions?.get(profile.profileId) ?: 0,
                        profile.expectedRevision,
                    )
                }.toMutableMap(),
                accountRevision = maxOf(
                    loadedCursor?.accountRevision ?: 0,
                    source.expectedAccountRevision,
                ),
            )
        attemptUpload(
            source = source,
            cursor = uploadCursor,
            deviceName = deviceName,
            onProgress = onProgress,
            onComplete = onComplete,
            attempt = 1,
        )
    }

    /**
     * This single cursor object is passed to every attempt, so a retry sends the revisions that
     * earlier attempts already received and saved.
     */
    private fun attemptUpload(
        source: AndroidHandoverSource,
        cursor: MutableUploadCursor,
        deviceName: String,
        onProgress: (AndroidHandoverUploadProgress) -> Unit,
        onComplete: (AndroidHandoverUploadOutcome) -> Unit,
        attempt: Int,
    ) {
        runAttempt(source, cursor, deviceName, onProgress) { outcome ->
            val failure = (outcome as? AndroidHandoverUploadOutcome.Failure)?.value
            // With MAX_ATTEMPTS at 3, a retryable failure is retried after 800 ms at most twice. A
            // non-retryable failure, a third failure, or a success goes straight to the caller.
            if (failure?.retryable == true && attempt < MAX_ATTEMPTS) {
                retryScheduler.schedule(RETRY_DELAY_MILLIS) {
                    attemptUpload(
                        source,
                        cursor,
                        deviceName,
                        onProgress,
                        onComplete,
                        attempt + 1,
                    )
                }
            } else {
                onComplete(outcome)
            }
        }
    }

    private fun runAttempt(
        source: AndroidHandoverSource,
        cursor: MutableUploadCursor,
        deviceName: String,
        onProgress: (AndroidHandoverUploadProgress) -> Unit,
        onComplete: (AndroidHandoverUploadOutcome) -> Unit,
    ) {
        // Reconciliation starts fresh on each attempt, with every profile as its own canonical
        // identity whose lineage is only itself. History counts start empty.
        val state = ReconciliationState(
            primaryProfileId = source.primaryProfileId,
            sourceProfileIdsByCanonicalProfile = source.profiles.associateTo(
                LinkedHashMap(),
            ) { profile -> profile.profileId to mutableSetOf(profile.profileId) },
            acknowledgedHistoryCountsBySourceProfile = mutableMapOf<String, Int>(),
        )
        onProgress(
            AndroidHandoverUploadProgress(
                "read_local",
                "正在读取本机角色资料",
                0.04,
            ),
        )
        // The phases nest in callbacks because each step needs the previous one's results.
        // Uploaded histories give the counts for receipts, reconciliation gives the primary id for
        // the account, and the account revision is needed for the manifest check.
        uploadProfiles(source, cursor, 0, deviceName, onProgress) { failure ->
            if (failure != null) {
                onComplete(AndroidHandoverUploadOutcome.Failure(failure))
                return@uploadProfiles
            }
            uploadHistories(source, state, 0, deviceName, onProgress) { failure ->
                if (failure != null) {
                    onComplete(AndroidHandoverUploadOutcome.Failure(failure))
                    return@uploadHistories
                }
                reconcileProfiles(source, state, 0, deviceName, onProgress) { failure ->
                    if (failure != null) {
                        onComplete(AndroidHandoverUploadOutcome.Failure(failure))
                        return@reconcileProfiles
                    }
                    uploadAccount(source, cursor, state, deviceName, onProgress) { failure ->
                        if (failure != null) {
                            onComplete(AndroidHandoverUploadOutcome.Failure(failure))
                            return@uploadAccount
                        }
                        sealManifest(
                            source = source,
                            cursor = cursor,
                            reconciliation = state,
                            deviceName = deviceName,
                            onProgress = onProgress,
                        ) { failure ->
                            if (failure != null) {
                                onComplete(AndroidHandoverUploadOutcome.Failure(failure))
                                return@sealManifest
                            }
                            onProgress(
                                AndroidHandoverUploadProgress(
                                    "complete",
                                    "资料已上传",
                                    1.0,
                                ),
                            )
                            onComplete(AndroidHandoverUploadOutcome.Success)
                        }
                    }
                }
            }
        }
    }

    /**
     * Uploads profiles one at a time by recursing from the response callback with index + 1. It
     * reports null once the index passes the end of the list.
     */
    private fun uploadProfiles(
        source: AndroidHandoverSource,
        cursor: MutableUploadCursor,
        index: Int,
        deviceName: String,
        onProgress: (AndroidHandoverUploadProgress) -> Unit,
        onComplete: (AndroidHandoverUploadFailure?) -> Unit,
    ) {
        if (index >= source.profiles.size) {
            onComplete(null)
            return
        }
        val profile = source.profiles[index]
        // Progress runs from 0.08 to 0.42 across the profiles. Example with 2 profiles: index 0
        // gives 0.08 + 0.17 = 0.25 and index 1 gives 0.42.
        onProgress(
            AndroidHandoverUploadProgress(
                "profile_snapshot",
                "正在上传角色身份与设置（${profile.displayName}）",
                0.08 + ((index + 1) * 0.34 / source.profiles.size),
            ),
        )
        val body =
            JSONObject()
                .put("profileId", profile.profileId)
                .put("displayName", profile.displayName)
                .put("roleId", profile.roleId)
                .put("birthContract", profile.birthContract)
                .put("profileSettings", profile.profileSettings)
                .put("assetContract", profile.assetContract)
                .put("expectedRevision", requireNotNull(cursor.profileRevisions[profile.profileId]))
        executeJson(
            request(
                listOf("oki-restore", "legacy-profile-snapshot"),
                "PUT",
                body,
            ),
            "profile_snapshot",
            deviceName,
        ) { result ->
            val payload =
                when (result) {
                    is StepResult.Failure -> {
                        onComplete(result.value)
                        return@executeJson
                    }
                    is StepResult.Success -> result.payload
                }
            val snapshot = payload.optJSONObject("snapshot")
            val revision = snapshot?.optInt("revision", -1) ?: -1
            // The server must return a positive revision and echo this profile's id and roleId, or
            // the step fails as an invalid snapshot.
            if (
                snapshot == null ||
                revision <= 0 ||
                snapshot.optString("profileId") != profile.profileId ||
                snapshot.optString("roleId") != profile.roleId
            ) {
                onComplete(
                    failureValue(
                        "profile_snapshot",
                        "HANDOVER_PROFILE_SNAPSHOT_INVALID",
                    ),
                )
                return@executeJson
            }
            // The digest only has to be non-blank here. Its value is not compared.
            val digest = snapshot.optString("digest")
            if (digest.isBlank()) {
                onComplete(
                    failureValue(
                        "profile_snapshot",
                        "HANDOVER_PROFILE_SNAPSHOT_INVALID",
                    ),
                )
                return@executeJson
            }
            // The new revision is saved before the next profile is sent, so a later retry or run
            // sends it as the expected revision. If saving fails, the step fails even though the
            // server has already accepted the snapshot.
            cursor.profileRevisions[profile.profileId] = revision
            if (!persistCursor(source, cursor)) {
                onComplete(
                    failureValue("profile_snapshot", "HANDOVER_CURSOR_SAVE_FAILED"),
                )
                return@executeJson
            }
            uploadProfiles(source, cursor, index + 1, deviceName, onProgress, onComplete)
        }
    }

    /**
     * Migrates each profile's history in turn and records, per source profile id, the message
     * count the server accepted. The manifest receipts are checked against these counts.
     */
    private fun uploadHistories(
        source: AndroidHandoverSource,
        reconciliation: ReconciliationState,
        index: Int,
        deviceName: String,
        onProgress: (AndroidHandoverUploadProgress) -> Unit,
        onComplete: (AndroidHandoverUploadFailure?) -> Unit,
    ) {
        if (index >= source.profiles.size) {
            onComplete(null)
            return
        }
        val profile = source.profiles[index]
        // Progress runs from 0.45 to 0.55 across the profiles.
        onProgress(
            AndroidHandoverUploadProgress(
                "history_migration",
                "正在上传历史游标（${profile.displayName}）",
                0.45 + ((index + 1) * 0.1 / source.profiles.size),
            ),
        )
        uploadHistoryPage(profile, 0, deviceName) { failure, count ->
            if (failure != null) {
                onComplete(failure)
                return@uploadHistoryPage
            }
            reconciliation.acknowledgedHistoryCountsBySourceProfile[profile.profileId] =
                requireNotNull(count)
            uploadHistories(
                source,
                reconciliation,
                index + 1,
                deviceName,
                onProgress,
                onComplete,
            )
        }
    }

    /**
     * Sends one page, then recurses to the next page from the response callback. It reports either
     * a failure with a null count or a null failure with the count.
     */
    private fun uploadHistoryPage(
        profile: AndroidHandoverProfileSource,
        pageIndex: Int,
        deviceName: String,
        onComplete: (AndroidHandoverUploadFailure?, Int?) -> Unit,
    ) {
        // An empty history becomes one empty page, so the server still gets a request marked
        // completed. Example: 250 messages give pages of 100, 100 and 50, and only page index 2 is
        // sent with completed set to true.
        val pages =
            profile.historyMessages.chunked(HISTORY_PAGE_SIZE).ifEmpty {
                listOf(emptyList())
            }
        if (pageIndex < 0 || pageIndex >= pages.size) {
            onComplete(null, profile.historyMessages.size)
            return
        }
        val pageMessages = pages[pageIndex]
        val completed = pageIndex == pages.lastIndex
        // The batchId is built from the profile id and the page's first local message id, or
        // "empty". A retried page therefore sends the same batchId.
        val body =
            JSONObject()
                .put("schemaVersion", 1)
                .put(
                    "batchId",
                    "${profile.profileId}:${pageMessages.firstOrNull()?.localMessageId ?: "empty"}:v1",
                )
                .put("completed", completed)
                .put("messages", JSONArray(pageMessages.map { it.toJson() }))
        // The owner, profile and conversation ids are also sent as headers on top of the JSON
        // request.
        executeJson(
            request(
                listOf("conversations", profile.conversationId, "history-migration"),
                "POST",
                body,
            ).newBuilder()
                .header("x-oki-user-id", profile.ownerUserId)
                .header("x-oki-profile-id", profile.profileId)
                .header("x-oki-conversation-id", profile.conversationId)
                .build(),
            "history_migration",
            deviceName,
        ) { result ->
            val payload =
                when (result) {
                    is StepResult.Failure -> {
                        onComplete(result.value, null)
                        return@executeJson
                    }
                    is StepResult.Success -> result.payload
                }
            // A blank acknowledged id becomes null. That null is what an empty page must match,
            // because lastOrNull gives null there too.
            val acknowledgedThrough =
                payload.optString("acknowledgedThroughLocalMessageId")
                    .takeIf(String::isNotBlank)
            // A page is accepted only if the server returns a non-negative watermark, acknowledges
            // exactly this page's last message, and, on the final page, confirms completion.
            if (
                payload.optInt("serverWatermark", -1) < 0 ||
                acknowledgedThrough != pageMessages.lastOrNull()?.localMessageId ||
                (completed && !payload.optBoolean("completed", false))
            ) {
                onComplete(
                    failureValue(
                        "history_migration",
                        "HANDOVER_HISTORY_INCOMPLETE",
                    ),
                    null,
                )
                return@executeJson
            }
            // For an empty history the count is the server's watermark. Otherwise it is the local
            // message count, which the manifest receipts must later match.
            if (!completed) {
                uploadHistoryPage(profile, pageIndex + 1, deviceName, onComplete)
            } else {
                onComplete(
                    null,
                    if (profile.historyMessages.isEmpty()) {
                        payload.getInt("serverWatermark")
                    } else {
                        profile.historyMessages.size
                    },
                )
            }
        }
    }

    /**
     * For each profile, asks the server whether an active alias profile was archived into it. Any
     * alias found is merged into this run's reconciliation state.
     */
    private fun reconcileProfiles(
        source: AndroidHandoverSource,
        reconciliation: ReconciliationState,
        index: Int,
        deviceName: String,
        onProgress: (AndroidHandoverUploadProgress) -> Unit,
        onComplete: (AndroidHandoverUploadFailure?) -> Unit,
    ) {
        if (index >= source.profiles.size) {
            onComplete(null)
            return
        }
        val profile = source.profiles[index]
        // Progress runs from 0.58 to 0.66 across the profiles.
        onProgress(
            AndroidHandoverUploadProgress(
                "alias_reconciliation",
                "正在整理重复身份（${profile.displayName}）",
                0.58 + ((index + 1) * 0.08 / source.profiles.size),
            ),
        )
        executeJson(
            request(
                listOf("oki-restore", "legacy-profile-reconciliation"),
                "PUT",
                JSONObject().put("profileId", profile.profileId),
            ),
            "alias_reconciliation",
            deviceName,
        ) { result ->
            val payload =
                when (result) {
                    is StepResult.Failure -> {
                        onComplete(result.value)
                        return@executeJson
                    }
                    is StepResult.Success -> result.payload
                }
            val status = payload.optString("status")
            // Any status outside the four known ones fails the step. Only "no_active_alias" leaves
            // the state unchanged.
            if (status !in RECONCILIATION_STATUSES) {
                onComplete(
                    failureValue(
                        "alias_reconciliation",
                        "HANDOVER_ALIAS_RECONCILIATION_INVALID",
                    ),
                )
                return@executeJson
            }
            if (status != "no_active_alias") {
                val aliasId =
                    payload.optString("archivedAliasProfileId")
                val canonicalId =
                    payload.optString("canonicalProfileId")
                // The server must name a non-blank archived alias and give this profile as the
                // canonical one.
                if (
                    aliasId.isBlank() ||
                    canonicalId != profile.profileId
                ) {
                    onComplete(
                        failureValue(
                            "alias_reconciliation",
                            "HANDOVER_ALIAS_RECONCILIATION_INVALID",
                        ),
                    )
                    return@executeJson
                }
                // The alias's lineage moves under the canonical id. Example: with profiles A and
                // B, if B is archived into A, the map goes from {A:{A}, B:{B}} to {A:{A,B}}. An
                // alias that is not a key adds just its own id.
                val aliasLineages =
                    reconciliation.sourceProfileIdsByCanonicalProfile.remove(aliasId)
                        ?: mutableSetOf(aliasId)
                reconciliation.sourceProfileIdsByCanonicalProfile
                    .getOrPut(canonicalId) { mutableSetOf(canonicalId) }
                    .addAll(aliasLineages)
                // If the primary profile was archived as an alias, the primary becomes its
                // canonical profile. The account snapshot and the manifest are then checked
                // against that id.
                if (reconciliation.primaryProfileId == aliasId) {
                    reconciliation.primaryProfileId = canonicalId
                }
            }
            reconcileProfiles(
                source,
                reconciliation,
                index + 1,
                deviceName,
                onProgress,
                onComplete,
            )
        }
    }

    /**
     * Sends the account snapshot with the primary profile id as it stands after reconciliation,
     * and with the cursor's account revision as the expected revision.
     */
    private fun uploadAccount(
        source: AndroidHandoverSource,
        cursor: MutableUploadCursor,
        reconciliation: ReconciliationState,
        deviceName: String,
        onProgress: (AndroidHandoverUploadProgress) -> Unit,
        onComplete: (AndroidHandoverUploadFailure?) -> Unit,
    ) {
        onProgress(
            AndroidHandoverUploadProgress(
                "account_snapshot",
                "正在上传账号资料",
                0.7,
            ),
        )
        val body =
            JSONObject()
                .put("creatorProfile", source.creatorProfile)
                .put("consents", source.consents)
                .put("primaryProfileId", reconciliation.primaryProfileId)
                .put("expectedRevision", cursor.accountRevision)
        executeJson(
            request(listOf("oki-restore", "account-snapshot"), "PUT", body),
            "account_snapshot",
            deviceName,
        ) { result ->
            val payload =
                when (result) {
                    is StepResult.Failure -> {
                        onComplete(result.value)
                        return@executeJson
                    }
                    is StepResult.Success -> result.payload
                }
            val snapshot = payload.optJSONObject("snapshot")
            val revision = snapshot?.optInt("revision", -1) ?: -1
            // The snapshot needs a positive revision and must echo the reconciled primary id. A
            // blank digest also fails the step.
            if (
                snapshot == null ||
                revision <= 0 ||
                snapshot.optString("primaryProfileId") !=
                reconciliation.primaryProfileId
            ) {
                onComplete(
                    failureValue(
                        "account_snapshot",
                        "HANDOVER_ACCOUNT_SNAPSHOT_INVALID",
                    ),
                )
                return@executeJson
            }
            val accountDigest = snapshot.optString("digest")
            if (accountDigest.isBlank()) {
                onComplete(
                    failureValue(
                        "account_snapshot",
                        "HANDOVER_ACCOUNT_SNAPSHOT_INVALID",
                    ),
                )
                return@executeJson
            }
            // As with profiles, the new account revision is saved before the step is reported as
            // successful.
            cursor.accountRevision = revision
            if (!persistCursor(source, cursor)) {
                onComplete(
                    failureValue("account_snapshot", "HANDOVER_CURSOR_SAVE_FAILED"),
                )
            } else {
                onComplete(null)
            }
        }
    }

    /**
     * Seals the manifest with an empty body, then checks the read-back manifest against everything
     * this attempt recorded.
     */
    private fun sealManifest(
        source: AndroidHandoverSource,
        cursor: MutableUploadCursor,
        reconciliation: ReconciliationState,
        deviceName: String,
        onProgress: (AndroidHandoverUploadProgress) -> Unit,
        onComplete: (AndroidHandoverUploadFailure?) -> Unit,
    ) {
        onProgress(
            AndroidHandoverUploadProgress(
                "seal_manifest",
                "正在封口确认",
                0.8,
            ),
        )
        executeJson(
            request(
                listOf("oki-restore", "seal-manifest"),
                "PUT",
                JSONObject(),
            ),
            "seal_manifest",
            deviceName,
        ) { result ->
            val payload =
                when (result) {
                    is StepResult.Failure -> {
                        onComplete(result.value)
                        return@executeJson
                    }
                    is StepResult.Success -> result.payload
                }
            onProgress(
                AndroidHandoverUploadProgress(
                    "verify_manifest",
                    "正在校验封口结果",
                    0.9,
                ),
            )
            val manifest = payload.optJSONObject("manifest")
            val carriedProfiles = manifest?.optJSONArray("profiles")
            // Builds a map from profile id to revision from the manifest's profiles array. A
            // missing array gives an empty map.
            val carriedRevisions =
                carriedProfiles?.let { profiles ->
                    (0 until profiles.length()).associate { index ->
                        val profile = profiles.getJSONObject(index)
                        profile.getString("profileId") to
                            profile.getInt("revision")
                    }
                }.orEmpty()
            // The expected map covers only canonical profiles left after reconciliation, each with
            // the revision saved in the cursor. Example: if B merged into A, only A's revision is
            // expected. Map equality ignores order.
            val expectedRevisions =
                reconciliation.sourceProfileIdsByCanonicalProfile.keys
                    .associateWith { profileId ->
                        requireNotNull(cursor.profileRevisions[profileId])
                    }
            // The manifest must have an id and a non-blank account digest, and its account
            // revision, primary id and per-profile revisions must all match. Every source receipt
            // must also pass.
            if (
                manifest == null ||
                manifest.optString("manifestId").isBlank() ||
                manifest.optInt("accountRevision", -1) !=
                cursor.accountRevision ||
                manifest.optString("primaryProfileId") !=
                reconciliation.primaryProfileId ||
                manifest.optString("accountDigest").isBlank() ||
                carriedRevisions != expectedRevisions ||
                !verifiedSourceReceipts(source, carriedProfiles, reconciliation)
            ) {
                onComplete(
                    failureValue(
                        "seal_manifest",
                        "HANDOVER_MANIFEST_READBACK_INVALID",
                    ),
                )
            } else {
                onComplete(null)
            }
        }
    }

    /**
     * Saves the account id, the source digest and copies of the current revisions. It returns
     * whatever the store reports.
     */
    private fun persistCursor(
        source: AndroidHandoverSource,
        cursor: MutableUploadCursor,
    ): Boolean =
        cursorStore.save(
            AndroidHandoverUploadCursor(
                source.accountId,
                source.digest,
                cursor.profileRevisions.toMap(),
                cursor.accountRevision,
            ),
        )

    /**
     * Checks that the manifest has exactly one entry per canonical profile. Each entry must list
     * exactly that profile's lineage of source profiles, with a well-formed receipt for each.
     */
    private fun verifiedSourceReceipts(
        source: AndroidHandoverSource,
        profiles: JSONArray?,
        reconciliation: ReconciliationState,
    ): Boolean {
        if (
            profiles == null ||
            profiles.length() != reconciliation.sourceProfileIdsByCanonicalProfile.size
        ) {
            return false
        }
        val profilesById = source.profiles.associateBy { it.profileId }
        // A bare return false inside these inline all lambdas returns from the whole method.
        // return@all false only ends the current check with false.
        return (0 until profiles.length()).all { profileIndex ->
            val carried = profiles.optJSONObject(profileIndex) ?: return false
            val canonicalProfileId = carried.optString("profileId")
            val expectedSources =
                reconciliation.sourceProfileIdsByCanonicalProfile[
                    canonicalProfileId,
                ] ?: return false
            val sources = carried.optJSONArray("sources") ?: return false
            val carriedSourceIds =
                (0 until sources.length()).mapNotNull { receiptIndex ->
                    sources.optJSONObject(receiptIndex)
                        ?.optString("sourceProfileId")
                        ?.takeIf(String::isNotBlank)
                }.toSet()
            // Comparing the raw length as well as the set rejects duplicate, blank or non-object
            // receipts. Any of these would shrink the set below the array length.
            if (
                sources.length() != expectedSources.size ||
                carriedSourceIds != expectedSources
            ) {
                return@all false
            }
            (0 until sources.length()).all { receiptIndex ->
                val receipt = sources.optJSONObject(receiptIndex) ?: return false
                val sourceProfileId = receipt.optString("sourceProfileId")
                // Each receipt must name a profile from the local source and carry the history
                // count recorded during migration. It also needs three digests of 64 lowercase hex
                // characters.
                profilesById[sourceProfileId] != null &&
                    reconciliation.acknowledgedHistoryCountsBySourceProfile[
                        sourceProfileId,
                    ] == receipt.optInt("historyMessageCount", -1) &&
                    isSha256(receipt.optString("snapshotDigest")) &&
                    isSha256(receipt.optString("historyDigest")) &&
                    isSha256(receipt.optString("attachmentReferenceDigest"))
            }
        }
    }

    /**
     * Uppercase hex fails, because the pattern allows only a-f and 0-9.
     */
    private fun isSha256(value: String): Boolean = Regex("^[a-f0-9]{64}$").matches(value)

    /**
     * Result of one HTTP step: the response's payload object, or a failure that already carries
     * the phase and code.
     */
    private sealed interface StepResult {
        data class Success(val payload: JSONObject) : StepResult

        data class Failure(val value: AndroidHandoverUploadFailure) : StepResult
    }

    /**
     * Maps every transport outcome to a StepResult. Failures before any response carry no HTTP
     * status, and their request id is "none".
     */
    private fun executeJson(
        request: Request,
        phase: String,
        deviceName: String,
        onComplete: (StepResult) -> Unit,
    ) {
        httpExecutor.execute(request, deviceName) { outcome ->
            when (outcome) {
                AuthenticatedHttpOutcome.MissingDeviceIdentity ->
                    onComplete(
                        StepResult.Failure(
                            failureValue(phase, "DEVICE_AUTH_MISSING"),
                        ),
                    )
                is AuthenticatedHttpOutcome.TransportFailure ->
                    onComplete(
                        StepResult.Failure(
                            failureValue(
                                phase,
                                "OKI_RESTORE_SOURCE_NETWORK_UNAVAILABLE",
                            ),
                        ),
                    )
                is AuthenticatedHttpOutcome.Response -> {
                    val response = outcome.value
                    val body =
                        String(
                            response.body,
                            Charsets.UTF_8,
                        )
                    val root =
                        runCatching { JSONObject(body) }.getOrNull()
                    // The request id comes from the body's requestId when that is non-blank, and
                    // otherwise from the x-request-id header. Either one goes through
                    // sanitizeRequestId.
                    val requestId =
                        sanitizeRequestId(
                            root?.optString("requestId")
                                ?.takeIf(String::isNotBlank)
                                ?: response.headers["x-request-id"],
                        )
                    if (!response.isSuccessful) {
                        // The error code comes from the body's error.code, then from
                        // extractProtocolFailureCode, and finally from the status. Example: a 503
                        // with neither gives OKI_RESTORE_SOURCE_HTTP_503.
                        val code =
                            root?.optJSONObject("error")
                                ?.optString("code")
                                ?.takeIf(String::isNotBlank)
                                ?: extractProtocolFailureCode(body)
                                ?: "OKI_RESTORE_SOURCE_HTTP_${response.code}"
                        onComplete(
                            StepResult.Failure(
                                failureValue(
                                    phase,
                                    code,
                                    response.code,
                                    requestId,
                                ),
                            ),
                        )
                    } else {
                        // A successful status still fails if the body is not JSON or has no
                        // payload object.
                        val payload = root?.optJSONObject("payload")
                        if (payload == null) {
                            onComplete(
                                StepResult.Failure(
                                    failureValue(
                                        phase,
                                        "OKI_RESTORE_SOURCE_RESPONSE_INVALID",
                                        response.code,
                                        requestId,
                                    ),
                                ),
                            )
                        } else {
                            onComplete(StepResult.Success(payload))
                        }
                    }
                }
            }
        }
    }

    /**
     * Each path element is added as one encoded segment after the API base path. For example, a
     * conversation id containing a slash stays a single segment.
     */
    private fun request(
        path: List<String>,
        method: String,
        body: JSONObject,
    ): Request {
        val url =
            apiBase.newBuilder().apply {
                path.forEach(::addPathSegment)
            }.build()
        return Request.Builder()
            .url(url)
            .method(method, body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
    }

    private fun failure(
        phase: String,
        code: String,
    ): AndroidHandoverUploadOutcome.Failure =
        AndroidHandoverUploadOutcome.Failure(failureValue(phase, code))

    /**
     * By default the HTTP status is null and the request id is "none", for failures that have no
     * response.
     */
    private fun failureValue(
        phase: String,
        code: String,
        httpStatus: Int? = null,
        requestId: String = "none",
    ): AndroidHandoverUploadFailure =
        AndroidHandoverUploadFailure(phase, code, httpStatus, requestId)

    /**
     * Revision cursor for the current upload. It is mutated as snapshots succeed and shared by
     * every retry attempt.
     */
    private data class MutableUploadCursor(
        val profileRevisions: MutableMap<String, Int>,
        var accountRevision: Int,
    )

    /**
     * Per-attempt results that later steps read. They hold the possibly reassigned primary id,
     * each canonical profile's source lineage, and the accepted history counts.
     */
    private data class ReconciliationState(
        var primaryProfileId: String,
        val sourceProfileIdsByCanonicalProfile: MutableMap<String, MutableSet<String>>,
        val acknowledgedHistoryCountsBySourceProfile: MutableMap<String, Int>,
    )

    private object MainThreadHandoverRetryScheduler : AndroidHandoverRetryScheduler {
        // The Handler is created lazily, so the main Looper is only looked up when the first retry
        // is scheduled.
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        override fun schedule(delayMillis: Long, block: () -> Unit) {
            handler.postDelayed({ block() }, delayMillis)
        }
    }

    private companion object {
        const val API_BASE = "https://api.service.example/v1/"
        const val HISTORY_PAGE_SIZE = 100
        const val MAX_ATTEMPTS = 3
        const val RETRY_DELAY_MILLIS = 800L
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
        val RECONCILIATION_STATUSES =
            setOf(
                "no_active_alias",
                "archived_empty",
                "archived_equivalent",
                "archived_source_consolidated",
            )
    }
}
