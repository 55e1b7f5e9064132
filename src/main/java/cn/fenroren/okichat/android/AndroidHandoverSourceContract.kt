/*
 * Builds an account handover payload. Each profile snapshot's birth contract is deep-copied and
 * overlaid with local profile edits, a memory flag and voice settings, then paired with continuity
 * settings, an asset contract and optionally migrated chat history. A canonical JSON view of the
 * result is hashed into a SHA-256 hex digest. Any exception during the build turns into a null
 * result, including a failed validation, a missing JSON key or a duplicate profile id. A bad
 * account id or a missing primary profile also gives null. The private helpers mutate only the
 * copied birth JSON, never the snapshot's raw JSON.
 */
package cn.fenroren.okichat.android

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object AndroidHandoverSourceContract {
    fun build(
        account: AndroidPublishedAccount,
        profileOverrides: Map<String, AndroidProfileOverride>,
        clientSettings: AndroidClientSettings,
        voiceSettings: Map<String, AndroidVoiceSettings>,
        chatMessages: Map<String, List<AndroidChatMessage>> = emptyMap(),
        profilePatches: Map<String, List<AndroidChatProfilePatch>> = emptyMap(),
        notebookItems: Map<String, List<AndroidNotebookItem>> = emptyMap(),
        emotionStates: Map<String, AndroidOkiEmotionState> = emptyMap(),
        omitMultimedia: Boolean = true,
    ): AndroidHandoverSource? = runCatching {
        // runCatching is inline, so this return exits build itself with null.
        val accountId = normalizeAccountId(account.accountId) ?: return null
        val snapshots = account.snapshotBundle.profileSnapshots
        // The primary profile must be among the snapshots; otherwise there is nothing to hand
        // over.
        if (snapshots.isEmpty() || snapshots.none { it.profileId == account.primaryProfileId }) return null
        val profiles = snapshots.map { snapshot ->
            val birth = JSONObject(snapshot.raw.getJSONObject("birthContract").toString())
            profileOverrides[snapshot.profileId]?.let { applyProfileOverride(birth, it) }
            applyClientSettings(birth, snapshot.profileId, clientSettings)
            voiceSettings[snapshot.profileId]?.let { applyVoiceSettings(birth, it) }
            // This is read only after the three apply steps, so continuity sees the overridden
            // defaultReplyLength, memoryEnabled and voice changes.
            val fullSettings = birth.getJSONObject("settings")
            val fullContinuity = AndroidProfileContinuityContract.buildProfileSettings(
                snapshot = snapshot,
                birthSettings = fullSettings,
                profileOverride = profileOverrides[snapshot.profileId],
                clientSettings = clientSettings,
                voiceSettings = voiceSettings[snapshot.profileId],
                localPatches = profilePatches[snapshot.profileId],
                localNotebookItems = notebookItems[snapshot.profileId],
                emotionState = emotionStates[snapshot.profileId],
                omitMultimedia = omitMultimedia,
            )
            // An existing asset contract is copied. Otherwise a fallback holding roleId and a
            // legacy source marker is built, with appearanceSelection added only when the snapshot
            // has one.
            val assetContract = snapshot.raw.optJSONObject("assetContract")?.let {
                JSONObject(it.toString())
            } ?: JSONObject().put("roleId", snapshot.roleId)
                .put("source", "legacy_local_v1")
                .also { json -> snapshot.appearanceSelection?.let { json.put("appearanceSelection", it) } }
            AndroidHandoverProfileSource(
                profileId = snapshot.profileId,
                ownerUserId = snapshot.ownerUserId,
                displayName = birth.getJSONObject("identity").getString("displayName"),
                roleId = snapshot.roleId,
                conversationId = snapshot.conversationNamespace,
                expectedRevision = snapshot.revision,
                birthContract = birth,
                profileSettings = fullContinuity,
                assetContract = assetContract,
                historyMessages = if (omitMultimedia) {
                    // With omitMultimedia true (the default), all history is dropped, not just
                    // media.
                    emptyList()
                } else {
                    AndroidHandoverHistoryContract.migrationMessages(
                        chatMessages[snapshot.profileId].orEmpty(),
                    )
                },
            )
        }
        // Duplicate profile ids throw IllegalStateException, which runCatching turns into a null
        // result.
        check(profiles.map { it.profileId }.toSet().size == profiles.size)
        val creatorProfile = account.snapshotBundle.accountSnapshot.raw
            .optJSONObject("creatorProfile")?.let { JSONObject(it.toString()) } ?: JSONObject()
        val consents = JSONObject()
            .put("memory", clientSettings.memoryConsent)
            .put("voice", clientSettings.voiceConsent)
            .put("analytics", clientSettings.analyticsConsent)
        // Only these fields feed the digest; revisions, ownerUserId and conversationNamespace do
        // not.
        val canonicalMap = JSONObject()
            .put("accountId", accountId)
            .put("primaryProfileId", account.primaryProfileId)
            .put("creatorProfile", creatorProfile)
            .put("consents", consents)
            .put(
                "profiles",
                JSONArray(
                    profiles.map { profile ->
                        JSONObject()
                            .put("profileId", profile.profileId)
                            .put("displayName", profile.displayName)
                            .put("roleId", profile.roleId)
                            .put("birthContract", profile.birthContract)
                            .put("profileSettings", profile.profileSettings)
                            .put("assetContract", profile.assetContract)
                            .put(
                                "historyMessages",
                                JSONArray(profile.historyMessages.map { it.toJson() }),
                            )
                    },
                ),
            )
        // The digest depends only on canonicalMap, so two builds match only when those fields
        // serialize identically.
        AndroidHandoverSource(
            accountId = accountId,
            primaryProfileId = account.primaryProfileId,
            expectedAccountRevision = account.snapshotBundle.accountSnapshot.revision,
            creatorProfile = creatorProfile,
            consents = consents,
            profiles = profiles,
            digest = sha256(AndroidRestoreContract.canonicalJson(canonicalMap)),
        )
    }.getOrNull()

    /**
     * The override must pass validation (a null message), or check throws and build returns null.
     * The other sections are fetched with getJSONObject, so missing identity, creatorRelation,
     * personality or settings also aborts the build.
     */
    private fun applyProfileOverride(birth: JSONObject, value: AndroidProfileOverride) {
        val override = value.normalized()
        check(AndroidProfileEditContract.validationMessage(override) == null)
        val identity = birth.getJSONObject("identity").apply {
            put("displayName", override.displayName)
            put("sourceDescription", override.sourceDescription)
            // oneSentence and creatorAnswer are regenerated from fixed Chinese templates, so any
            // earlier text in them is replaced.
            put("oneSentence", "${override.displayName}是用户亲手创造出来的小伙伴：${override.sourceDescription}")
        }
        val relation = birth.getJSONObject("creatorRelation").apply {
            put("creatorDisplayName", override.addressUserAs)
            put("addressUserAs", override.addressUserAs)
            put("relationTemplate", override.relationTemplate)
            put("relationBoundary", AndroidProfileEditContract.relationBoundary(override.relationTemplate))
        }
        val personality = birth.getJSONObject("personality").apply {
            put("speakingStyle", override.speakingStyle)
            put("personalityKeywords", JSONArray(listOf(override.personalityTrait, override.speakingStyle)))
            // A blank catchphrase is stored as JSON null rather than an empty string.
            put("catchphrase", override.catchphrase.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            // For example, favoriteThing "tea" with existing ["cats", " tea ", ""] yields ["tea",
            // "cats"].
            put("favoriteThings", prependUnique(override.favoriteThing, optJSONArray("favoriteThings")))
            put("creatorAnswer", "我是${override.addressUserAs}创造出来的。我的初始设定来自这段描述：${override.sourceDescription}。")
        }
        // agencyPack is created when absent and written back into birth below.
        val agency = birth.optJSONObject("agencyPack") ?: JSONObject()
        agency.put("interactionStyle", override.interactionStyle)
        agency.put("challengeTriggers", JSONArray(override.challengeTriggers))
        agency.put("coreValues", JSONArray(override.coreValues))
        birth.put("identity", identity)
            .put("creatorRelation", relation)
            .put("personality", personality)
            .put("agencyPack", agency)
        birth.getJSONObject("settings")
            .put("defaultReplyLength", override.replyLength)
        // This is a separate copy, so characterDesign's agencyPack does not share an instance with
        // birth's. It is only updated when characterDesign already exists.
        birth.optJSONObject("characterDesign")?.put(
            "agencyPack",
            JSONObject(agency.toString()),
        )
    }

    private fun applyClientSettings(
        birth: JSONObject,
        profileId: String,
        settings: AndroidClientSettings,
    ) {
        // memoryEnabled is resolved per profile by the client settings and overwrites whatever the
        // snapshot held.
        birth.getJSONObject("settings").put(
            "memoryEnabled",
            settings.effectiveMemoryEnabled(profileId),
        )
    }

    private fun applyVoiceSettings(birth: JSONObject, value: AndroidVoiceSettings) {
        val voice = birth.optJSONObject("voice") ?: JSONObject()
        val normalized = value.normalized()
        // The same system voice id feeds both ttsVoice and realtimeSpeaker. Other keys already in
        // voice are kept.
        voice.put("ttsVoice", normalized.systemVoiceId)
            .put("realtimeSpeaker", normalized.systemVoiceId)
            .put("speechRateDefault", normalized.voiceSpeed)
            .put("cloneVoiceEnabled", normalized.cloneVoiceEnabled)
            .put("cloneVoiceName", normalized.cloneVoiceName)
        birth.put("voice", voice)
    }

    /**
     * The new value always comes first and is neither trimmed nor checked for blank. Existing
     * entries are trimmed, blanks are skipped and copies equal to value are dropped. Repeats among
     * the other entries survive.
     */
    private fun prependUnique(value: String, source: JSONArray?): JSONArray =
        JSONArray().apply {
            put(value)
            val existing = buildList {
                for (index in 0 until (source?.length() ?: 0)) {
                    val item = source?.optString(index)?.trim()
                    if (!item.isNullOrBlank()) add(item)
                }
            }
            existing.filter { it != value }.forEach { put(it) }
        }

    /**
     * Each byte becomes two lowercase hex digits, giving a 64-character string.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
