package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class AndroidLifeSkillCoordinator private constructor() {
    @Volatile
    private var appContext: Context? = null

    init {
        // Keep the native store in step with local collection changes.
        AndroidWorldEventBus.collectionSyncListeners["lifeSkillCoordinator"] = { event ->
            val collType = event.collectionType
            if (!collType.isNullOrBlank()) {
                syncNativeStoreFromLocalCollection(
                    context = appContext,
                    collectionType = collType,
                    profileId = event.profileId.takeIf { it.isNotBlank() } ?: "xiaoning"
                )
                val canonicalType = AndroidWebLocalCollectionStore.canonicalCollectionType(collType)
                // Changes to these two collections also invalidate the cloud capability store.
                if (canonicalType == "kids_honors_wall" ||
                    canonicalType == "kids_mandarin_flowers") {
                    AndroidCloudCapabilityStore.shared.bumpRevision()
                }
            }
            bumpRevision()
        }
    }

    /**
     * Compose state, so composables reading it recompose on each bump.
     */
    var revision by mutableIntStateOf(0)
        private set

    private val lastRuntimeSyncAtByProfile = ConcurrentHashMap<String, Long>()
    private val hydrationLock = Any()
    /**
     * Guarded by hydrationLock; the map itself is not thread-safe.
     */
    private val pendingHydrationCallbacks = HashMap<String, MutableList<() -> Unit>>()

    var activeVoiceCallCard by mutableStateOf<AndroidLifeSkillCardPayload?>(null)
    var pendingVoiceCallSkillCard by mutableStateOf<AndroidLifeSkillCardPayload?>(null)
    var pendingVoiceCallChatPrefillText by mutableStateOf<String?>(null)
    var isExpressPhoneBindModalPresented by mutableStateOf(false)
    var expressPhoneBindModalProfileId by mutableStateOf("xiaoning")

    private val lastVoiceTranscriptDedupByProfile: MutableMap<String, Pair<String, Long>> = mutableMapOf()
    private val stagedCardByUserMessageId: MutableMap<String, AndroidLifeSkillCardPayload> = mutableMapOf()
    private val pendingAugmentationByUserMessageId: MutableMap<String, String> = mutableMapOf()
    private val cardsByMessageId: MutableMap<String, AndroidLifeSkillCardPayload> = mutableMapOf()
    private val serverCardRouteByMessageId: MutableMap<String, String> = mutableMapOf()
    private val latestCardBySkillAndProfile: MutableMap<String, AndroidLifeSkillCardPayload> = mutableMapOf()
    private val messageCardsPrefsName = "okichat.lifeSkill.messageCards.v2"

    fun attachContext(context: Context?) {
        if (context != null) {
            // Only the application context is kept, so a caller's Activity is not retained.
            appContext = context.applicationContext
        }
    }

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

        // The location update above runs even for a blank profile.
        if (profileId.isBlank()) return
        // A profile never synced reads as 0 and is never skipped; a nowMs earlier than the stored
        // time is outside the window and also syncs.
        val lastSyncAt = lastRuntimeSyncAtByProfile[profileId] ?: 0L
        // Skip when the last sync for this profile was less than 20 seconds ago.
        if (!forceRefresh && lastSyncAt > 0L && nowMs - lastSyncAt in 0 until 20_000L) {
            return
        }
        // The time is stored before the refresh starts, so a failed refresh still holds off
        // retries for 20 seconds unless forceRefresh is set.
        lastRuntimeSyncAtByProfile[profileId] = nowMs
        AndroidCloudCapabilityStore.shared.refreshStorefront(resolvedContext, profileId)
        hydrateAllFromCloud(resolvedContext, profileId)
    }

    fun hydrateAllFromCloud(
        context: android.content.Context?,
        profileId: String,
        onComplete: (() -> Unit)? = null
    ) {
        attachContext(context)
        // Only the passed context is used here; appContext is not a fallback.
        val resolvedContext = context
        // Callers are still notified when nothing can be queried, so they never wait forever.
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
        // Each query runs with its own revision bump suppressed, so this counter lets the revision
        // rise once, after all 14 collections report, whether or not they hydrated.
        val remaining = java.util.concurrent.atomic.AtomicInteger(collectionsToHydrate.size)
        val hydratedHonors = java.util.concurrent.atomic.AtomicBoolean(false)

        collectionsToHydrate.forEach { collType ->
            AndroidLifeSkillCloudCollectionClient.queryAndHydrate(
                context = resolvedContext,
                collectionType = collType,
                profileId = profileId,
                suppressRevisionBump = true,
                onComplete = { hydrated ->
                    if (hydrated && (collType == "kids_honors_wall" || collType == "kids_mandarin_flowers")) {
                        hydratedHonors.set(true)
                    }
                    val newRemaining = remaining.decrementAndGet()
                    if (newRemaining == 0) {
                        bumpRevision()
                        if (hydratedHonors.get()) {
                            AndroidCloudCapabilityStore.shared.bumpRevision()
                        }
                        // Removing the entry once every collection has reported lets the next call
                        // for this profile start a new round instead of waiting on a finished one.
                        val callbacks = synchronized(hydrationLock) {
                            pendingHydrationCallbacks.remove(profileId).orEmpty()
                        }
                        // Each waiting callback is isolated so one that throws does not stop the
                        // rest.
                        callbacks.forEach { cb ->
                            runCatching { cb() }
                        }
                    }
                }
            )
        }
    }

    fun syncNativeStoreFromLocalCollection(
        context: android.content.Context?,
        collectionType: String,
        profileId: String
    ) {
        val resolvedContext = context ?: appContext ?: return
        val normalizedCollType = AndroidWebLocalCollectionStore.canonicalCollectionType(collectionType)
        // At most 200 records are read per collection and profile.
        val records = AndroidWebLocalCollectionStore.queryRecords(
            resolvedContext,
            normalizedCollType,
            profileId,
            200
        )
        val payloadRecords = buildList {
            for (i in 0 until records.length()) {
                val item = records.optJSONObject(i) ?: continue
                // Records may carry their fields under "payload" or at the top level; the
                // wrapper's recordId is copied in so each payload keeps its id.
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
     * Keys are tried in order; a positive number or numeric string is taken as epoch milliseconds,
     * and when nothing parses the current time is returned.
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
                    // Formatters are built on every call, so none is shared between threads.
                    val formats = arrayOf(
                        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", java.util.Locale.US),
                        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", java.util.Locale.US),
                        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).apply {
                            // Only the pattern without an offset is pinned to UTC; the date-only
                            // pattern parses as midnight in the device's default zone.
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

    companion object {
        const val SYNCED_NOTE_PREFIX = "[生活搭子状态]"

        val shared = AndroidLifeSkillCoordinator()
    }
}
