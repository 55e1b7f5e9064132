/*
 * Publishes a compiled birth contract as a new profile on a remote restore service, then records
 * the result in the local published-account store. publish first rejects a bad account id or
 * contract, and stops early when the store already holds a snapshot with the same profile id.
 * Otherwise it runs five HTTP steps in a fixed order, each waiting on the previous callback:
 * profile snapshot, empty history migration, alias reconciliation, account snapshot, and manifest
 * seal. executeJson turns every response into a StepResult, and the first Failure is handed to the
 * caller's callback with its phase and code. After sealing, the local and new snapshots are
 * merged, checked against the sealed manifest and only then stored locally.
 */
package cn.fenroren.okichat.android

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal class AndroidCreationPublicationRepository(
  private val httpExecutor: AuthenticatedHttpServing,
  private val publishedStore: AndroidPublishedAccountStore,
  private val apiBase: HttpUrl = "https://api.chat-backend.example/v1/".toHttpUrl(),
) {
  fun publish(
    accountId: String,
    compiled: AndroidCompiledBirthContract,
    creatorDisplayName: String,
    deviceName: String,
    onComplete: (AndroidCreationPublicationOutcome) -> Unit,
  ) {
    // A null from normalizeAccountId is treated the same as an invalid contract, so no network
    // call is made in either case.
    val normalizedAccount = normalizeAccountId(accountId)
    if (normalizedAccount == null || !AndroidBirthContractCompiler.validate(compiled)) {
      onComplete(
        AndroidCreationPublicationOutcome.Failure(
          "validate_creation",
          "CREATION_CONTRACT_INVALID",
        ),
      )
      return
    }

    // When the store already has this profile id, nothing is uploaded: the result is either a
    // repeat success or a conflict, decided below.
    val existingAccount = publishedStore.load(normalizedAccount)
    val existingSnapshot = existingAccount
      ?.snapshotBundle
      ?.profileSnapshots
      ?.firstOrNull { it.profileId == compiled.profileId }
    if (existingAccount != null && existingSnapshot != null) {
      // Both sides go through canonicalJson so key order does not matter; a missing birthContract
      // or profileSettings key throws, and getOrDefault(false) turns that into a mismatch.
      val snapshotCompiled = runCatching {
        AndroidRestoreContract.canonicalJson(existingSnapshot.raw.getJSONObject("birthContract")) ==
          AndroidRestoreContract.canonicalJson(JSONObject(compiled.contract.toString())) &&
          AndroidRestoreContract.canonicalJson(existingSnapshot.raw.getJSONObject("profileSettings")) ==
          AndroidRestoreContract.canonicalJson(JSONObject(compiled.profileSettings.toString()))
      }.getOrDefault(false)
      // All three must match; for example, the same profile id with a different roleId yields
      // CREATION_PROFILE_ID_CONFLICT rather than a second upload.
      if (existingSnapshot.roleId == compiled.role.roleId &&
        existingSnapshot.conversationNamespace == compiled.conversationId &&
        snapshotCompiled
      ) {
        // The manifest here is rebuilt from the local bundle, because no seal call is made on this
        // path.
        onComplete(
          AndroidCreationPublicationOutcome.Published(
            existingAccount,
            manifest(existingAccount.snapshotBundle),
          ),
        )
      } else {
        onComplete(
          AndroidCreationPublicationOutcome.Failure(
            "validate_creation",
            "CREATION_PROFILE_ID_CONFLICT",
          ),
        )
      }
      return
    }

    // The order matters: the account snapshot names this profile as primary, and the seal is
    // requested only after profile, history and alias calls have all succeeded on the server.
    uploadProfile(compiled, deviceName) { profileStep ->
      when (profileStep) {
        is StepResult.Failure -> onComplete(profileStep.outcome)
        is StepResult.Success -> {
          // Server copy of the profile snapshot; it is appended to the merged profile list once
          // the seal succeeds.
          val profile = profileStep.payload
          uploadEmptyHistory(compiled, deviceName) { historyStep ->
            when (historyStep) {
              is StepResult.Failure -> onComplete(historyStep.outcome)
              is StepResult.Success -> {
                reconcileAlias(compiled, deviceName) { aliasStep ->
                  when (aliasStep) {
                    is StepResult.Failure -> onComplete(aliasStep.outcome)
                    is StepResult.Success -> {
                      uploadAccount(
                        compiled = compiled,
                        creatorDisplayName = creatorDisplayName,
                        existingAccount = existingAccount,
                        deviceName = deviceName,
                      ) { accountStep ->
                        when (accountStep) {
                          is StepResult.Failure -> onComplete(accountStep.outcome)
                          is StepResult.Success -> {
                            sealManifest(deviceName) { manifestStep ->
                              when (manifestStep) {
                                is StepResult.Failure -> onComplete(manifestStep.outcome)
                                is StepResult.Success -> {
                                  val manifest = parseManifest(manifestStep.payload)
                                  // The seal must list the new profile id; a manifest that parses
                                  // but omits it is a seal mismatch, not an invalid manifest.
                                  val targetPresent = manifest?.profiles?.any {
                                    it.profileId == compiled.profileId
                                  } == true
                                  if (manifest == null) {
                                    onComplete(
                                      AndroidCreationPublicationOutcome.Failure(
                                        "seal_manifest",
                                        "CREATION_MANIFEST_INVALID",
                                      ),
                                    )
                                  } else if (!targetPresent) {
                                    onComplete(
                                      AndroidCreationPublicationOutcome.Failure(
                                        "publish_creation",
                                        "CREATION_SEAL_MISMATCH",
                                      ),
                                    )
                                  } else {
                                    // Derived only from the profile id, so profile "p1" always
                                    // gets "android-creation-p1" on every attempt.
                                    val restoreIntentId =
                                      "android-creation-${compiled.profileId}"
                                    // Existing snapshots are copied through toString so the stored
                                    // objects are not touched; the new profile cannot repeat an
                                    // existing id, because that case returned earlier.
                                    val profiles = JSONArray()
                                    existingAccount?.snapshotBundle?.profileSnapshots?.forEach {
                                      profiles.put(JSONObject(it.raw.toString()))
                                    }
                                    profiles.put(profile)
                                    // A set of ids, so the containment check below is unaffected
                                    // by order; extra profiles in the manifest are allowed.
                                    val allProfileIds = (0 until profiles.length()).map {
                                      profiles.getJSONObject(it).getString("profileId")
                                    }.toSet()
                                    val manifestProfileIds = manifest.profiles.map {
                                      it.profileId
                                    }.toSet()
                                    if (!manifestProfileIds.containsAll(allProfileIds)) {
                                      onComplete(
                                        AndroidCreationPublicationOutcome.Failure(
                                          "publish_creation",
                                          "CREATION_SEAL_MISMATCH",
                                        ),
                                      )
                                      return@sealManifest
                                    }
                                    // Local snapshots keyed by profile id, empty when there is no
                                    // existing account.
                                    val snapshotIndex =
                                      existingAccount?.snapshotBundle?.profileSnapshots
                                        ?.associateBy { it.profileId }
                                        .orEmpty()
                                    // Other profiles are expected at their locally published revision
                                    // when the sealed manifest reports a newer one.
                                    val expectedProfiles = manifest.profiles
                                      .filter { it.profileId in allProfileIds }
                                      .map { manifestProfile ->
                                        val previous = snapshotIndex[manifestProfile.profileId]
                                        // Example: the manifest reports p2 at revision 5 while p2
                                        // is stored locally at revision 3 with the same role, so
                                        // p2 is expected at revision 3 with the local digest; the
                                        // new profile always keeps the manifest's values.
                                        if (
                                          manifestProfile.profileId != compiled.profileId &&
                                          previous != null &&
                                          previous.roleId == manifestProfile.roleId &&
                                          manifestProfile.revision > previous.revision
                                        ) {
                                          manifestProfile.copy(
                                            revision = previous.revision,
                                            digest = previous.digest,
                                          )
                                        } else {
                                          manifestProfile
                                        }
                                      }
                                    // Account revision, account digest and primary profile come
                                    // straight from the sealed manifest; only profiles outside the
                                    // merged id set are dropped.
                                    val expectedManifest = manifest.copy(
                                      profiles = expectedProfiles,
                                    )
                                    // Built in the snapshot bundle shape so the same parser and
                                    // validator used for restores can check it.
                                    val candidateBody = JSONObject()
                                      .put("restoreIntentId", restoreIntentId)
                                      .put("accountSnapshot", accountStep.payload)
                                      .put("profileSnapshots", profiles)
                                    // Any exception while parsing the merged bundle is reported as
                                    // CREATION_SNAPSHOT_INVALID.
                                    val parsed = runCatching {
                                      AndroidRestoreContract.parseSnapshotBundle(candidateBody)
                                    }.getOrNull()
                                    if (parsed == null) {
                                      onComplete(
                                        AndroidCreationPublicationOutcome.Failure(
                                          "publish_creation",
                                          "CREATION_SNAPSHOT_INVALID",
                                        ),
                                      )
                                      return@sealManifest
                                    }
                                    // Validates the merged bundle against the adjusted manifest,
                                    // not the raw one, so newer remote revisions of other profiles
                                    // do not fail the check.
                                    val validation = AndroidRestoreContract.validate(
                                      restoreIntentId,
                                      expectedManifest,
                                      parsed,
                                      AndroidRoleCatalog,
                                    )
                                    if (validation !is AndroidRestoreValidation.Valid) {
                                      onComplete(
                                        AndroidCreationPublicationOutcome.Failure(
                                          "publish_creation",
                                          "CREATION_SEAL_MISMATCH",
                                        ),
                                      )
                                      return@sealManifest
                                    }
                                    // publishCreation returns null when it could not store the
                                    // bundle, and that is reported as a local failure rather than
                                    // a seal failure.
                                    val account =
                                      publishedStore.publishCreation(
                                        normalizedAccount,
                                        validation.value,
                                      )
                                    if (account == null) {
                                      onComplete(
                                        AndroidCreationPublicationOutcome.Failure(
                                          "publish_creation",
                                          "CREATION_LOCAL_PUBLICATION_FAILED",
                                        ),
                                      )
                                    } else {
                                      // The caller receives the sealed manifest as the server
                                      // returned it, not the adjusted copy used for validation.
                                      onComplete(
                                        AndroidCreationPublicationOutcome.Published(
                                          account,
                                          manifest,
                                        ),
                                      )
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Uploads the profile and accepts the returned snapshot only when it echoes the same profileId
   * and roleId and carries a non-blank digest; the asset contract always uses source
   * "legacy_local_v1" and the role's appearance id.
   */
  private fun uploadProfile(
    compiled: AndroidCompiledBirthContract,
    deviceName: String,
    onComplete: (StepResult) -> Unit,
  ) {
    // getJSONObject and getString throw JSONException right here if the contract has no
    // identity.displayName, before any request is sent.
    val body = JSONObject()
      .put("profileId", compiled.profileId)
      .put("displayName", compiled.contract.getJSONObject("identity").getString("displayName"))
      .put("roleId", compiled.role.roleId)
      .put("birthContract", compiled.contract)
      .put("profileSettings", compiled.profileSettings)
      .put(
        "assetContract",
        JSONObject()
          .put("roleId", compiled.role.roleId)
          .put("source", "legacy_local_v1")
          .put("appearanceSelection", compiled.role.appearanceId),
      )
    // A Failure from executeJson passes through unchanged; a success without a "snapshot" object
    // becomes CREATION_PROFILE_SNAPSHOT_INVALID.
    executeJson(
      request = request("oki-restore/legacy-profile-snapshot", "PUT", body),
      phase = "profile_snapshot",
      deviceName = deviceName,
    ) { step ->
      val snapshot = (step as? StepResult.Success)?.payload?.optJSONObject("snapshot")
        ?: return@executeJson onComplete(
          (step as? StepResult.Failure)
            ?: failureStep("profile_snapshot", "CREATION_PROFILE_SNAPSHOT_INVALID"),
        )
      if (
        snapshot.optString("profileId") != compiled.profileId ||
        snapshot.optString("roleId") != compiled.role.roleId ||
        snapshot.optString("digest").isBlank()
      ) {
        onComplete(failureStep("profile_snapshot", "CREATION_PROFILE_SNAPSHOT_INVALID"))
      } else {
        // A copy is returned so that later edits to the merged profile list cannot change the
        // parsed response.
        onComplete(StepResult.Success(JSONObject(snapshot.toString())))
      }
    }
  }

  /**
   * Sends an already completed, empty history batch, so the new conversation starts with no
   * messages; the batch id for profile "p1" is "p1:profile-only-empty:v1".
   */
  private fun uploadEmptyHistory(
    compiled: AndroidCompiledBirthContract,
    deviceName: String,
    onComplete: (StepResult) -> Unit,
  ) {
    val body = JSONObject()
      .put("schemaVersion", 1)
      .put("batchId", "${compiled.profileId}:profile-only-empty:v1")
      .put("completed", true)
      .put("messages", JSONArray())
    // The identity headers are added on top of the shared request; getString throws if the
    // contract has no ownerUserID.
    val historyRequest = request(
      "conversations/${compiled.conversationId}/history-migration",
      "POST",
      body,
    )
      .newBuilder()
      .header("x-oki-user-id", compiled.contract.getString("ownerUserID"))
      .header("x-oki-profile-id", compiled.profileId)
      .header("x-oki-conversation-id", compiled.conversationId)
      .build()
    executeJson(historyRequest, "history_migration", deviceName) { step ->
      val payload = (step as? StepResult.Success)?.payload
      // optBoolean defaults to false, so a success payload without completed=true becomes
      // CREATION_HISTORY_INCOMPLETE.
      if (payload?.optBoolean("completed") == true) {
        onComplete(step)
      } else {
        onComplete(
          (step as? StepResult.Failure)
            ?: failureStep("history_migration", "CREATION_HISTORY_INCOMPLETE"),
        )
      }
    }
  }

  /**
   * Asks the server to reconcile aliases for this profile, and succeeds only when the status is
   * one of reconciliationStatuses and canonicalProfileId equals the new profile id.
   */
  private fun reconcileAlias(
    compiled: AndroidCompiledBirthContract,
    deviceName: String,
    onComplete: (StepResult) -> Unit,
  ) {
    val body = JSONObject().put("profileId", compiled.profileId)
    executeJson(
      request = request("oki-restore/legacy-profile-reconciliation", "PUT", body),
      phase = "alias_reconciliation",
      deviceName = deviceName,
    ) { step ->
      val payload = (step as? StepResult.Success)?.payload
      if (
        payload == null ||
        payload.optString("status") !in reconciliationStatuses ||
        payload.optString("canonicalProfileId") != compiled.profileId
      ) {
        onComplete(
          (step as? StepResult.Failure)
            ?: failureStep("alias_reconciliation", "CREATION_ALIAS_RECONCILIATION_INVALID"),
        )
      } else {
        onComplete(step)
      }
    }
  }

  /**
   * Writes the account snapshot with this profile as primary; creatorProfile and consents are
   * copied from the existing account when present, so a second profile keeps the earlier choices.
   */
  private fun uploadAccount(
    compiled: AndroidCompiledBirthContract,
    creatorDisplayName: String,
    existingAccount: AndroidPublishedAccount?,
    deviceName: String,
    onComplete: (StepResult) -> Unit,
  ) {
    val existingAccountSnapshot = existingAccount?.snapshotBundle?.accountSnapshot
    val existingRaw = existingAccountSnapshot?.raw
    // Default only for a first account: a creator name of "  Creator  " is sent as "Creator".
    val creatorProfile = existingRaw?.optJSONObject("creatorProfile")
      ?.let { JSONObject(it.toString()) }
      ?: JSONObject()
        .put("displayName", creatorDisplayName.trim())
    // First-account consents default to memory and voice on and analytics off.
    val consents = existingRaw?.optJSONObject("consents")
      ?.let { JSONObject(it.toString()) }
      ?: JSONObject()
        .put("memory", true)
        .put("voice", true)
        .put("analytics", false)
    val body = JSONObject()
      .put("creatorProfile", creatorProfile)
      .put("consents", consents)
      .put("primaryProfileId", compiled.profileId)
    executeJson(
      request = request("oki-restore/account-snapshot", "PUT", body),
      phase = "account_snapshot",
      deviceName = deviceName,
    ) { step ->
      val snapshot = (step as? StepResult.Success)?.payload?.optJSONObject("snapshot")
        ?: return@executeJson onComplete(
          (step as? StepResult.Failure)
            ?: failureStep("account_snapshot", "CREATION_ACCOUNT_SNAPSHOT_INVALID"),
        )
      // The response must name this profile as primary and carry a digest, or the step fails even
      // though the HTTP call succeeded.
      if (
        snapshot.optString("primaryProfileId") != compiled.profileId ||
        snapshot.optString("digest").isBlank()
      ) {
        onComplete(failureStep("account_snapshot", "CREATION_ACCOUNT_SNAPSHOT_INVALID"))
      } else {
        onComplete(StepResult.Success(JSONObject(snapshot.toString())))
      }
    }
  }

  /**
   * Sends an empty JSON body and passes the raw payload up unchanged; publish parses it with
   * parseManifest.
   */
  private fun sealManifest(
    deviceName: String,
    onComplete: (StepResult) -> Unit,
  ) {
    executeJson(
      request = request("oki-restore/seal-manifest", "PUT", JSONObject()),
      phase = "seal_manifest",
      deviceName = deviceName,
      onComplete = onComplete,
    )
  }

  /**
   * Maps every executor outcome to exactly one StepResult, tagging each failure with the caller's
   * phase.
   */
  private fun executeJson(
    request: Request,
    phase: String,
    deviceName: String,
    onComplete: (StepResult) -> Unit,
  ) {
    httpExecutor.execute(request, deviceName) { outcome ->
      when (outcome) {
        AuthenticatedHttpOutcome.MissingDeviceIdentity -> onComplete(
          failureStep(phase, "DEVICE_AUTH_MISSING"),
        )
        is AuthenticatedHttpOutcome.TransportFailure -> onComplete(
          failureStep(phase, "CREATION_NETWORK_UNAVAILABLE"),
        )
        is AuthenticatedHttpOutcome.Response -> {
          val response = outcome.value
          // The body is decoded as UTF-8 before any status check, so error bodies can also be read
          // for a protocol code.
          val text = String(response.body, Charsets.UTF_8)
          if (!response.isSuccessful) {
            onComplete(
              failureStep(
                phase,
                extractProtocolFailureCode(text) ?: "CREATION_HTTP_${response.code}",
              ),
            )
            return@execute
          }
          val payload = runCatching {
            // A 2xx response counts as success only if it is a JSON object with an object under
            // "payload"; anything else is CREATION_RESPONSE_INVALID.
            JSONObject(text).getJSONObject("payload")
          }.getOrNull()
          if (payload == null) {
            onComplete(failureStep(phase, "CREATION_RESPONSE_INVALID"))
          } else {
            onComplete(StepResult.Success(payload))
          }
        }
      }
    }
  }

  private fun request(
    path: String,
    method: String,
    body: JSONObject,
  ): Request {
    // OkHttp replaces the empty last segment left by the trailing slash, so
    // "oki-restore/seal-manifest" resolves to .../v1/oki-restore/seal-manifest.
    val urlBuilder = apiBase.newBuilder()
    // Each slash-separated piece is added as its own encoded segment, so a conversation id that
    // contains '/' becomes several path segments.
    path.split('/').forEach(urlBuilder::addPathSegment)
    val url = urlBuilder.build()
    val requestBody = body.toString().toRequestBody(JSON_MEDIA_TYPE)
    return Request.Builder()
      .url(url)
      .method(method, requestBody)
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .build()
  }

  /**
   * Returns null if any required manifest field is missing or has the wrong type, which publish
   * reports as CREATION_MANIFEST_INVALID.
   */
  private fun parseManifest(payload: JSONObject): AndroidRestoreManifest? {
    return runCatching {
      val manifest = payload.getJSONObject("manifest")
      val profilesJson = manifest.getJSONArray("profiles")
      val profiles = (0 until profilesJson.length()).map { index ->
        val item = profilesJson.getJSONObject(index)
        AndroidRestoreManifestProfile(
          profileId = item.getString("profileId"),
          roleId = item.getString("roleId"),
          revision = item.getInt("revision"),
          digest = item.getString("digest"),
        )
      }
      AndroidRestoreManifest(
        accountRevision = manifest.getInt("accountRevision"),
        accountDigest = manifest.getString("accountDigest"),
        primaryProfileId = manifest.getString("primaryProfileId"),
        profiles = profiles,
      )
    }.getOrNull()
  }

  /**
   * Rebuilds a manifest from a stored bundle for the repeat-publish path; requireNotNull throws
   * IllegalArgumentException when the stored account has no primary profile.
   */
  private fun manifest(bundle: AndroidRestoreSnapshotBundle): AndroidRestoreManifest {
    return AndroidRestoreManifest(
      accountRevision = bundle.accountSnapshot.revision,
      accountDigest = bundle.accountSnapshot.digest,
      primaryProfileId = requireNotNull(bundle.accountSnapshot.primaryProfileId),
      profiles = bundle.profileSnapshots.map { snapshot ->
        AndroidRestoreManifestProfile(
          profileId = snapshot.profileId,
          roleId = snapshot.roleId,
          revision = snapshot.revision,
          digest = snapshot.digest,
        )
      },
    )
  }

  private fun failureStep(
    phase: String,
    code: String,
  ): StepResult.Failure = StepResult.Failure(failure(phase, code))

  private fun failure(
    phase: String,
    code: String,
  ): AndroidCreationPublicationOutcome.Failure =
    AndroidCreationPublicationOutcome.Failure(phase, code)

  /**
   * Each HTTP step yields either a JSON payload for the next step or a ready-made Failure outcome
   * that publish forwards as is.
   */
  private sealed interface StepResult {
    data class Success(val payload: JSONObject) : StepResult
    data class Failure(val outcome: AndroidCreationPublicationOutcome.Failure) : StepResult
  }

  companion object {
    private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    /**
     * Server reconciliation statuses that publish accepts; any other status, even on a 2xx
     * response, fails the alias step.
     */
    private val reconciliationStatuses = setOf(
      "no_active_alias",
      "archived_empty",
      "archived_equivalent",
      "archived_source_consolidated",
    )
  }
}
