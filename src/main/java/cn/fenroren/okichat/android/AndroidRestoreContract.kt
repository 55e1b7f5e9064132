/*
 * Defines the restore wire contract. It builds OkHttp requests, parses JSON envelopes into typed
 * intents and snapshots, and checks snapshots against the server manifest. Parsers that take text
 * wrap their work in runCatching and return null on any malformed field, while the parsers that
 * take a JSONObject throw. Validation compares the account's revision, digest and primary profile
 * with the manifest. It then checks each profile's role, revision, digest, ownership and
 * lifecycle, and compares birth settings through canonicalJson. Mismatches come back as string
 * codes such as RESTORE_SNAPSHOT_CHANGED rather than as exceptions.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject
import java.util.TreeMap
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray

/**
 * getString throws when the key is missing. A present but blank value is rejected with an
 * IllegalArgumentException that names the field.
 */
internal fun JSONObject.requiredString(name: String): String =
    getString(name).takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Missing $name")

/**
 * Absent keys, JSON null and blank strings all map to null.
 */
internal fun JSONObject.optionalString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null

object AndroidRestoreContract {
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Maps the server restore status to the next wait step. An unknown status keeps waiting rather
     * than failing.
     */
    fun waitStep(intent: AndroidRestoreIntent): AndroidRestoreWaitStep = when (intent.restoreStatus) {
        "no_profile" -> AndroidRestoreWaitStep.NO_PROFILE
        "waiting_source" -> AndroidRestoreWaitStep.WAIT_SOURCE
        "waiting_consent" -> AndroidRestoreWaitStep.WAIT_CONSENT
        "ready" -> if (!intent.restoreIntentId.isNullOrBlank() && !intent.restoreTicket.isNullOrBlank() && intent.manifest != null) {
            AndroidRestoreWaitStep.READY
        } else {
            AndroidRestoreWaitStep.KEEP_WAITING
        }
        else -> AndroidRestoreWaitStep.KEEP_WAITING
    }

    /**
     * Any parse error makes the whole intent null rather than partly filled. This includes a blank
     * restoreStatus or a manifest missing a field.
     */
    fun parseIntent(jsonText: String): AndroidRestoreIntent? = runCatching {
        val payload = JSONObject(jsonText).getJSONObject("payload")
        AndroidRestoreIntent(
            restoreStatus = payload.requiredString("restoreStatus"),
            restoreIntentId = payload.optionalString("restoreIntentId"),
            restoreTicket = payload.optionalString("restoreTicket"),
            manifest = payload.optJSONObject("manifest")?.let(::parseManifest),
        )
    }.getOrNull()

    fun parseSnapshotBundle(jsonText: String): AndroidRestoreSnapshotBundle? = runCatching {
        // The text overload turns any exception from the JSONObject overload into null.
        parseSnapshotBundle(JSONObject(jsonText).getJSONObject("payload"))
    }.getOrNull()

    /**
     * Throws on a missing or blank required field. The raw fields are made by reparsing the text,
     * so later edits to payload do not reach the bundle.
     */
    fun parseSnapshotBundle(payload: JSONObject): AndroidRestoreSnapshotBundle {
        val account = payload.getJSONObject("accountSnapshot")
        val profiles = payload.getJSONArray("profileSnapshots")
        val profileSnapshots = List(profiles.length()) { index -> parseProfileSnapshot(profiles.getJSONObject(index)) }
        return AndroidRestoreSnapshotBundle(
            restoreIntentId = payload.requiredString("restoreIntentId"),
            accountSnapshot = AndroidRestoreAccountSnapshot(
                accountScopeId = account.requiredString("accountScopeId"),
                revision = account.getInt("revision"),
                digest = account.requiredString("digest"),
                primaryProfileId = account.optionalString("primaryProfileId"),
                raw = JSONObject(account.toString()),
            ),
            profileSnapshots = profileSnapshots,
            raw = JSONObject(payload.toString()),
        )
    }

    fun validate(
        intentId: String,
        manifest: AndroidRestoreManifest,
        bundle: AndroidRestoreSnapshotBundle,
        roleResolver: AndroidRestoreRoleResolver,
    ): AndroidRestoreValidation {
        // Checks run in order and stop at the first mismatch. Every mismatch up to the
        // primary-profile check reports RESTORE_SNAPSHOT_CHANGED.
        if (bundle.restoreIntentId != intentId) return invalidSnapshot()
        val account = bundle.accountSnapshot
        // An empty profile list is rejected even when the manifest also lists no profiles.
        if (account.revision != manifest.accountRevision ||
            account.digest != manifest.accountDigest ||
            account.primaryProfileId != manifest.primaryProfileId ||
            bundle.profileSnapshots.isEmpty()
        ) {
            return invalidSnapshot()
        }

        // associateBy keeps only the last entry per id, so a map smaller than its list reveals
        // duplicate ids. For example, bundle ids [a, a] give a map of size 1 against a list of 2
        // and fail before the key sets are compared.
        val manifestById = manifest.profiles.associateBy { it.profileId }
        val bundleById = bundle.profileSnapshots.associateBy { it.profileId }
        if (manifestById.size != manifest.profiles.size ||
            bundleById.size != bundle.profileSnapshots.size ||
            manifestById.keys != bundleById.keys
        ) {
            return invalidSnapshot()
        }

        // The return inside forEach leaves validate itself, because forEach is inline.
        bundle.profileSnapshots.forEach { profile ->
            val manifestProfile = manifestById[profile.profileId] ?: return invalidSnapshot()
            // Each profile must belong to the account, be active and be its own birth profile. Its
            // restored birth settings must also equal its birth contract settings once both are
            // put in canonical form.
            val conversationClosure = profile.ownerUserId == account.accountScopeId &&
                profile.lifecycle == "active" &&
                profile.birthProfileId == profile.profileId &&
                canonicalJson(profile.birthSettings) == canonicalJson(profile.restoredBirthSettings)
            val snapshotMatchesManifest = manifestProfile.roleId == profile.roleId &&
                manifestProfile.revision == profile.revision &&
                manifestProfile.digest == profile.digest
            // The role the resolver derives from appearance and gender must equal the role the
            // snapshot states.
            if (!conversationClosure || !snapshotMatchesManifest || roleResolver.resolve(profile.appearanceSelection, profile.genderOrType) != profile.roleId) {
                return invalidSnapshot()
            }
        }
        // Reached only when every profile has passed. A missing primary profile gets its own code,
        // RESTORE_SOURCE_INCOMPLETE.
        if (bundle.profileSnapshots.none { it.profileId == manifest.primaryProfileId }) {
            return AndroidRestoreValidation.Invalid("RESTORE_SOURCE_INCOMPLETE")
        }
        return AndroidRestoreValidation.Valid(AndroidValidatedRestore(manifest, bundle))
    }

    /**
     * Posts an empty JSON object. The content type is set both on the body and as an explicit
     * header.
     */
    fun makeIntentRequest(endpoint: HttpUrl): Request = Request.Builder()
        .url(endpoint)
        .post("{}".toRequestBody(jsonMediaType))
        .header("Content-Type", "application/json")
        .build()

    /** Fast bootstrap sends no restore ticket. */
    fun makeFastBootstrapRequest(endpoint: HttpUrl): Request = Request.Builder()
        .url(endpoint)
        .post("{}".toRequestBody(jsonMediaType))
        .header("Accept", "application/json")
        .header("Content-Type", "application/json")
        .build()

    /**
     * Plain GET that asks for JSON and carries no ticket or identity headers.
     */
    fun makeSingleProfileSnapshotRequest(endpoint: HttpUrl): Request = Request.Builder()
        .url(endpoint)
        .get()
        .header("Accept", "application/json")
        .build()

    /** Parses the fast bootstrap payload; returns null when it is malformed. */
    fun parseFastBootstrap(jsonText: String): AndroidFastBootstrapPayload? = runCatching {
        // restoreStatus is read twice. The second read supplies the default for ok when that key
        // is absent, so ok falls back to status == "ready". A blank status throws before the
        // payload is built.
        val payload = JSONObject(jsonText).getJSONObject("payload")
        AndroidFastBootstrapPayload(
            restoreStatus = payload.requiredString("restoreStatus"),
            ok = payload.optBoolean("ok", payload.requiredString("restoreStatus") == "ready"),
            token = payload.optionalString("token"),
            // Missing, null or non-finite values become null.
            expiresAtEpochSeconds = if (payload.has("expires_at") && !payload.isNull("expires_at")) {
                // optDouble gives NaN when the value can't be read as a number. abs(NaN) <=
                // MAX_VALUE is false, so NaN is dropped along with the infinities.
                payload.optDouble("expires_at").takeIf { Math.abs(it) <= Double.MAX_VALUE }
            } else {
                null
            },
            deviceBindingId = payload.optionalString("device_binding_id"),
            installationCredential = payload.optionalString("installation_credential"),
            installationCredentialExpiresAtEpochSeconds = if (payload.has("installation_credential_expires_at") &&
                !payload.isNull("installation_credential_expires_at")
            ) {
                // Same finiteness filter as expires_at.
                payload.optDouble("installation_credential_expires_at").takeIf { Math.abs(it) <= Double.MAX_VALUE }
            } else {
                null
            },
            sessionState = payload.optionalString("session_state"),
            sessionEpoch = if (payload.has("session_epoch") && !payload.isNull("session_epoch")) {
                // A present value that optInt can't read as a number becomes 0, not null.
                payload.optInt("session_epoch")
            } else {
                null
            },
            accountSnapshot = payload.optJSONObject("accountSnapshot")?.let { account ->
                AndroidRestoreAccountSnapshot(
                    accountScopeId = account.requiredString("accountScopeId"),
                    revision = account.getInt("revision"),
                    digest = account.requiredString("digest"),
                    primaryProfileId = account.optionalString("primaryProfileId"),
                    raw = JSONObject(account.toString()),
                )
            },
            mostUsedProfileId = payload.optionalString("mostUsedProfileId"),
            mostUsedProfileSnapshot = payload.optJSONObject("mostUsedProfileSnapshot")
                ?.let(::parseProfileSnapshot),
            rankedProfileRefs = (payload.optJSONArray("rankedProfileRefs") ?: JSONArray()).let { refs ->
                List(refs.length()) { index ->
                    val ref = refs.getJSONObject(index)
                    // Arguments are positional. userMessageCount defaults to 0 and lastActiveAt
                    // may be null. A ref missing its id, role, revision or digest makes the whole
                    // payload null, while a missing rankedProfileRefs array yields an empty list.
                    AndroidFastBootstrapRankedProfileRef(
                        ref.requiredString("profileId"),
                        ref.requiredString("roleId"),
                        ref.getInt("revision"),
                        ref.requiredString("digest"),
                        ref.optInt("userMessageCount", 0),
                        ref.optionalString("lastActiveAt"),
                    )
                }
            },
            manifest = payload.optJSONObject("manifest")?.let(::parseManifest),
        )
    }.getOrNull()

    /** Parses the single-profile snapshot envelope. */
    fun parseSingleProfileSnapshot(jsonText: String): AndroidRestoreProfileSnapshot? = runCatching {
        // Reads payload.snapshot. A missing level or field anywhere in the envelope returns null.
        parseProfileSnapshot(
            JSONObject(jsonText)
                .getJSONObject("payload")
                .getJSONObject("snapshot")
        )
    }.getOrNull()

    /** Parses the account-level snapshot envelope. */
    fun parseAccountSnapshot(jsonText: String): AndroidRestoreAccountSnapshot? = runCatching {
        // Applies the same fields and rules as the account part of a snapshot bundle, read from
        // payload.snapshot instead.
        val account = JSONObject(jsonText)
            .getJSONObject("payload")
            .getJSONObject("snapshot")
        AndroidRestoreAccountSnapshot(
            accountScopeId = account.requiredString("accountScopeId"),
            revision = account.getInt("revision"),
            digest = account.requiredString("digest"),
            primaryProfileId = account.optionalString("primaryProfileId"),
            raw = JSONObject(account.toString()),
        )
    }.getOrNull()

    /** Account snapshot request carries no restore ticket. */
    fun makeAccountSnapshotRequest(endpoint: HttpUrl): Request = Request.Builder()
        .url(endpoint)
        .get()
        .header("Accept", "application/json")
        .build()

    /** Returns an error code, or null when the fast bootstrap payload is consistent. */
    fun validateFastBootstrap(payload: AndroidFastBootstrapPayload, roleResolver: AndroidRestoreRoleResolver): String? {
        // Each piece the consistency checks need must be present, otherwise the payload is invalid
        // outright.
        val account = payload.accountSnapshot ?: return "RESTORE_FAST_BOOTSTRAP_INVALID"
        val primaryProfileId = payload.mostUsedProfileId ?: return "RESTORE_FAST_BOOTSTRAP_INVALID"
        val primarySnapshot = payload.mostUsedProfileSnapshot ?: return "RESTORE_FAST_BOOTSTRAP_INVALID"
        val manifest = payload.manifest ?: return "RESTORE_FAST_BOOTSTRAP_INVALID"

        // The account snapshot must agree with the manifest, and the manifest must list the most
        // used profile.
        if (account.revision != manifest.accountRevision ||
            account.digest != manifest.accountDigest ||
            account.primaryProfileId != manifest.primaryProfileId ||
            manifest.profiles.none { it.profileId == primaryProfileId }
        ) {
            return "RESTORE_SNAPSHOT_CHANGED"
        }
        // first cannot throw here, because the none check above already returned when no profile
        // matched.
        val manifestProfile = manifest.profiles.first { it.profileId == primaryProfileId }
        // Applies the same closure, manifest and role checks that validate uses for every profile,
        // here only to the most used profile. That snapshot's own id must also equal
        // mostUsedProfileId.
        val closed = primarySnapshot.profileId == primaryProfileId &&
            primarySnapshot.ownerUserId == account.accountScopeId &&
            primarySnapshot.lifecycle == "active" &&
            primarySnapshot.birthProfileId == primaryProfileId &&
            canonicalJson(primarySnapshot.birthSettings) == canonicalJson(primarySnapshot.restoredBirthSettings) &&
            manifestProfile.roleId == primarySnapshot.roleId &&
            manifestProfile.revision == primarySnapshot.revision &&
            manifestProfile.digest == primarySnapshot.digest &&
            roleResolver.resolve(primarySnapshot.appearanceSelection, primarySnapshot.genderOrType) == primarySnapshot.roleId
        if (!closed) return "RESTORE_SNAPSHOT_CHANGED"
        // Credentials are checked last, so a payload with both a changed snapshot and a missing
        // token reports RESTORE_SNAPSHOT_CHANGED. The expiry must be present and finite.
        if (payload.token.isNullOrBlank() || payload.installationCredential.isNullOrBlank() ||
            payload.expiresAtEpochSeconds?.let { Math.abs(it) <= Double.MAX_VALUE } != true
        ) {
            return "RESTORE_FAST_BOOTSTRAP_TOKEN_INVALID"
        }
        return null
    }

    /**
     * require throws IllegalArgumentException on a blank ticket. The ticket travels only in the
     * x-oki-restore-ticket header.
     */
    fun makeSnapshotBundleRequest(endpoint: HttpUrl, restoreTicket: String): Request {
        require(restoreTicket.isNotBlank())
        return Request.Builder()
            .url(endpoint)
            .get()
            .header("x-oki-restore-ticket", restoreTicket)
            .build()
    }

    /**
     * Same ticket rule as the snapshot bundle request, sent with an empty JSON POST body.
     */
    fun makeActivationRequest(endpoint: HttpUrl, restoreTicket: String): Request {
        require(restoreTicket.isNotBlank())
        return Request.Builder()
            .url(endpoint)
            .post("{}".toRequestBody(jsonMediaType))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("x-oki-restore-ticket", restoreTicket)
            .build()
    }

    /**
     * All three identifiers must be non-blank and are sent as headers, not in the URL.
     */
    fun makeCanonicalMessagesRequest(endpoint: HttpUrl, ownerUserId: String, profileId: String, conversationId: String): Request {
        require(ownerUserId.isNotBlank() && profileId.isNotBlank() && conversationId.isNotBlank())
        return Request.Builder()
            .url(endpoint)
            .get()
            .header("x-oki-user-id", ownerUserId)
            .header("x-oki-profile-id", profileId)
            .header("x-oki-conversation-id", conversationId)
            .build()
    }

    /** Deterministic JSON that is independent of JSONObject's internal order. */
    fun canonicalJson(value: Any?): String = when {
        // Kotlin null and JSONObject.NULL both render as null, so either form compares equal.
        value == null || value == JSONObject.NULL -> "null"
        // Keys are sorted through a TreeMap. For example, {"b":1,"a":2} and {"a":2,"b":1} both
        // render as {"a":2, "b":1}, including joinToString's default separator.
        value is JSONObject -> {
            val sorted = TreeMap<String, Any?>()
            value.keys().forEach { key -> sorted[key] = value.get(key) }
            sorted.entries.joinToString(prefix = "{", postfix = "}") { (key, child) ->
                "${JSONObject.quote(key)}:${canonicalJson(child)}"
            }
        }
        // Array element order is kept as is.
        value is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { index -> canonicalJson(value.get(index)) }
        value is String -> JSONObject.quote(value)
        // Numbers use their own toString, so Int 1 renders as 1 and Double 1.0 renders as 1.0. The
        // two therefore compare unequal.
        value is Number || value is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }

    /**
     * Throws on any missing field. An empty profiles array is accepted here, and the validators
     * judge it later.
     */
    private fun parseManifest(raw: JSONObject): AndroidRestoreManifest {
        val profiles = raw.getJSONArray("profiles")
        return AndroidRestoreManifest(
            accountRevision = raw.getInt("accountRevision"),
            accountDigest = raw.requiredString("accountDigest"),
            primaryProfileId = raw.requiredString("primaryProfileId"),
            profiles = List(profiles.length()) { index ->
                profiles.getJSONObject(index).let { profile ->
                    AndroidRestoreManifestProfile(
                        profileId = profile.requiredString("profileId"),
                        roleId = profile.requiredString("roleId"),
                        revision = profile.getInt("revision"),
                        digest = profile.requiredString("digest"),
                    )
                }
            },
        )
    }

    /**
     * birthSettings comes from birthContract.settings and restoredBirthSettings from
     * profileSettings.birthSettings, and the validators require the two to match. The birth
     * profile id is read from the key profileID. conversationNamespace is required, though neither
     * validator reads it.
     */
    private fun parseProfileSnapshot(raw: JSONObject): AndroidRestoreProfileSnapshot {
        val settings = raw.getJSONObject("birthContract").getJSONObject("settings")
        val birthSettings = raw.getJSONObject("profileSettings").getJSONObject("birthSettings")
        return AndroidRestoreProfileSnapshot(
            profileId = raw.requiredString("profileId"),
            ownerUserId = raw.requiredString("ownerUserId"),
            revision = raw.getInt("revision"),
            digest = raw.requiredString("digest"),
            roleId = raw.requiredString("roleId"),
            lifecycle = raw.requiredString("lifecycle"),
            birthProfileId = raw.getJSONObject("birthContract").requiredString("profileID"),
            appearanceSelection = settings.optionalString("appearanceSelection"),
            genderOrType = raw.getJSONObject("birthContract").getJSONObject("identity").requiredString("genderOrType"),
            conversationNamespace = raw.getJSONObject("birthContract").getJSONObject("conversation").requiredString("conversationNamespace"),
            birthSettings = JSONObject(settings.toString()),
            restoredBirthSettings = JSONObject(birthSettings.toString()),
            raw = JSONObject(raw.toString()),
        )
    }

    /**
     * Shared by the snapshot mismatches in validate.
     */
    private fun invalidSnapshot() = AndroidRestoreValidation.Invalid("RESTORE_SNAPSHOT_CHANGED")
}
