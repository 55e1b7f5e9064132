/*
 * Turns chat turns, voice transcripts, server card hints and synced collection records into
 * life-skill card payloads, and keeps the per-feature native stores and the UI's observable state
 * in step with them. Synced records flow through hydrateNativeStoreFromRecords, which rewrites the
 * matching store for one profile and records a latest card. Chat turns flow through
 * evaluateTurnWithCapabilityId or evaluateTurn, which run the per-skill logic, upsert changes to
 * the cloud client and return a card with prompt text. Cards are staged per user message, moved
 * onto the assistant reply by setCard, and persisted as JSON in SharedPreferences under an
 * account-scoped key. All of this shares one instance's in-memory maps, the Compose-observable
 * revision counter and an application context captured by attachContext, which context-less calls
 * depend on.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only one instance exists, created through the companion's shared property, because the
 * constructor is private. Several public properties are Compose state, so composables that read
 * them recompose when the coordinator changes them. Most of the maps below are plain mutable maps
 * with no locking; only the runtime sync timestamps and the hydration callbacks have thread-aware
 * containers.
 */
class AndroidLifeSkillCoordinator private constructor() {
    /**
     * Result of evaluating one chat turn. skill is the local capability that handled the turn, or
     * null when a cloud capability matched, as in evaluateCloudMatch. card is the payload to show,
     * and promptAugmentation is the bracketed instruction text each branch builds from what it
     * just recorded or found.
     */
    data class TurnEvaluationOutcome(
        val skill: AndroidLifeSkillCapability?,
        val card: AndroidLifeSkillCardPayload?,
        val promptAugmentation: String
    )

    /**
     * Fixed description of one directly launchable game, produced only by resolveGameDirectSpec.
     * buildGameDirectCard uses capabilityId both as the card's capability and as its
     * matchedSignal, title and subtitle as the visible texts, and accentHex as the accent colour.
     */
    private data class GameDirectCardSpec(
        val capabilityId: String,
        val packageId: String,
        val title: String,
        val subtitle: String,
        val entryRoute: String,
        val accentHex: String
    )

    @Volatile
    private var appContext: Context? = null

    /**
     * Registers a listener in the world event bus under a fixed key, so a second registration
     * under that key would replace this one. Because the constructor is private and only the
     * shared instance is built, this runs once per process.
     */
    init {
        // Keep the native store in step with local collection changes.
        AndroidWorldEventBus.collectionSyncListeners["lifeSkillCoordinator"] = { event ->
            val collType = event.collectionType
            if (!collType.isNullOrBlank()) {
                // Each collection change event resyncs that collection's native store from the
                // local collection store; a blank profile id on the event falls back to the fixed
                // default profile id used elsewhere in this class.
                syncNativeStoreFromLocalCollection(
                    context = appContext,
                    collectionType = collType,
                    profileId = event.profileId.takeIf { it.isNotBlank() } ?: "xiaoning"
                )
                // Honors-wall and mandarin-flowers data is shown through the cloud capability
                // store, so that store's own revision is bumped as well; otherwise only this
                // coordinator's revision would change and views watching the cloud store would not
                // refresh.
                val canonicalType = AndroidWebLocalCollectionStore.canonicalCollectionType(collType)
                if (canonicalType == "kids_honors_wall" ||
                    canonicalType == "kids_mandarin_flowers") {
                    AndroidCloudCapabilityStore.shared.bumpRevision()
                }
            }
            bumpRevision()
        }
    }

    /**
     * Change counter for Compose: any composable that reads it recomposes when bumpRevision
     * increments it. Its value carries no meaning beyond having changed, and the private setter
     * keeps bumpRevision the only writer.
     */
    var revision by mutableIntStateOf(0)
        private set

    /**
     * Maps profile id to the nowMs of the last sync syncServerRuntimeStateIfNeeded accepted. A
     * concurrent map because that method can be called from different threads.
     */
    private val lastRuntimeSyncAtByProfile = ConcurrentHashMap<String, Long>()
    /**
     * Guards pendingHydrationCallbacks. All reads and writes of that map happen inside
     * synchronized(hydrationLock), both when a request joins and when the last query removes the
     * entry.
     */
    private val hydrationLock = Any()
    /**
     * A key is present only while a hydration round for that profile is running; its list holds
     * every onComplete passed while that round was in flight, run once when the round ends.
     */
    private val pendingHydrationCallbacks = HashMap<String, MutableList<() -> Unit>>()

    /**
     * Card shown during a voice call. Coach staging, transcript processing and attaching a staged
     * card set it, replaceCard swaps it for a fresher copy, and
     * cleanupServerTheaterAndGameStateOnHangup clears it.
     */
    var activeVoiceCallCard by mutableStateOf<AndroidLifeSkillCardPayload?>(null)
    /**
     * Set together with activeVoiceCallCard when a kids coach call is staged, so the call screen
     * can pick the staged card up.
     */
    var pendingVoiceCallSkillCard by mutableStateOf<AndroidLifeSkillCardPayload?>(null)
    var pendingVoiceCallChatPrefillText by mutableStateOf<String?>(null)
    /**
     * Drives the phone-binding modal; presentExpressPhoneBindModal sets it with the profile id
     * below, and dismissExpressPhoneBindModal only resets the flag, leaving the last profile id in
     * place.
     */
    var isExpressPhoneBindModalPresented by mutableStateOf(false)
    var expressPhoneBindModalProfileId by mutableStateOf("xiaoning")

    /**
     * Per profile, the last accepted voice transcript and the time it was accepted, used by
     * processVoiceTranscriptTurn to drop repeats within 15 seconds.
     */
    private val lastVoiceTranscriptDedupByProfile: MutableMap<String, Pair<String, Long>> = mutableMapOf()
    // Card staged per user message id, attached to the next assistant reply.
    private val stagedCardByUserMessageId: MutableMap<String, AndroidLifeSkillCardPayload> = mutableMapOf()
    // Prompt augmentations recorded per user message id.
    private val pendingAugmentationByUserMessageId: MutableMap<String, String> = mutableMapOf()
    /**
     * In-memory cache in front of the message-card preferences file, keyed
     * "<accountScope>::<messageId>" exactly like the persisted entries, so card() only reads
     * preferences on a miss.
     */
    private val cardsByMessageId: MutableMap<String, AndroidLifeSkillCardPayload> = mutableMapOf()
    /**
     * Cache of server card routes keyed "<accountScope>::<messageId>"; routeOverride fills it from
     * preferences and attachServerLittleWorldCard writes it directly.
     */
    private val serverCardRouteByMessageId: MutableMap<String, String> = mutableMapOf()
    /**
     * Latest card per capability, keyed "<profileId>_<capabilityId>" and also
     * "default_<capabilityId>". recordLatestCard writes both keys, so the default slot holds the
     * most recent card of that capability from any profile.
     */
    private val latestCardBySkillAndProfile: MutableMap<String, AndroidLifeSkillCardPayload> = mutableMapOf()
    /**
     * Persisted card keys have the form "<accountScope>::<messageId>", route keys
     * "route::<accountScope>::...". Changing this name leaves cards already stored under the old
     * file unreadable.
     */
    private val messageCardsPrefsName = "okichat.lifeSkill.messageCards.v2"

    /**
     * A null context is ignored rather than clearing the stored one, so once any caller supplies a
     * context it stays available for the rest of the process.
     */
    fun attachContext(context: Context?) {
        if (context != null) {
            appContext = context.applicationContext
        }
    }

    /**
     * Refreshes the storefront and rehydrates every collection for one profile at most once per 20
     * seconds unless forceRefresh is set. Without any context it returns at once; the device
     * location refresh runs before the blank-profile and throttle checks, so it happens even when
     * the sync itself is skipped.
     */
    fun syncServerRuntimeStateIfNeeded(
        context: Context?,
        profileId: String,
        nowMs: Long = System.currentTimeMillis(),
        forceRefresh: Boolean = false
    ) {
        val resolvedContext = context ?: appContext ?: return
        attachContext(resolvedContext)

        // Refresh the device location before syncing.
        AndroidDeviceLocationManager.shared.ensureLocationUpdated(resolvedContext, nowMs)

        // Throttle worked through: last sync at 1_000 and now 15_000 gives 14_000, inside 0 until
        // 20_000, so it returns; now 25_000 gives 24_000 and the sync runs. A negative difference,
        // from a clock moved back, is outside the range and also lets the sync run.
        if (profileId.isBlank()) return
        val lastSyncAt = lastRuntimeSyncAtByProfile[profileId] ?: 0L
        // Skip when the last sync for this profile was less than 20 seconds ago.
        if (!forceRefresh && lastSyncAt > 0L && nowMs - lastSyncAt in 0 until 20_000L) {
            return
        }
        // The timestamp is stored before the refresh starts, so other callers within the next 20
        // seconds are throttled even if this refresh then fails.
        lastRuntimeSyncAtByProfile[profileId] = nowMs
        AndroidCloudCapabilityStore.shared.refreshStorefront(resolvedContext, profileId)
        hydrateAllFromCloud(resolvedContext, profileId)
    }

    /**
     * Queries all fourteen listed collections for a profile and calls every waiting onComplete
     * once the last query reports back. Concurrent calls for the same profile join the round
     * already running instead of starting a second one.
     */
    fun hydrateAllFromCloud(
        context: android.content.Context?,
        profileId: String,
        onComplete: (() -> Unit)? = null
    ) {
        // Unlike syncServerRuntimeStateIfNeeded this does not fall back to the stored appContext:
        // a null context or blank profile completes immediately on the calling thread.
        attachContext(context)
        val resolvedContext = context
        if (resolvedContext == null || profileId.isBlank()) {
            onComplete?.invoke()
            return
        }

        // Only the first request for a profile starts the queries; later ones just wait for it.
        val shouldQuery = synchronized(hydrationLock) {
            val callbacks = pendingHydrationCallbacks[profileId]
            if (callbacks != null) {
                onComplete?.let { callbacks.add(it) }
                false
            } else {
                pendingHydrationCallbacks[profileId] = mutableListOf<() -> Unit>().apply {
                    onComplete?.let(::add)
                }
                true
            }
        }

        // Callers that joined an existing round return here; their callback fires when that
        // round's last query finishes.
        if (!shouldQuery) return

        val collectionsToHydrate = listOf(
            "expense_ledger_entries",
            "expense_ledger_budget",
            "travel_packing_lists",
            "item_finder_records",
            "care_reminder_timers",
            "care_reminder_anniversaries",
            "care_reminder_health_logs",
            "fridge_inventory",
            "decision_pk_records",
            "gift_memo_profiles",
            "express_packages",
            "express_phone_binding",
            "kids_honors_wall",
            "kids_mandarin_flowers"
        )
        // Counts outstanding queries, starting at fourteen. Each onFinally decrements it, and only
        // the call that brings it to zero does the final revision bumps and runs the callbacks.
        val remaining = java.util.concurrent.atomic.AtomicInteger(collectionsToHydrate.size)
        // Set when either kids collection actually hydrated, so the cloud capability store's
        // revision is bumped only when its data may have changed.
        val hydratedHonors = java.util.concurrent.atomic.AtomicBoolean(false)

        collectionsToHydrate.forEach { collType ->
            AndroidLifeSkillCloudCollectionClient.queryAndHydrate(
                context = resolvedContext,
                collectionType = collType,
                profileId = profileId,
                suppressRevisionBump = true,
                onFinally = { hydrated ->
                    if (hydrated && (collType == "kids_honors_wall" || collType == "kids_mandarin_flowers")) {
                        hydratedHonors.set(true)
                    }
                    val newRemaining = remaining.decrementAndGet()
                    if (newRemaining == 0) {
                        // Every query was made with suppressRevisionBump = true, so this single
                        // bump replaces fourteen separate ones and the UI recomposes once per
                        // round.
                        bumpRevision()
                        if (hydratedHonors.get()) {
                            AndroidCloudCapabilityStore.shared.bumpRevision()
                        }
                        // The entry is removed under the lock, so a request arriving after this
                        // point starts a fresh round rather than joining one that has already
                        // finished.
                        val callbacks = synchronized(hydrationLock) {
                            pendingHydrationCallbacks.remove(profileId).orEmpty()
                        }
                        // Each callback runs inside runCatching, so one that throws neither stops
                        // the others nor escapes; its exception is discarded.
                        callbacks.forEach { cb ->
                            runCatching { cb() }
                        }
                    }
                }
            )
        }
    }

    /**
     * Reads up to 200 records of one collection from the local collection store and feeds their
     * payloads into hydrateNativeStoreFromRecords. Falls back to appContext and returns silently
     * when neither context is available.
     */
    fun syncNativeStoreFromLocalCollection(
        context: android.content.Context?,
        collectionType: String,
        profileId: String
    ) {
        val resolvedContext = context ?: appContext ?: return
        val normalizedCollType = AndroidWebLocalCollectionStore.canonicalCollectionType(collectionType)
        val records = AndroidWebLocalCollectionStore.queryRecords(
            resolvedContext,
            normalizedCollType,
            profileId,
            200
        )
        // Records wrapped as {recordId, payload} are unwrapped to the payload, and the wrapper's
        // recordId is copied into the payload when missing so branches that look up ids for
        // tombstones can still match them. The copy is a put on the JSONObject returned by
        // queryRecords.
        val payloadRecords = buildList {
            for (i in 0 until records.length()) {
                val item = records.optJSONObject(i) ?: continue
                val payload = item.optJSONObject("payload") ?: item
                if (!payload.has("recordId") && item.has("recordId")) {
                    payload.put("recordId", item.optString("recordId"))
                }
                add(payload)
            }
        }
        hydrateNativeStoreFromRecords(
            context = resolvedContext,
            collectionType = normalizedCollType,
            profileId = profileId,
            records = payloadRecords
        )
    }

    /**
     * Flattens container records: for each record, the first key in listKeys that holds an array
     * decides the expansion. With keys [items, records], {items:[a,b]} becomes a and b, while
     * {name:x} is kept as itself. Later matching keys on the same record are ignored, and array
     * entries that are not objects are dropped.
     */
    private fun unwrapContainerRecords(
        source: List<JSONObject>,
        listKeys: List<String>
    ): List<JSONObject> {
        return buildList {
            source.forEach { record ->
                val key = listKeys.firstOrNull { record.optJSONArray(it) != null }
                if (key == null) {
                    add(record)
                    return@forEach
                }
                val array = record.optJSONArray(key) ?: return@forEach
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let(::add)
                }
            }
        }
    }

    /**
     * Returns the first positive timestamp found under the keys, in the order given. Numbers and
     * numeric strings are taken as epoch millis; other strings are tried against the formats
     * below. Zero, negative, blank or unparsable values move on to the next key, and when no key
     * yields a time the current time is returned, so an undated record looks brand new.
     */
    private fun parseFlexibleEpochMillis(record: JSONObject, vararg keys: String): Long {
        keys.forEach { key ->
            val value = record.opt(key) ?: return@forEach
            when (value) {
                is Number -> if (value.toLong() > 0L) return value.toLong()
                is String -> {
                    val text = value.trim()
                    if (text.isEmpty()) return@forEach
                    text.toLongOrNull()?.takeIf { it > 0L }?.let { return it }
                    // New SimpleDateFormat objects are built for each string, so no formatter
                    // state is shared between threads. The zoneless time format is parsed as UTC,
                    // while the date-only format uses the device's default time zone.
                    val formats = arrayOf(
                        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", java.util.Locale.US),
                        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", java.util.Locale.US),
                        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).apply {
                            timeZone = java.util.TimeZone.getTimeZone("UTC")
                        },
                        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                    )
                    // The first format that parses decides the result.
                    formats.firstNotNullOfOrNull { formatter ->
                        runCatching { formatter.parse(text)?.time }.getOrNull()
                    }?.takeIf { it > 0L }?.let { return it }
                }
            }
        }
        return System.currentTimeMillis()
    }


    // Takes synced records for one collection type and writes them into the matching
    // native store, then publishes a card or bumps the revision. Holds no per-call state: each
    // collection branch reads the incoming records, replaces or updates its store for one
    // profile, then records a card or bumps the revision.
    fun hydrateNativeStoreFromRecords(
        context: Context?,
        collectionType: String,
        profileId: String,
        records: List<JSONObject>,
        suppressRevisionBump: Boolean = false
    ) {
        // Nothing happens without a context, and collection types that match no branch below are
        // ignored. recordLatestCard only writes the latest-card map and does not bump the
        // revision, so only the branches that call bumpRevision themselves notify the UI.
        val ctx = context ?: appContext ?: return
        when (AndroidWebLocalCollectionStore.canonicalCollectionType(collectionType)) {
            "fridge_inventory" -> {
                // Deleted ids combine the local store's tombstones with any deletedIds arrays
                // carried by the incoming records, so a deletion made on either side hides the
                // item.
                val deleted = AndroidWebLocalCollectionStore.deletedRecordIds(ctx, "fridge_inventory", profileId).toMutableSet()
                records.forEach { record ->
                    record.optJSONArray("deletedIds")?.let { ids ->
                        for (i in 0 until ids.length()) {
                            ids.optString(i).trim().takeIf { it.isNotEmpty() }?.let { deleted.add(it) }
                        }
                    }
                }

                val searchList = unwrapContainerRecords(records, listOf("items", "recipes", "records"))
                val ingredients = mutableListOf<String>()
                val seen = mutableSetOf<String>()
                // Ingredient lists and item names are merged into one list in first-seen order
                // with no duplicates: an item {ingredients:[egg, tomato], name:tomato} yields
                // [egg, tomato], because the name was already seen. Items without any id cannot
                // match a tombstone and are always kept.
                searchList.forEach { item ->
                    val recordId = item.optString("id").ifBlank { item.optString("recordId") }.trim()
                    if (recordId.isNotEmpty() && deleted.contains(recordId)) return@forEach

                    item.optJSONArray("ingredients")?.let { values ->
                        for (i in 0 until values.length()) {
                            val value = values.optString(i).trim()
                            if (value.isNotEmpty() && seen.add(value)) ingredients.add(value)
                        }
                    }
                    val name = item.optString("name").ifBlank { item.optString("title") }.trim()
                    if (name.isNotEmpty() && seen.add(name)) ingredients.add(name)
                }
                // The ingredient list is saved even when empty, replacing what the store held
                // before.
                AndroidFridgeChefStore.saveIngredients(ctx, profileId, ingredients)
                
                if (ingredients.isNotEmpty()) {
                    // An empty query string asks the fridge store for a recipe from the saved
                    // ingredients alone, with no new user text.
                    val state = AndroidFridgeChefStore.evaluateOrLoadRecipe(ctx, profileId, "")
                    recordLatestCard(AndroidLifeSkillCardPayload.WhatToEat(state), profileId)
                } else {
                    if (!suppressRevisionBump) bumpRevision()
                }
            }
            "expense_ledger_entries" -> {
                // Each container's entries, items or records array is expanded first, so a single
                // state record holding many entries becomes one entry per element.
                val searchList = unwrapContainerRecords(records, listOf("entries", "items", "records"))
                
                // Matches only the plain zero-padded year-month-day shape, which is also what
                // makes the string comparison below follow calendar order.
                val dateStringRegex = Regex("^\\d{4}-\\d{2}-\\d{2}$")
                val entries = searchList.mapNotNull { item ->
                    val amount = item.optDouble("amount", Double.NaN).takeIf { !it.isNaN() } ?: return@mapNotNull null
                    val category = item.optString("category").ifBlank { "日常开销" }
                    val title = item.optString("title").ifBlank { item.optString("note").ifBlank { category } }
                    
                    val idStr = item.optString("id").trim()
                    val recordIdStr = item.optString("recordId").trim()
                    // recordId wins over id; when both are blank a random UUID is used, so such an
                    // entry gets a different id on every hydration.
                    val canonicalId = recordIdStr.ifBlank { idStr }.ifBlank { UUID.randomUUID().toString() }
                    
                    val dateStr = item.optString("date").trim()
                    val dateStringStr = item.optString("dateString").trim()
                    
                    // When date and dateString are both plain day strings and differ, and either
                    // the two ids disagree or dateString sorts later, the entry's time comes from
                    // updatedAt, then dateString. For example date day 01 and dateString day 03 of
                    // the same month with matching ids take this path; otherwise the usual key
                    // order starting at dateEpochMillis applies.
                    val dateEpochMillis = if (dateStringRegex.matches(dateStringStr) && dateStringRegex.matches(dateStr) && dateStringStr != dateStr && ((recordIdStr.isNotEmpty() && idStr.isNotEmpty() && recordIdStr != idStr) || dateStringStr > dateStr)) {
                        parseFlexibleEpochMillis(item, "updatedAt", "dateString")
                    } else {
                        parseFlexibleEpochMillis(item, "dateEpochMillis", "createdAt", "date", "dateString", "updatedAt")
                    }

                    AndroidExpenseEntry(
                        id = canonicalId,
                        title = title,
                        category = category,
                        amount = amount,
                        dateEpochMillis = dateEpochMillis
                    )
                }
                // Totals are read back from the store after replacing its entries, so the card
                // shows the store's own computation for today and the month.
                AndroidExpenseLedgerStore.replaceEntries(ctx, profileId, entries)
                val todayTotal = AndroidExpenseLedgerStore.todayTotal(ctx, profileId)
                val monthTotal = AndroidExpenseLedgerStore.monthTotal(ctx, profileId)
                // The card's latest entry is the first record in incoming order, which need not be
                // the newest by date.
                val latest = entries.firstOrNull()
                recordLatestCard(
                    AndroidLifeSkillCardPayload.ExpenseLedger(
                        latestEntryId = latest?.id,
                        lastTitle = latest?.title,
                        lastAmount = latest?.amount,
                        lastCategory = latest?.category,
                        todayTotal = todayTotal,
                        monthTotal = monthTotal
                    ),
                    profileId
                )
            }
            "expense_ledger_budget" -> {
                // Only the first record is read. A missing monthlyBudget key returns without any
                // change or bump, and a non-finite or non-positive value leaves the saved budget
                // alone.
                val budgetObject = records.firstOrNull()
                if (budgetObject == null || !budgetObject.has("monthlyBudget")) return
                val budget = budgetObject.optDouble("monthlyBudget", 0.0)
                if (budget.isFinite() && budget > 0.0) {
                    AndroidExpenseLedgerStore.saveMonthlyBudgetLocalOnly(ctx, profileId, budget)
                }
            }
            "item_finder_records" -> {
                // Deleted ids come from deletedIds arrays and from records flagged deleted or
                // isDeleted; this branch does not read the local store's tombstones.
                val deleted = mutableSetOf<String>()
                for (record in records) {
                    record.optJSONArray("deletedIds")?.let { ids ->
                        for (i in 0 until ids.length()) {
                            ids.optString(i).trim().takeIf { it.isNotEmpty() }?.let { deleted.add(it) }
                        }
                    }
                    if (record.optBoolean("deleted", false) || record.optBoolean("isDeleted", false)) {
                        val id = record.optString("id").ifBlank { record.optString("recordId") }.trim()
                        if (id.isNotEmpty()) deleted.add(id)
                    }
                }

                // A single state record, recognised by its fixed id or by carrying items or
                // records, supplies the whole item list, and every other incoming record is then
                // ignored. Without one, containers are flattened the usual way.
                val unwrapped = records.firstOrNull { it.optString("id") == "item_finder_state_v1" || it.optString("recordId") == "item_finder_state_v1" || it.has("items") || it.has("records") }
                val searchList = if (unwrapped != null) {
                    val arr = unwrapped.optJSONArray("items") ?: unwrapped.optJSONArray("records") ?: org.json.JSONArray()
                    List(arr.length()) { i -> arr.optJSONObject(i) }.filterNotNull()
                } else {
                    unwrapContainerRecords(records, listOf("items", "records"))
                }

                val seenIds = mutableSetOf<String>()
                // Items flagged deleted, tombstoned, duplicated by id (the first copy wins) or
                // without a name are dropped. Items with no id get a random UUID and so never
                // count as duplicates.
                val fallbackItems = searchList.mapNotNull { item ->
                    if (item.optBoolean("deleted", false) || item.optBoolean("isDeleted", false)) return@mapNotNull null
                    val idRaw = item.optString("id").ifBlank { item.optString("recordId") }
                    val itemId = idRaw.ifBlank { UUID.randomUUID().toString() }
                    if (deleted.contains(itemId) || !seenIds.add(itemId)) return@mapNotNull null
                    
                    val name = item.optString("itemName").ifBlank { item.optString("name") }.trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    val category = item.optString("zone").ifBlank { item.optString("category") }.ifBlank { "其他" }
                    val place = item.optString("location").ifBlank { item.optString("place") }
                    val recordedAt = parseFlexibleEpochMillis(item, "timestamp", "updatedAt", "createdAt")
                    AndroidItemRecord(
                        id = itemId,
                        itemName = name,
                        zone = category,
                        location = place,
                        timestamp = recordedAt
                    )
                }
                // The store is told not to sync back to the web collection, since these items were
                // just read from that sync.
                AndroidItemFinderStore.replaceItems(ctx, profileId, fallbackItems, syncWebCollection = false)
                val latest = fallbackItems.firstOrNull()
                // The card's matched item is simply the first surviving item.
                recordLatestCard(AndroidLifeSkillCardPayload.ItemFinder(AndroidItemFinderCardState(fallbackItems, matched = latest)), profileId)
            }
            "express_packages" -> {
                val searchList = unwrapContainerRecords(records, listOf("packages", "records", "items"))
                // parsePackageJson returning null drops that package; the card points at the first
                // package's id, or an empty id when none survive.
                val packages = searchList.mapNotNull { AndroidExpressTrackerStore.parsePackageJson(it) }
                AndroidExpressTrackerStore.replacePackages(ctx, profileId, packages)
                val latest = packages.firstOrNull()?.id ?: ""
                recordLatestCard(AndroidLifeSkillCardPayload.ExpressTracker(packageId = latest, packages = packages), profileId)
            }
            "express_phone_binding" -> {
                // Prefers the fixed binding record id and otherwise uses the first record, so any
                // single record is treated as the binding.
                val binding = records.firstOrNull { it.optString("recordId") == "express_phone_binding_v1" || it.optString("id") == "express_phone_binding_v1" } ?: records.firstOrNull()
                if (binding != null) {
                    // bound and verifiedBound default to true when absent, and at least one of the
                    // three phone fields must hold a non-null value. A record with bound = false
                    // therefore clears the cache even if a number is present.
                    val isBound = binding.optBoolean("bound", true) && binding.optBoolean("verifiedBound", true) && (!binding.isNull("phoneNumber") || !binding.isNull("phoneLast4") || !binding.isNull("phone_last4"))
                    var masked = binding.optString("maskedPhone").ifBlank {
                        binding.optString("phoneNumber")
                            .ifBlank { binding.optString("phone") }
                            .ifBlank { binding.optString("phoneLast4") }
                            .ifBlank { binding.optString("phone_last4") }
                    }.trim()
                    // A JSON null read through optString comes back as the text null, so that text
                    // counts as no number and clears the cache like an empty value.
                    if (isBound && masked.isNotEmpty() && masked != "null") {
                        AndroidExpressTrackerStore.savePhoneNumber(ctx, profileId, masked, syncWebCollection = false)
                    } else {
                        AndroidExpressTrackerStore.clearLocalCache(ctx, profileId, syncWebCollection = false)
                    }
                    // Bumps for both outcomes when not suppressed; this branch records no card.
                    if (!suppressRevisionBump) bumpRevision()
                }
            }
            "care_reminder_timers" -> {
                // Only the first timer after flattening is shown. A target end still in the future
                // gives whole seconds left, for example 90_500 ms ahead gives 90; otherwise the
                // stored remainingSeconds, then durationSeconds, then 0 is used.
                unwrapContainerRecords(records, listOf("timers", "anniversaries", "healthRecords", "records", "items")).firstOrNull()?.let { timer ->
                    val endAtMs = timer.optLong("targetEndAtMs", 0L)
                    val remaining = if (endAtMs > System.currentTimeMillis()) {
                        ((endAtMs - System.currentTimeMillis()) / 1000L).toInt()
                    } else {
                        timer.optInt("remainingSeconds", timer.optInt("durationSeconds", 0))
                    }
                    val title = timer.optString("title").ifBlank { "日程倒计时" }
                    recordLatestCard(
                        AndroidLifeSkillCardPayload.CareReminder(
                            activeTab = "schedule",
                            title = title,
                            subtitle = "定时提醒已更新",
                            remainingSeconds = remaining
                        ),
                        profileId
                    )
                }
            }
            "care_reminder_anniversaries" -> {
                // daysRemaining is preferred over remainingDays; with neither key remainingDays
                // stays null rather than 0, so the card can tell unknown from today.
                unwrapContainerRecords(records, listOf("timers", "anniversaries", "healthRecords", "records", "items")).firstOrNull()?.let { anniversary ->
                    val remainingDays = when {
                        anniversary.has("daysRemaining") -> anniversary.optInt("daysRemaining", 0)
                        anniversary.has("remainingDays") -> anniversary.optInt("remainingDays", 0)
                        else -> null
                    }
                    val title = anniversary.optString("title").ifBlank { "重要纪念提醒" }
                    val date = anniversary.optString("date").ifBlank { 
                        anniversary.optString("targetDate").ifBlank { "已同步日程" }
                    }
                    recordLatestCard(
                        AndroidLifeSkillCardPayload.CareReminder(
                            activeTab = "anniversary",
                            title = title,
                            subtitle = date,
                            remainingDays = remainingDays
                        ),
                        profileId
                    )
                }
            }
            "care_reminder_health_logs" -> {
                // A blank date key counts as today. For another day, water, glasses and the pill
                // flag are zeroed so a stale log does not show as today's progress.
                unwrapContainerRecords(records, listOf("timers", "anniversaries", "healthRecords", "records", "items")).firstOrNull()?.let { health ->
                    val dateKey = health.optString("dateKey").ifBlank { health.optString("date") }
                    val isToday = dateKey.isBlank() || dateKey == AndroidWebLocalCollectionStore.todayDateStr()
                    // Each value falls back on the other: waterGlasses 3 with no todayWaterMl
                    // gives 750 ml and 3 glasses, while todayWaterMl 600 with no glass count gives
                    // (600 + 249) / 250 = 3 glasses.
                    val waterMl = if (isToday) {
                        health.optInt("todayWaterMl", health.optInt("waterGlasses", 0) * 250)
                    } else {
                        0
                    }
                    val glasses = if (isToday) {
                        health.optInt("waterGlasses", (waterMl + 249) / 250)
                    } else {
                        0
                    }
                    val pillTaken = if (isToday) {
                        health.optBoolean("pillTaken", false)
                    } else {
                        false
                    }
                    recordLatestCard(
                        AndroidLifeSkillCardPayload.CareReminder(
                            activeTab = "health",
                            title = "健康饮水与服药打卡",
                            subtitle = "今日已喝水 ${waterMl}ml（${glasses}/${health.optInt("waterTarget", 8)} 杯）${if (pillTaken) " · 已打卡" else ""}",
                            waterGlasses = glasses,
                            waterTarget = health.optInt("waterTarget", 8),
                            pillTaken = pillTaken
                        ),
                        profileId
                    )
                }
            }
            "kids_mandarin_flowers", "kids_honors_wall" -> {
                // These collections have no native store here; their only effect is a revision
                // bump on the cloud capability store.
                if (!suppressRevisionBump) AndroidCloudCapabilityStore.shared.bumpRevision()
            }
            "decision_pk_records" -> {
                // Tombstones from the local store and from incoming deletedIds are merged; records
                // without any id are kept.
                val deleted = AndroidWebLocalCollectionStore.deletedRecordIds(ctx, "decision_pk_records", profileId).toMutableSet()
                for (r in records) {
                    r.optJSONArray("deletedIds")?.let { arr ->
                        for (i in 0 until arr.length()) arr.optString(i).trim().takeIf { it.isNotEmpty() }?.let { deleted.add(it) }
                    }
                }
                val pkList = unwrapContainerRecords(records, listOf("records", "items")).filter { r ->
                    val rid = r.optString("id").ifBlank { r.optString("recordId") }.trim()
                    rid.isEmpty() || !deleted.contains(rid)
                }
                // When no decision survives, the local decision cache is cleared and the branch
                // ends, bumping the revision unless suppressed.
                val src = pkList.firstOrNull() ?: run {
                    AndroidDecisionHelperStore.clearLocalCache(ctx, profileId)
                    if (!suppressRevisionBump) bumpRevision()
                    return
                }

                val question = src.optString("question").ifBlank { src.optString("title") }
                val optionsArray = src.optJSONArray("options") ?: org.json.JSONArray()
                val pickedOption = src.optString("pickedOption").ifBlank { src.optString("recommendation") }

                val options = mutableListOf<AndroidDecisionOption>()
                for (i in 0 until optionsArray.length()) {
                    val rawVal = optionsArray.opt(i)
                    // Options may be objects with a title or name, or plain strings; other values
                    // and blank titles are dropped. The picked option gets 2 and every other
                    // option 1 as the second value of AndroidDecisionOption, which
                    // serializeCardPayload later writes as votes.
                    val title = when {
                        rawVal is JSONObject -> rawVal.optString("title").ifBlank { rawVal.optString("name") }
                        rawVal is String -> rawVal
                        else -> ""
                    }.trim()
                    if (title.isNotEmpty()) {
                        val rank = if (title == pickedOption) 2 else 1
                        options.add(AndroidDecisionOption(title, rank))
                    }
                }

                // Without a question or any option nothing is saved, no card is recorded and no
                // revision bump happens.
                if (question.isNotBlank() && options.isNotEmpty()) {
                    val rid = src.optString("id").ifBlank { src.optString("recordId") }.ifBlank { UUID.randomUUID().toString() }
                    val finalRec = AndroidDecisionRecord(
                        id = rid,
                        question = question,
                        options = options,
                        recommendation = pickedOption.ifBlank { options.first().title }
                    )
                    AndroidDecisionHelperStore.saveRecord(ctx, profileId, finalRec, syncToWeb = false)
                    
                    // historyCount is the number of decision records left after tombstones, not
                    // the number of options.
                    val pendingCount = pkList.size
                    val defaultExplanation = "别犹豫啦，就选「${finalRec.recommendation}」！"
                    recordLatestCard(
                        AndroidLifeSkillCardPayload.DecisionHelper(
                            AndroidDecisionHelperCardState(
                                record = finalRec,
                                historyCount = pendingCount,
                                companionAdvice = src.optString("reason").ifBlank { defaultExplanation }
                            )
                        ),
                        profileId
                    )
                }
            }
            "gift_memo_profiles" -> {
                val deleted = AndroidWebLocalCollectionStore.deletedRecordIds(ctx, "gift_memo_profiles", profileId).toMutableSet()
                for (record in records) {
                    record.optJSONArray("deletedIds")?.let { arr ->
                        for (i in 0 until arr.length()) arr.optString(i).trim().takeIf { it.isNotEmpty() }?.let { deleted.add(it) }
                    }
                }

                // Unlike unwrapContainerRecords, every listed key holding an array contributes, so
                // a record with both memos and records arrays yields the elements of both; the
                // record itself is kept only when none of the keys hold an array.
                val flattenedList = mutableListOf<JSONObject>()
                for (record in records) {
                    var unwrapped = false
                    for (key in listOf("memos", "contacts", "records", "items")) {
                        record.optJSONArray(key)?.let { arr ->
                            for (i in 0 until arr.length()) {
                                arr.optJSONObject(i)?.let { flattenedList.add(it) }
                            }
                            unwrapped = true
                        }
                    }
                    if (!unwrapped) {
                        flattenedList.add(record)
                    }
                }

                val profiles = flattenedList.mapNotNull { r ->
                    // Reads a string array stored under key, falling back to altKey.
                    fun strList(key: String, altKey: String? = null): List<String> {
                        val arr = r.optJSONArray(key) ?: altKey?.let { r.optJSONArray(it) } ?: return emptyList()
                        return (0 until arr.length()).mapNotNull { i -> arr.optString(i).trim().takeIf { it.isNotEmpty() } }
                    }

                    val rid = r.optString("id").ifBlank { r.optString("recordId") }.trim()
                    if (rid.isNotEmpty() && deleted.contains(rid)) return@mapNotNull null

                    val personName = r.optString("personName").ifBlank { r.optString("name") }.trim()
                    // Names that are blank or equal to either of the two listed placeholder names
                    // are skipped, so placeholder entries never become saved profiles.
                    if (personName.isEmpty() || personName == "待新建亲友档案" || personName == "亲友礼单档案") return@mapNotNull null

                    val pref = strList("preferences")
                    val taboos = strList("taboos", "taboosOrAllergies")
                    // The placeholder text for an unrecorded size becomes an empty string,
                    // matching how deserializeCardPayload treats the same text.
                    val shoeSize = r.optString("shoeSize").ifBlank { r.optString("clothingOrShoeSize") }.trim().let { raw ->
                        if (raw == "未记录") "" else raw
                    }
                    val ideas = strList("giftIdeas")
                    val history = strList("reciprocityHistory", "records")

                    // An entry with the generic archive name and no details at all is skipped as
                    // an empty shell.
                    val isBlankArchive = personName == "亲友档案" && pref.isEmpty() && taboos.isEmpty() && shoeSize.isEmpty() && ideas.isEmpty() && history.isEmpty()
                    if (isBlankArchive) return@mapNotNull null

                    AndroidGiftMemoPerson(
                        id = rid.ifBlank { UUID.randomUUID().toString() },
                        personName = personName,
                        relation = r.optString("relation").ifBlank { r.optString("relationship") }.ifBlank { "亲友" },
                        preferences = pref,
                        taboos = taboos,
                        shoeSize = shoeSize,
                        giftIdeas = ideas,
                        reciprocityHistory = history
                    )
                }
                AndroidGiftMemoStore.saveProfilesFromSync(ctx, profileId, profiles)
                val latest = profiles.firstOrNull()
                if (latest != null) {
                    recordLatestCard(
                        AndroidLifeSkillCardPayload.GiftMemo(
                            AndroidGiftMemoCardState(latest, profiles.size)
                        ),
                        profileId
                    )
                } else {
                    if (!suppressRevisionBump) bumpRevision()
                }
            }
            "travel_packing_lists" -> {
                // Only the local store's tombstones apply here; deletedIds arrays in incoming
                // records are not read in this branch.
                val deleted = AndroidWebLocalCollectionStore.deletedRecordIds(ctx, "travel_packing_lists", profileId)
                val flattenedList = unwrapContainerRecords(records, listOf("lists", "items", "records"))
                val checklists = flattenedList.mapNotNull { r ->
                    val rid = r.optString("id").ifBlank { r.optString("recordId") }.trim()
                    if (rid.isNotEmpty() && deleted.contains(rid)) return@mapNotNull null
                    val destPart = r.optString("destination").trim()
                    if (destPart.isEmpty()) return@mapNotNull null
                    // The destination is cut before the first " · " separator, so "Coast · 3 days"
                    // becomes "Coast"; if the cut leaves nothing, the full text is kept.
                    val destName = destPart.substringBefore(" · ").trim().takeIf { it.isNotEmpty() } ?: destPart
                    val itemsArr = r.optJSONArray("items") ?: org.json.JSONArray()
                    val itemsList = mutableListOf<AndroidTravelPackingItem>()
                    for (i in 0 until itemsArr.length()) {
                        val item = itemsArr.optJSONObject(i) ?: continue
                        val title = item.optString("title").ifBlank { item.optString("name") }
                        if (title.isBlank()) continue
                        // Items without an id get a random UUID, and checked falls back to
                        // isChecked, so both spellings written by evaluateTurn are understood.
                        val iid = item.optString("id").ifBlank { UUID.randomUUID().toString() }
                        val cat = item.optString("category").ifBlank { "随身好物" }
                        val checked = item.optBoolean("checked", item.optBoolean("isChecked", false))
                        itemsList.add(AndroidTravelPackingItem(iid, title, cat, checked))
                    }
                    AndroidTravelPackingChecklist(
                        id = rid.ifBlank { UUID.randomUUID().toString() },
                        destination = destName,
                        days = r.optInt("days", 2).coerceAtLeast(1),
                        items = itemsList
                    )
                }
                AndroidTravelPackingStore.replaceChecklists(ctx, profileId, checklists)
                val latest = checklists.firstOrNull()
                if (latest != null) {
                    recordLatestCard(AndroidLifeSkillCardPayload.TravelPacking(latest), profileId)
                } else {
                    if (!suppressRevisionBump) bumpRevision()
                }
            }
        }
    }

    /**
     * Reads a string array under key, or under alternateKey when key holds no array; entries are
     * trimmed and blanks dropped.
     */
    private fun readStringList(obj: JSONObject, key: String, alternateKey: String? = null): List<String> {
        val array = obj.optJSONArray(key) ?: alternateKey?.let { obj.optJSONArray(it) } ?: return emptyList()
        return (0 until array.length()).mapNotNull { idx -> array.optString(idx).trim().takeIf { it.isNotEmpty() } }
    }

    /**
     * True for any id ending in _coach and for the three listed scenario ids; null or blank ids
     * are false.
     */
    fun isKidsAcademyCoachScenario(scenarioId: String?): Boolean {
        val id = scenarioId?.trim().orEmpty()
        if (id.isEmpty()) return false
        return id.endsWith("_coach") || id in setOf("warm_sunshine_classroom", "sunny_english_garden", "brain_quest_castle")
    }

    /**
     * Builds a dynamic cloud card for a kids coach voice call and puts it into both voice-call
     * card slots, then bumps the revision. Calls that are neither the kids academy package nor a
     * coach scenario do nothing, and nothing is staged when the cloud store has no capability for
     * the chosen mode.
     */
    fun stageCoachVoiceCallCardIfNeeded(
        context: Context,
        event: AndroidStartVoiceCallWithStageEvent,
        resolvedScenario: AndroidTheaterScenario?,
        profileId: String,
    ) {
        val scenarioId = resolvedScenario?.id.orEmpty()
        val shouldStageCoachCard =
            event.packageId == "com.oki.cap.kids-academy" ||
                isKidsAcademyCoachScenario(scenarioId)
        if (!shouldStageCoachCard) return

        // Malformed or blank stage JSON gives null, and every stage field below then reads as
        // empty.
        val stageObject = event.stageContextJson
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        // All identifying texts are joined and lowercased, and the first keyword found picks the
        // mode in this order: dialect, english, then brain, poetry or idiom, else mandarin. A
        // stage id english_coach therefore gives kids_english, but any text also containing
        // dialect gives dialect_master.
        val mode = listOf(
            scenarioId,
            event.stageId.orEmpty(),
            event.scenarioName.orEmpty(),
            stageObject?.optString("scenarioId").orEmpty(),
            stageObject?.optString("itemId").orEmpty(),
            stageObject?.optString("title").orEmpty(),
        ).joinToString(" ").lowercase()
            .let { normalized ->
                when {
                    "dialect" in normalized -> "dialect_master"
                    "english" in normalized -> "kids_english"
                    "brain" in normalized || "poetry" in normalized || "idiom" in normalized -> "kids_brain_quest"
                    else -> "kids_mandarin"
                }
            }

        // The store is initialised from the context before the lookup, so capability() sees loaded
        // data.
        val store = AndroidCloudCapabilityStore.shared.also { it.initFromContext(context) }
        val card = store.capability(mode) ?: return
        // The phrase falls back from the stage's activePhrase to its title to the scenario name;
        // when all are blank the card's title is used as user text and signal.
        val activePhrase = stageObject?.optString("activePhrase")?.trim()
            .orEmpty()
            .ifBlank { stageObject?.optString("title")?.trim().orEmpty() }
            .ifBlank { resolvedScenario?.name.orEmpty() }
        val dynamicCard = store.buildDynamicCard(
            context = context,
            item = card,
            userText = activePhrase.ifBlank { card.title },
            triggerKind = "voice_coach",
            matchedSignal = activePhrase.ifBlank { card.title },
            totalStars = store.totalStars(context, profileId).coerceAtLeast(0),
        ).let { base ->
            base.copy(
                headline = stageObject?.optString("actTitle")?.trim().orEmpty().ifBlank {
                    resolvedScenario?.actTitle ?: base.headline
                },
                primaryText = activePhrase.ifBlank { base.primaryText },
                secondaryText = stageObject?.optString("synopsis")?.trim().orEmpty().ifBlank {
                    resolvedScenario?.synopsis ?: base.secondaryText
                },
            )
        }
        val lifeSkillCard = AndroidLifeSkillCardPayload.DynamicCloud(dynamicCard)
        pendingVoiceCallSkillCard = lifeSkillCard
        activeVoiceCallCard = lifeSkillCard
        bumpRevision()
    }

    /**
     * Decides whether a chat line is too trivial or known to be a false trigger. Blank text and
     * any text containing one of the listed phrases, including the short final one, are rejected.
     * Otherwise punctuation and whitespace are stripped from both ends and the result is rejected
     * only when it is one of the listed interjections, so a one-character interjection followed by
     * a full stop counts.
     */
    internal fun isFalseTriggerChatUtterance(rawText: String): Boolean {
        val text = rawText.trim()
        if (text.isEmpty()) return true
        val containsFalsePhrase = listOf("我先关灯睡了", "关灯睡了", "先睡了", "今天啃了最后两三块硬骨头", "硬骨头", "记一下：我对芒果严重过敏", "我对芒果严重过敏", "我对")
            .any { text.contains(it) }
        if (containsFalsePhrase) return true
        val normalized = text
            .trim { char -> char.isWhitespace() || char in "。！？，、.,!?…~～" }
        return normalized.length <= 2 && normalized in setOf("嗯", "嗯嗯", "哦", "噢", "啊", "哈哈")
    }

    // MARK: - Voice Transcript
    fun processVoiceTranscriptTurn(
        context: Context,
        userText: String,
        profileId: String,
        isNonCoachTheater: Boolean
    ) {
        // Theater sessions that are not coach sessions never produce skill cards from speech.
        if (isNonCoachTheater) return

        val normalizedText = userText.trim()
        if (normalizedText.isEmpty()) return

        if (isFalseTriggerChatUtterance(normalizedText)) return

        // Ignore the same transcript repeated for this profile within 15 seconds.
        val now = System.currentTimeMillis()
        // A repeat inside the window returns without updating the stored time, so the 15 seconds
        // run from the first accepted copy: text at t and again at t + 10 s is dropped, again at t
        // + 20 s it is processed.
        val existing = lastVoiceTranscriptDedupByProfile[profileId]
        if (existing != null && existing.first == normalizedText && now - existing.second < 15_000L) {
            return
        }
        lastVoiceTranscriptDedupByProfile[profileId] = Pair(normalizedText, now)

        attachContext(context)

        // Voice turns may only trigger these seven capabilities; every other cloud capability is
        // filtered out before matching.
        val allowedSkillIds = setOf(
            "dialect_master",
            "kids_mandarin",
            "kids_english",
            "kids_brain_quest",
            "iot_mijia_home",
            "what_to_eat",
            "care_reminder"
        )
        val cloudStore = AndroidCloudCapabilityStore.shared
        cloudStore.initFromContext(context)
        val cloudItems = cloudStore.capabilities.filter { allowedSkillIds.contains(it.capabilityId) }
        val lower = normalizedText.lowercase()

        var matched: AndroidCloudCapabilityItem? = null
        var triggerKind = ""
        var matchedSignal = ""

        // Keywords of every item are tried before any situational rule, so a keyword in a later
        // item beats a rule in an earlier one. Both sides are lowercased, making the match
        // case-insensitive, and blank keywords are skipped.
        for (item in cloudItems) {
            for (keyword in item.triggerKeywords) {
                val key = keyword.trim().lowercase()
                if (key.isNotEmpty() && lower.contains(key)) {
                    matched = item
                    triggerKind = "keyword"
                    matchedSignal = keyword
                    break
                }
            }
            if (matched != null) break
        }

        // Rules are compiled on each call as case-insensitive regexes; a rule that fails to
        // compile is skipped. An empty match falls back to the item's title as the signal.
        if (matched == null) {
            for (item in cloudItems) {
                for (rule in item.situationalRules) {
                    val matcher = runCatching {
                        Pattern.compile(rule, Pattern.CASE_INSENSITIVE).matcher(normalizedText)
                    }.getOrNull()
                    if (matcher != null && matcher.find()) {
                        matched = item
                        triggerKind = "situational"
                        val found = matcher.group()
                        matchedSignal = if (found.isNullOrBlank()) item.title else found
                        break
                    }
                }
                if (matched != null) break
            }
        }

        val card: AndroidLifeSkillCardPayload? = if (matched != null) {
            // Only the first component of the cloud store's result, the card payload, is used
            // here.
            val (payload) = cloudStore.evaluateTurn(context, matched!!, normalizedText, triggerKind, matchedSignal, profileId, false)
            AndroidLifeSkillCardPayload.DynamicCloud(payload)
        } else {
            // Without a cloud match the turn goes through evaluateTurn with no explicit skill,
            // which hands it to the natural-language capability store.
            evaluateTurn(context, normalizedText, null, profileId)?.card
        }

        // A found card becomes the call's active card and the profile's latest card, with one
        // revision bump.
        if (card != null) {
            activeVoiceCallCard = card
            recordLatestCard(card, profileId)
            bumpRevision()
        }
    }

    // MARK: - Server Card Route
    fun routeOverride(messageId: String?, profileId: String, accountId: String? = null, context: Context? = null): String? {
        val mid = messageId?.trim() ?: return null
        if (mid.isEmpty()) return null
        val ctx = context ?: appContext
        val scope = resolvedMessageCardAccountScope(ctx, accountId)
        val memoryKey = "$scope::$mid"
        val memoryRoute = serverCardRouteByMessageId[memoryKey]
        if (memoryRoute != null) return memoryRoute
        val context = ctx ?: return null
        val prefs = context.getSharedPreferences(messageCardsPrefsName, Context.MODE_PRIVATE)
        val anonKey = "route::$scope::_account_::$mid"
        val profileKey = "route::$scope::$profileId::$mid"
        val route = (prefs.getString(anonKey, null) ?: prefs.getString(profileKey, null))
            ?.trim()
            ?.takeIf { it.isNotEmpty() } ?: return null
        serverCardRouteByMessageId[memoryKey] = route
        return route
    }

    /**
     * Scope example: an explicit " ab12 " becomes AB12. With no explicit id the account id
     * resolved from the context is used, or anon when there is no context, and an empty result
     * becomes ANON, so every scope is upper case.
     */
    private fun resolvedMessageCardAccountScope(context: Context?, accountId: String?): String {
        val explicit = accountId?.trim()?.takeIf { it.isNotEmpty() }
        val resolved = explicit ?: run {
            val ctx = context ?: appContext
            if (ctx != null) AndroidWebLocalCollectionStore.resolvedAccountId(ctx) else "anon"
        }
        return resolved.trim().uppercase().ifEmpty { "ANON" }
    }

    // MARK: - Internal Serialization
    private fun serializeCardPayload(card: AndroidLifeSkillCardPayload): JSONObject {
        return when (card) {
            is AndroidLifeSkillCardPayload.ExpenseLedger -> JSONObject()
                .put("kind", "expense_ledger")
                .put("latestEntryId", card.latestEntryId ?: "")
                .put("lastTitle", card.lastTitle ?: "")
                .put("lastAmount", card.lastAmount)
                .put("lastCategory", card.lastCategory ?: "")
                .put("todayTotal", card.todayTotal)
                .put("monthTotal", card.monthTotal)
            is AndroidLifeSkillCardPayload.CareReminder -> {
                val obj = JSONObject()
                    .put("kind", "care_reminder")
                    .put("activeTab", card.activeTab)
                    .put("title", card.title)
                    .put("subtitle", card.subtitle)
                    .put("remainingSeconds", card.remainingSeconds)
                    .put("waterGlasses", card.waterGlasses)
                    .put("waterTarget", card.waterTarget)
                    .put("pillTaken", card.pillTaken)
                // remainingDays is written only when present, so deserialization can tell a
                // missing count from zero.
                card.remainingDays?.let { obj.put("remainingDays", it) }
                obj
            }
            is AndroidLifeSkillCardPayload.TravelPacking -> {
                val items = JSONArray()
                for (item in card.checklist.items) {
                    items.put(
                        JSONObject()
                            .put("id", item.id)
                            .put("name", item.name)
                            .put("category", item.category)
                            .put("isChecked", item.isChecked)
                    )
                }
                JSONObject()
                    .put("kind", "travel_packing")
                    .put("id", card.checklist.id)
                    .put("destination", card.checklist.destination)
                    .put("days", card.checklist.days)
                    .put("items", items)
            }
            is AndroidLifeSkillCardPayload.ExpressTracker -> {
                val packages = JSONArray()
                for (item in card.packages) {
                    packages.put(
                        JSONObject()
                            .put("id", item.id)
                            .put("trackingNumber", item.trackingNumber)
                            .put("courierName", item.courierName)
                            .put("statusBadge", item.statusBadge)
                            .put("pickupCode", item.pickupCode ?: "")
                            .put("destinationArea", item.destinationArea)
                            .put("latestTrackTime", item.latestTrackTime)
                            .put("latestTrackDetail", item.latestTrackDetail)
                    )
                }
                JSONObject()
                    .put("kind", "express_tracker")
                    .put("packageId", card.packageId)
                    .put("packages", packages)
            }
            is AndroidLifeSkillCardPayload.ItemFinder -> {
                val items = JSONArray()
                for (item in card.state.items) {
                    items.put(
                        JSONObject()
                            .put("id", item.id)
                            .put("itemName", item.itemName)
                            .put("zone", item.zone)
                            .put("location", item.location)
                            .put("timestamp", item.timestamp)
                    )
                }
                JSONObject()
                    .put("kind", "item_finder")
                    .put("queried", card.state.queried ?: "")
                    .put("items", items)
            }
            is AndroidLifeSkillCardPayload.DecisionHelper -> {
                val options = JSONArray()
                for (option in card.state.record.options) {
                    options.put(
                        JSONObject()
                            .put("title", option.title)
                            .put("votes", option.votes)
                    )
                }
                JSONObject()
                    .put("kind", "decision_helper")
                    .put("id", card.state.record.id)
                    .put("question", card.state.record.question)
                    .put("recommendation", card.state.record.recommendation)
                    .put("historyCount", card.state.historyCount)
                    .put("companionAdvice", card.state.companionAdvice)
                    .put("options", options)
            }
            is AndroidLifeSkillCardPayload.WhatToEat -> JSONObject()
                .put("kind", "what_to_eat")
                .put("id", card.state.recipe.id)
                .put("dishName", card.state.recipe.dishName)
                .put("category", card.state.recipe.category)
                .put("cookingTimeMinutes", card.state.recipe.cookingTimeMinutes)
                .put("caloriesKcal", card.state.recipe.caloriesKcal)
                .put("inputIngredients", JSONArray(card.state.inputIngredients))
                .put("steps", JSONArray(card.state.recipe.steps))
                .put("alternativeDishes", JSONArray(card.state.alternativeDishes))
            is AndroidLifeSkillCardPayload.GiftMemo -> JSONObject()
                .put("kind", "gift_memo")
                .put("id", card.state.person.id)
                .put("personName", card.state.person.personName)
                .put("relation", card.state.person.relation)
                .put("shoeSize", card.state.person.shoeSize)
                .put("preferences", JSONArray(card.state.person.preferences))
                .put("taboos", JSONArray(card.state.person.taboos))
                .put("giftIdeas", JSONArray(card.state.person.giftIdeas))
                .put("totalProfilesCount", card.state.totalProfilesCount)
                .put("giftRecommendation", card.state.giftRecommendation)
            is AndroidLifeSkillCardPayload.DynamicCloud -> JSONObject()
                .put("kind", "dynamic_cloud")
                .put("id", card.payload.id)
                .put("capabilityId", card.payload.capabilityId)
                .put("title", card.payload.title)
                .put("shortLabel", card.payload.shortLabel)
                .put("category", card.payload.category)
                .put("icon", card.payload.icon)
                .put("accentColor", card.payload.accentColor)
                .put("badge", card.payload.badge)
                .put("headline", card.payload.headline)
                .put("primaryText", card.payload.primaryText)
                .put("secondaryText", card.payload.secondaryText)
                .put("voiceGuideText", card.payload.voiceGuideText)
                .put("interactiveQuestion", card.payload.interactiveQuestion)
                .put("rewardBadge", card.payload.rewardBadge)
                .put("totalStars", card.payload.totalStars)
                .put("triggerKind", card.payload.triggerKind)
                .put("matchedSignal", card.payload.matchedSignal)
                .put("samplePrompts", JSONArray(card.payload.samplePrompts))
                .put("createdAtEpochMillis", card.payload.createdAtEpochMillis)
        }
    }

    // Turns the JSON of a stored card into its typed payload; unknown kinds and malformed data give null.
    private fun deserializeCardPayload(obj: JSONObject): AndroidLifeSkillCardPayload? {
        // Any exception while rebuilding a card is caught, so malformed stored data yields null
        // just like an unknown kind.
        return runCatching {
            val kind = obj.optString("kind")
            when (kind) {
                "dynamic_cloud" -> {
                    // Sample prompts that are blank are dropped; a missing array gives an empty
                    // list.
                    val samples = obj.optJSONArray("samplePrompts") ?: JSONArray()
                    val samplePrompts = (0 until samples.length()).map {
                        samples.optString(it)
                    }.filter { it.isNotBlank() }
                    AndroidLifeSkillCardPayload.DynamicCloud(
                        payload = AndroidDynamicCapabilityCardPayload(
                            id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                            capabilityId = obj.optString("capabilityId"),
                            title = obj.optString("title"),
                            shortLabel = obj.optString("shortLabel"),
                            category = obj.optString("category"),
                            icon = obj.optString("icon"),
                            accentColor = obj.optString("accentColor"),
                            badge = obj.optString("badge"),
                            headline = obj.optString("headline"),
                            primaryText = obj.optString("primaryText"),
                            secondaryText = obj.optString("secondaryText"),
                            voiceGuideText = obj.optString("voiceGuideText"),
                            interactiveQuestion = obj.optString("interactiveQuestion"),
                            rewardBadge = obj.optString("rewardBadge"),
                            totalStars = obj.optInt("totalStars", 0),
                            triggerKind = obj.optString("triggerKind"),
                            matchedSignal = obj.optString("matchedSignal"),
                            samplePrompts = samplePrompts,
                            createdAtEpochMillis = obj.optLong("createdAtEpochMillis", System.currentTimeMillis())
                        )
                    )
                }
                "gift_memo" -> {
                    // Reads a JSON string array, dropping blank entries.
                    fun strList(key: String): List<String> {
                        // Same shape as lifeSkillStrings, but local to this branch and reading
                        // from obj.
                        val arr = obj.optJSONArray(key) ?: return emptyList()
                        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
                    }
                    AndroidLifeSkillCardPayload.GiftMemo(
                        state = AndroidGiftMemoCardState(
                            person = AndroidGiftMemoPerson(
                                id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                                personName = obj.optString("personName", "亲友档案"),
                                relation = obj.optString("relation", "重要亲友"),
                                preferences = strList("preferences"),
                                taboos = strList("taboos"),
                                shoeSize = obj.optString("shoeSize").trim().takeUnless { it == "未记录" }.orEmpty(),
                                giftIdeas = strList("giftIdeas")
                            ),
                            totalProfilesCount = obj.optInt("totalProfilesCount", 1),
                            giftRecommendation = obj.optString("giftRecommendation")
                        )
                    )
                }
                "what_to_eat" -> {
                    // Reads a JSON string array, dropping blank entries.
                    fun strList(key: String): List<String> {
                        val arr = obj.optJSONArray(key) ?: return emptyList()
                        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
                    }
                    // The stored input ingredients also serve as the recipe's ingredient list,
                    // since serialization keeps only one list.
                    val ingredients = strList("inputIngredients")
                    AndroidLifeSkillCardPayload.WhatToEat(
                        state = AndroidFridgeChefCardState(
                            inputIngredients = ingredients,
                            recipe = AndroidFridgeRecipe(
                                id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                                dishName = obj.optString("dishName", "家常快手菜"),
                                ingredients = ingredients,
                                category = obj.optString("category", "快手菜"),
                                cookingTimeMinutes = obj.optInt("cookingTimeMinutes", 15),
                                caloriesKcal = obj.optInt("caloriesKcal", 420),
                                steps = strList("steps")
                            ),
                            alternativeDishes = strList("alternativeDishes")
                        )
                    )
                }
                "decision_helper" -> {
                    val optionsJson = obj.optJSONArray("options") ?: JSONArray()
                    // Entries that are not objects are dropped; a missing votes value counts as 1.
                    val options = (0 until optionsJson.length()).mapNotNull { index ->
                        val item = optionsJson.optJSONObject(index) ?: return@mapNotNull null
                        AndroidDecisionOption(item.optString("title"), item.optInt("votes", 1))
                    }
                    AndroidLifeSkillCardPayload.DecisionHelper(
                        state = AndroidDecisionHelperCardState(
                            record = AndroidDecisionRecord(
                                id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                                question = obj.optString("question"),
                                options = options,
                                recommendation = obj.optString("recommendation")
                            ),
                            historyCount = obj.optInt("historyCount", 1),
                            companionAdvice = obj.optString("companionAdvice")
                        )
                    )
                }
                "expense_ledger" -> {
                    // Blank strings come back as null and a missing amount as null via NaN,
                    // reversing the empty-string and omitted-key encoding used on write.
                    AndroidLifeSkillCardPayload.ExpenseLedger(
                        latestEntryId = obj.optString("latestEntryId").takeIf { it.isNotBlank() },
                        lastTitle = obj.optString("lastTitle").takeIf { it.isNotBlank() },
                        lastAmount = obj.optDouble("lastAmount", Double.NaN).takeIf { !it.isNaN() },
                        lastCategory = obj.optString("lastCategory").takeIf { it.isNotBlank() },
                        todayTotal = obj.optDouble("todayTotal", 0.0),
                        monthTotal = obj.optDouble("monthTotal", 0.0)
                    )
                }
                "item_finder" -> {
                    val records = obj.optJSONArray("items") ?: JSONArray()
                    // The first stored item becomes the matched item, mirroring how hydration
                    // builds this card.
                    val itemList = (0 until records.length()).mapNotNull { index ->
                        val item = records.optJSONObject(index) ?: return@mapNotNull null
                        AndroidItemRecord(
                            id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                            itemName = item.optString("itemName"),
                            zone = item.optString("zone", "家庭收纳区"),
                            location = item.optString("location"),
                            timestamp = item.optLong("timestamp", System.currentTimeMillis())
                        )
                    }
                    AndroidLifeSkillCardPayload.ItemFinder(
                        state = AndroidItemFinderCardState(
                            items = itemList,
                            queried = obj.optString("queried").takeIf { it.isNotBlank() },
                            matched = itemList.firstOrNull()
                        )
                    )
                }
                "care_reminder" -> {
                    AndroidLifeSkillCardPayload.CareReminder(
                        activeTab = obj.optString("activeTab", "schedule"),
                        title = obj.optString("title", "日程与关怀"),
                        subtitle = obj.optString("subtitle", ""),
                        remainingSeconds = obj.optInt("remainingSeconds", 0),
                        waterGlasses = obj.optInt("waterGlasses", 0),
                        waterTarget = obj.optInt("waterTarget", 8),
                        pillTaken = obj.optBoolean("pillTaken", false),
                        remainingDays = if (obj.has("remainingDays")) obj.optInt("remainingDays") else null
                    )
                }
                "express_tracker" -> {
                    val pkgsJson = obj.optJSONArray("packages") ?: JSONArray()
                    // Packages that are not objects are dropped, and a blank pickup code becomes
                    // null.
                    val packages = (0 until pkgsJson.length()).mapNotNull { index ->
                        val p = pkgsJson.optJSONObject(index) ?: return@mapNotNull null
                        AndroidExpressPackage(
                            id = p.optString("id").ifBlank { java.util.UUID.randomUUID().toString() },
                            trackingNumber = p.optString("trackingNumber"),
                            courierName = p.optString("courierName"),
                            statusBadge = p.optString("statusBadge"),
                            pickupCode = p.optString("pickupCode").takeIf { it.isNotBlank() },
                            destinationArea = p.optString("destinationArea", "广州市"),
                            latestTrackTime = p.optString("latestTrackTime", "刚刚"),
                            latestTrackDetail = p.optString("latestTrackDetail", "快件派送中")
                        )
                    }
                    AndroidLifeSkillCardPayload.ExpressTracker(
                        packageId = obj.optString("packageId"),
                        packages = packages
                    )
                }
                "travel_packing" -> {
                    val itemsJson = obj.optJSONArray("items") ?: JSONArray()
                    val items = (0 until itemsJson.length()).mapNotNull { index ->
                        val item = itemsJson.optJSONObject(index) ?: return@mapNotNull null
                        AndroidTravelPackingItem(
                            id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                            name = item.optString("name"),
                            category = item.optString("category", "随身好物"),
                            isChecked = item.optBoolean("isChecked", false)
                        )
                    }
                    AndroidLifeSkillCardPayload.TravelPacking(
                        checklist = AndroidTravelPackingChecklist(
                            id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                            destination = obj.optString("destination", "出行清单"),
                            days = obj.optInt("days", 2).coerceAtLeast(1),
                            items = items
                        )
                    )
                }
                else -> null
            }
        }.getOrNull()
    }

    // Reads a JSON string array, dropping blank entries.
    private fun lifeSkillStrings(json: JSONObject, key: String): List<String> {
        val array = json.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }.filter(String::isNotBlank)
    }

    /**
     * Each call writes Compose state, so every composable reading revision recomposes afterwards.
     */
    fun bumpRevision() {
        revision += 1
    }

    // 弹出「绑定手机号」弹窗，并记下对应的 profileId。
    fun presentExpressPhoneBindModal(profileId: String) {
        // A blank profile id falls back to the fixed default profile id.
        expressPhoneBindModalProfileId = profileId.ifBlank { "xiaoning" }
        isExpressPhoneBindModalPresented = true
    }

    fun dismissExpressPhoneBindModal() {
        isExpressPhoneBindModalPresented = false
    }

    /**
     * Returns the card shown under a message: the in-memory map first, then the preferences entry
     * under the same "<scope>::<messageId>" key. A card read from preferences is cached and also
     * recorded as the profile's latest card. Missing context, a missing entry, malformed JSON or
     * an unknown kind all give null.
     */
    fun card(
        messageId: String,
        profileId: String,
        accountId: String? = null,
        context: Context? = null,
    ): AndroidLifeSkillCardPayload? {
        val ctx = context ?: appContext
        val accountScope = resolvedMessageCardAccountScope(ctx, accountId)
        val accountScopedKey = "$accountScope::$messageId"
        cardsByMessageId[accountScopedKey]?.let { return it }
        val ctx0 = ctx ?: return null
        val json = ctx0.getSharedPreferences(messageCardsPrefsName, Context.MODE_PRIVATE).getString(
            "${accountScope}::$messageId",
            null,
        ) ?: return null
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return null
        return deserializeCardPayload(obj)?.also {
            cardsByMessageId[accountScopedKey] = it
            recordLatestCard(it, profileId)
        }
    }

    /**
     * The profile's own slot is preferred; otherwise the default slot, which holds the newest card
     * of that capability from any profile.
     */
    fun latestCard(capabilityId: String, profileId: String): AndroidLifeSkillCardPayload? =
        latestCardBySkillAndProfile["${profileId}_$capabilityId"]
            ?: latestCardBySkillAndProfile["default_$capabilityId"]

    /**
     * Writes both the profile slot and the default slot; it does not bump the revision.
     */
    fun recordLatestCard(card: AndroidLifeSkillCardPayload, profileId: String) {
        latestCardBySkillAndProfile["${profileId}_${card.capabilityId}"] = card
        latestCardBySkillAndProfile["default_${card.capabilityId}"] = card
    }

    /**
     * Stores a card for a message in memory and as latest, then persists it when a context is
     * available and messageId is non-blank. A card that fails to serialize stays in memory only.
     * apply() writes preferences asynchronously, and the revision is bumped in every case.
     */
    fun setCard(
        card: AndroidLifeSkillCardPayload,
        messageId: String,
        profileId: String,
        accountId: String? = null,
        context: Context? = null,
    ) {
        val ctx = context ?: appContext
        val accountScope = resolvedMessageCardAccountScope(ctx, accountId)
        cardsByMessageId["$accountScope::$messageId"] = card
        recordLatestCard(card, profileId)
        if (ctx != null && messageId.isNotBlank()) {
            val json = runCatching { serializeCardPayload(card).toString() }.getOrNull()
            if (!json.isNullOrBlank()) {
                ctx.getSharedPreferences(messageCardsPrefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putString("$accountScope::$messageId", json)
                    .apply()
            }
        }
        bumpRevision()
    }

    /** Puts [fresh] wherever [stale] is staged for a turn or shown under a reply, as a background result arrives. */
    private fun replaceCard(stale: AndroidLifeSkillCardPayload, fresh: AndroidLifeSkillCardPayload, profileId: String) {
        // Matches by identity (===), so only the exact staged instance is replaced and an equal
        // copy built elsewhere is left alone.
        stagedCardByUserMessageId.replaceAll { _, card -> if (card === stale) fresh else card }
        // Each message showing the stale card gets the fresh one through setCard, which persists
        // it and bumps the revision; the message id is the part of the map key after the first
        // "::".
        cardsByMessageId.filterValues { it === stale }.keys.forEach { setCard(fresh, it.substringAfter("::"), profileId) }
        if (activeVoiceCallCard === stale) activeVoiceCallCard = fresh
    }

    /**
     * Stages a card and prompt text under a user message id until the reply arrives. A null card
     * leaves any earlier staged card in place, and a blank augmentation is ignored. A staged card
     * is also recorded under the default profile, which fills the default slot only.
     */
    fun stageCardForUserTurn(
        userMessageId: String,
        card: AndroidLifeSkillCardPayload?,
        promptAugmentation: String? = null,
    ) {
        card?.let {
            stagedCardByUserMessageId[userMessageId] = it
            recordLatestCard(it, "default")
        }
        val aug = promptAugmentation
        if (aug != null && aug.isNotBlank()) {
            pendingAugmentationByUserMessageId[userMessageId] = aug
        }
    }

    fun hasStagedCard(userMessageId: String): Boolean =
        stagedCardByUserMessageId.containsKey(userMessageId)

    /**
     * Removes as it returns, so a staged card can be taken only once.
     */
    fun consumeStagedCard(userMessageId: String): AndroidLifeSkillCardPayload? {
        return stagedCardByUserMessageId.remove(userMessageId)
    }

    /**
     * Removes as it returns: a second call for the same id gives null.
     */
    fun takePendingAugmentation(userMessageId: String): String? {
        return pendingAugmentationByUserMessageId.remove(userMessageId)
    }

    /**
     * Returns the non-blank prompt augmentation recorded for the given user turn, if any.
     */
    fun runtimeJustRecordedAugmentations(
        context: Context? = null,
        userText: String,
        userMessageId: String,
        profileId: String,
    ): List<String> {
        // The list holds at most the one recorded augmentation, and reading it consumes it.
        val out = mutableListOf<String>()

        takePendingAugmentation(userMessageId)?.takeIf { it.isNotBlank() }?.let { out += it }

        return out
    }

    /**
     * Gives a fixed reply line for each card type; for dynamic cloud cards it joins the payload's
     * title, headline and primary text.
     */
    fun fallbackReplyText(card: AndroidLifeSkillCardPayload): String {
        return when (card) {
            is AndroidLifeSkillCardPayload.ExpenseLedger ->
                "已经帮你把这笔开销记在账本里啦，随时可以点卡片查账或编辑分类～"
            is AndroidLifeSkillCardPayload.ExpressTracker ->
                "已经为你整理好快递动态卡片啦，随时可以在卡片里查看物流轨迹或取件码～"
            is AndroidLifeSkillCardPayload.CareReminder ->
                "已为你安排好日程与贴心关怀记录，点击卡片可进入完整时间与健康面板～"
            is AndroidLifeSkillCardPayload.TravelPacking ->
                "为你整理好出行行囊与清单卡片啦，出发前对照打勾就可以放心出门～"
            is AndroidLifeSkillCardPayload.ItemFinder ->
                "收纳位置已经帮你记在小卡片里啦，下次找不着随时问我！"
            is AndroidLifeSkillCardPayload.DecisionHelper ->
                "帮你把纠结的事情做成小轮盘啦，拿不定主意就来转一下让命运拍板！"
            is AndroidLifeSkillCardPayload.WhatToEat ->
                "已为你配齐开胃菜谱方案，点击卡片可以查看更多搭配和三步极简做法～"
            is AndroidLifeSkillCardPayload.GiftMemo ->
                "亲友礼单与喜好备忘卡片已经存好啦，送礼灵感随时查阅～"
            is AndroidLifeSkillCardPayload.DynamicCloud -> {
                "${card.payload.title} · ${card.payload.headline}：${card.payload.primaryText}"
            }
        }
    }

    /**
     * Moves a staged card onto an assistant reply: only replies from OKI with a known user message
     * id qualify. The staged card is removed, persisted under the reply's id by setCard and made
     * the active voice-call card, so a second reply to the same user message finds nothing staged.
     */
    fun attachStagedOrDetectedCardIfNeeded(
        userMessageId: String?,
        userText: String?,
        replyMessage: AndroidChatMessage,
        profileId: String,
    ) {
        if (replyMessage.sender != AndroidChatSender.OKI || userMessageId == null) return

        stagedCardByUserMessageId.remove(userMessageId)?.let { staged ->
            setCard(staged, replyMessage.id, profileId)
            activeVoiceCallCard = staged
            return
        }
    }

    /**
     * Finds the direct-launch card for a game id. The listed games are excluded first and never
     * get one. A known id or alias matches directly, and any other id starting with game falls
     * back to keywords in the query. Example: game_other with a query containing the gomoku
     * keyword gives the gomoku spec. Checks run in the order gomoku, draw-and-guess, expression
     * guess, memory match.
     */
    private fun resolveGameDirectSpec(rawId: String, queryText: String): GameDirectCardSpec? {
        val normalized = rawId.trim().lowercase()
        val query = queryText.trim().lowercase()
        // These games have no direct card.
        if (normalized in setOf(
                GAME_TURTLE_SOUP_SKILL_ID,
                GAME_UNDERCOVER_SKILL_ID,
                GAME_SCRIPT_MYSTERY_SKILL_ID,
                GAME_TRIVIAL_PURSUIT_SKILL_ID,
                GAME_FLYING_FLOWER_SKILL_ID,
            )
        ) {
            return null
        }
        // A known id matches directly; any other "game" id falls back to keywords in the query.
        val isGame = normalized.startsWith("game")
        if (normalized in setOf(GAME_GOMOKU_SKILL_ID, GOMOKU_ALIAS_SKILL_ID, "gomoku") ||
            (isGame && query.contains("五子棋"))
        ) {
            return GameDirectCardSpec(
                GAME_GOMOKU_SKILL_ID,
                GOMOKU_ALIAS_SKILL_ID,
                "五子棋对战",
                "15×15 经典棋盘 · 3D 角色实时伴玩对弈",
                "/games/gomoku",
                "#D97706",
            )
        }
        if (normalized in setOf(
                GAME_DRAW_GUESS_SKILL_ID,
                GAME_DRAW_GUESS_ALIAS_SKILL_ID,
                "draw_guess",
                "draw-guess",
            ) ||
            (isGame && (query.contains("你画我猜") || query.contains("画画猜")))
        ) {
            return GameDirectCardSpec(
                GAME_DRAW_GUESS_SKILL_ID,
                GAME_DRAW_GUESS_ALIAS_SKILL_ID,
                "你画我猜",
                "创意画板涂鸦 · 角色实时视觉竞猜",
                "/games/draw-guess",
                "#EC4899",
            )
        }
        if (normalized in setOf(
                GAME_EXPRESSION_GUESS_SKILL_ID,
                GAME_EXPRESSION_GUESS_ALIAS_SKILL_ID,
                "expression_guess",
                "emoji_guess",
                "emoji-guess",
            ) ||
            (isGame && (query.contains("看表情猜成语") || query.contains("表情猜")))
        ) {
            return GameDirectCardSpec(
                GAME_EXPRESSION_GUESS_SKILL_ID,
                GAME_EXPRESSION_GUESS_ALIAS_SKILL_ID,
                "看表情猜成语",
                "趣味表情脑洞解谜 · 语音提示闯关",
                "/games/emoji-guess",
                "#F59E0B",
            )
        }
        if (normalized in setOf(
                GAME_MEMORY_MATCH_SKILL_ID,
                GAME_MEMORY_MATCH_ALIAS_SKILL_ID,
                "memory_match",
                "memory-match",
            ) ||
            (isGame && (query.contains("记忆翻牌") || query.contains("翻牌")))
        ) {
            return GameDirectCardSpec(
                GAME_MEMORY_MATCH_SKILL_ID,
                GAME_MEMORY_MATCH_ALIAS_SKILL_ID,
                "记忆翻牌",
                "萌趣主题卡牌配对 · 眼力与记忆大考验",
                "/games/memory-match",
                "#3B82F6",
            )
        }
        return null
    }

    /**
     * matchedSignal reuses capabilityId.
     */
    private fun buildGameDirectCard(spec: GameDirectCardSpec): AndroidLifeSkillCardPayload.DynamicCloud {
        // The card uses fixed texts, zero stars and no sample prompts; triggerKind marks it as a
        // server-directed game card.
        return AndroidLifeSkillCardPayload.DynamicCloud(
            AndroidDynamicCapabilityCardPayload(
                capabilityId = spec.capabilityId,
                title = spec.title,
                category = "游戏",
                shortLabel = "互动游戏",
                icon = "gamecontroller.fill",
                accentColor = spec.accentHex,
                badge = "互动游戏 · 立即开局",
                headline = "${spec.title} · 3D 伴玩互动对局",
                primaryText = spec.subtitle,
                secondaryText = "点击卡片直接全屏开启游戏，角色全程语音陪伴对局。",
                voiceGuideText = "",
                interactiveQuestion = "",
                rewardBadge = "立即开局",
                totalStars = 0,
                triggerKind = "server_game_direct",
                matchedSignal = spec.capabilityId,
                samplePrompts = emptyList()
            )
        )
    }

    /**
     * Resolves a theater scenario from a capability id and optional hint. Theater prefixes are
     * stripped and legacy bed ids mapped, so theater_stage_bed_1 looks for bedtime_2. An exact id
     * match wins; otherwise only theater ids continue to matching on scenario names, then
     * keywords. Any other id returns null.
     */
    fun resolveTheaterScenarioForCard(
        capabilityId: String,
        okiName: String = "小奥",
        hintText: String? = null
    ): AndroidTheaterScenario? {
        val key = capabilityId.trim().lowercase()
        val sid = key.removePrefix("theater_stage_").removePrefix("theater_scenario_")
        // The catalog is flattened across all curated categories on every call, with okiName
        // passed to each category's scenarios.
        val scenarios = AndroidTheaterScenariosCatalog.curatedCategoryIds.flatMap { categoryId ->
            AndroidTheaterScenariosCatalog.scenariosForFeature(categoryId, okiName)
        }
        // Legacy bed_* ids are served under their newer scenario ids
        val mappedId = when (sid) {
            "bed_1" -> "bedtime_2"
            "bed_2" -> "bedtime_3"
            "bed_3" -> "gen_2"
            else -> sid
        }
        // Both the mapped id and the full lowercased key are compared, ignoring case.
        scenarios.firstOrNull { it.id.equals(mappedId, ignoreCase = true) || it.id.equals(key, ignoreCase = true) }?.let {
            return it
        }
        // Non-theater ids stop here, so ordinary capabilities are never matched against scenario
        // names or keywords.
        if (key != "com.oki.theater-stage" &&
            !key.startsWith("theater_") &&
            key !in setOf(
                "improv_cantonese", "improv_sichuan", "improv_dongbei",
                "rp_1", "rp_2", "improv_1", "dub_1", "dub_2", "dub_3",
                "bedtime_2", "bedtime_3", "gen_2", "bed_1", "bed_2", "bed_3"
            )
        ) {
            return null
        }
        // The hint text joins the id, so a scenario name mentioned only in the user's words still
        // matches; a name match is tried before the keyword table.
        val text = "${capabilityId.trim()} ${hintText.orEmpty()}".lowercase()
        scenarios.firstOrNull { text.contains(it.name.lowercase()) }?.let { return it }
        // Fall back to keyword matching on the id and hint text
        return when {
            // Branches are tried top to bottom and the first keyword found wins; a branch whose
            // scenario is missing gives null without trying later branches. Only the bedtime
            // branch has a second scenario to fall back to.
            text.contains("粤语") || text.contains("茶餐厅") || text.contains("冰室") ->
                scenarios.firstOrNull { it.id == "improv_cantonese" }
            text.contains("川") || text.contains("成都") || text.contains("茶馆") || text.contains("龙门阵") ->
                scenarios.firstOrNull { it.id == "improv_sichuan" }
            text.contains("东北") || text.contains("铁锅炖") || text.contains("唠嗑") ->
                scenarios.firstOrNull { it.id == "improv_dongbei" }
            text.contains("扫帚") || text.contains("魔法") ->
                scenarios.firstOrNull { it.id == "rp_2" }
            text.contains("躲雨") || text.contains("屋檐") || text.contains("雨夜躲雨") ->
                scenarios.firstOrNull { it.id == "improv_1" }
            text.contains("侦探") || text.contains("贝克街") || key == "theater_roleplay" ->
                scenarios.firstOrNull { it.id == "rp_1" }
            text.contains("钟楼") || text.contains("倒数") ->
                scenarios.firstOrNull { it.id == "dub_2" }
            text.contains("毕业") || text.contains("自行车") || text.contains("海风") ->
                scenarios.firstOrNull { it.id == "dub_3" }
            text.contains("配音") || text.contains("屋顶") || text.contains("橘猫") || key == "theater_dubbing" ->
                scenarios.firstOrNull { it.id == "dub_1" }
            text.contains("树洞") || text.contains("微光") ->
                scenarios.firstOrNull { it.id == "bedtime_3" }
            text.contains("童话") || text.contains("梦境") ->
                scenarios.firstOrNull { it.id == "gen_2" }
            text.contains("晚安") || text.contains("睡前") || text.contains("睡眠小镇") || key == "theater_bedtime" ->
                scenarios.firstOrNull { it.id == "bedtime_2" } ?: scenarios.firstOrNull { it.id == "bed_1" }
            key == "theater_dialect" ->
                scenarios.firstOrNull { it.id == "improv_cantonese" }
            else -> null
        }
    }

    /**
     * The capability id is theater_stage_ plus the scenario id, which
     * resolveTheaterScenarioForCard strips again, so a stored card resolves back to the same
     * scenario.
     */
    private fun buildTheaterDirectCard(scenario: AndroidTheaterScenario): AndroidLifeSkillCardPayload.DynamicCloud {
        return AndroidLifeSkillCardPayload.DynamicCloud(
            AndroidDynamicCapabilityCardPayload(
                capabilityId = "theater_stage_${scenario.id}",
                title = "《${scenario.name}》",
                category = "小剧场",
                shortLabel = "小剧场",
                icon = "theatermasks.fill",
                accentColor = "#EA580C",
                badge = "小剧场 · ${scenario.tag}",
                headline = "${scenario.actTitle} · ${scenario.name}",
                primaryText = scenario.synopsis,
                secondaryText = "${scenario.okiRole} ｜ ${scenario.userRole}",
                voiceGuideText = scenario.openingLine,
                interactiveQuestion = "",
                rewardBadge = "立即开演",
                totalStars = 0,
                triggerKind = "server_theater_direct",
                matchedSignal = scenario.id,
                samplePrompts = emptyList()
            )
        )
    }

    /**
     * Maps server package ids and older names to local capability ids; unknown ids come back
     * trimmed but otherwise unchanged. The kids academy package is split by query keywords,
     * English ones checked first: a query with abc in any case gives kids_english.
     */
    internal fun normalizeServerCapabilityAlias(rawId: String, queryText: String): String {
        val key = rawId.trim()
        val query = queryText.trim()
        return when (key) {
            "com.oki.cap.expense-ledger" -> "expense_ledger"
            "com.oki.cap.gift-memo" -> "gift_memo"
            "com.oki.cap.travel-packing" -> "travel_packing"
            "com.oki.cap.item-finder" -> "item_finder"
            "com.oki.cap.decision-helper" -> "decision_helper"
            "com.oki.cap.express-tracker" -> "express_tracker"
            "com.oki.cap.mijia-iot" -> "iot_mijia_home"
            "com.oki.cap.dialect-master" -> "dialect_master"
            "fridge_chef", "com.oki.cap.food-helper" -> "what_to_eat"
            "health_tracker", "cycle_reminder", "time_butler", "com.oki.cap.care-reminder" -> "care_reminder"
            "kids_encyclopedia" -> "kids_brain_quest"
            "com.oki.cap.kids-academy" -> {
                val card = query
                val isEnglish = card.contains("英语") || card.contains("英文") || card.lowercase().contains("abc")
                val isIdiom = card.contains("成语") || card.contains("古诗") || card.contains("口算") || card.contains("脑力")
                when {
                    isEnglish -> "kids_english"
                    isIdiom -> "kids_brain_quest"
                    else -> "kids_mandarin"
                }
            }
            else -> key
        }
    }


    /**
     * Requests a cloud query and hydration for every collection behind one skill. The when is used
     * as a value with no else branch, so it must cover every AndroidLifeSkillCapability entry and
     * a new entry will not compile until it gets a table list here.
     */
    fun syncCollectionFromCloud(
        context: Context?,
        skill: AndroidLifeSkillCapability,
        profileId: String,
        accountId: String? = null
    ) {
        val ctx = context ?: appContext ?: return
        if (profileId.isBlank()) {
            return
        }
        val tables = when (skill) {
            AndroidLifeSkillCapability.EXPENSE_LEDGER -> listOf("expense_ledger_entries", "expense_ledger_budget")
            AndroidLifeSkillCapability.TRAVEL_PACKING -> listOf("travel_packing_lists")
            AndroidLifeSkillCapability.ITEM_FINDER -> listOf("item_finder_records")
            AndroidLifeSkillCapability.CARE_REMINDER -> listOf("care_reminder_timers", "care_reminder_anniversaries", "care_reminder_health_logs")
            AndroidLifeSkillCapability.EXPRESS_TRACKER -> listOf("express_packages", "express_phone_binding")
            AndroidLifeSkillCapability.WHAT_TO_EAT -> listOf("fridge_inventory")
            AndroidLifeSkillCapability.DECISION_HELPER -> listOf("decision_pk_records")
            AndroidLifeSkillCapability.GIFT_MEMO -> listOf("gift_memo_profiles")
        }
        for (table in tables) {
            AndroidLifeSkillCloudCollectionClient.queryAndHydrate(ctx, table, profileId, accountId = accountId)
        }
    }

    /**
     * Attaches a server-provided card to a message. The route is saved first, even when a card
     * already exists. An existing card for the message stops here; otherwise game specs, then
     * theater scenarios, then capability cards are tried, and a skill-backed card also triggers a
     * resync of that skill's collections.
     */
    fun attachServerLittleWorldCard(
        context: Context? = null,
        itemId: String,
        title: String?,
        subtitle: String?,
        route: String? = null,
        userText: String? = null,
        messageId: String,
        profileId: String,
        accountId: String? = null,
        okiName: String = "小奥",
        recordId: String? = null,
        badge: String? = null,
        icon: String? = null,
        accentHex: String? = null,
        summaryLines: List<String> = emptyList()
    ) {
        val raw = itemId.trim()
        if (raw.isEmpty()) return
        val ctx = context ?: appContext
        val trimmedRoute = route?.trim()
        // The route is saved only under the account-wide key, which routeOverride checks before
        // the per-profile key.
        if (!trimmedRoute.isNullOrEmpty() && messageId.isNotBlank()) {
            val scope = resolvedMessageCardAccountScope(ctx, accountId)
            serverCardRouteByMessageId["$scope::$messageId"] = trimmedRoute
            ctx?.getSharedPreferences(messageCardsPrefsName, Context.MODE_PRIVATE)
                ?.edit()?.putString("route::$scope::_account_::$messageId", trimmedRoute)?.apply()
        }
        // card() also loads from preferences, so a card persisted earlier blocks a rebuild and
        // keeps its original content.
        if (messageId.isNotBlank() && card(messageId, profileId, accountId, ctx) != null) return
        val cleanSubtitle = subtitle?.trim()?.takeIf { it.isNotEmpty() }
        // Short confirmations such as the listed words are dropped, so they do not become card
        // text or matching hints.
        val cleanUserText = userText?.trim()?.takeIf { text ->
            text.isNotEmpty() && text != "开启" && text != "开启。" && text != "是的" && text != "好的"
        }
        // Summary preference: subtitle, then the user text, then the title.
        val cardSummary = cleanSubtitle ?: cleanUserText ?: title?.trim().orEmpty()
        val queryHint = listOfNotNull(cleanUserText, cleanSubtitle, title)
            .joinToString(" ")
            .trim()

        resolveGameDirectSpec(raw, queryHint)?.let { spec ->
            setCard(buildGameDirectCard(spec), messageId, profileId, accountId, ctx)
            return
        }
        // Game ids without a direct spec produce no card at all.
        if (raw.startsWith("game_") || raw.startsWith("com.oki.game.")) return

        resolveTheaterScenarioForCard(raw, okiName.trim().ifBlank { "小奥" }, queryHint)?.let { scenario ->
            setCard(buildTheaterDirectCard(scenario), messageId, profileId, accountId, ctx)
            return
        }
        // Theater ids that resolved to no scenario also produce no card.
        if (raw.startsWith("theater_") || raw == "com.oki.theater-stage") return

        val capabilityId = normalizeServerCapabilityAlias(raw, queryHint)
        // Archived capability ids produce no card and no resync.
        if (capabilityId in AndroidWebAssetCache.fullArchivedItemIds) return
        val skill = AndroidLifeSkillCapability.fromRaw(capabilityId)
        val cleanSummaryLines = summaryLines.map { it.trim() }.filter { it.isNotEmpty() }
        // The record id, or a random UUID, serves as both the card id and its matched signal.
        val targetCardId = recordId?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        val card = if (skill != null) {
            val resolvedTitle = title?.trim()?.takeIf { it.isNotEmpty() } ?: skill.label
            // With lines [A, B, C] and a custom title T not contained in A, the card shows T, then
            // A, then B · C. When the title is the skill label or appears in A, it shows A, then
            // B, then C.
            val lineTitleFirst = resolvedTitle != skill.label &&
                cleanSummaryLines.firstOrNull()?.contains(resolvedTitle) != true
            val primaryTitle = if (lineTitleFirst) resolvedTitle else cleanSummaryLines.firstOrNull() ?: resolvedTitle
            val secondaryFallback = if (lineTitleFirst) {
                cleanSummaryLines.firstOrNull()
            } else {
                cleanSummaryLines.getOrNull(1)
            }
            // The secondary text falls back to the subtitle when it differs from the primary
            // title, then to the fixed synced-record text.
            val resolvedSecondary = secondaryFallback
                ?: subtitle?.trim()?.takeIf { it.isNotEmpty() && it != primaryTitle }
                ?: "已同步最新记录，点击查看详情"
            val detail = if (lineTitleFirst) {
                cleanSummaryLines.drop(1).joinToString(" · ")
            } else {
                cleanSummaryLines.drop(2).joinToString(" · ")
            }
            // Arguments are positional, in the order id, capabilityId, title, shortLabel,
            // category, icon, accentColor, badge, headline, primaryText, secondaryText,
            // voiceGuideText, interactiveQuestion, rewardBadge, totalStars, triggerKind,
            // matchedSignal, samplePrompts, so reordering that constructor's parameters would
            // shift these values silently.
            AndroidLifeSkillCardPayload.DynamicCloud(
                AndroidDynamicCapabilityCardPayload(
                    targetCardId,
                    capabilityId,
                    resolvedTitle,
                    skill.shortBarLabel,
                    "生活搭子",
                    icon?.trim()?.takeIf { it.isNotEmpty() } ?: "sparkles",
                    accentHex?.trim()?.takeIf { it.isNotEmpty() } ?: "#FF8A00",
                    badge?.trim()?.takeIf { it.isNotEmpty() } ?: "生活搭子",
                    primaryTitle,
                    resolvedSecondary,
                    detail,
                    "",
                    "",
                    badge?.trim().orEmpty(),
                    0,
                    "server_ssot_card",
                    targetCardId,
                    emptyList()
                )
            )
        } else if (cleanSummaryLines.isNotEmpty()) {
            // Capabilities with no local skill but with summary lines get a card built straight
            // from the lines; the title falls back to the chat bar label from the little-world
            // store.
            val resolvedTitle = title?.trim()?.takeIf { it.isNotEmpty() }
                ?: AndroidLittleWorldCapabilityStore.canonicalChatBarLabel(capabilityId, raw)
            AndroidLifeSkillCardPayload.DynamicCloud(
                AndroidDynamicCapabilityCardPayload(
                    targetCardId,
                    capabilityId,
                    resolvedTitle,
                    AndroidLittleWorldCapabilityStore.canonicalChatBarLabel(capabilityId, resolvedTitle),
                    "云端能力",
                    icon?.trim()?.takeIf { it.isNotEmpty() } ?: "sparkles",
                    accentHex?.trim()?.takeIf { it.isNotEmpty() } ?: "#FF8A00",
                    badge?.trim()?.takeIf { it.isNotEmpty() } ?: "云端同步",
                    cleanSummaryLines.first(),
                    cleanSummaryLines.getOrNull(1) ?: subtitle?.trim()?.takeIf {
                        it.isNotEmpty() && it != cleanSummaryLines.first()
                    } ?: resolvedTitle,
                    cleanSummaryLines.drop(2).joinToString(" · "),
                    "",
                    "",
                    badge?.trim().orEmpty(),
                    0,
                    "server_ssot_card",
                    targetCardId,
                    emptyList()
                )
            )
        } else {
            // With neither a skill nor summary lines the cloud store builds the payload; a null
            // result means no card is set.
            val payload = AndroidCloudCapabilityStore.shared.buildDynamicCardFromServer(
                ctx,
                capabilityId,
                title,
                cardSummary,
                profileId
            )
            payload?.let { AndroidLifeSkillCardPayload.DynamicCloud(it) }
        }
        if (card != null) {
            setCard(card, messageId, profileId, accountId, ctx)
        }
        skill?.let { syncCollectionFromCloud(ctx, it, profileId, accountId) }
    }

    /**
     * Converts a card into the universal card model. The package and route come from the web asset
     * cache when it resolves the capability; otherwise the package id is derived from the
     * capability id with underscores turned into hyphens, for example expense_ledger becomes
     * expense-ledger after the fixed prefix, and the route is the root path.
     */
    fun toUniversalSkillCardModel(card: AndroidLifeSkillCardPayload): AndroidUniversalSkillCardModel {
        val cache = runCatching { AndroidWebAssetCache.getInstance(appContext) }.getOrNull()
        val resolution = cache?.resolveTarget(card.capabilityId)
        val spec = resolution?.let { cache?.resolvedPackageForLaunch(it) }
        val packageId = spec?.packageId ?: "com.oki.cap.${card.capabilityId.replace('_', '-')}"
        val route = spec?.route ?: "/"

        // Amounts are formatted to two decimals; a missing last amount shows as 0.00.
        val facts =
            when (card) {
                is AndroidLifeSkillCardPayload.ExpenseLedger ->
                    listOfNotNull(
                        card.lastTitle?.let { "$it · ¥${String.format(Locale.CHINA, "%.2f", card.lastAmount ?: 0.0)}" },
                        "今日 ¥${String.format(Locale.CHINA, "%.2f", card.todayTotal)} ｜ 本月 ¥${String.format(Locale.CHINA, "%.2f", card.monthTotal)}",
                    )
                is AndroidLifeSkillCardPayload.CareReminder ->
                    listOf(card.title, card.subtitle).filter { it.isNotBlank() }
                is AndroidLifeSkillCardPayload.TravelPacking ->
                    listOf(
                        "${card.checklist.destination} · ${card.checklist.days}天行程",
                        card.checklist.items.take(4).joinToString("、") { it.name }
                            .ifBlank { "点击查看完整打包清单" },
                    )
                is AndroidLifeSkillCardPayload.ExpressTracker ->
                    card.packages.firstOrNull()?.let { firstPackage ->
                        listOf("${firstPackage.courierName} · ${firstPackage.statusBadge}", firstPackage.latestTrackDetail)
                    } ?: listOf("点击绑定手机号或输入运单号查询实时物流")
                is AndroidLifeSkillCardPayload.ItemFinder ->
                    listOf(
                        card.state.matched?.let { "${it.itemName}：${it.zone} · ${it.location}" }
                            ?: "点击查看收纳位置记录",
                    )
                is AndroidLifeSkillCardPayload.DecisionHelper ->
                    listOf(card.state.record.question, "推荐选择：${card.state.record.recommendation}")
                is AndroidLifeSkillCardPayload.WhatToEat ->
                    listOf(card.state.recipe.dishName, "食材：${card.state.inputIngredients.joinToString("、")}")
                is AndroidLifeSkillCardPayload.GiftMemo ->
                    listOf(
                        "${card.state.person.personName}（${card.state.person.relation}）",
                        "喜好：${card.state.person.preferences.joinToString("、")}",
                    )
                is AndroidLifeSkillCardPayload.DynamicCloud ->
                    listOf(card.payload.headline, card.payload.primaryText).filter { it.isNotBlank() }
            }

        // Only dynamic cloud cards carry their own badge, icon and colour; other card types use
        // fixed defaults, and an empty fact list falls back to the card's display title.
        return AndroidUniversalSkillCardModel(
            packageId = packageId,
            title = card.displayTitle,
            badge = if (card is AndroidLifeSkillCardPayload.DynamicCloud) card.payload.badge else "生活搭子",
            icon = if (card is AndroidLifeSkillCardPayload.DynamicCloud) card.payload.icon else "sparkles",
            accentHex = if (card is AndroidLifeSkillCardPayload.DynamicCloud) card.payload.accentColor else "#FF8A00",
            summaryLines = facts.ifEmpty { listOf(card.displayTitle) },
            entryRoute = route,
        )
    }

    /**
     * Clears the local voice-call card when asked, then tells the server to exit theater and game
     * state. The local clear happens even without a context, while the network part needs one. The
     * body repeats both ids in camelCase and snake_case.
     */
    fun cleanupServerTheaterAndGameStateOnHangup(
        context: Context?,
        profileId: String,
        conversationId: String,
        clearLocalCard: Boolean = true,
        paths: List<String> = listOf(
            "/v1/little-world/exit-theater",
            "/v1/little-world/exit-game",
        ),
    ) {
        if (clearLocalCard) {
            activeVoiceCallCard = null
        }
        val ctx = context ?: appContext ?: return
        val baseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(ctx).trimEnd('/')
        // Uses the cached token if still valid at the current time in seconds, otherwise the
        // renewal token; any failure leaves no token and the header is omitted.
        val token = runCatching {
            val authPersistence = AndroidDeviceAuthPersistence(ctx)
            val nowSec = System.currentTimeMillis() / 1000.0
            authPersistence.cachedToken(nowSec) ?: authPersistence.renewalToken()
        }.getOrNull()
        val requestBody = JSONObject()
            .put("profileId", profileId)
            .put("profile_id", profileId)
            .put("conversationId", conversationId)
            .put("conversation_id", conversationId)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        // Best-effort: each path is posted in turn and failures are ignored.
        Thread {
            // A test override client is used when set; otherwise a new client with 6-second
            // connect and read timeouts is built on each call.
            val client = AndroidLifeSkillCloudCollectionClient.httpClientOverride
                ?: AndroidHttpClientFactory.newApiClientBuilder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .readTimeout(6, TimeUnit.SECONDS)
                    .build()
            paths.forEach { path ->
                runCatching {
                    val request = Request.Builder()
                        .url("$baseUrl$path")
                        .post(requestBody)
                        .header("Content-Type", "application/json")
                        .header("x-oki-profile-id", profileId)
                        .apply {
                            if (!token.isNullOrBlank()) {
                                header("x-oki-device-token", token)
                            }
                        }
                        .build()
                    // The response is closed at once, since only the side effect matters.
                    client.newCall(request).execute().close()
                }
            }
        }.start()
    }


    /**
     * Evaluates a chat turn for one explicit skill and returns a card plus instruction text.
     * Without an explicit skill the natural-language capability store decides instead. Every skill
     * branch records its card as latest before returning, and most also upsert what changed to the
     * cloud collection client.
     */
    fun evaluateTurn(
        context: Context?,
        text: String,
        explicitSkill: AndroidLifeSkillCapability?,
        profileId: String,
    ): TurnEvaluationOutcome? {
        attachContext(context)
        val trimmed = text.trim()
        if (explicitSkill == null) {
            return AndroidLittleWorldCapabilityStore.evaluateChatTurnWithNaturalLanguage(context, trimmed, null, null, profileId = profileId)
        }

        // Any place the user mentions is remembered before the skill logic runs.
        AndroidDeviceLocationManager.shared.extractAndRememberUserLocation(context, trimmed)

        // 查快递：有单号时实时查询，未绑定时引导绑定手机号或尾号
        if (explicitSkill == AndroidLifeSkillCapability.EXPRESS_TRACKER) {
            // This empty card is returned by the unbind and consent branches, which show no
            // packages.
            var card = AndroidLifeSkillCardPayload.ExpressTracker("", emptyList())
            val trackNoMatch = AndroidExpressTrackerStore.extractExplicitTrackingNumber(trimmed)
            val courierHint = AndroidExpressTrackerStore.extractCourierTypeHint(trimmed)
            val phoneHintData = AndroidExpressTrackerStore.extractRecipientPhoneHint(trimmed)
            val phoneHintFull = phoneHintData.first
            val phoneHintTail = phoneHintData.second

            // 用户要求解除或更换绑定时，直接弹出绑定管理窗口
            if (AndroidExpressTrackerStore.isUnbindOrManageRequest(trimmed)) {
                AndroidExpressTrackerStore.setAwaitingBindConsent(profileId, false, context)
                presentExpressPhoneBindModal(profileId)
                // Inside these branches a local val named context shadows the Context parameter
                // and holds the instruction text, so code added after such a line cannot reach the
                // Context by that name.
                val context = "【查快递·已弹出手机号或尾号绑定管理弹窗】系统已弹出绑定管理窗口（支持解除绑定或更换 11 位手机号/4 位手机尾号一键绑定），请温和告知用户由其本人在弹窗中操作。"
                return TurnEvaluationOutcome(explicitSkill, card, context)
            }

            val savedFull = AndroidExpressTrackerStore.savedPhoneNumber(context, profileId)
            val savedTail = AndroidExpressTrackerStore.savedPhoneLast4(context, profileId)

            // A tracking number takes priority over binding state: the query runs even when no
            // phone is bound, using the phone hint from the text or the saved number.
            if (trackNoMatch != null) {
                // 未提供手机号提示时，使用已绑定的手机号或尾号查询
                AndroidExpressTrackerStore.setAwaitingBindConsent(profileId, false)
                val list = AndroidExpressTrackerStore.packages(context, profileId)
                val matchedPkg = list.find { it.trackingNumber.equals(trackNoMatch, ignoreCase = true) }
                // If the number is not in the local list yet, the card still points at the raw
                // tracking number until the query's result takes its place.
                val matchedId = matchedPkg?.id ?: trackNoMatch
                // This card is returned now; when the backend answers, replaceCard swaps it
                // wherever it was staged or shown for one built from the refreshed package list.
                val staleCard = AndroidLifeSkillCardPayload.ExpressTracker(matchedId, list)
                card = staleCard
                AndroidExpressTrackerStore.queryPackageFromBackendAsync(context, profileId, trackNoMatch, false, phoneHintFull ?: savedFull, courierHint, phoneHintTail ?: savedTail) { parcel ->
                    replaceCard(staleCard, AndroidLifeSkillCardPayload.ExpressTracker(parcel?.id ?: matchedId, AndroidExpressTrackerStore.packages(context, profileId)), profileId)
                }
                val phonePrefix = if (savedFull != null) "已绑定（${AndroidExpressTrackerStore.maskedPhoneNumber(savedFull)}）·" else ""
                val context = "【查快递·${phonePrefix}实时查询单号 $trackNoMatch】请直接根据服务端返回的真实物流查询结果播报该运单状态与最新轨迹；若提示需要核对单号或收件人尾号请如实温和说明，严禁编造任何假包裹或假取件码。"
                return TurnEvaluationOutcome(explicitSkill, card, context)
            } else if (savedFull == null) {
                // 未绑定手机号：根据是否正在等待绑定授权来处理用户的答复
                val isAwaiting = AndroidExpressTrackerStore.isAwaitingBindConsent(profileId, context)
                if (isAwaiting && AndroidExpressTrackerStore.isAffirmativeBindConsent(trimmed)) {
                    // 用户同意绑定：清除等待状态并弹出绑定窗口
                    AndroidExpressTrackerStore.setAwaitingBindConsent(profileId, false, context)
                    presentExpressPhoneBindModal(profileId)
                    val context = "【查快递·用户同意绑定·已弹出手机号或尾号一键绑定弹窗】请温和告知用户已弹出绑定窗口，直接输入 11 位手机号或 4 位手机尾号即可一键绑定（也可直接发快递单号查询）。"
                    return TurnEvaluationOutcome(explicitSkill, card, context)
                } else if (isAwaiting && AndroidExpressTrackerStore.isNegativeBindConsent(trimmed)) {
                    // 拒绝本次绑定提醒
                    AndroidExpressTrackerStore.setAwaitingBindConsent(profileId, false, context)
                    val context = "【查快递·用户暂不绑定】请温和回应好的，暂不弹出绑定窗口，后续想查快递时可直接发单号或随时告知。"
                    return TurnEvaluationOutcome(explicitSkill, card, context)
                } else {
                    // 询问用户是否绑定，并进入等待授权状态
                    AndroidExpressTrackerStore.setAwaitingBindConsent(profileId, true, context)
                    val context = "【查快递·可一键绑定手机号或尾号】当前尚未绑定手机号或尾号，支持在弹窗中输入 11 位手机号或 4 位手机尾号一键绑定，也可直接把快递单号发给我查询，严禁编造假快递包裹。请温和向用户说明并询问是否现在弹出绑定窗口。"
                    return TurnEvaluationOutcome(explicitSkill, card, context)
                }
            } else {
                AndroidExpressTrackerStore.setAwaitingBindConsent(profileId, false, context) // 已绑定，重置同意状态机

                // When bound, the card lists all stored packages and points at the first one.
                val masked = AndroidExpressTrackerStore.maskedPhoneNumber(savedFull)
                // 从服务端同步包裹状态
                AndroidExpressTrackerStore.syncStatusFromBackend(context, profileId)
                val list = AndroidExpressTrackerStore.packages(context, profileId)
                val firstPkg = list.firstOrNull()
                val firstId = firstPkg?.id ?: ""
                card = AndroidLifeSkillCardPayload.ExpressTracker(firstId, list)
                val context = if (firstPkg != null) {
                    "【查快递·已绑定（$masked）】当前已查询到${list.size}个真实快递包裹，首件${firstPkg.courierName}（${firstPkg.trackingNumber}）${firstPkg.statusBadge}。"
                } else {
                    "【查快递·已绑定（$masked）·待提供快递单号】已完成绑定，当前名下暂无录入的在途快递单号，请引导用户发送真实快递单号进行实时查询，严禁编造假包裹。"
                }
                return TurnEvaluationOutcome(explicitSkill, card, context)
            }
        }

        // MARK: - 1. 随手记账 (Expense Ledger)
        if (explicitSkill == AndroidLifeSkillCapability.EXPENSE_LEDGER) {
            // 对价格的评价追问或刚记完账后的补充说明，不当作预算修改
            val isLedgerQuery = trimmed.contains("觉得") || trimmed.contains("贵吗") || trimmed.contains("值吗") || trimmed.contains("划算吗") || trimmed.startsWith("刚记完") || trimmed.startsWith("刚才记")
            // A budget change is parsed only when the text is not a price question or a follow-up
            // to a just-recorded expense.
            val budgetAmount = if (!isLedgerQuery) AndroidExpenseLedgerStore.parseBudgetChange(trimmed) else null

            // Setting a budget returns a card built from the existing first entry, since no new
            // expense was recorded.
            if (budgetAmount != null) {
                AndroidExpenseLedgerStore.saveMonthlyBudget(context, profileId, budgetAmount)
                val today = AndroidExpenseLedgerStore.todayTotal(context, profileId)
                val month = AndroidExpenseLedgerStore.monthTotal(context, profileId)
                val allItems = AndroidExpenseLedgerStore.entries(context, profileId)
                val primaryEntry = allItems.firstOrNull()
                val card = AndroidLifeSkillCardPayload.ExpenseLedger(
                    latestEntryId = primaryEntry?.id,
                    lastTitle = primaryEntry?.title,
                    lastAmount = primaryEntry?.amount,
                    lastCategory = primaryEntry?.category,
                    todayTotal = today,
                    monthTotal = month
                )
                recordLatestCard(card, profileId)

                // The budget is shown without decimals and the month total with two.
                val budgetFormatted = String.format(Locale.CHINA, "%.0f", budgetAmount)
                val monthFormatted = String.format(Locale.CHINA, "%.2f", month)
                val context = "【随手记账·月度预算已更新】已将本月预算设为 ¥$budgetFormatted，当前本月累计支出 ¥$monthFormatted。请直接确认月预算已更新。"
                return TurnEvaluationOutcome(explicitSkill, card, context)
            }

            val parsed = AndroidExpenseLedgerStore.parseExpense(trimmed)
            if (parsed != null) {
                // parseExpense's triple is passed to recordExpense in its order; the card then
                // shows the new record with freshly read totals.
                val newRecord = AndroidExpenseLedgerStore.recordExpense(context, profileId, parsed.first, parsed.second, parsed.third)
                val today = AndroidExpenseLedgerStore.todayTotal(context, profileId)
                val month = AndroidExpenseLedgerStore.monthTotal(context, profileId)
                val card = AndroidLifeSkillCardPayload.ExpenseLedger(
                    latestEntryId = newRecord.id,
                    lastTitle = newRecord.title,
                    lastAmount = newRecord.amount,
                    lastCategory = newRecord.category,
                    todayTotal = today,
                    monthTotal = month
                )
                recordLatestCard(card, profileId)
                val formattedAmount = String.format(Locale.CHINA, "%.2f", newRecord.amount)
                val formattedToday = String.format(Locale.CHINA, "%.2f", card.todayTotal)
                val formattedMonth = String.format(Locale.CHINA, "%.2f", card.monthTotal)
                val context = "【随手记账已入账】已记入「${newRecord.title}」（${newRecord.category}）¥$formattedAmount。今日累计支出 ¥$formattedToday，本月累计支出 ¥$formattedMonth。请自然确认已记入账本。"
                return TurnEvaluationOutcome(explicitSkill, card, context)
            } else {
                // Text that is neither a budget change nor an expense returns a summary card built
                // from the current first entry.
                val allItems = AndroidExpenseLedgerStore.entries(context, profileId)
                val today = AndroidExpenseLedgerStore.todayTotal(context, profileId)
                val month = AndroidExpenseLedgerStore.monthTotal(context, profileId)
                val primaryEntry = allItems.firstOrNull()
                val card = AndroidLifeSkillCardPayload.ExpenseLedger(
                    latestEntryId = primaryEntry?.id,
                    lastTitle = primaryEntry?.title,
                    lastAmount = primaryEntry?.amount,
                    lastCategory = primaryEntry?.category,
                    todayTotal = today,
                    monthTotal = month
                )
                recordLatestCard(card, profileId)
                val formattedToday = String.format(Locale.CHINA, "%.2f", card.todayTotal)
                val formattedMonth = String.format(Locale.CHINA, "%.2f", card.monthTotal)
                val context = "【随手记账查账汇总】本轮为查账请求（未新增记账条目）。当前今日累计支出 ¥$formattedToday，本月累计支出 ¥$formattedMonth（共 ${allItems.size} 笔记录）。请如实播报账本汇总，严禁声称刚刚记下了一笔新开销。"
                return TurnEvaluationOutcome(explicitSkill, card, context)
            }
        }

        // MARK: - 2. 人情礼单 (Gift Memo)
        if (explicitSkill == AndroidLifeSkillCapability.GIFT_MEMO) {
            // 用户说自己对某物过敏，且未提到亲友或送礼时，不录入礼单
            val lactosePattern = Pattern.compile("(?:我|本人|自己)[^，,。！？]{0,6}?对[^，,。！？；;]{1,8}?过敏")
            val lactoseMatcher = lactosePattern.matcher(trimmed)
            // Any relation or gift keyword overrides the self-allergy match, so the text is then
            // treated as a memo about someone else.
            val hasSecretRelation = trimmed.contains("女朋友") || trimmed.contains("男朋友") || trimmed.contains("老婆") || trimmed.contains("老公") || trimmed.contains("闺蜜") || trimmed.contains("妈") || trimmed.contains("爸") || trimmed.contains("礼物") || trimmed.contains("送礼") || trimmed.contains("礼单")

            if (lactoseMatcher.find() && !hasSecretRelation) {
                return null // 本人过敏，不录入礼单
            }

            // The gift store parses or loads the profile and returns it with the total profile
            // count used in the text.
            val payloadData = AndroidGiftMemoStore.evaluateOrLoadGiftMemo(context, profileId, trimmed)
            val person = payloadData.person
            val card = AndroidLifeSkillCardPayload.GiftMemo(payloadData)
            recordLatestCard(card, profileId)

            // 组装档案摘要，空项显示为暂未记录
            val prefs = person.preferences.joinToString("、").ifEmpty { "暂未记录" }
            val taboos = person.taboos.joinToString("、").ifEmpty { "暂未记录" }
            val shoe = if (person.shoeSize.isBlank()) "暂未记录" else person.shoeSize

            val context = "【人情礼单已更新】已为您建立并更新「${person.personName}」（${person.relation}）的专属档案（当前共收录 ${payloadData.totalProfilesCount} 位亲友）：喜好【$prefs】，禁忌【$taboos】，尺码【$shoe】。请逐条清晰确认已记住这些细节，并给出贴心送礼建议。"
            return TurnEvaluationOutcome(explicitSkill, card, context)
        }

        // MARK: - 3. 收纳寻物 (Item Finder)
        if (explicitSkill == AndroidLifeSkillCapability.ITEM_FINDER) {
            // 1. 先取出解析前的物品记录，用于判断本轮是否有新录入
            val oldItems = AndroidItemFinderStore.items(context, profileId)

            // 2. 交给拦截解析
            val itemPayload = AndroidItemFinderStore.evaluateItemTurn(context, profileId, trimmed)

            // 3. 判断是否新录入了物品或更新了位置
            val matchedItem = itemPayload.matched
            // True when a match exists and its location or timestamp differs from the earlier item
            // with the same name; when no earlier item exists both comparisons differ, so a
            // first-time item counts as new.
            val isNewlyStored = matchedItem != null && oldItems.find { it.itemName == matchedItem.itemName }?.location != matchedItem.location || (matchedItem != null && oldItems.find { it.itemName == matchedItem.itemName }?.timestamp != matchedItem.timestamp)

            val card = AndroidLifeSkillCardPayload.ItemFinder(itemPayload)
            recordLatestCard(card, profileId)

            // 4. 只有新录入或位置有变化时才同步到云端
            if (isNewlyStored && matchedItem != null) {
                // The upserted fields use the same names that the item_finder_records hydration
                // branch reads back.
                AndroidLifeSkillCloudCollectionClient.upsert(context, "item_finder_records", profileId, matchedItem.id, JSONObject()
                    .put("id", matchedItem.id)
                    .put("itemName", matchedItem.itemName)
                    .put("zone", matchedItem.zone)
                    .put("location", matchedItem.location)
                    .put("updatedAt", AndroidWebLocalCollectionStore.isoNow()))
            }

            val context = if (matchedItem != null) {
                "【收纳寻物坐标】「${matchedItem.itemName}」保存在：${matchedItem.zone} ➔ ${matchedItem.location}。请直接清晰告诉用户该物品的具体收纳位置。"
            } else {
                // Without a match the queried name is repeated in the text, or a generic phrase
                // when the query is blank.
                val queryTarget = itemPayload.queried?.takeIf { it.isNotBlank() } ?: "这件物品"
                "【收纳寻物坐标】当前还没有找到「$queryTarget」的存放记录，请如实告知用户尚未记录该物品位置（严禁张冠李戴播报其他物品），并提示随时可以告诉我它放在哪里。"
            }
            return TurnEvaluationOutcome(explicitSkill, card, context)
        }

        // MARK: - 4. 帮拿主意PK (Decision Helper)
        if (explicitSkill == AndroidLifeSkillCapability.DECISION_HELPER) {
            val decisionPayload = AndroidDecisionHelperStore.resolveOrLoadDecision(context, profileId, trimmed)
            val card = AndroidLifeSkillCardPayload.DecisionHelper(decisionPayload)
            recordLatestCard(card, profileId)

            // 只有解析出选项时才同步决策记录
            if (decisionPayload.record.options.isNotEmpty()) {
                // Options are uploaded as plain title strings and the recommendation as
                // pickedOption, the forms the decision_pk_records hydration branch accepts.
                AndroidLifeSkillCloudCollectionClient.upsert(context, "decision_pk_records", profileId, decisionPayload.record.id, JSONObject()
                    .put("id", decisionPayload.record.id)
                    .put("question", decisionPayload.record.question)
                    .put("category", "日常抉择")
                    .put("options", org.json.JSONArray(decisionPayload.record.options.map { it.title }))
                    .put("pickedOption", decisionPayload.record.recommendation)
                    .put("reason", decisionPayload.companionAdvice)
                    .put("decidedAt", AndroidWebLocalCollectionStore.isoNow()))
            }

            val context = if (decisionPayload.record.options.isNotEmpty()) {
                "【帮拿主意PK】针对「${decisionPayload.record.question}」，小奥已随机抽签拍板推荐选择「${decisionPayload.record.recommendation}」！请给出热情果断的推荐理由。"
            } else {
                "【帮拿主意PK】请热情询问用户正在纠结哪几个具体选项（例如：A 还是 B），告诉用户只要说出选项就能立即帮他抽签拍板。"
            }
            return TurnEvaluationOutcome(explicitSkill, card, context)
        }

        // MARK: - 5. 贴心提醒与纪念日 (Care Reminder)
        if (explicitSkill == AndroidLifeSkillCapability.CARE_REMINDER) {
            // 含日期、生日、缴费等字眼时按纪念日处理；含饮水、服药、打卡等字眼时按健康打卡处理；其余按计时器处理
            val isDateMatch = trimmed.contains("纪念日") || trimmed.contains("续费") || trimmed.contains("生日") || trimmed.contains("到期") || trimmed.contains("房贷") || trimmed.contains("房租") || trimmed.contains("还款") || (trimmed.contains("每月") && (trimmed.contains("号") || trimmed.contains("日"))) || Pattern.compile("[0-9]{1,2}月[0-9]{1,2}[日号]").matcher(trimmed).find()
            val isHealth = trimmed.contains("喝水") || trimmed.contains("喝了") || trimmed.contains("吃药") || trimmed.contains("服药") || trimmed.contains("维生素") || trimmed.contains("打卡") || trimmed.contains("健康")

            val reminderPayload: AndroidLifeSkillCardPayload.CareReminder = if (isDateMatch) {
                // --- 解析目标日期：绝对年月日、月日、每月循环日、N 天后 ---
                val calendar = java.util.Calendar.getInstance()
                calendar.set(java.util.Calendar.HOUR_OF_DAY, 0)
                calendar.set(java.util.Calendar.MINUTE, 0)
                calendar.set(java.util.Calendar.SECOND, 0)
                calendar.set(java.util.Calendar.MILLISECOND, 0)
                val todayCal = calendar

                var targetCal = calendar.clone() as java.util.Calendar

                // 1. 绝对年月日模式（例如：2026年5月15日、2026-05-15、2026/5/15）
                val ymdMatcher = Pattern.compile("([0-9]{4})[-年/.]([0-9]{1,2})[-月/.]([0-9]{1,2})[日号]?").matcher(trimmed)
                // 2. 月日模式（例如：5月15日、5月15号）
                val mdMatcher = Pattern.compile("([0-9]{1,2})月([0-9]{1,2})[日号]?").matcher(trimmed)
                // 3. 每月循环模式（例如：每月1号、每月15日）
                val monthlyMatcher = Pattern.compile("每月\\s*([0-9]{1,2})\\s*[日号]").matcher(trimmed)
                // 4. 相对天数模式（例如：5天后、3天后续费）
                val daysAfterMatcher = Pattern.compile("([0-9]+)\\s*天后").matcher(trimmed)

                // Only the first matching pattern is used, tried as full date, month-day, monthly
                // day, then days-after. Calendar is lenient, so day 31 in a 30-day month rolls
                // into the next month.
                if (ymdMatcher.find()) {
                    val y = ymdMatcher.group(1)?.toIntOrNull() ?: calendar.get(java.util.Calendar.YEAR)
                    // The month is clamped to 1..12 and made zero-based for Calendar; the day is
                    // clamped to 1..31.
                    val m = (ymdMatcher.group(2)?.toIntOrNull() ?: 1).coerceIn(1, 12) - 1
                    val d = (ymdMatcher.group(3)?.toIntOrNull() ?: 1).coerceIn(1, 31)
                    targetCal.set(y, m, d)
                    // 日期已过时改为今年同月同日，仍已过则推到明年
                    if (targetCal.timeInMillis < todayCal.timeInMillis) {
                        targetCal.set(todayCal.get(java.util.Calendar.YEAR), m, d)
                        if (targetCal.timeInMillis < todayCal.timeInMillis) {
                            targetCal.add(java.util.Calendar.YEAR, 1)
                        }
                    }
                } else if (mdMatcher.find()) {
                    val m = (mdMatcher.group(1)?.toIntOrNull() ?: 1).coerceIn(1, 12) - 1
                    val d = (mdMatcher.group(2)?.toIntOrNull() ?: 1).coerceIn(1, 31)
                    targetCal.set(todayCal.get(java.util.Calendar.YEAR), m, d)
                    // 如果日期在今天之前，自动向后推至明年
                    if (targetCal.timeInMillis < todayCal.timeInMillis) {
                        targetCal.add(java.util.Calendar.YEAR, 1)
                    }
                } else if (monthlyMatcher.find()) {
                    // Monthly days are clamped to 1..28 so every month has that day; a day already
                    // past moves to next month.
                    val d = (monthlyMatcher.group(1)?.toIntOrNull() ?: 1).coerceIn(1, 28)
                    targetCal.set(java.util.Calendar.DAY_OF_MONTH, d)
                    // 如果日期在本月已过，自动向后推至下个月
                    if (targetCal.timeInMillis < todayCal.timeInMillis) {
                        targetCal.add(java.util.Calendar.MONTH, 1)
                    }
                } else if (daysAfterMatcher.find()) {
                    // Days are clamped to 1..365; a number too long for an Int fails toIntOrNull
                    // and gives 3.
                    val days = daysAfterMatcher.group(1)?.toIntOrNull()?.coerceIn(1, 365) ?: 3
                    targetCal.add(java.util.Calendar.DAY_OF_YEAR, days)
                } else {
                    // 默认保底 5 天后的预计纪念日提醒
                    targetCal.add(java.util.Calendar.DAY_OF_YEAR, 5)
                }

                // 距目标日期的剩余天数，不小于 0
                val diffMillis = targetCal.timeInMillis - todayCal.timeInMillis
                // Rounding absorbs the 23- or 25-hour days of daylight-saving changes; 4.96 days
                // becomes 5, and negatives become 0.
                val daysRemaining = Math.round(diffMillis / (1000.0 * 60 * 60 * 24)).toInt().coerceAtLeast(0)
                val targetDateStr = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(targetCal.time)

                val locTitle = if (trimmed.contains("生日")) {
                    // Takes up to eight letters before the optional possessive and the birthday
                    // word, skipping a leading instruction phrase; an empty result falls back to
                    // the generic birthday title.
                    val bdayPattern = Pattern.compile("(?:记一下|记住|提醒我|添加)?([\\u4e00-\\u9fa5A-Za-z]{1,8}?的?生日)")
                    val bdayMatcher = bdayPattern.matcher(trimmed)
                    if (bdayMatcher.find()) {
                        val rawName = bdayMatcher.group(1)?.replace(Regex("^(?:记一下|记住|提醒我|添加)"), "")?.trim() ?: ""
                        if (rawName.isNotBlank()) rawName else "亲友生日提醒"
                    } else {
                        "亲友生日提醒"
                    }
                } else if (trimmed.contains("结婚") || trimmed.contains("恋爱") || trimmed.contains("周年")) {
                    "纪念日提醒"
                } else if (trimmed.contains("房贷")) {
                    "房贷按时还款提醒"
                } else if (trimmed.contains("房租")) {
                    "房租缴纳提醒"
                } else if (trimmed.contains("续费") || trimmed.contains("会员")) {
                    "会员续费到期提醒"
                } else {
                    "重要纪念日提醒"
                }
                // The category follows from the title chosen above: birthday, bills for loan, rent
                // or renewal titles, anniversary otherwise.
                val locCategory = if (locTitle.contains("生日")) "生日" else if (locTitle.contains("房贷") || locTitle.contains("房租") || locTitle.contains("续费")) "生活缴费" else "纪念日"
                // The id is derived from the title's hash, so a later reminder with the same title
                // upserts over the earlier record instead of adding one.
                val cycleId = "cycle_" + Math.abs(locTitle.hashCode())
                // Both date key spellings and both day-count spellings are written, so readers
                // using either name find the value.
                AndroidLifeSkillCloudCollectionClient.upsert(context, "care_reminder_anniversaries", profileId, cycleId, JSONObject()
                    .put("id", cycleId)
                    .put("title", locTitle)
                    .put("category", locCategory)
                    .put("date", targetDateStr)
                    .put("targetDate", targetDateStr)
                    .put("daysRemaining", daysRemaining)
                    .put("remainingDays", daysRemaining)
                    .put("createdAt", AndroidWebLocalCollectionStore.isoNow()))
                val subtitleMsg = "${targetDateStr} · 倒数 ${daysRemaining} 天"

                AndroidLifeSkillCardPayload.CareReminder(
                    activeTab = "anniversary",
                    title = locTitle,
                    subtitle = subtitleMsg,
                    remainingDays = daysRemaining
                )
            } else {
                if (isHealth) {
                    val todayStr = AndroidWebLocalCollectionStore.todayDateStr()
                    // Up to 20 existing health logs are read; without a context none are.
                    val existing = if (context != null) AndroidWebLocalCollectionStore.queryRecords(context, "care_reminder_health_logs", profileId, 20) else JSONArray()

                    // 读取今日已有的饮水量、服药状态与打卡记录
                    var todayWater = 0
                    var todayPillTaken = false
                    val savedHealthRecords = ArrayList<JSONObject>()

                    for (i in 0 until existing.length()) {
                        val item = existing.optJSONObject(i) ?: continue
                        val data = item.optJSONObject("payload") ?: item
                        val key = data.optString("dateKey").ifBlank { data.optString("date") }
                        if (key == todayStr) {
                            // For today's logs the largest water total is taken rather than a sum,
                            // so repeated copies of the same day do not add up.
                            val wMl = data.optInt("todayWaterMl", data.optInt("waterGlasses", 0) * 250)
                            todayWater = maxOf(todayWater, wMl)
                            if (data.optBoolean("pillTaken", false)) {
                                todayPillTaken = true
                            }
                            val records = data.optJSONArray("healthRecords")
                            // Only the first of today's logs with a healthRecords array supplies
                            // the records carried forward.
                            if (records != null && savedHealthRecords.isEmpty()) {
                                for (k in 0 until records.length()) {
                                    val r = records.optJSONObject(k)
                                    if (r != null) savedHealthRecords.add(r)
                                }
                            }
                        }
                    }

                    // --- 解析本次饮水量：毫升数、杯数（每杯 250ml），只提到喝水时按一杯计 ---
                    var deltaMl = 0
                    val mlMatcher = Pattern.compile("([0-9]+)\\s*(?:ml|ML|毫升)").matcher(trimmed)
                    val cupMatcher = Pattern.compile("([0-9]+|[一二两三四五六七八])\\s*杯").matcher(trimmed)

                    // Example: 2 cups adds 500 ml. An ml amount is clamped to 50..3000, cup
                    // counts, including the listed numeral characters, to 1..16 cups of 250 ml,
                    // and a bare mention of drinking water adds one cup.
                    if (mlMatcher.find()) {
                        deltaMl = (mlMatcher.group(1)?.toIntOrNull() ?: 250).coerceIn(50, 3000)
                    } else if (cupMatcher.find()) {
                        val cupStr = cupMatcher.group(1) ?: "1"
                        val number = when (cupStr) {
                            "一" -> 1; "二" -> 2; "两" -> 2; "三" -> 3; "四" -> 4; "五" -> 5; "六" -> 6; "七" -> 7; "八" -> 8
                            else -> cupStr.toIntOrNull() ?: 1
                        }
                        deltaMl = number.coerceIn(1, 16) * 250
                    } else {
                        if (trimmed.contains("喝水") || trimmed.contains("喝了水")) {
                            deltaMl = 250
                        }
                    }

                    // 累加今日饮水量并限定范围
                    val totalWaterMl = (todayWater + deltaMl).coerceIn(0, 5000)
                    val totalGlasses = ((totalWaterMl + 249) / 250).coerceIn(0, 20)

                    // --- 服药与维生素打卡 ---
                    var pillTakenFinal = todayPillTaken
                    var shouldRecordMed = false
                    if (trimmed.contains("吃药") || trimmed.contains("服药") || trimmed.contains("维生素")) {
                        pillTakenFinal = true
                        shouldRecordMed = true
                    }

                    // 今日尚无服药记录时才新增一条
                    if (shouldRecordMed) {
                        // A pill record is added only when today's carried records have no title
                        // mentioning medicine or vitamins, so repeated mentions add one record per
                        // day.
                        val hasMedRecord = savedHealthRecords.any { it.optString("title").contains("服药") || it.optString("title").contains("维生素") }
                        if (!hasMedRecord) {
                            val medTitle = if (trimmed.contains("维生素")) "每日维生素打卡" else "按时服药打卡"
                            savedHealthRecords.add(JSONObject()
                                .put("id", "hlth_med_${todayStr}")
                                .put("title", medTitle)
                                .put("category", "服药")
                                .put("isCompletedToday", true)
                                .put("dateKey", todayStr))
                        }
                    }

                    val timeKeysArray = org.json.JSONArray()
                    for (r in savedHealthRecords) timeKeysArray.put(r)

                    // 同步今日健康记录
                    val logId = "health_${todayStr}"
                    AndroidLifeSkillCloudCollectionClient.upsert(context, "care_reminder_health_logs", profileId, logId, JSONObject()
                        .put("id", logId)
                        .put("dateKey", todayStr)
                        .put("date", todayStr)
                        .put("todayWaterMl", totalWaterMl)
                        .put("waterDeltaMl", deltaMl)
                        .put("waterGlasses", totalGlasses)
                        .put("waterTarget", 8)
                        .put("pillTaken", pillTakenFinal)
                        .put("isCompletedToday", pillTakenFinal)
                        .put("healthRecords", timeKeysArray)
                        .put("updatedAt", AndroidWebLocalCollectionStore.isoNow()))

                    val subTitle = "今日已喝水 ${totalWaterMl}ml（${totalGlasses}/8 杯）" + (if (pillTakenFinal) " · 服药已打卡" else "")
                    AndroidLifeSkillCardPayload.CareReminder(
                        activeTab = "health",
                        title = "健康饮水与服药打卡",
                        subtitle = subTitle,
                        waterGlasses = totalGlasses,
                        waterTarget = 8,
                        pillTaken = pillTakenFinal
                    )
                } else {
                    // --- 计时器：解析时长，去重后创建倒计时并同步 ---
                    val timerParsed = AndroidTimeButlerStore.parseTimer(trimmed)
                    // A timer phrase parseTimer cannot read still gets a 1500-second focus timer
                    // when a focus or countdown keyword appears; otherwise the turn returns null
                    // with no card or upload.
                    val parsedTitleCat = timerParsed ?: run {
                        if (trimmed.contains("番茄钟") || trimmed.contains("专注") || trimmed.contains("倒计时") || trimmed.contains("计时")) {
                            Triple("专注番茄钟", 1500, "专注工作")
                        } else {
                            return null
                        }
                    }

                    val startedAtMs = System.currentTimeMillis()
                    val startedAtStr = AndroidWebLocalCollectionStore.isoNow()
                    val seconds = parsedTitleCat.second
                    val targetEndMs = startedAtMs + (seconds.toLong() * 1000L)

                    // Up to 10 timer records are read. The state record carries the timers list
                    // and deletedIds; any other record is treated as one timer, given the
                    // wrapper's recordId when it has no id.
                    val existingTimerPayload = if (context != null) AndroidWebLocalCollectionStore.queryRecords(context, "care_reminder_timers", profileId, 10) else org.json.JSONArray()
                    val deletedIds = mutableSetOf<String>()
                    val items = mutableListOf<JSONObject>()
                    for (i in 0 until existingTimerPayload.length()) {
                        val item = existingTimerPayload.optJSONObject(i) ?: continue
                        val recordId = item.optString("recordId")
                        val data = item.optJSONObject("payload") ?: item
                        if (recordId == "care_timers_state_v1") {
                            val delArray = data.optJSONArray("deletedIds")
                            if (delArray != null) {
                                for (j in 0 until delArray.length()) {
                                    val delId = delArray.optString(j).trim()
                                    if (delId.isNotEmpty()) deletedIds.add(delId)
                                }
                            }
                            val tList = data.optJSONArray("timers")
                            if (tList != null) {
                                for (j in 0 until tList.length()) {
                                    val t = tList.optJSONObject(j) ?: continue
                                    val tId = t.optString("id")
                                    if (tId.isNotEmpty() && !deletedIds.contains(tId)) items.add(t)
                                }
                            }
                        } else {
                            val title = data.optString("title")
                            if (title.isNotBlank()) {
                                val timerId = data.optString("id").ifBlank { recordId }
                                if (timerId.isNotBlank() && !deletedIds.contains(timerId)) {
                                    items.add(JSONObject(data.toString()).put("id", timerId))
                                }
                            }
                        }
                    }

                    // The new timer's id and reminder id come from its start time in milliseconds.
                    val draftId = "timer_" + startedAtMs
                    // 未完成、时长相同且结束时间相差不超过 25 秒的计时器视为重复，不再新建
                    val existingTimer = items.find { obj ->
                        if (obj.optBoolean("isCompleted", false)) return@find false
                        val dur = obj.optInt("durationSeconds", 0)
                        if (dur != seconds) return@find false
                        val oldTargetEnd = obj.optLong("targetEndAtMs", 0)
                        return@find Math.abs(oldTargetEnd - targetEndMs) <= 25000L
                    }

                    if (existingTimer == null) {
                        // 为新计时器安排到点提醒
                        if (context != null) {
                            // A reminder is scheduled only for a newly created timer and only with
                            // a context.
                            AndroidWebReminderScheduler.schedule(
                                context,
                                draftId,
                                parsedTitleCat.first,
                                "${parsedTitleCat.first}（${seconds / 60} 分钟）时间到啦！",
                                targetEndMs,
                                "com.oki.cap.life-board"
                            )
                        }

                        val timerPayload = JSONObject()
                            .put("id", draftId)
                            .put("title", parsedTitleCat.first)
                            .put("category", parsedTitleCat.third.replace("🍅 ", ""))
                            .put("durationSeconds", seconds)
                            .put("remainingSeconds", seconds)
                            .put("pausedRemainingSeconds", seconds)
                            .put("isPaused", false)
                            .put("isCompleted", false)
                            .put("startedAtMs", startedAtMs)
                            .put("targetEndAtMs", targetEndMs)
                            .put("isRunning", true)
                            .put("createdAt", startedAtStr)
                            .put("updatedAt", startedAtStr)
                        // The new timer goes first, and only the first 40 timers are kept when the
                        // state is written.
                        items.add(0, timerPayload)
                    }

                    val finalItems = org.json.JSONArray()
                    for (j in items.take(40)) finalItems.put(j)
                    val finalDeleted = org.json.JSONArray()
                    for (del in deletedIds) finalDeleted.put(del)

                    val stateId = "care_timers_state_v1"
                    val statePayload = JSONObject()
                        .put("id", stateId)
                        .put("timers", finalItems)
                        .put("deletedIds", finalDeleted)
                        .put("updatedAt", startedAtStr)
                    // The whole timer list and tombstone list are written back as one state record
                    // under a fixed id.
                    AndroidLifeSkillCloudCollectionClient.upsert(context, "care_reminder_timers", profileId, stateId, statePayload)

                    val t = parsedTitleCat.first
                    // Minutes use integer division, so a 90-second timer reads as 1 minute.
                    AndroidLifeSkillCardPayload.CareReminder(
                        activeTab = "schedule",
                        title = t,
                        subtitle = "已开启 ${seconds / 60} 分钟倒计时",
                        remainingSeconds = seconds
                    )
                }
            }
            recordLatestCard(reminderPayload, profileId)
            val context = "【贴心提醒与纪念日已更新】${reminderPayload.title}：${reminderPayload.subtitle}。请用温暖贴心的语气确认安排。"
            return TurnEvaluationOutcome(explicitSkill, reminderPayload, context)
        }

        // MARK: - 6. 出行助手清单 (Travel Packing)
        if (explicitSkill == AndroidLifeSkillCapability.TRAVEL_PACKING) {
            // The travel store parses a destination and days from the text or loads the last
            // checklist.
            val listPayload = AndroidTravelPackingStore.parseOrLoadChecklist(context, profileId, trimmed)
            val card = AndroidLifeSkillCardPayload.TravelPacking(listPayload)
            recordLatestCard(card, profileId)

            // Nothing is uploaded when the checklist has no items. Both title and name, and
            // checked and isChecked, are written so the hydration branch and serialized cards each
            // find their spelling.
            if (listPayload.items.isNotEmpty()) {
                val itemsArray = org.json.JSONArray()
                listPayload.items.forEach { item ->
                    itemsArray.put(org.json.JSONObject()
                        .put("id", item.id)
                        .put("title", item.name)
                        .put("name", item.name)
                        .put("category", item.category)
                        .put("checked", item.isChecked)
                        .put("isChecked", item.isChecked))
                }
                AndroidLifeSkillCloudCollectionClient.upsert(context, "travel_packing_lists", profileId, listPayload.id, JSONObject()
                    .put("id", listPayload.id)
                    .put("destination", listPayload.destination)
                    .put("days", listPayload.days)
                    .put("items", itemsArray)
                    .put("createdAt", AndroidWebLocalCollectionStore.isoNow()))
            }

            val context = if (listPayload.items.isNotEmpty()) {
                "【出行助手清单已生成】已为您列出前往「${listPayload.destination}」（共${listPayload.days}天）的${listPayload.items.size}项专属打包清单（含：${listPayload.items.take(4).joinToString("、") { it.name }}），支持随时勾选。"
            } else {
                "【出行助手】请询问用户的出行目的地和行程天数（例如：去成都玩3天），以便立刻生成专属打包清单。"
            }
            return TurnEvaluationOutcome(explicitSkill, card, context)
        }

        // MARK: - 7. 今天吃什么 (What to Eat)
        if (explicitSkill == AndroidLifeSkillCapability.WHAT_TO_EAT) {
            val recipePayload = AndroidFridgeChefStore.evaluateOrLoadRecipe(context, profileId, trimmed)
            val card = AndroidLifeSkillCardPayload.WhatToEat(recipePayload)
            recordLatestCard(card, profileId)

            // 用户说出了现有食材时才同步冰箱库存
            if (context != null && recipePayload.inputIngredients.isNotEmpty()) {
                // Fridge state is uploaded only with a context and when the user named ingredients
                // this turn.
                AndroidLifeSkillCloudCollectionClient.upsert(context, "fridge_inventory", profileId, "fridge_inventory_state_v1", AndroidFridgeChefStore.buildFridgeStatePayload(context, profileId, recipePayload.inputIngredients, recipePayload.recipe.dishName))
            }

            val context = if (recipePayload.inputIngredients.isNotEmpty()) {
                "【今天吃什么 · 现有食材菜谱已配齐】已根据现有食材（${recipePayload.inputIngredients.joinToString("、")}）定制「${recipePayload.recipe.dishName}」（共${recipePayload.recipe.steps.size}步做法，另备选：${recipePayload.alternativeDishes.joinToString("、")}），请分步骤热情指导用户下厨！"
            } else {
                "【今天吃什么 · 灵感推荐】已为用户推荐今日开胃菜「${recipePayload.recipe.dishName}」（备选：${recipePayload.alternativeDishes.joinToString("、")}），也可引导用户说出冰箱里现有的食材来定制清冰箱食谱。"
            }
            return TurnEvaluationOutcome(explicitSkill, card, context)
        }

        return null
    }

    /**
     * Routes a turn that names a capability id but no local skill: the smart-home id goes to the
     * natural-language store, and other ids go through cloud matching. When cloud matching finds
     * nothing, or an explicit skill was given, the turn falls through to evaluateTurn with the
     * original text, which trims it itself.
     */
    fun evaluateTurnWithCapabilityId(
        context: Context? = null,
        text: String,
        explicitSkill: AndroidLifeSkillCapability? = null,
        explicitCapabilityId: String? = null,
        profileId: String = "default"
    ): TurnEvaluationOutcome? {
        attachContext(context)
        val clean = text.trim()
        if (
            explicitSkill == null &&
            !explicitCapabilityId.isNullOrBlank()
        ) {
            if (AndroidLittleWorldCapabilityStore.canonicalCapabilityId(explicitCapabilityId) == "iot_mijia_home") {
                return AndroidLittleWorldCapabilityStore.evaluateChatTurnWithNaturalLanguage(
                    context = context,
                    text = clean,
                    explicitSkill = null,
                    explicitCapabilityId = "iot_mijia_home",
                    profileId = profileId
                )
            }
            val cloudOutcome = evaluateCloudMatch(context, clean, explicitCapabilityId, profileId)
            if (cloudOutcome != null) {
                return cloudOutcome
            }
        }
        return evaluateTurn(context, text, explicitSkill, profileId)
    }

    /**
     * Detects and evaluates a cloud capability for an explicit capability id. With a context,
     * detection is limited to the profile's enabled cloud capability ids held in smarthomeOnly;
     * without one the list is null and passed as such. No match gives null so the caller can fall
     * back.
     */
    private fun evaluateCloudMatch(
        context: Context?,
        clean: String,
        explicitCapabilityId: String,
        profileId: String
    ): TurnEvaluationOutcome? {
        if (context != null) {
            AndroidCloudCapabilityStore.shared.initFromContext(context)
            AndroidMijiaSmartHomeStore.shared.initFromContext(context)
        }
        val smarthomeOnly = if (context != null) {
            AndroidLittleWorldCapabilityStore.enabledCloudCapabilityIds(context, profileId)
        } else {
            null
        }
        val cloudMatch = AndroidCloudCapabilityStore.shared.detectCloudCapabilityMatch(
            context = context,
            rawText = clean,
            explicitCapabilityId = explicitCapabilityId,
            profileId = profileId,
            allowedCapabilityIds = smarthomeOnly
        ) ?: return null
        // A blank turn falls back to the capability's first sample prompt, then its title.
        val (payload, augmentation) = AndroidCloudCapabilityStore.shared.evaluateTurn(
            context = context,
            item = cloudMatch.item,
            userText = clean.ifBlank { cloudMatch.item.samplePrompts.firstOrNull() ?: cloudMatch.item.title },
            triggerKind = cloudMatch.triggerKind,
            matchedSignal = cloudMatch.matchedSignal,
            profileId = profileId
        )
        // The outcome carries no local skill, marking the card as coming from a cloud capability.
        val card: AndroidLifeSkillCardPayload = AndroidLifeSkillCardPayload.DynamicCloud(payload)
        recordLatestCard(card, profileId)
        return TurnEvaluationOutcome(skill = null, card = card, promptAugmentation = augmentation)
    }

    companion object {
        const val SYNCED_NOTE_PREFIX = "[生活搭子状态]"

        /**
         * The single coordinator instance; its init block registers the collection listener when
         * this is first accessed.
         */
        val shared = AndroidLifeSkillCoordinator()

        /**
         * Game ids that never get a direct launch card from resolveGameDirectSpec.
         */
        private const val GAME_TURTLE_SOUP_SKILL_ID = "game_turtle_soup"
        private const val GAME_UNDERCOVER_SKILL_ID = "game_undercover"
        private const val GAME_SCRIPT_MYSTERY_SKILL_ID = "game_script_mystery"
        private const val GAME_TRIVIAL_PURSUIT_SKILL_ID = "game_trivial_pursuit"
        private const val GAME_FLYING_FLOWER_SKILL_ID = "game_flying_flower"

        /**
         * Each direct game has a skill id and an alias id; either one matches the same spec.
         */
        private const val GAME_GOMOKU_SKILL_ID = "game_gomoku"
        private const val GOMOKU_ALIAS_SKILL_ID = "com.oki.game.gomoku"
        private const val GAME_DRAW_GUESS_SKILL_ID = "game_draw_guess"
        private const val GAME_DRAW_GUESS_ALIAS_SKILL_ID = "com.oki.game.draw-guess"
        private const val GAME_EXPRESSION_GUESS_SKILL_ID = "game_expression_guess"
        private const val GAME_EXPRESSION_GUESS_ALIAS_SKILL_ID = "com.oki.game.emoji-guess"
        private const val GAME_MEMORY_MATCH_SKILL_ID = "game_memory_match"
        private const val GAME_MEMORY_MATCH_ALIAS_SKILL_ID = "com.oki.game.memory-match"
    }
}
