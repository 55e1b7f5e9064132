/*
 * Restores an account onto an Android device by polling server restore endpoints through an
 * authenticated HTTP executor, then saving a validated staging record in the stage store. Both
 * public entry points normalize the account id and report READING_ACCOUNT. stageFast polls the
 * fast-bootstrap endpoint first and switches to the intent flow on a 404 or a bootstrap-required
 * conflict, while stage starts the intent flow directly. The intent flow re-polls through the
 * scheduler every POLL_DELAY_MILLIS until the intent is ready. It then either stages only the
 * primary profile from live snapshots or downloads, validates and persists the full snapshot
 * bundle.
 */
package cn.fenroren.okichat.android

import kotlin.text.Charsets

import okhttp3.HttpUrl

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only its collaborators and keeps no mutable state; the account id, device name and both
 * callbacks travel as arguments through every nested callback and scheduled re-poll.
 */
class AndroidRestoreCoordinator(
    private val httpExecutor: AuthenticatedHttpServing,
    private val apiBase: HttpUrl,
    private val stageStore: AndroidRestoreStageStore,
    private val roleResolver: AndroidRestoreRoleResolver,
    private val scheduler: AndroidRestorePollScheduler,
) {
    /**
     * Never takes the primary-only path, because it starts the intent flow with
     * sessionAlreadyActive set to false.
     */
    fun stage(
        accountId: String,
        deviceName: String,
        onProgress: (AndroidRestoreProgress) -> Unit = {},
        onComplete: (AndroidRestoreCoordinatorOutcome) -> Unit,
    ) {
        // When normalizeAccountId returns null, the flow ends at phase restore_start before any
        // progress report or request.
        val normalizedAccountId = normalizeAccountId(accountId) ?: run {
            onComplete(AndroidRestoreCoordinatorOutcome.Failure("ACCOUNT_ID_INVALID", "restore_start"))
            return
        }
        onProgress(AndroidRestoreProgress.READING_ACCOUNT)
        waitForIntent(
            normalizedAccountId,
            deviceName,
            sessionAlreadyActive = false,
            onProgress,
            onComplete,
        )
    }

    /**
     * Differs from stage only in trying the fast-bootstrap endpoint before the intent flow.
     */
    fun stageFast(
        accountId: String,
        deviceName: String,
        onProgress: (AndroidRestoreProgress) -> Unit = {},
        onComplete: (AndroidRestoreCoordinatorOutcome) -> Unit,
    ) {
        val normalizedAccountId = normalizeAccountId(accountId) ?: run {
            onComplete(AndroidRestoreCoordinatorOutcome.Failure("ACCOUNT_ID_INVALID", "restore_start"))
            return
        }
        onProgress(AndroidRestoreProgress.READING_ACCOUNT)
        waitForFastBootstrap(normalizedAccountId, deviceName, onProgress, onComplete)
    }

    /**
     * Each call sends one request; while the server reports waiting_source or waiting_consent it
     * schedules itself again, so polling lasts as long as those statuses keep coming back.
     */
    private fun waitForFastBootstrap(
        accountId: String,
        deviceName: String,
        onProgress: (AndroidRestoreProgress) -> Unit,
        onComplete: (AndroidRestoreCoordinatorOutcome) -> Unit,
    ) {
        val request = AndroidRestoreContract.makeFastBootstrapRequest(endpoint("oki-restore", "fast-bootstrap"))
        httpExecutor.execute(request, deviceName) { outcome ->
            val response = responseOrFail(outcome, "fast_bootstrap", onComplete) ?: return@execute
            val body = String(response.body, Charsets.UTF_8)
            // Only a 409 whose body carries this exact protocol code counts; a 409 with any other
            // code, or none, reaches the isSuccessful check below and is reported as a failure.
            val bootstrapRequired = response.code == 409 &&
                extractProtocolFailureCode(body) == "ACCOUNT_SESSION_BOOTSTRAP_REQUIRED"
            // No fast path available (or session still bootstrapping): fall back to the intent flow.
            if (response.code == 404 || bootstrapRequired) {
                // bootstrapRequired becomes sessionAlreadyActive: after a 404 it is false, so the
                // intent flow always loads the full bundle, while after a bootstrap-required 409
                // it is true, allowing the primary-only path.
                waitForIntent(accountId, deviceName, bootstrapRequired, onProgress, onComplete)
                return@execute
            }
            // This check has to come after the fallback test, otherwise a 404 or the
            // bootstrap-required 409 would be reported as a failure instead of falling back.
            if (!response.isSuccessful) {
                onComplete(failure(response, "fast_bootstrap"))
                return@execute
            }
            val payload = AndroidRestoreContract.parseFastBootstrap(body)
            if (payload == null) {
                onComplete(AndroidRestoreCoordinatorOutcome.Failure("RESTORE_FAST_BOOTSTRAP_INVALID", "fast_bootstrap"))
                return@execute
            }
            // Only the four listed statuses are understood; any other status string is reported as
            // an invalid fast bootstrap rather than polled again.
            when (payload.restoreStatus) {
                "no_profile" -> onComplete(AndroidRestoreCoordinatorOutcome.NoProfile)
                "waiting_source" -> {
                    onProgress(AndroidRestoreProgress.WAITING_SOURCE)
                    scheduler.schedule(POLL_DELAY_MILLIS) {
                        waitForFastBootstrap(accountId, deviceName, onProgress, onComplete)
                    }
                }
                "waiting_consent" -> {
                    onProgress(AndroidRestoreProgress.WAITING_CONSENT)
                    scheduler.schedule(POLL_DELAY_MILLIS) {
                        waitForFastBootstrap(accountId, deviceName, onProgress, onComplete)
                    }
                }
                "ready" -> {
                    // validateFastBootstrap yields null for a usable payload, and otherwise the
                    // error code reported under phase fast_bootstrap_validate.
                    val validationError = AndroidRestoreContract.validateFastBootstrap(payload, roleResolver)
                    if (validationError == null) {
                        onComplete(AndroidRestoreCoordinatorOutcome.FastBootstrapped(payload))
                    } else {
                        onComplete(AndroidRestoreCoordinatorOutcome.Failure(validationError, "fast_bootstrap_validate"))
                    }
                }
                else -> onComplete(AndroidRestoreCoordinatorOutcome.Failure("RESTORE_FAST_BOOTSTRAP_INVALID", "fast_bootstrap"))
            }
        }
    }

    /**
     * Creates or refreshes the restore intent on every poll and passes sessionAlreadyActive
     * through unchanged to each rescheduled call.
     */
    private fun waitForIntent(
        accountId: String,
        deviceName: String,
        sessionAlreadyActive: Boolean,
        onProgress: (AndroidRestoreProgress) -> Unit,
        onComplete: (AndroidRestoreCoordinatorOutcome) -> Unit,
    ) {
        val request = AndroidRestoreContract.makeIntentRequest(endpoint("oki-restore", "intents"))
        httpExecutor.execute(request, deviceName) { outcome ->
            val response = responseOrFail(outcome, "create_restore_intent", onComplete) ?: return@execute
            if (!response.isSuccessful) {
                onComplete(failure(response, "create_restore_intent"))
                return@execute
            }
            val intent = AndroidRestoreContract.parseIntent(String(response.body, Charsets.UTF_8))
            if (intent == null) {
                onComplete(AndroidRestoreCoordinatorOutcome.Failure("RESTORE_INTENT_INVALID", "create_restore_intent"))
                return@execute
            }
            // waitStep turns the parsed intent into one of five steps, and every step below either
            // ends the flow, reschedules this method or moves on to staging.
            when (AndroidRestoreContract.waitStep(intent)) {
                AndroidRestoreWaitStep.NO_PROFILE ->
                    onComplete(AndroidRestoreCoordinatorOutcome.NoProfile)
                AndroidRestoreWaitStep.WAIT_SOURCE -> {
                    onProgress(AndroidRestoreProgress.WAITING_SOURCE)
                    scheduler.schedule(POLL_DELAY_MILLIS) {
                        waitForIntent(accountId, deviceName, sessionAlreadyActive, onProgress, onComplete)
                    }
                }
                AndroidRestoreWaitStep.WAIT_CONSENT -> {
                    onProgress(AndroidRestoreProgress.WAITING_CONSENT)
                    scheduler.schedule(POLL_DELAY_MILLIS) {
                        waitForIntent(accountId, deviceName, sessionAlreadyActive, onProgress, onComplete)
                    }
                }
                // Re-polls without a progress report, so the caller keeps showing whatever state
                // it was last given.
                AndroidRestoreWaitStep.KEEP_WAITING -> {
                    scheduler.schedule(POLL_DELAY_MILLIS) {
                        waitForIntent(accountId, deviceName, sessionAlreadyActive, onProgress, onComplete)
                    }
                }
                AndroidRestoreWaitStep.READY -> {
                    onProgress(AndroidRestoreProgress.READING_PROFILES)
                    // A null manifest or profile list counts as zero profiles. For example, with
                    // an active session and three manifest profiles the primary-only path is
                    // tried, while with one profile, or with no active session, the full bundle is
                    // loaded.
                    if (sessionAlreadyActive && intent.manifest?.profiles?.size.let { (it ?: 0) > 1 }) {
                        tryStageActiveSinglePrimary(accountId, deviceName, intent, onProgress, onComplete)
                    } else {
                        loadBundle(accountId, deviceName, intent, onProgress, onComplete)
                    }
                }
            }
        }
    }

    // Stages only the primary profile when the live account and profile snapshots match the manifest;
    // any mismatch or error falls back to loading the full snapshot bundle.
    private fun tryStageActiveSinglePrimary(
        accountId: String,
        deviceName: String,
        intent: AndroidRestoreIntent,
        onProgress: (AndroidRestoreProgress) -> Unit,
        onComplete: (AndroidRestoreCoordinatorOutcome) -> Unit,
    ) {
        // These throw IllegalArgumentException inside the poll callback if a READY intent lacks
        // its id, ticket or manifest.
        val intentId = requireNotNull(intent.restoreIntentId)
        val ticket = requireNotNull(intent.restoreTicket)
        val manifest = requireNotNull(intent.manifest)
        val primaryProfileId = manifest.primaryProfileId
        val primaryManifestProfile = manifest.profiles.firstOrNull { it.profileId == primaryProfileId }
        // A blank primary id, or one that no manifest profile matches, gives nothing to compare
        // against, so the full bundle is used.
        if (primaryProfileId.isBlank() || primaryManifestProfile == null) {
            loadBundle(accountId, deviceName, intent, onProgress, onComplete)
            return
        }
        val snapshotRequest = AndroidRestoreContract.makeAccountSnapshotRequest(
            endpoint("oki-restore", "account-snapshot"),
        )
        // Unlike the other steps, auth and transport problems here do not fail the restore; any
        // non-Response outcome falls back to loadBundle, which then reports its own outcome.
        httpExecutor.execute(snapshotRequest, deviceName) { snapshotOutcome ->
            val snapshotResponse = (snapshotOutcome as? AuthenticatedHttpOutcome.Response)?.value
            if (snapshotResponse == null || !snapshotResponse.isSuccessful) {
                loadBundle(accountId, deviceName, intent, onProgress, onComplete)
                return@execute
            }
            val accountSnapshot = AndroidRestoreContract.parseAccountSnapshot(
                String(snapshotResponse.body, Charsets.UTF_8),
            )
            if (accountSnapshot == null) {
                loadBundle(accountId, deviceName, intent, onProgress, onComplete)
                return@execute
            }
            // The profile snapshot is fetched only after the account snapshot parsed, so the two
            // requests always run in sequence.
            val profileRequest = AndroidRestoreContract.makeSingleProfileSnapshotRequest(
                endpoint("oki-profiles", primaryProfileId, "restore-snapshot"),
            )
            httpExecutor.execute(profileRequest, deviceName) { profileOutcome ->
                val profileResponse = (profileOutcome as? AuthenticatedHttpOutcome.Response)?.value
                if (profileResponse == null || !profileResponse.isSuccessful) {
                    loadBundle(accountId, deviceName, intent, onProgress, onComplete)
                    return@execute
                }
                val profileSnapshot = AndroidRestoreContract.parseSingleProfileSnapshot(
                    String(profileResponse.body, Charsets.UTF_8),
                )
                if (profileSnapshot == null) {
                    loadBundle(accountId, deviceName, intent, onProgress, onComplete)
                    return@execute
                }
                // Every field has to agree with the manifest and with the account snapshot. The
                // birth settings are compared by their canonicalJson forms, and the role is
                // resolved again from appearance and gender so a stale roleId cannot pass. A
                // single mismatch sends the flow to the full bundle.
                val active = accountSnapshot.revision == manifest.accountRevision &&
                    accountSnapshot.digest == manifest.accountDigest &&
                    accountSnapshot.primaryProfileId == primaryProfileId &&
                    profileSnapshot.profileId == primaryProfileId &&
                    profileSnapshot.ownerUserId == accountSnapshot.accountScopeId &&
                    profileSnapshot.lifecycle == "active" &&
                    profileSnapshot.birthProfileId == primaryProfileId &&
                    AndroidRestoreContract.canonicalJson(profileSnapshot.birthSettings) ==
                    AndroidRestoreContract.canonicalJson(profileSnapshot.restoredBirthSettings) &&
                    profileSnapshot.roleId == primaryManifestProfile.roleId &&
                    profileSnapshot.revision == primaryManifestProfile.revision &&
                    profileSnapshot.digest == primaryManifestProfile.digest &&
                    roleResolver.resolve(profileSnapshot.appearanceSelection, profileSnapshot.genderOrType) ==
                    profileSnapshot.roleId
                if (!active) {
                    loadBundle(accountId, deviceName, intent, onProgress, onComplete)
                    return@execute
                }
                // Builds locally the same shape a downloaded bundle has, holding one profile
                // snapshot, with raw rebuilt from the three parsed parts.
                val activeBundle = AndroidRestoreSnapshotBundle(
                    restoreIntentId = intentId,
                    accountSnapshot = accountSnapshot,
                    profileSnapshots = listOf(profileSnapshot),
                    raw = JSONObject()
                        .put("restoreIntentId", intentId)
                        .put("accountSnapshot", accountSnapshot.raw)
                        .put("profileSnapshots", JSONArray(listOf(profileSnapshot.raw))),
                )
                // The manifest is trimmed to the primary profile so it describes the one-profile
                // bundle; the untrimmed manifest is still used below to report the other profiles.
                val activeManifest = manifest.copy(
                    profiles = listOf(primaryManifestProfile),
                )
                val restore = AndroidValidatedRestore(activeManifest, activeBundle)
                // One conversation stage for the primary profile, keyed by its conversation
                // namespace and starting with an empty message array.
                val stages = listOf(
                    AndroidCanonicalConversationStage(
                        profileId = primaryProfileId,
                        conversationId = profileSnapshot.conversationNamespace,
                        messages = JSONArray(),
                    ),
                )
                // persist has to succeed and the record has to read back through load; if either
                // fails, the result is RESTORE_STAGE_WRITE_FAILED rather than a stage that is half
                // written.
                val persisted = stageStore.persist(
                    accountId = accountId,
                    restoreTicket = ticket,
                    validatedRestore = restore,
                    conversations = stages,
                    state = AndroidRestoreStageState.STAGED,
                )
                val stage = stageStore.load(accountId)
                if (!persisted || stage == null) {
                    onComplete(AndroidRestoreCoordinatorOutcome.Failure("RESTORE_STAGE_WRITE_FAILED", "stage_restore"))
                } else {
                    // Example: manifest profiles A (role r1), B (r2), C (r3) with primary B give
                    // otherProfileIds [A, C] and roleIds [r2, r1, r3], with the primary's role
                    // first.
                    val otherProfileIds = manifest.profiles
                        .map { it.profileId }
                        .filter { it != primaryProfileId }
                    val roleIds = listOf(primaryManifestProfile.roleId) +
                        manifest.profiles
                            .filter { it.profileId != primaryProfileId }
                            .map { it.roleId }
                    onComplete(
                        AndroidRestoreCoordinatorOutcome.Staged(
                            stage,
                            otherProfileIds,
                            roleIds,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Fetches the snapshot bundle for the intent using its restore ticket, validates it against
     * the intent id and manifest, then stages one empty conversation per profile.
     */
    private fun loadBundle(
        accountId: String,
        deviceName: String,
        intent: AndroidRestoreIntent,
        onProgress: (AndroidRestoreProgress) -> Unit,
        onComplete: (AndroidRestoreCoordinatorOutcome) -> Unit,
    ) {
        val intentId = requireNotNull(intent.restoreIntentId)
        val ticket = requireNotNull(intent.restoreTicket)
        val manifest = requireNotNull(intent.manifest)
        val request = AndroidRestoreContract.makeSnapshotBundleRequest(
            endpoint("oki-restore", "intents", intentId, "snapshot-bundle"),
            ticket,
        )
        httpExecutor.execute(request, deviceName) { outcome ->
            val response = responseOrFail(outcome, "load_snapshot_bundle", onComplete) ?: return@execute
            if (!response.isSuccessful) {
                onComplete(failure(response, "load_snapshot_bundle"))
                return@execute
            }
            val bundle = AndroidRestoreContract.parseSnapshotBundle(String(response.body, Charsets.UTF_8))
            if (bundle == null) {
                onComplete(AndroidRestoreCoordinatorOutcome.Failure("RESTORE_BUNDLE_INVALID", "load_snapshot_bundle"))
                return@execute
            }
            // validate returns either Invalid carrying an error code, reported under phase
            // validate_snapshot_bundle, or Valid carrying the restore that gets persisted.
            when (val validation = AndroidRestoreContract.validate(intentId, manifest, bundle, roleResolver)) {
                is AndroidRestoreValidation.Invalid ->
                    onComplete(AndroidRestoreCoordinatorOutcome.Failure(validation.code, "validate_snapshot_bundle"))
                is AndroidRestoreValidation.Valid -> {
                    // Stages come from the validated bundle's profile snapshots rather than the
                    // manifest, each keyed by the profile's conversation namespace with no
                    // messages yet.
                    val stages = validation.value.bundle.profileSnapshots.map { profile ->
                        AndroidCanonicalConversationStage(
                            profileId = profile.profileId,
                            conversationId = profile.conversationNamespace,
                            messages = JSONArray(),
                        )
                    }
                    val persisted = stageStore.persist(
                        accountId = accountId,
                        restoreTicket = ticket,
                        validatedRestore = validation.value,
                        conversations = stages,
                        state = AndroidRestoreStageState.STAGED,
                    )
                    val stage = stageStore.load(accountId)
                    if (!persisted || stage == null) {
                        onComplete(AndroidRestoreCoordinatorOutcome.Failure("RESTORE_STAGE_WRITE_FAILED", "stage_restore"))
                    } else {
                        // Unlike the primary-only path, this passes only the stage and leaves the
                        // other Staged arguments at their defaults.
                        onComplete(AndroidRestoreCoordinatorOutcome.Staged(stage))
                    }
                }
            }
        }
    }

    /**
     * Appends each segment to apiBase's path through addPathSegment, which percent-encodes it, so
     * an id containing a slash stays one segment. For example, ("oki-restore", "intents", id,
     * "snapshot-bundle") adds four segments.
     */
    private fun endpoint(vararg segments: String): HttpUrl {
        val builder = apiBase.newBuilder()
        segments.forEach(builder::addPathSegment)
        return builder.build()
    }

    /**
     * Turns an outcome that is not an HTTP response into a reported Failure tagged with the
     * caller's phase and returns null, so callers can write "?: return".
     */
    private fun responseOrFail(
        outcome: AuthenticatedHttpOutcome,
        phase: String,
        onComplete: (AndroidRestoreCoordinatorOutcome) -> Unit,
    ): AuthenticatedHttpResponse? = when (outcome) {
        AuthenticatedHttpOutcome.MissingDeviceIdentity -> {
            onComplete(AndroidRestoreCoordinatorOutcome.Failure("DEVICE_AUTH_MISSING", phase))
            null
        }
        is AuthenticatedHttpOutcome.TransportFailure -> {
            onComplete(AndroidRestoreCoordinatorOutcome.Failure("RESTORE_TRANSPORT", phase))
            null
        }
        is AuthenticatedHttpOutcome.Response -> outcome.value
    }

    /**
     * Prefers the protocol code in the response body; when extractProtocolFailureCode finds none,
     * a 503 for example becomes "RESTORE_HTTP_503".
     */
    private fun failure(
        response: AuthenticatedHttpResponse,
        phase: String,
    ): AndroidRestoreCoordinatorOutcome.Failure {
        val code = extractProtocolFailureCode(String(response.body, Charsets.UTF_8))
            ?: "RESTORE_HTTP_${response.code}"
        return AndroidRestoreCoordinatorOutcome.Failure(code, phase)
    }

    companion object {
        /**
         * Two-second delay shared by both polling loops between one response and the next request.
         */
        const val POLL_DELAY_MILLIS = 2_000L
    }
}
