// Part of the backend stand-in (see BackendStandIn): the account's Okis as the server keeps them,
// and restoring them on a new device. A device uploads each profile snapshot, its history, the
// account snapshot, then seals a manifest (creation does the same for a new Oki). A device that
// signs in to an account with Okis restores them: it waits for the consent of the account's
// active device (which uploads and seals first) and for a seal, then reads the snapshots and
// takes over, which ends the other device's session. Revisions grow when a snapshot's content changes; digests are
// SHA-256 over the canonical JSON of what is stored.
package cn.fenroren.okichat.backend

import mockwebserver3.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.time.Instant
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

object ProfileRoutes : RouteSet {
    class Profile(val profileId: String) {
        @Volatile var revision = 0
        @Volatile var digest = ""
        @Volatile var roleId = ""
        @Volatile var displayName = ""
        @Volatile var content = JSONObject()
        @Volatile var deletedAt: Instant? = null
        @Volatile var historyCount = 0
    }

    class Intent(val intentId: String, val ticket: String, val deviceId: String, val manifest: JSONObject, val bundle: JSONObject)

    /** One account's restore records. */
    class Record {
        val profiles = ConcurrentHashMap<String, Profile>()
        @Volatile var accountRevision = 0
        @Volatile var accountContent: JSONObject? = null
        @Volatile var accountDigest = ""
        @Volatile var primaryProfileId: String? = null
        @Volatile var sealedAt: Instant? = null
        @Volatile var manifestId = ""
        val intents = ConcurrentHashMap<String, Intent>()
    }

    fun record(account: BackendState.Account): Record = account.records.getOrPut("restore") { Record() } as Record

    fun hasProfiles(account: BackendState.Account): Boolean = record(account).profiles.values.any { it.deletedAt == null }

    /** "none" without Okis, "ready" once a device sealed them, else "incomplete". */
    fun restoreSource(account: BackendState.Account): String = when {
        !hasProfiles(account) -> "none"
        record(account).sealedAt == null -> "incomplete"
        else -> "ready"
    }

    override fun register(backend: BackendStandIn) {
        backend.route("PUT", "/v1/oki-restore/legacy-profile-snapshot") { call -> call.session { account, _ -> putProfile(call, account) } }
        backend.route("PUT", "/v1/oki-restore/legacy-profile-reconciliation") { call ->
            call.session { _, _ ->
                val profileId = call.json.optString("profileId")
                payload(JSONObject().put("status", "no_active_alias").put("canonicalProfileId", profileId))
            }
        }
        backend.route("POST", "/v1/conversations/([^/]+)/history-migration") { call -> call.session { account, _ -> migrateHistory(call, account) } }
        backend.route("PUT", "/v1/oki-restore/account-snapshot") { call -> call.session { account, _ -> putAccount(call, account) } }
        backend.route("GET", "/v1/oki-restore/account-snapshot") { call ->
            call.session { account, _ ->
                accountSnapshot(account)?.let { payload(JSONObject().put("snapshot", it)) } ?: failure(404, "OKI_RESTORE_ACCOUNT_SNAPSHOT_MISSING")
            }
        }
        backend.route("PUT", "/v1/oki-restore/seal-manifest") { call -> call.session { account, _ -> seal(account) } }
        backend.route("POST", "/v1/oki-restore/fast-bootstrap") { call -> call.session { account, session -> fastBootstrap(account, session) } }
        backend.route("POST", "/v1/oki-restore/intents") { call -> call.session { account, session -> createIntent(account, session) } }
        backend.route("GET", "/v1/oki-restore/intents/([^/]+)/snapshot-bundle") { call ->
            call.session { account, _ ->
                val intent = intent(call, account) ?: return@session failure(403, "OKI_RESTORE_TICKET_INVALID")
                payload(intent.bundle)
            }
        }
        backend.route("POST", "/v1/oki-restore/intents/([^/]+)/activate") { call ->
            call.session { account, session ->
                val intent = intent(call, account) ?: return@session failure(403, "OKI_RESTORE_TICKET_INVALID")
                takeOver(account, session)
                payload(JSONObject().put("restoreIntentId", intent.intentId).put("activationStatus", "accepted"))
            }
        }
        backend.route("GET", "/v1/oki-profiles/([^/]+)/restore-snapshot") { call ->
            call.session { account, _ ->
                val profile = record(account).profiles[call.group(1)]?.takeIf { it.deletedAt == null }
                    ?: return@session failure(404, "OKI_PROFILE_NOT_FOUND")
                payload(JSONObject().put("snapshot", profileSnapshot(account, profile)))
            }
        }
        backend.route("DELETE", "/v1/oki-profiles/([^/]+)") { call -> call.session { account, _ -> deleteProfile(call, account) } }
    }

    // ---- Upload and seal ----

    private fun putProfile(call: Call, account: BackendState.Account): MockResponse {
        val body = call.json
        val profileId = body.optString("profileId").takeIf { it.isNotBlank() } ?: return failure(400, "OKI_RESTORE_PROFILE_INVALID")
        val birthContract = body.optJSONObject("birthContract") ?: return failure(400, "OKI_RESTORE_PROFILE_INVALID")
        val profileSettings = body.optJSONObject("profileSettings") ?: return failure(400, "OKI_RESTORE_PROFILE_INVALID")
        val roleId = body.optString("roleId").takeIf { it.isNotBlank() } ?: return failure(400, "OKI_RESTORE_PROFILE_INVALID")
        val record = record(account)
        val profile = record.profiles.getOrPut(profileId) { Profile(profileId) }
        if (profile.deletedAt != null) return failure(410, "OKI_PROFILE_DELETED")
        if (body.has("expectedRevision") && body.optInt("expectedRevision") != profile.revision && profile.revision > 0) {
            return failure(409, "OKI_RESTORE_REVISION_CONFLICT")
        }
        val content = JSONObject()
            .put("roleId", roleId)
            .put("birthContract", birthContract)
            .put("profileSettings", profileSettings)
            .put("assetContract", body.optJSONObject("assetContract") ?: JSONObject().put("roleId", roleId))
        val digest = sha256(canonical(content))
        if (digest != profile.digest) {
            profile.revision += 1
            profile.digest = digest
            profile.content = content
            profile.roleId = roleId
            profile.displayName = body.optString("displayName")
        }
        return payload(JSONObject().put("snapshot", profileSnapshot(account, profile)))
    }

    private fun putAccount(call: Call, account: BackendState.Account): MockResponse {
        val body = call.json
        val record = record(account)
        val primary = body.optString("primaryProfileId")
        if (record.profiles[primary]?.deletedAt != null || record.profiles[primary] == null) return failure(409, "OKI_RESTORE_PRIMARY_PROFILE_MISSING")
        if (body.has("expectedRevision") && body.optInt("expectedRevision") != record.accountRevision && record.accountRevision > 0) {
            return failure(409, "OKI_RESTORE_REVISION_CONFLICT")
        }
        val content = JSONObject()
            .put("primaryProfileId", primary)
            .put("creatorProfile", body.optJSONObject("creatorProfile") ?: JSONObject())
            .put("consents", body.optJSONObject("consents") ?: JSONObject())
        val digest = sha256(canonical(content))
        if (digest != record.accountDigest) {
            record.accountRevision += 1
            record.accountDigest = digest
            record.accountContent = content
            record.primaryProfileId = primary
        }
        return payload(JSONObject().put("snapshot", accountSnapshot(account)))
    }

    private fun seal(account: BackendState.Account): MockResponse {
        val record = record(account)
        if (record.accountContent == null || record.profiles[record.primaryProfileId]?.deletedAt != null) {
            return failure(409, "OKI_RESTORE_ACCOUNT_SNAPSHOT_MISSING")
        }
        record.sealedAt = AuthRoutes.clock()
        record.manifestId = "manifest_" + BackendStandIn.state.randomHex(8)
        return payload(JSONObject().put("manifest", manifest(account)))
    }

    /**
     * Appends a migrated history page to the profile's conversation (see ChatRoutes), once per
     * local message id, and acknowledges it: the last id of the page and the conversation's
     * message count.
     */
    private fun migrateHistory(call: Call, account: BackendState.Account): MockResponse {
        val body = call.json
        val messages = body.optJSONArray("messages") ?: JSONArray()
        val conversation = ChatRoutes.conversation(account, call.group(1))
        var last: String? = null
        for (index in 0 until messages.length()) {
            val message = messages.getJSONObject(index)
            val localId = message.optString("localMessageId").takeIf { it.isNotBlank() } ?: return failure(400, "OKI_HISTORY_MESSAGE_INVALID")
            if (conversation.messages.none { it.optString("clientMessageId") == localId }) {
                val role = if (message.optString("senderRole") == "user") "user" else "oki"
                conversation.append(role, message.optString("text"), localId, "history_migration")
            }
            last = localId
        }
        val watermark = conversation.messages.size
        call.header("x-oki-profile-id")?.let { record(account).profiles[it] }?.historyCount = watermark
        return payload(
            JSONObject().put("serverWatermark", watermark).put("completed", body.optBoolean("completed"))
                .apply { last?.let { put("acknowledgedThroughLocalMessageId", it) } },
        )
    }

    // ---- Restore on a new device ----

    /**
     * What a bootstrapping device waits for, or null when the Okis are ready to read: the consent
     * of the account's active device (which uploads and seals before it approves), then a seal.
     */
    private fun waitingStatus(account: BackendState.Account, session: AuthRoutes.Session): String? = when {
        !hasProfiles(account) -> "no_profile"
        session.sessionState == "active" -> null
        session.handoverConsent == "pending" -> "waiting_consent"
        record(account).sealedAt == null -> "waiting_source"
        else -> null
    }

    private fun fastBootstrap(account: BackendState.Account, session: AuthRoutes.Session): MockResponse {
        if (session.sessionState == "active") return failure(409, "ACCOUNT_SESSION_BOOTSTRAP_REQUIRED")
        if (session.handoverConsent == "declined") return failure(409, "OKI_RESTORE_HANDOVER_DECLINED")
        waitingStatus(account, session)?.let { status ->
            return payload(JSONObject().put("restoreStatus", status).put("ok", false))
        }
        val record = record(account)
        val active = record.profiles.values.filter { it.deletedAt == null }
        val primary = record.profiles[record.primaryProfileId] ?: active.first()
        val ranked = listOf(primary) + active.filter { it !== primary }
        val token = BackendStandIn.state.issueToken(account, session.deviceId, session.label)
        session.tokens += token
        takeOver(account, session)
        return payload(
            JSONObject().put("restoreStatus", "ready").put("ok", true)
                .put("token", token)
                .put("expires_at", AuthRoutes.clock().epochSecond + 3_600)
                .put("device_binding_id", session.bindingId)
                .put("installation_credential", session.credential)
                .put("installation_credential_expires_at", AuthRoutes.clock().epochSecond + 30L * 24 * 3_600)
                .put("session_state", "active")
                .put("session_epoch", session.tokens.size)
                .put("accountSnapshot", accountSnapshot(account))
                .put("mostUsedProfileId", primary.profileId)
                .put("mostUsedProfileSnapshot", profileSnapshot(account, primary))
                .put(
                    "rankedProfileRefs",
                    jsonArray(ranked.map { profile ->
                        JSONObject().put("profileId", profile.profileId).put("roleId", profile.roleId)
                            .put("revision", profile.revision).put("digest", profile.digest)
                            .put("userMessageCount", profile.historyCount)
                    }),
                )
                .put("manifest", manifest(account)),
        )
    }

    private fun createIntent(account: BackendState.Account, session: AuthRoutes.Session): MockResponse {
        if (session.handoverConsent == "declined") return failure(409, "OKI_RESTORE_HANDOVER_DECLINED")
        waitingStatus(account, session)?.let { status -> return payload(JSONObject().put("restoreStatus", status)) }
        val record = record(account)
        val intentId = "restore_" + BackendStandIn.state.randomHex(8)
        val manifest = manifest(account)
        val bundle = JSONObject()
            .put("restoreIntentId", intentId)
            .put("accountSnapshot", accountSnapshot(account))
            .put("profileSnapshots", jsonArray(record.profiles.values.filter { it.deletedAt == null }.map { profileSnapshot(account, it) }))
        val intent = Intent(intentId, "ticket_" + BackendStandIn.state.randomHex(16), session.deviceId, manifest, bundle)
        record.intents[intentId] = intent
        return payload(
            JSONObject().put("restoreStatus", "ready").put("restoreIntentId", intentId)
                .put("restoreTicket", intent.ticket).put("manifest", manifest),
        )
    }

    private fun intent(call: Call, account: BackendState.Account): Intent? =
        record(account).intents[call.group(1)]?.takeIf { it.ticket == call.header("x-oki-restore-ticket") }

    private fun takeOver(account: BackendState.Account, session: AuthRoutes.Session) {
        if (session.sessionState == "active") return
        session.sessionState = "active"
        session.handoverConsent = null
        AuthRoutes.replaceOtherSessions(account, session)
    }

    // ---- Deleting one Oki ----

    private fun deleteProfile(call: Call, account: BackendState.Account): MockResponse {
        val record = record(account)
        val profile = record.profiles[call.group(1)] ?: return failure(404, "OKI_PROFILE_NOT_FOUND")
        if (profile.deletedAt != null) return failure(410, "OKI_PROFILE_DELETED")
        val now = AuthRoutes.clock()
        profile.deletedAt = now
        if (record.primaryProfileId == profile.profileId) {
            val next = record.profiles.values.firstOrNull { it.deletedAt == null }?.profileId
            record.primaryProfileId = next
            record.accountContent = record.accountContent?.let { JSONObject(it.toString()).put("primaryProfileId", next ?: JSONObject.NULL) }
        }
        record.accountRevision += 1
        record.accountDigest = sha256(canonical(record.accountContent ?: JSONObject()) + ":" + record.accountRevision)
        return payload(
            JSONObject()
                .put(
                    "receipt",
                    JSONObject().put("deletionId", "pdel_" + BackendStandIn.state.randomHex(8)).put("status", "completed")
                        .put("tombstoned", true).put("acceptedAt", now.toString()).put("updatedAt", now.toString())
                        .put("completedAt", now.toString()).put("counts", JSONObject().put("messages", profile.historyCount)),
                )
                .put(
                    "accountSnapshot",
                    JSONObject().put("revision", record.accountRevision).put("digest", record.accountDigest)
                        .put("primaryProfileId", record.primaryProfileId ?: JSONObject.NULL),
                ),
        )
    }

    // ---- Snapshots ----

    private fun scope(account: BackendState.Account): String = "user_" + account.accountId.lowercase()

    private fun accountSnapshot(account: BackendState.Account): JSONObject? {
        val record = record(account)
        val content = record.accountContent ?: return null
        return JSONObject(content.toString())
            .put("accountScopeId", scope(account))
            .put("revision", record.accountRevision)
            .put("digest", record.accountDigest)
    }

    private fun profileSnapshot(account: BackendState.Account, profile: Profile): JSONObject =
        JSONObject(profile.content.toString())
            .put("profileId", profile.profileId)
            .put("ownerUserId", scope(account))
            .put("revision", profile.revision)
            .put("digest", profile.digest)
            .put("displayName", profile.displayName)
            .put("lifecycle", if (profile.deletedAt == null) "active" else "deleted")

    private fun manifest(account: BackendState.Account): JSONObject {
        val record = record(account)
        return JSONObject()
            .put("manifestId", record.manifestId.ifBlank { "manifest_unsealed" })
            .put("accountRevision", record.accountRevision)
            .put("accountDigest", record.accountDigest)
            .put("primaryProfileId", record.primaryProfileId ?: JSONObject.NULL)
            .put(
                "profiles",
                jsonArray(record.profiles.values.filter { it.deletedAt == null }.map { profile ->
                    JSONObject().put("profileId", profile.profileId).put("roleId", profile.roleId)
                        .put("revision", profile.revision).put("digest", profile.digest)
                        .put(
                            "sources",
                            jsonArray(listOf(
                                JSONObject().put("sourceProfileId", profile.profileId)
                                    .put("historyMessageCount", profile.historyCount)
                                    .put("snapshotDigest", profile.digest)
                                    .put("historyDigest", sha256("history:${profile.profileId}:${profile.historyCount}"))
                                    .put("attachmentReferenceDigest", sha256("attachments:${profile.profileId}")),
                            )),
                        )
                }),
            )
    }

    private fun payload(body: JSONObject): MockResponse = ok(JSONObject().put("payload", body))

    private fun failure(code: Int, errorCode: String): MockResponse = json(
        code,
        JSONObject().put("error", JSONObject().put("code", errorCode)).put("requestId", "req_" + BackendStandIn.state.randomHex(6)),
    )

    /** JSON with keys in sorted order at every level, so equal content gives equal text. */
    fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> TreeMap<String, Any?>().apply { value.keys().forEach { put(it, value.get(it)) } }
            .entries.joinToString(",", "{", "}") { (key, child) -> JSONObject.quote(key) + ":" + canonical(child) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
