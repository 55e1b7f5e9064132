/*
 * Keeps one encrypted, JSON-encoded restore stage per normalized account id, under a key built
 * from that id. persist builds a stage from a validated bundle and its conversations, writes it,
 * then reloads it to confirm the write. markActivationReady and markActivationAccepted go through
 * updateState, which moves the state from STAGED to ACTIVATION_READY to ACTIVATION_ACCEPTED, or
 * repeats the current one, only when the intent id and ticket match. load decodes and validates,
 * and any failure reads as null, so a corrupt or mismatched record looks the same as a missing
 * one.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * The clock is a constructor parameter, so every write takes its updatedAtEpochMillis from one
 * function that can be swapped for a fixed one.
 */
class AndroidRestoreStageStore(
    private val encryptedStore: EncryptedBlobStore,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Returns true only when the write succeeds and a fresh load matches the intent id, ticket,
    // state, account digest and set of profile ids; otherwise returns false.
    fun persist(
        accountId: String,
        restoreTicket: String,
        validatedRestore: AndroidValidatedRestore,
        conversations: List<AndroidCanonicalConversationStage>,
        state: AndroidRestoreStageState,
    ): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        if (restoreTicket.isBlank()) return false
        val stage =
            AndroidDurableRestoreStage(
                schemaVersion = SCHEMA_VERSION,
                accountId = normalizedAccountId,
                restoreIntentId = validatedRestore.bundle.restoreIntentId,
                restoreTicket = restoreTicket,
                snapshotBundle = validatedRestore.bundle,
                conversations = conversations,
                state = state,
                updatedAtEpochMillis = nowEpochMillis(),
            )
        // Checked before writing so a stage whose conversations don't match its profiles is never
        // stored; load would reject such a record anyway.
        if (!hasExactConversationSet(stage)) return false
        if (!write(stage)) return false
        // The reload goes through load's full decode and validation, so a record that is written
        // but can't be read back still counts as a failure.
        val stored = load(normalizedAccountId)
        return stored != null &&
            stored.restoreIntentId == stage.restoreIntentId &&
            stored.restoreTicket == stage.restoreTicket &&
            stored.state == stage.state &&
            stored.snapshotBundle.accountSnapshot.digest ==
                stage.snapshotBundle.accountSnapshot.digest &&
            stored.snapshotBundle.profileSnapshots.map { it.profileId }.toSet() ==
            stage.snapshotBundle.profileSnapshots.map { it.profileId }.toSet()
    }

    // Allowed from READY or from ACCEPTED itself, so calling it again only refreshes the
    // timestamp. A STAGED record returns null.
    fun markActivationAccepted(
        accountId: String,
        expectedRestoreIntentId: String,
        expectedRestoreTicket: String,
    ): AndroidDurableRestoreStage? = updateState(
        accountId = accountId,
        expectedRestoreIntentId = expectedRestoreIntentId,
        expectedRestoreTicket = expectedRestoreTicket,
        newState = AndroidRestoreStageState.ACTIVATION_ACCEPTED,
        allowedCurrentStates = setOf(
            AndroidRestoreStageState.ACTIVATION_READY,
            AndroidRestoreStageState.ACTIVATION_ACCEPTED,
        ),
    )

    // Allowed from STAGED or READY only, so an ACCEPTED stage can't move back and returns null.
    fun markActivationReady(
        accountId: String,
        expectedRestoreIntentId: String,
        expectedRestoreTicket: String,
    ): AndroidDurableRestoreStage? = updateState(
        accountId = accountId,
        expectedRestoreIntentId = expectedRestoreIntentId,
        expectedRestoreTicket = expectedRestoreTicket,
        newState = AndroidRestoreStageState.ACTIVATION_READY,
        allowedCurrentStates = setOf(
            AndroidRestoreStageState.STAGED,
            AndroidRestoreStageState.ACTIVATION_READY,
        ),
    )

    // Loads the stage, requires a matching intent id and ticket and an allowed current state,
    // writes a copy with the new state, then reloads to confirm. Any mismatch or failed write
    // returns null.
    private fun updateState(
        accountId: String,
        expectedRestoreIntentId: String,
        expectedRestoreTicket: String,
        newState: AndroidRestoreStageState,
        allowedCurrentStates: Set<AndroidRestoreStageState>,
    ): AndroidDurableRestoreStage? {
        val stage = load(accountId) ?: return null
        if (stage.restoreIntentId != expectedRestoreIntentId ||
            stage.restoreTicket != expectedRestoreTicket ||
            stage.state !in allowedCurrentStates
        ) {
            return null
        }
        if (!write(stage.copy(state = newState, updatedAtEpochMillis = nowEpochMillis()))) {
            return null
        }
        return load(accountId)?.takeIf {
            it.state == newState &&
                it.restoreIntentId == expectedRestoreIntentId &&
                it.restoreTicket == expectedRestoreTicket
        }
    }

    // runCatching turns every failure into null: a missing key, bad JSON, an unknown state or a
    // failed check.
    fun load(accountId: String): AndroidDurableRestoreStage? {
        return runCatching {
            val normalizedAccountId = normalizeAccountId(accountId) ?: return null
            val raw = encryptedStore.read(storageKey(normalizedAccountId)) ?: return null
            val json = JSONObject(raw.toString(Charsets.UTF_8))
            AndroidDurableRestoreStage(
                schemaVersion = json.getInt("schemaVersion"),
                accountId = json.getString("accountId"),
                restoreIntentId = json.getString("restoreIntentId"),
                restoreTicket = json.getString("restoreTicket"),
                snapshotBundle = AndroidRestoreContract.parseSnapshotBundle(
                    json.getJSONObject("snapshotBundle"),
                ),
                conversations = json.getJSONArray("conversations").let { array ->
                    (0 until array.length()).map { index ->
                        val item = array.getJSONObject(index)
                        // Messages are kept as the raw JSONArray and are not parsed message by
                        // message.
                        AndroidCanonicalConversationStage(
                            profileId = item.getString("profileId"),
                            conversationId = item.getString("conversationId"),
                            messages = item.getJSONArray("messages"),
                        )
                    }
                },
                state = AndroidRestoreStageState.entries.first {
                    // first throws when no state has this wire value, and the surrounding
                    // runCatching turns that into null.
                    it.wireValue == json.getString("state")
                },
                updatedAtEpochMillis = json.getLong("updatedAtEpochMillis"),
            ).also { validateAfterDecode(it, normalizedAccountId) }
        }.getOrNull()
    }

    // Returns false when the id doesn't normalize; otherwise returns the store's result.
    fun remove(accountId: String): Boolean =
        normalizeAccountId(accountId)?.let { encryptedStore.remove(storageKey(it)) } ?: false

    // Each check throws IllegalStateException, which load turns into null.
    private fun validateAfterDecode(stage: AndroidDurableRestoreStage, expectedAccountId: String) {
        check(stage.schemaVersion == SCHEMA_VERSION)
        // A record read under one account's key must name that same account.
        check(stage.accountId == expectedAccountId)
        check(stage.restoreIntentId.isNotBlank() && stage.restoreTicket.isNotBlank())
        check(stage.snapshotBundle.restoreIntentId == stage.restoreIntentId)
        // A revision of zero is accepted; only negative revisions are rejected.
        check(stage.snapshotBundle.accountSnapshot.revision >= 0)
        check(stage.snapshotBundle.accountSnapshot.digest.isNotBlank())
        check(stage.snapshotBundle.profileSnapshots.isNotEmpty())
        // Rejects duplicate profile ids, for example two entries for p1 give a set of size 1
        // against a list of size 2.
        check(
            stage.snapshotBundle.profileSnapshots.map { it.profileId }.toSet().size ==
                stage.snapshotBundle.profileSnapshots.size,
        )
        check(hasExactConversationSet(stage))
    }

    // The key comes from stage.accountId, which persist has already normalized.
    private fun write(stage: AndroidDurableRestoreStage): Boolean = encryptedStore.writeVerified(
        storageKey(stage.accountId),
        encode(stage).toByteArray(Charsets.UTF_8),
    )

    // The field names must match the ones load reads. The snapshot bundle is stored as its raw
    // JSON and parsed again by parseSnapshotBundle on load.
    private fun encode(stage: AndroidDurableRestoreStage): String = JSONObject()
        .put("schemaVersion", stage.schemaVersion)
        .put("accountId", stage.accountId)
        .put("restoreIntentId", stage.restoreIntentId)
        .put("restoreTicket", stage.restoreTicket)
        .put("snapshotBundle", stage.snapshotBundle.raw)
        .put(
            "conversations",
            JSONArray(
                stage.conversations.map {
                    JSONObject()
                        .put("profileId", it.profileId)
                        .put("conversationId", it.conversationId)
                        .put("messages", it.messages)
                },
            ),
        )
        .put("state", stage.state.wireValue)
        .put("updatedAtEpochMillis", stage.updatedAtEpochMillis)
        .toString()

    // Both maps come from associate, which keeps only the last value for a repeated key, so the
    // size checks catch duplicates. With profiles p1→n1 and p2→n2, conversations p1→n1 and p2→n2
    // pass. A list of p1→n1 twice gives an actual map of size 1 against a list of 2 and fails. A
    // list with only p1→n1 fails because the maps differ.
    private fun hasExactConversationSet(stage: AndroidDurableRestoreStage): Boolean {
        val expected = stage.snapshotBundle.profileSnapshots.associate {
            it.profileId to it.conversationNamespace
        }
        val actual = stage.conversations.associate { it.profileId to it.conversationId }
        return expected.size == stage.snapshotBundle.profileSnapshots.size &&
            actual.size == stage.conversations.size &&
            actual == expected
    }

    companion object {
        /**
         * load rejects any record whose stored version differs from this value.
         */
        private const val SCHEMA_VERSION = 1
        private fun storageKey(accountId: String): String = "restore-stage:$accountId"
    }
}
