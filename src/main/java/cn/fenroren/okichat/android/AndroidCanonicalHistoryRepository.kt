/*
 * Restores chat history for a list of profile snapshots by paging each snapshot's conversation
 * messages from an authenticated HTTP endpoint. loadAll starts a chain of callbacks. loadProfile
 * handles one snapshot at a time, and each step waits for the previous one's callback. For each
 * snapshot, loadPage requests up to 100 messages per call and recurses with the returned cursor
 * until the server reports no more pages. The first failing page ends the whole restore with its
 * code, and stages already gathered are dropped. parsePage turns each response body into a page
 * and rejects the whole page if any required message or attachment field is bad.
 */
package cn.fenroren.okichat.android

import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * No state is kept between calls; each run carries its progress only in the arguments passed down
 * the callback chain.
 */
internal class AndroidCanonicalHistoryRepository(
    private val httpExecutor: AuthenticatedHttpServing,
    private val apiBase: HttpUrl,
) {
    /**
     * The result arrives only through onComplete. An empty snapshot list counts as a failure, not
     * an empty success.
     */
    fun loadAll(
        snapshots: List<AndroidRestoreProfileSnapshot>,
        deviceName: String,
        onComplete: (AndroidCanonicalHistoryOutcome) -> Unit
    ) {
        if (snapshots.isEmpty()) {
            onComplete(AndroidCanonicalHistoryOutcome.Failure("RESTORE_SOURCE_INCOMPLETE"))
            return
        }
        loadProfile(snapshots, 0, deviceName, emptyList(), onComplete)
    }

    /**
     * Result of one snapshot's full page walk: every message gathered with older pages first, or
     * the code of the first failure.
     */
    private sealed interface PageLoadOutcome {
        data class Success(val messages: List<AndroidCanonicalMessage>) : PageLoadOutcome

        data class Failure(val code: String) : PageLoadOutcome
    }

    /**
     * Recursion stands in for a loop because each step can only continue inside an HTTP callback.
     * When profileIndex passes the end, completed holds one stage per snapshot, in input order.
     */
    private fun loadProfile(
        snapshots: List<AndroidRestoreProfileSnapshot>,
        profileIndex: Int,
        deviceName: String,
        completed: List<AndroidCanonicalConversationStage>,
        onComplete: (AndroidCanonicalHistoryOutcome) -> Unit
    ) {
        if (profileIndex >= snapshots.size) {
            onComplete(AndroidCanonicalHistoryOutcome.Success(completed))
            return
        }
        val snapshot = snapshots[profileIndex]
        loadPage(snapshot, deviceName, null, emptySet(), emptyList()) { result ->
            when (result) {
                is PageLoadOutcome.Failure ->
                    onComplete(AndroidCanonicalHistoryOutcome.Failure(result.code))

                is PageLoadOutcome.Success -> {
                    // distinctBy keeps the first message for each id in accumulated order, so a
                    // message repeated across page boundaries appears once.
                    val messages = result.messages
                        .distinctBy(AndroidCanonicalMessage::id)
                    loadProfile(
                        snapshots,
                        profileIndex + 1,
                        deviceName,
                        completed + AndroidCanonicalConversationStage(
                            profileId = snapshot.profileId,
                            conversationId = snapshot.conversationNamespace,
                            messages = JSONArray(messages.map(AndroidCanonicalMessage::raw)),
                        ),
                        onComplete,
                    )
                }
            }
        }
    }

    /**
     * beforeSequence is null for the newest page. seenCursors holds every cursor already requested
     * in this walk, and chronologicalPages holds the messages gathered so far.
     */
    private fun loadPage(
        snapshot: AndroidRestoreProfileSnapshot,
        deviceName: String,
        beforeSequence: Int?,
        seenCursors: Set<Int>,
        chronologicalPages: List<AndroidCanonicalMessage>,
        onComplete: (PageLoadOutcome) -> Unit
    ) {
        // Example: namespace abc with cursor 57 gives
        // conversations/abc/messages?limit=100&beforeSequence=57 under apiBase; the first page
        // carries no beforeSequence.
        val url = apiBase.newBuilder()
            .addPathSegment("conversations")
            .addPathSegment(snapshot.conversationNamespace)
            .addPathSegment("messages")
            .addQueryParameter("limit", "100")
            .also { builder ->
                beforeSequence?.let { builder.addQueryParameter("beforeSequence", it.toString()) }
            }
            .build()
        val request = AndroidRestoreContract.makeCanonicalMessagesRequest(
            endpoint = url,
            ownerUserId = snapshot.ownerUserId,
            profileId = snapshot.profileId,
            conversationId = snapshot.conversationNamespace,
        )
        httpExecutor.execute(request, deviceName) { outcome ->
            when (outcome) {
                AuthenticatedHttpOutcome.MissingDeviceIdentity ->
                    onComplete(PageLoadOutcome.Failure("DEVICE_AUTH_MISSING"))

                is AuthenticatedHttpOutcome.Response -> {
                    val value = outcome.value
                    // A missing conversation on the first page counts as an empty history; on a
                    // later page it means the data moved under the walk.
                    if (value.code == 404) {
                        onComplete(
                            if (beforeSequence == null) {
                                PageLoadOutcome.Success(emptyList())
                            } else {
                                PageLoadOutcome.Failure("RESTORE_SNAPSHOT_CHANGED")
                            },
                        )
                        return@execute
                    }
                    // For any other unsuccessful status, the failure code comes from the body when
                    // extractProtocolFailureCode yields one, otherwise from the status, for
                    // example CANONICAL_HISTORY_HTTP_500.
                    if (!value.isSuccessful) {
                        onComplete(
                            PageLoadOutcome.Failure(
                                extractProtocolFailureCode(
                                    value.body.toString(Charsets.UTF_8),
                                ) ?: "CANONICAL_HISTORY_HTTP_${value.code}",
                            ),
                        )
                        return@execute
                    }
                    // A successful body that parsePage rejects fails the whole snapshot rather
                    // than skipping the page.
                    val page = parsePage(value.body.toString(Charsets.UTF_8))
                    if (page == null) {
                        onComplete(PageLoadOutcome.Failure("CANONICAL_HISTORY_INVALID"))
                        return@execute
                    }
                    // Each later page is older than what was gathered, so it goes in front. If
                    // each page is ascending, fetching [8,9,10] and then [5,6,7] yields
                    // [5,6,7,8,9,10].
                    val accumulated = page.messages + chronologicalPages
                    if (!page.hasMore) {
                        onComplete(PageLoadOutcome.Success(accumulated))
                        return@execute
                    }
                    val nextBeforeSequence = page.nextBeforeSequence
                    // A missing cursor, one equal to the current cursor, or one already visited
                    // would make the walk stall or loop. Any of them is reported as a changed
                    // snapshot instead.
                    if (
                        nextBeforeSequence == null ||
                        nextBeforeSequence == beforeSequence ||
                        nextBeforeSequence in seenCursors
                    ) {
                        onComplete(PageLoadOutcome.Failure("RESTORE_SNAPSHOT_CHANGED"))
                        return@execute
                    }
                    // The cursor joins seenCursors before the next request, so a later page
                    // pointing back to it is caught.
                    loadPage(
                        snapshot = snapshot,
                        deviceName = deviceName,
                        beforeSequence = nextBeforeSequence,
                        seenCursors = seenCursors + nextBeforeSequence,
                        chronologicalPages = accumulated,
                        onComplete = onComplete,
                    )
                }

                is AuthenticatedHttpOutcome.TransportFailure ->
                    onComplete(PageLoadOutcome.Failure("CANONICAL_HISTORY_TRANSPORT"))
            }
        }
    }

    companion object {
        /**
         * Parses a canonical message page. Returns null if any required field
         * is missing or invalid, so callers never see a half-parsed response.
         */
        fun parsePage(jsonText: String): AndroidCanonicalMessagePage? =
            runCatching {
                // Every get call throws on a missing or mistyped field, and runCatching turns that
                // throw into null, so one bad message rejects the page.
                val payload = JSONObject(jsonText).getJSONObject("payload")
                val messages = payload.getJSONArray("messages")
                    .let { array ->
                        (0 until array.length()).map { index ->
                            val item = array.getJSONObject(index)
                            // The result is discarded; the call only makes a message without an
                            // object payload throw.
                            item.getJSONObject("payload")
                            // Attachments are validated but not stored on the parsed message; they
                            // remain only inside raw.
                            item.getJSONArray("attachments").let { attachments ->
                                for (attachmentIndex in 0 until attachments.length()) {
                                    validateAttachment(attachments.getJSONObject(attachmentIndex))
                                }
                            }
                            // A blank id, senderRole, kind or createdAt makes error throw.
                            // Optional ids that are absent or whitespace-only become null after
                            // trim.
                            AndroidCanonicalMessage(
                                id = item.getString("id").takeIf(String::isNotBlank)
                                    ?: error("message id"),
                                senderRole = item.getString("senderRole").takeIf(String::isNotBlank)
                                    ?: error("sender"),
                                sequence = item.getInt("sequence"),
                                kind = item.getJSONObject("payload")
                                    .getString("kind")
                                    .takeIf(String::isNotBlank)
                                    ?: error("kind"),
                                createdAt = item.getString("createdAt")
                                    .takeIf(String::isNotBlank)
                                    ?: error("createdAt"),
                                raw = JSONObject(item.toString()),
                                clientMessageId = item
                                    .optString("clientMessageId")
                                    .trim()
                                    .takeIf(String::isNotEmpty),
                                sourceSurface = item
                                    .optString("sourceSurface")
                                    .trim()
                                    .takeIf(String::isNotEmpty),
                            )
                        }
                    }
                // hasMore is required, while the cursor fields fall back when absent or JSON null,
                // since isNull is true in both cases.
                val hasMore = payload.getBoolean("hasMore")
                val nextBeforeSequence = payload
                    .takeUnless { it.isNull("nextBeforeSequence") }
                    ?.getInt("nextBeforeSequence")
                val hasMoreOlder = payload
                    .takeUnless { it.isNull("hasMoreOlder") }
                    ?.getBoolean("hasMoreOlder")
                    ?: hasMore
                val nextAfterSequence = payload
                    .takeUnless { it.isNull("nextAfterSequence") }
                    ?.getInt("nextAfterSequence")
                // optInt uses the fallback when latestSequence is absent or not numeric: with
                // nextAfterSequence 42 it becomes 42, and with neither field it becomes 0.
                val latestSequence = payload.optInt(
                    "latestSequence",
                    nextAfterSequence ?: 0,
                )
                AndroidCanonicalMessagePage(
                    messages = messages,
                    hasMore = hasMore,
                    nextBeforeSequence = nextBeforeSequence,
                    hasMoreOlder = hasMoreOlder,
                    nextAfterSequence = nextAfterSequence,
                    latestSequence = latestSequence,
                )
            }.getOrNull()

        /**
         * Throws on the first invalid field and returns nothing, so it only has an effect inside
         * parsePage's runCatching.
         */
        private fun validateAttachment(item: JSONObject) {
            // referenceVersion and sizeBytes must be readable as ints, and each of the twelve
            // listed fields must be a non-blank string, or check throws.
            item.getInt("referenceVersion")
            listOf(
                "attachmentId",
                "messageId",
                "conversationId",
                "ownerUserId",
                "kind",
                "sourceKind",
                "mimeType",
                "bucketName",
                "objectKey",
                "uploadStatus",
                "retentionPolicy",
                "availability",
            ).forEach { field ->
                check(item.getString(field).isNotBlank())
            }
            item.getInt("sizeBytes")
            // These three fields are optional: absent or JSON null is accepted, and only a present
            // value is read through getString, which can still throw.
            listOf(
                "okiProfileId",
                "checksumSha256",
                "sourceDeviceHash",
            ).forEach { field ->
                if (item.has(field) && !item.isNull(field)) item.getString(field)
            }
        }
    }
}
