/*
 * Keeps the little-world catalog of cloud capabilities as Compose state, and draws the storefront
 * screens that read it. The shared store starts from a bundled seed catalog or from a storefront
 * payload cached per account in SharedPreferences. refreshStorefront then fetches the live payload
 * on one background thread and posts it to the main thread, where applyStorefrontPayload merges it
 * with the seed, cleans the text, saves it and bumps revision. evaluateTurn turns a user message
 * for a chosen capability into a card and a prompt block. Unless it is reconciling, it also adds a
 * star, advances a 15-minute session, keeps the card in a 60-entry history and reports the run to
 * the backend. The composables call initFromContext before reading and read revision, so they
 * recompose after every store change.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.graphics.Color as AndroidColor
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live cloud capability catalog, starred-card history, and detection.
 */
class AndroidCloudCapabilityStore private constructor() {

    /**
     * Result of detectCloudCapabilityMatch: the catalog item to run plus the trigger kind and
     * signal that are later copied into the card and the prompt text. In this class it is only
     * built with triggerKind "manual" and the item title as the signal.
     */
    data class DetectionMatch(
        val item: AndroidCloudCapabilityItem,
        val triggerKind: String,
        val matchedSignal: String,
    )

    /**
     * One worker thread runs every network call: storefront refresh, toggle sync and execute sync.
     * They run one at a time in the order they were submitted, so a slow request delays the ones
     * behind it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Built on first use. runCatching turns a failure to reach the main Looper into null; in that
     * case refreshStorefront fetches a payload but never applies it.
     */
    private val mainHandler by lazy {
        runCatching { Handler(Looper.getMainLooper()) }.getOrNull()
    }
    /**
     * Built lazily from the shared API client builder, with a 10 s connect, 12 s read and 10 s
     * write timeout. Because each base URL is tried in turn, one failing base can cost up to about
     * 22 s before the next is tried.
     */
    private val httpClient by lazy {
        AndroidHttpClientFactory.newApiClientBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Compose state holding the merged catalog. It starts as the seed catalog and is only replaced
     * by applyStorefrontPayload (when the payload has at least one usable row) or by
     * initFromContext. Composables that read it recompose when it is reassigned.
     */
    var capabilities by mutableStateOf(seedCatalog)
        private set
    /**
     * Category chips for the storefront, either taken from the payload or counted from the current
     * capabilities by defaultCategories.
     */
    var categories by mutableStateOf(defaultCategories(seedCatalog))
        private set
    /**
     * Growth summary last received from the server or from the per-account cache. It is null until
     * one of them is parsed, and it is cleared whenever initFromContext switches account.
     */
    var serverKidsGrowthSummary by mutableStateOf<AndroidCloudKidsGrowthSummary?>(null)
        private set
    /**
     * Change counter that UI reads to recompose after updates that the other state fields do not
     * reflect, such as new history cards, a newly applied payload or an explicit bumpRevision.
     */
    var revision by mutableIntStateOf(0)
        private set

    /**
     * Builds the four fixed categories and counts their items in the given list: kids items by the
     * isKidsCapability flag, IoT and lifestyle by exact capability id, dialect by
     * isRegionalDialect. With the seed catalog the IoT and lifestyle counts are each 1.
     */
    private fun defaultCategories(items: List<AndroidCloudCapabilityItem>): List<AndroidCloudCategoryItem> {
        return listOf(
            AndroidCloudCategoryItem(
                id = "cat_kids_edu",
                title = "🌱 少儿启蒙",
                iconName = "sparkles",
                count = items.count { it.isKidsCapability },
            ),
            AndroidCloudCategoryItem(
                id = "cat_iot",
                title = "🏠 智能物联",
                iconName = "homekit",
                count = items.count { it.capabilityId == "iot_mijia_home" },
            ),
            AndroidCloudCategoryItem(
                id = "cat_lifestyle",
                title = "✨ 精选生活",
                iconName = "auto_awesome",
                count = items.count { it.capabilityId == "what_to_eat" },
            ),
            AndroidCloudCategoryItem(
                id = "cat_dialect",
                title = "🗣️ 乡音方言",
                iconName = "waveform",
                count = items.count { it.isRegionalDialect },
            ),
        )
    }

    /**
     * Ordered base URLs. Each request loop tries the first one, and moves to the second only when
     * the first fails.
     */
    private fun apiBases(): List<String> {
        return listOf(
            "https://api.service.example",
            "https://api-beta.service.example",
        )
    }

    /**
     * Returns null at once without a context. Otherwise it asks the device auth store for a token
     * that is cached and still valid at the current time (given as fractional seconds) and falls
     * back to the renewal token. Any exception is swallowed as null.
     */
    private fun deviceTokenFor(context: Context?): String? {
        val ctx = context ?: return null
        return runCatching {
                val auth = AndroidDeviceAuthPersistence(ctx)
                auth.cachedToken(System.currentTimeMillis() / 1000.0)
                    ?: auth.renewalToken()
            }.getOrNull()
    }

    /**
     * initFromContext runs first and on the caller's thread, so the cached or seed catalog is in
     * place before the network answers. force adds the refresh=1 query flag.
     */
    fun refreshStorefront(context: Context?, profileId: String, force: Boolean = false) {
        initFromContext(context)
        executor.execute {
            // If encoding throws, the raw profile id goes into the query unchanged.
            val encodedProfile = runCatching {
                URLEncoder.encode(profileId, "UTF-8")
            }.getOrDefault(profileId)
            // The token is looked up on the worker thread, once for all bases. Without a token the
            // request is still sent, just without the device header.
            val token = deviceTokenFor(context)
            for (base in apiBases()) {
                val suffix = if (force) "&refresh=1" else ""
                val request = Request.Builder()
                    .url("$base/v1/little-world/storefront?profile_id=$encodedProfile$suffix")
                    .get()
                    .header("Accept", "application/json")
                    .apply {
                        if (!token.isNullOrBlank()) header("x-oki-device-token", token)
                    }
                    .build()
                // A non-2xx status returns null from use, and a network error or a body that is
                // not JSON becomes null through getOrNull. Either way the loop moves on to the
                // next base. A wrapped "payload" object is unwrapped when present; otherwise the
                // whole root object is used.
                val payload = runCatching {
                    httpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@use null
                        val body = response.body?.string().orEmpty()
                        val root = JSONObject(body)
                        root.optJSONObject("payload") ?: root
                    }
                }.getOrNull() ?: continue
                // Applying on the main thread keeps the Compose state writes there. persist = true
                // saves the fresh payload over the cache for the resolved account.
                mainHandler?.post {
                    applyStorefrontPayload(context, payload, persist = true)
                }
                // Stops after the first base that returned a usable JSON body; later bases are not
                // tried.
                return@execute
            }
        }
    }

    /**
     * Merges one storefront payload into the store. It is called with persist = false when
     * replaying the cache and with persist = true after a network fetch. Each section
     * (capabilities, kids summary, categories) is applied only if present, and revision is always
     * bumped at the end.
     */
    internal fun applyStorefrontPayload(
        context: Context?,
        payload: JSONObject,
        persist: Boolean,
        accountId: String? = null,
    ) {
        // The account is resolved once so that both cache writes below go to the same per-account
        // keys.
        val effAcct = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val capsArr = payload.optJSONArray("capabilities")
        if (capsArr != null) {
            val fetched = buildList {
                for (index in 0 until capsArr.length()) {
                    // Rows that are not JSON objects are skipped. The id comes from capabilityId,
                    // or from itemId when that is blank, and is trimmed, so "  abc " becomes
                    // "abc". A row with no id at all is dropped.
                    val item = capsArr.optJSONObject(index) ?: continue
                    val id = item.optString("capabilityId").ifBlank {
                        item.optString("itemId")
                    }.trim()
                    if (id.isEmpty()) continue
                    // Items the asset cache lists as archived or absorbed are left out of the
                    // catalog, even when the server still sends them.
                    if (id in AndroidWebAssetCache.fullArchivedItemIds || id in AndroidWebAssetCache.absorbedItemIds) continue
                    add(
                        sanitizeCapabilityItem(
                            enrichWithSeedRules(
                                AndroidCloudCapabilityItem(
                                    capabilityId = id,
                                    title = item.optString("title").ifBlank { id },
                                    shortLabel = item.optString("shortLabel").ifBlank { id.take(4) },
                                    category = item.optString("categoryTitle").ifBlank { item.optString("category") }
                                        .ifBlank { "✨ 精选生活" },
                                    icon = item.optString("iconName").ifBlank { item.optString("icon") }
                                        .ifBlank { "sparkles" },
                                    accentColor = item.optString("accentHex").ifBlank { item.optString("accentColor") }
                                        .ifBlank { "#FF7A2F" },
                                    subtitle = item.optString("subtitle").ifBlank { item.optString("usageInstruction") }
                                        .ifBlank { id },
                                    description = item.optString("usageInstruction")
                                        .ifBlank { item.optString("description") },
                                    voiceSupported = item.optBoolean("voiceSupported", true),
                                    entitySupported = item.optBoolean("entitySupported", true),
                                    screenOnly = item.optBoolean("screenOnly", false),
                                    defaultEnabled = item.optBoolean("defaultEnabled", true),
                                    triggerKeywords = jsonStringList(item.optJSONArray("triggerKeywords")),
                                    situationalRules = jsonStringList(
                                        item.optJSONArray("situationalTriggers")
                                            ?: item.optJSONArray("situationalRules"),
                                    ),
                                    samplePrompts = jsonStringList(item.optJSONArray("samplePrompts")),
                                    sortOrder = item.optInt("sortOrder", 50),
                                    isHeroSpotlight = item.optBoolean("isHeroSpotlight", false),
                                    heroSpotlightOrder = if (item.has("heroSpotlightOrder") && !item.isNull("heroSpotlightOrder")) {
                                        // heroSpotlightOrder and topChartRank become null only
                                        // when the key is missing or JSON null, so an explicit 0
                                        // is kept as 0.
                                        item.optInt("heroSpotlightOrder")
                                    } else {
                                        null
                                    },
                                    heroSubtitle = item.optString("heroSubtitle").takeIf { it.isNotBlank() },
                                    topChartRank = if (item.has("topChartRank") && !item.isNull("topChartRank")) {
                                        item.optInt("topChartRank")
                                    } else {
                                        null
                                    },
                                    topChartSubtitle = item.optString("topChartSubtitle").takeIf { it.isNotBlank() },
                                    coverImageUrl = item.optString("coverImageUrl").takeIf { it.isNotBlank() },
                                    imageName = item.optString("imageName").takeIf { it.isNotBlank() },
                                    visibility = item.optString("visibility").takeIf { it.isNotBlank() },
                                ),
                            ),
                        ),
                    )
                }
            }
            // An array with no usable rows leaves capabilities as they were, so a broken payload
            // cannot empty the catalog.
            if (fetched.isNotEmpty()) {
                val fetchedIds = fetched.map { it.capabilityId }.toSet()
                // Seed items whose ids the server did not send are kept, cleaned the same way. For
                // example, a server list holding only kids_mandarin still shows the other five
                // seed items.
                val fallback = seedCatalog
                    .filter { it.capabilityId !in fetchedIds }
                    .map { sanitizeCapabilityItem(it) }
                // 云端店铺未下发的 seed 能力仍保留。
                val merged = (fetched + fallback).sortedBy { it.sortOrder }
                capabilities = merged
            }
        }
        // The raw summary JSON is cached separately, so initFromContext can restore it even if the
        // storefront cache cannot be parsed.
        payload.optJSONObject("kidsGrowthSummary")?.let { summary ->
            serverKidsGrowthSummary = parseKidsGrowthSummary(summary)
            if (persist && context != null) {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(kidsSummaryCacheKey(effAcct), summary.toString())
                    .apply()
            }
        }
        val catsArr = payload.optJSONArray("categories")
        if (catsArr != null) {
            // Categories need both a non-blank id and a non-blank title. The count comes from the
            // server as given and is not recomputed from capabilities.
            val fetchedCats = buildList {
                for (index in 0 until catsArr.length()) {
                    val cat = catsArr.optJSONObject(index) ?: continue
                    val cid = cat.optString("id").trim()
                    val title = cat.optString("title").trim()
                    if (cid.isEmpty() || title.isEmpty()) continue
                    add(
                        AndroidCloudCategoryItem(
                            id = cid,
                            title = title,
                            iconName = cat.optString("iconName").ifBlank { "sparkles" },
                            count = cat.optInt("count", 0),
                        ),
                    )
                }
            }
            // When the array is present but yields nothing usable, the previous categories stay.
            // Only a missing array falls back to counting.
            if (fetchedCats.isNotEmpty()) {
                categories = fetchedCats
            }
        } else {
            // Runs after capabilities were replaced above, so the counts reflect the merged list.
            categories = defaultCategories(capabilities)
        }
        // The whole payload is stored, not the merged list. Replaying it later runs the same merge
        // against the seed catalog again.
        if (persist && context != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(storefrontCacheKey(effAcct), payload.toString())
                .apply()
        }
        // Bumped even when nothing changed, so every apply causes readers of revision to
        // recompose.
        revision++
    }

    /** Merge server storefront with bundled seed trigger rules when remote rows omit keywords. */
    private fun enrichWithSeedRules(server: AndroidCloudCapabilityItem): AndroidCloudCapabilityItem {
        // Server rows with no seed counterpart are returned as they are. Each list is swapped
        // whole: a non-empty server list replaces the seed list and is never merged with it.
        val seed = seedCatalog.find { it.capabilityId == server.capabilityId } ?: return server
        return server.copy(
            triggerKeywords = server.triggerKeywords.ifEmpty { seed.triggerKeywords },
            situationalRules = server.situationalRules.ifEmpty { seed.situationalRules },
            samplePrompts = server.samplePrompts.ifEmpty { seed.samplePrompts },
        )
    }

    /**
     * Missing counts default to 0. Highlight rows that are not objects are skipped, and each
     * highlight falls back to kids_mandarin and a default title with 1 flower.
     */
    private fun parseKidsGrowthSummary(o: JSONObject): AndroidCloudKidsGrowthSummary {
        val highlights = buildList {
            val recent = o.optJSONArray("recentHighlights")
            if (recent != null) {
                for (index in 0 until recent.length()) {
                    val item = recent.optJSONObject(index) ?: continue
                    add(
                        AndroidCloudKidsGrowthHighlight(
                            capabilityId = item.optString("capabilityId").ifBlank { "kids_mandarin" },
                            title = item.optString("title").ifBlank { "少儿启蒙" },
                            headline = item.optString("headline"),
                            rewardFlowers = item.optInt("rewardFlowers", 1),
                            updatedAt = item.optString("updatedAt"),
                        ),
                    )
                }
            }
        }
        return AndroidCloudKidsGrowthSummary(
            totalFlowers = o.optInt("totalFlowers", 0),
            totalCompletedCount = o.optInt("totalCompletedCount", 0),
            activeSkillsCount = o.optInt("activeSkillsCount", 0),
            recentHighlights = highlights,
        )
    }

    /**
     * Fire-and-forget on the worker thread: without a device token nothing is sent, bases are
     * tried in order until one answers 2xx, and a failure on every base is silently dropped.
     */
    fun syncToggleToServer(
        context: Context?,
        capabilityId: String,
        enabled: Boolean,
        profileId: String,
    ) {
        executor.execute {
            val token = deviceTokenFor(context) ?: return@execute
            val payload = JSONObject()
                .put("profile_id", profileId)
                .put("capability_id", capabilityId)
                .put("enabled", enabled)
            for (base in apiBases()) {
                val request = Request.Builder()
                    .url("$base/v1/little-world/storefront/toggle")
                    .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .header("Content-Type", "application/json")
                    .header("x-oki-device-token", token)
                    .build()
                // Exceptions count as failure, which moves on to the next base.
                val ok = runCatching {
                    httpClient.newCall(request).execute().use { response -> response.isSuccessful }
                }.getOrDefault(false)
                if (ok) return@execute
            }
        }
    }

    /** 后台把本轮能力执行同步到云端。 */
    private fun syncExecuteToBackend(
        context: Context?,
        capabilityId: String,
        userText: String,
        profileId: String,
    ) {
        executor.execute {
            val token = deviceTokenFor(context) ?: return@execute
            val payload = JSONObject()
                .put("profile_id", profileId)
                .put("capability_id", capabilityId)
                .put("text", userText)
            for (base in apiBases()) {
                val request = Request.Builder()
                    .url("$base/v1/little-world/storefront/execute")
                    .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .header("Content-Type", "application/json")
                    .header("x-oki-profile-id", profileId)
                    .header("x-oki-device-token", token)
                    .build()
                val ok = runCatching {
                    httpClient.newCall(request).execute().use { response -> response.isSuccessful }
                }.getOrDefault(false)
                if (ok) return@execute
            }
        }
    }

    /**
     * 旧版能力页星数、历史卡、会话曾按 [profileId] 写入独立 key；现按 [effAccount] 单账户共用。
     * 发现旧 key 时合并已有数据并删除旧 key。
     *
     * [effAccount] 为空或为 "anon"、[profileId] 为空或为 "_account_" 时不做合并。
     */
    private fun migrateLegacyProfileScopedKeysIfNeeded(
        context: Context,
        effAccount: String,
        profileId: String,
    ) {
        // Runs on every star, history and session access. The prefs.contains checks make it cheap
        // once the legacy keys are gone.
        if (effAccount.isBlank() || effAccount == "anon") return
        val pid = profileId.trim()
        if (pid.isEmpty() || pid == "_account_") return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Legacy keys put the profile id where the new keys put the account id followed by the
        // fixed _account_ segment.
        val oldStars = "oki.cloudCapability.stars.$pid.v1"
        val oldHist = "oki.cloudCapability.history.$pid.v1"
        val oldSess = "oki.cloudCapability.activeSession.$pid.v1"
        if (!prefs.contains(oldStars) && !prefs.contains(oldHist) && !prefs.contains(oldSess)) return
        val newStars = starsKey(effAccount)
        val newHist = historyKey(effAccount)
        val newSess = activeSessionKey(effAccount)
        // All merges and removals go into one editor and are committed together by the single
        // apply at the end.
        val edit = prefs.edit()
        // Stars merge by taking the larger value, not the sum. For example, a new count of 3 and a
        // legacy count of 5 leave 5; new 7 and legacy 5 leave 7.
        if (prefs.contains(oldStars)) {
            val cur = prefs.getInt(newStars, 0).coerceAtLeast(0)
            val old = prefs.getInt(oldStars, 0).coerceAtLeast(0)
            if (old > cur) edit.putInt(newStars, old)
            edit.remove(oldStars)
        }
        // Unparseable JSON on either side counts as an empty array, so a broken legacy history is
        // simply dropped when its key is removed.
        if (prefs.contains(oldHist)) {
            val cur = prefs.getString(newHist, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
            val old = prefs.getString(oldHist, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
            val seen = HashSet<String>()
            val out = JSONArray()
            // Current entries come first and so win duplicate checks. Entries are keyed by
            // capabilityId::headline, and the result is capped at 60, the same cap
            // recordHistoryCard uses.
            for (arr in listOf(cur, old)) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val key = "${o.optString("capabilityId")}::${o.optString("headline")}"
                    if (seen.add(key) && out.length() < 60) {
                        out.put(o)
                    }
                }
            }
            // When both sides are empty, the new key is left untouched rather than written as an
            // empty array.
            if (out.length() > 0) {
                edit.putString(newHist, out.toString())
            }
            edit.remove(oldHist)
        }
        // The legacy session is copied only if no session exists yet under the account key, so a
        // newer session is never overwritten.
        if (prefs.contains(oldSess)) {
            if (!prefs.contains(newSess)) {
                prefs.getString(oldSess, null)?.takeIf { it.isNotBlank() }?.let { edit.putString(newSess, it) }
            }
            edit.remove(oldSess)
        }
        edit.apply()
    }

    /**
     * Returns 0 without a context. Negative stored values are read as 0.
     */
    fun totalStars(context: Context?, profileId: String, accountId: String? = null): Int {
        val ctx = context ?: return 0
        val effAcct = AndroidWebLocalCollectionStore.resolvedAccountId(ctx, accountId)
        migrateLegacyProfileScopedKeysIfNeeded(ctx, effAcct, profileId)
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(starsKey(effAcct), 0)
            .coerceAtLeast(0)
    }

    /**
     * Without a context nothing is saved and the call returns the step (at least 1). Otherwise the
     * stored count goes up by max(delta, 1). For example, stored 4 with delta 0 becomes 5.
     */
    private fun incrementStars(context: Context?, profileId: String, delta: Int = 1, accountId: String? = null): Int {
        val ctx = context ?: return delta.coerceAtLeast(1)
        val effAcct = AndroidWebLocalCollectionStore.resolvedAccountId(ctx, accountId)
        migrateLegacyProfileScopedKeysIfNeeded(ctx, effAcct, profileId)
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = starsKey(effAcct)
        val next = prefs.getInt(key, 0).coerceAtLeast(0) + delta.coerceAtLeast(1)
        prefs.edit().putInt(key, next).apply()
        return next
    }

    /**
     * Decodes the stored history in stored order, newest first as written by recordHistoryCard.
     * Missing or broken JSON gives an empty list, and missing fields fall back to "" (or 1 star
     * and time 0).
     */
    fun history(
        context: Context?,
        profileId: String,
        capabilityId: String? = null,
        accountId: String? = null,
    ): List<AndroidDynamicCapabilityCardPayload> {
        val ctx = context ?: return emptyList()
        val effAcct = AndroidWebLocalCollectionStore.resolvedAccountId(ctx, accountId)
        migrateLegacyProfileScopedKeysIfNeeded(ctx, effAcct, profileId)
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(historyKey(effAcct), null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val items = buildList {
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                add(
                    AndroidDynamicCapabilityCardPayload(
                        id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                        capabilityId = o.optString("capabilityId"),
                        title = o.optString("title"),
                        shortLabel = o.optString("shortLabel"),
                        category = o.optString("category"),
                        icon = o.optString("icon"),
                        accentColor = o.optString("accentColor"),
                        badge = o.optString("badge"),
                        headline = o.optString("headline"),
                        primaryText = o.optString("primaryText"),
                        secondaryText = o.optString("secondaryText"),
                        voiceGuideText = o.optString("voiceGuideText"),
                        interactiveQuestion = o.optString("interactiveQuestion"),
                        rewardBadge = o.optString("rewardBadge"),
                        totalStars = o.optInt("totalStars", 1),
                        triggerKind = o.optString("triggerKind"),
                        matchedSignal = o.optString("matchedSignal"),
                        samplePrompts = jsonStringList(o.optJSONArray("samplePrompts")),
                        createdAtEpochMillis = o.optLong("createdAtEpochMillis", 0L),
                    ),
                )
            }
        }
        // A null capabilityId returns all entries; otherwise only exact id matches.
        return capabilityId?.let { id -> items.filter { it.capabilityId == id } } ?: items
    }

    /**
     * Puts the card at the front of the account's history. Older entries with the same
     * capabilityId and headline are removed first, so repeating the same lesson moves it to the
     * top instead of duplicating it.
     */
    private fun recordHistoryCard(
        context: Context?,
        profileId: String,
        card: AndroidDynamicCapabilityCardPayload,
        accountId: String? = null,
    ) {
        val prefs = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return
        val effAcct = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        // Reading through history also runs the legacy migration before the list is rewritten.
        val existing = history(context, profileId, accountId = effAcct).filterNot {
            it.headline == card.headline && it.capabilityId == card.capabilityId
        }
        // At most 60 entries are kept; the oldest fall off the end.
        val trimmed = (listOf(card) + existing).take(60)
        val outArr = JSONArray()
        // Every field is written back so that history can rebuild the same payload.
        trimmed.forEach { entry ->
            outArr.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("capabilityId", entry.capabilityId)
                    .put("title", entry.title)
                    .put("shortLabel", entry.shortLabel)
                    .put("category", entry.category)
                    .put("icon", entry.icon)
                    .put("accentColor", entry.accentColor)
                    .put("badge", entry.badge)
                    .put("headline", entry.headline)
                    .put("primaryText", entry.primaryText)
                    .put("secondaryText", entry.secondaryText)
                    .put("voiceGuideText", entry.voiceGuideText)
                    .put("interactiveQuestion", entry.interactiveQuestion)
                    .put("rewardBadge", entry.rewardBadge)
                    .put("totalStars", entry.totalStars)
                    .put("triggerKind", entry.triggerKind)
                    .put("matchedSignal", entry.matchedSignal)
                    .put(
                        "samplePrompts",
                        org.json.JSONArray(entry.samplePrompts),
                    )
                    .put("createdAtEpochMillis", entry.createdAtEpochMillis),
            )
        }
        prefs.edit().putString(historyKey(effAcct), outArr.toString()).apply()
        // Bumped after the write so composables reading history see the new card.
        revision++
    }

    /** 通知依赖 [revision] 的界面刷新。 */
    fun bumpRevision() {
        revision++
    }

    /**
     * 合并云端成长汇总、本地荣誉墙 / 小红花记录与少儿能力历史，得到少儿成长汇总。
     */
    fun resolvedKidsGrowthSummary(
        context: Context?,
        profileId: String,
        accountId: String? = null,
    ): AndroidCloudKidsGrowthSummary {
        // Loads the account's cached server summary, if any, before it is read below.
        initFromContext(context, accountId)
        val effAcct = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val server = serverKidsGrowthSummary
        // Only history cards of kids capabilities count toward the summary.
        val kidsHistory = history(context, profileId, accountId = effAcct).filter { it.isKidsCapability }
        // Star count for the account. It can raise totalFlowers even when no flower records exist.
        val homeworkStars = totalStars(context, profileId, accountId = effAcct)

        // Insertion-ordered set of capability ids seen in any source. Its size becomes the local
        // active-skills count.
        val completedCapIds = linkedSetOf<String>()
        val highlights = mutableListOf<AndroidCloudKidsGrowthHighlight>()
        var localFlowers = 0
        var localCompleted = 0

        context?.let { ctx ->
            val recordJsons = buildList {
                // Both record types are read with a limit of 100 each. Each stored record is used
                // itself and is also unpacked one level through several known list keys, so nested
                // entries count as their own records.
                for (recordType in listOf("kids_honors_wall", "kids_mandarin_flowers")) {
                    val arr = AndroidWebLocalCollectionStore.queryRecords(
                        ctx,
                        recordType,
                        profileId,
                        100,
                        effAcct,
                    )
                    for (i in 0 until arr.length()) {
                        val wrapped = arr.optJSONObject(i) ?: continue
                        // Records may be wrapped in a "payload" object; an unwrapped record is
                        // used as it is.
                        val payloadObj = wrapped.optJSONObject("payload") ?: wrapped
                        add(recordType to payloadObj)
                        for (key in listOf("records", "honors", "items", "flowersList")) {
                            val nested = payloadObj.optJSONArray(key) ?: continue
                            for (j in 0 until nested.length()) {
                                val item = nested.optJSONObject(j) ?: continue
                                add(recordType to item)
                            }
                        }
                    }
                }
            }
            for ((recordType, obj) in recordJsons) {
                // The id falls back from capabilityId to track and then to a default that depends
                // on the record type: flower records map to kids_mandarin, honor records to
                // kids_brain_quest.
                val capId = obj.optString("capabilityId").ifBlank { obj.optString("track") }
                    .ifBlank {
                        if (recordType == "kids_mandarin_flowers") "kids_mandarin"
                        else "kids_brain_quest"
                    }
                completedCapIds.add(capId)
                // The largest of the four flower-like keys wins. For example, flowers = 2 with
                // stars = 5 counts 5, not 7.
                val flowers = listOf("totalFlowers", "flowers", "rewardFlowers", "stars").maxOf { key ->
                    obj.optInt(key, 0)
                }
                var done = obj.optInt("completedCount", 0)
                // A record with flowers adds them and at least 1 completion. One with only
                // completedCount adds that. A record with only a headline or title still counts as
                // 1 flower and 1 completion. For example, {flowers:3} adds 3 flowers and 1
                // completion; {completedCount:4} adds 0 flowers and 4 completions.
                if (flowers > 0) {
                    localFlowers += flowers
                    done = done.coerceAtLeast(1)
                    localCompleted += done
                } else if (done > 0) {
                    localCompleted += done
                } else if (obj.optString("headline").isNotBlank() || obj.optString("title").isNotBlank()) {
                    localFlowers += 1
                    localCompleted += 1
                }
                val title = obj.optString("title").ifBlank {
                    if (capId == "kids_mandarin") "少儿普通话" else "趣味脑力闯关"
                }
                // The headline falls back through badgeTitle, note and finally the title. Because
                // the title is never blank, every record yields a highlight.
                val headline = obj.optString("headline").ifBlank { obj.optString("badgeTitle") }
                    .ifBlank { obj.optString("note") }
                    .ifBlank { title }
                if (headline.isNotBlank()) {
                    highlights.add(
                        AndroidCloudKidsGrowthHighlight(
                            capabilityId = capId,
                            title = title,
                            headline = headline,
                            rewardFlowers = flowers.coerceAtLeast(1),
                            updatedAt = obj.optString("updatedAt").ifBlank { obj.optString("createdAt") },
                        ),
                    )
                }
            }
        }

        // History and server highlights only add distinct skill ids here; their flower and
        // completion counts are handled in the max below.
        for (card in kidsHistory) {
            completedCapIds.add(card.capabilityId)
        }
        server?.recentHighlights?.forEach { completedCapIds.add(it.capabilityId) }

        // Order decides which duplicate survives: local records first, then server highlights,
        // then up to four recent history cards. Entries are deduplicated by capabilityId::headline
        // and the first six are kept.
        val mergedHighlights = buildList {
            addAll(highlights)
            server?.recentHighlights?.let { addAll(it) }
            kidsHistory.take(4).forEach { card ->
                add(
                    AndroidCloudKidsGrowthHighlight(
                        capabilityId = card.capabilityId,
                        title = card.title,
                        headline = card.headline,
                        rewardFlowers = 1,
                        updatedAt = "",
                    ),
                )
            }
        }.distinctBy { "${it.capabilityId}::${it.headline}" }
            .take(6)

        // For example, server 10, local 6, stars 12 and 3 history cards give totalFlowers 12.
        // Server completed 4, local 9 and history 3 give totalCompletedCount 9.
        return AndroidCloudKidsGrowthSummary(
            totalFlowers = maxOf(
                server?.totalFlowers ?: 0,
                localFlowers,
                homeworkStars,
                kidsHistory.size,
            ),
            totalCompletedCount = maxOf(
                server?.totalCompletedCount ?: 0,
                localCompleted,
                kidsHistory.size,
            ),
            activeSkillsCount = maxOf(
                server?.activeSkillsCount ?: 0,
                completedCapIds.size,
            ),
            recentHighlights = mergedHighlights,
        )
    }

    /**
     * Returns the account's current session, or null when the context, the stored JSON or the
     * capability id is missing, or when the session was last updated more than SESSION_TTL_MILLIS
     * ago. A session saved 16 minutes ago is therefore ignored.
     */
    private fun activeSession(context: Context?, profileId: String, accountId: String? = null): AndroidActiveCloudCapabilitySession? {
        val ctx = context ?: return null
        val effAcct = AndroidWebLocalCollectionStore.resolvedAccountId(ctx, accountId)
        migrateLegacyProfileScopedKeysIfNeeded(ctx, effAcct, profileId)
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(activeSessionKey(effAcct), null) ?: return null
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val updated = obj.optLong("updatedAtEpochMillis", 0L)
        if (System.currentTimeMillis() - updated > SESSION_TTL_MILLIS) return null
        val capId = obj.optString("capabilityId").takeIf { it.isNotBlank() } ?: return null
        return AndroidActiveCloudCapabilitySession(
            capabilityId = capId,
            turnCount = obj.optInt("turnCount", 1),
            updatedAtEpochMillis = updated,
        )
    }

    /**
     * Overwrites the single active-session slot of the account. Only one capability session is
     * tracked at a time, whatever capability it was for.
     */
    private fun saveActiveSession(
        context: Context?,
        profileId: String,
        session: AndroidActiveCloudCapabilitySession,
        accountId: String? = null,
    ) {
        val ctx = context ?: return
        val effAcct = AndroidWebLocalCollectionStore.resolvedAccountId(ctx, accountId)
        migrateLegacyProfileScopedKeysIfNeeded(ctx, effAcct, profileId)
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(
                activeSessionKey(effAcct),
                JSONObject()
                    .put("capabilityId", session.capabilityId)
                    .put("turnCount", session.turnCount)
                    .put("updatedAtEpochMillis", session.updatedAtEpochMillis)
                    .toString(),
            )
            .apply()
    }

    /**
     * Builds the candidate list first: life-skill and core capabilities are left out except
     * what_to_eat, and when allowedCapabilityIds is given it further limits the ids. An empty
     * candidate list returns null.
     */
    fun detectCloudCapabilityMatch(
        context: Context?,
        rawText: String,
        explicitCapabilityId: String? = null,
        profileId: String = "default",
        allowedCapabilityIds: Set<String>? = null,
    ): DetectionMatch? {
        initFromContext(context)
        val activeCatalog = capabilities.filter { item ->
            // 生活技能与核心能力不在此匹配（「今天吃什么」除外）。
            if (item.capabilityId != "what_to_eat" &&
                (item.capabilityId in AndroidLittleWorldCapabilityStore.lifeSkillCapabilityIds ||
                    item.capabilityId in AndroidLittleWorldCapabilityStore.coreCapabilityIds)
            ) {
                return@filter false
            }
            allowedCapabilityIds == null || item.capabilityId in allowedCapabilityIds
        }
        if (activeCatalog.isEmpty()) return null

        // An explicit id must be among the candidates; an id that was filtered out returns null
        // instead of a match.
        if (!explicitCapabilityId.isNullOrBlank()) {
            val manualItem = activeCatalog.firstOrNull { it.capabilityId == explicitCapabilityId } ?: return null
            return DetectionMatch(
                item = manualItem,
                triggerKind = "manual",
                matchedSignal = manualItem.title,
            )
        }

        // 未指定能力时不做本地匹配。
        return null
    }

    /**
     * Rebuilds a card for a capability the server named, without side effects: the turn runs as a
     * historical reconcile, so no stars, session, history or backend sync change. An unknown id
     * returns null.
     */
    fun buildDynamicCardFromServer(
        context: Context?,
        capabilityId: String,
        title: String?,
        subtitle: String?,
        profileId: String,
    ): AndroidDynamicCapabilityCardPayload? {
        initFromContext(context)
        val item = capability(capabilityId) ?: return null
        // The text used to shape the card is the first non-empty of subtitle, title, the item's
        // first sample prompt and the item title. For example, a blank subtitle with title "星星"
        // picks "星星".
        val normalizedSubtitle = subtitle?.trim().orEmpty()
        val userText = normalizedSubtitle.takeIf { it.isNotEmpty() }
            ?: title?.trim().orEmpty().ifEmpty { item.samplePrompts.firstOrNull() ?: item.title }
        val (card, _) = evaluateTurn(
            context = context,
            item = item,
            userText = userText,
            triggerKind = "server",
            matchedSignal = capabilityId,
            profileId = profileId,
            isHistoricalReconcile = true,
        )
        return card
    }

    /**
     * Returns the card plus a prompt block for the model. Unless isHistoricalReconcile is set, it
     * also has side effects, in this order: star increment, session update, card build, history
     * write, backend sync.
     */
    fun evaluateTurn(
        context: Context?,
        item: AndroidCloudCapabilityItem,
        userText: String,
        triggerKind: String,
        matchedSignal: String,
        profileId: String,
        isHistoricalReconcile: Boolean = false,
        accountId: String? = null,
    ): Pair<AndroidDynamicCapabilityCardPayload, String> {
        val effAcct = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        // Reconcile only reads the current stars and shows at least 1. A live turn increments
        // first, so the card shows the new total, for example 5 stored becomes 6 on the card.
        val totalStars = if (isHistoricalReconcile) {
            totalStars(context, profileId, accountId = effAcct).coerceAtLeast(1)
        } else {
            val nextStars = incrementStars(context, profileId, accountId = effAcct)
            val priorSession = activeSession(context, profileId, accountId = effAcct)
            // The turn counter continues from any unexpired session, whatever capability it
            // belonged to. An expired or missing session restarts it at 1.
            val nextTurn = (priorSession?.turnCount ?: 0) + 1
            saveActiveSession(
                context = context,
                profileId = profileId,
                session = AndroidActiveCloudCapabilitySession(
                    capabilityId = item.capabilityId,
                    turnCount = nextTurn,
                    updatedAtEpochMillis = System.currentTimeMillis(),
                ),
                accountId = effAcct,
            )
            nextStars
        }
        val card = buildDynamicCard(
            context = context,
            item = item,
            userText = userText,
            triggerKind = triggerKind,
            matchedSignal = matchedSignal,
            totalStars = totalStars,
        )
        // Only live turns are recorded and synced. The sync is queued on the worker thread and
        // does not block this call.
        if (!isHistoricalReconcile) {
            recordHistoryCard(context, profileId, card, accountId = effAcct)
            syncExecuteToBackend(context, item.capabilityId, userText, profileId)
        }
        // The prompt template is chosen by kind: kids capabilities first, then what_to_eat, then
        // any id starting with "dialect_", then a generic block. A kids item whose id starts with
        // dialect_ would therefore get the kids template.
        val protocolText = if (item.isKidsCapability) {
            buildString {
                append("【云端少儿启蒙能力已激活：${item.title}（${item.category} · 触发方式：$triggerKind · 信号：$matchedSignal）】\n")
                append("该能力同时适配 App 与实体小奥纯语音交互。\n")
                append("核心教学卡片标题：${card.headline}\n")
                append("教学主内容：${card.primaryText}\n")
                append("发音/解析贴士：${card.secondaryText}\n")
                append("语音伴读示范（请用温暖、鼓励、生动的少儿启蒙语气直接说出来）：${card.voiceGuideText}\n")
                append("本轮互动追问（请在回复结尾自然问孩子）：${card.interactiveQuestion}\n")
                append("当前累计奖励：已为孩子点亮第 ${card.totalStars} 朵小红花（${card.rewardBadge}）。")
            }
        } else if (item.capabilityId == "what_to_eat") {
            buildString {
                append("【本轮最高优先级能力执行：今天吃什么 · 解腻灵感菜谱】\n")
                append("本轮推荐主题：${card.headline}\n")
                append("核心搭配与食材料汁：${card.primaryText}\n")
                append("分步详细做法与小妙招：${card.secondaryText}\n")
                append("请直接以热情自然的朋友口吻完整输出推荐菜名、食材与第1~3步做法，结尾询问：${card.interactiveQuestion}")
            }
        } else if (item.capabilityId.startsWith("dialect_")) {
            buildString {
                append("【本轮最高优先级方言畅聊指令：${item.title}（${card.badge}）】\n")
                append("方言主题：${card.headline}\n")
                append("地道词汇与示范：${card.primaryText}\n")
                append("趣味考题与解析：${card.secondaryText}\n")
                append("请直接用当前角色音色输出地道鲜活的${item.title}口语（3～5句话），并在结尾自然互动：${card.interactiveQuestion}")
            }
        } else {
            buildString {
                append("【云端动态能力已激活：${item.title}（${item.category} · 触发方式：$triggerKind · 信号：$matchedSignal）】\n")
                append("核心卡片标题：${card.headline}\n")
                append("主内容：${card.primaryText}\n")
                append("提示：${card.secondaryText}")
            }
        }
        return card to protocolText
    }

    /**
     * Builds the card from fixed templates chosen by exact capability id. Some templates vary
     * their text by keywords in the trimmed user text. Unknown ids get a generic card built from
     * the item's own fields.
     */
    internal fun buildDynamicCard(
        context: Context?,
        item: AndroidCloudCapabilityItem,
        userText: String,
        triggerKind: String,
        matchedSignal: String,
        totalStars: Int,
    ): AndroidDynamicCapabilityCardPayload {
        val normalized = userText.trim()
        return when (item.capabilityId) {
            "kids_mandarin" -> AndroidDynamicCapabilityCardPayload(
                capabilityId = item.capabilityId,
                title = item.title,
                shortLabel = item.shortLabel,
                category = item.category,
                icon = item.icon,
                accentColor = item.accentColor,
                badge = "🎙️ 少儿播音练功房",
                headline = if (normalized.contains("前鼻音") || normalized.contains("后鼻音") || normalized.contains("星星")) {
                    "《星星亮晶晶》前后鼻音闯关"
                } else {
                    "《四是四，十是十》平翘舌闯关"
                },
                primaryText = if (normalized.contains("前鼻音") || normalized.contains("后鼻音") || normalized.contains("星星")) {
                    "天上七颗星（xīng），地上七块冰（bīng），树上七只鹰（yīng），墙上七根钉（dīng）。"
                } else {
                    "四（sì）是四，十（shí）是十，十四是十四，四十是四十。"
                },
                secondaryText = if (normalized.contains("前鼻音") || normalized.contains("后鼻音") || normalized.contains("星星")) {
                    "发音魔法：发后鼻音 -ing 时，舌根轻轻往后缩，鼻子嗡嗡响，像小蜜蜂唱歌一样！"
                } else {
                    "发音魔法：读『四 sì』舌尖平平抵住牙齿；读『十 shí』舌尖向上翘起像小滑梯！"
                },
                voiceGuideText = if (normalized.contains("前鼻音") || normalized.contains("后鼻音") || normalized.contains("星星")) {
                    "来一起慢速读一遍：天上七颗星，地上七块冰～注意星和冰都是后鼻音哦！"
                } else {
                    "来一起挑战平翘舌：四是四（舌头平平），十是十（舌头翘起来）～你来试着读一遍听听吧！"
                },
                interactiveQuestion = "准备好了吗？试着大声读一遍，或者告诉我你想挑战更快的绕口令吗？",
                rewardBadge = "🌺 小红花 +1",
                totalStars = totalStars,
                triggerKind = triggerKind,
                matchedSignal = matchedSignal,
                samplePrompts = item.samplePrompts,
            )
            "iot_mijia_home" -> {
                // Reads the smart-home store's shared state after initFromContext, so the headline
                // shows its binding and online-device counts at the time the card is built.
                val manager = AndroidMijiaSmartHomeStore.shared
                manager.initFromContext(context)
                val stateDesc = if (manager.bound) {
                    "已绑定「${manager.homeName}」（在线 ${manager.onlineDevices}/${manager.totalDevices} 台）"
                } else {
                    "待连接米家账号 · 支持单手机一键跳转米家授权"
                }
                AndroidDynamicCapabilityCardPayload(
                    capabilityId = item.capabilityId,
                    title = item.title,
                    shortLabel = item.shortLabel,
                    category = item.category,
                    icon = item.icon,
                    accentColor = item.accentColor,
                    badge = "智能物联 · 米家生态",
                    headline = "米家全屋智控中枢 · $stateDesc",
                    primaryText = "灯光空调调温 ｜ 智能窗帘开合 ｜ 净化器档位与晚安模式联动",
                    secondaryText = if (matchedSignal != item.title && matchedSignal.isNotBlank()) {
                        "执行状态：$matchedSignal"
                    } else {
                        "点击卡片打开【米家全屋智控面板】授权或一键控制。"
                    },
                    voiceGuideText = if (manager.bound) {
                        "米家全屋智控已连接，随时告诉我你想控制的设备！"
                    } else {
                        "点开米家智控面板授权后，就可以一句话控全屋啦！"
                    },
                    interactiveQuestion = "点击卡片即可打开米家全屋智控面板！",
                    rewardBadge = if (manager.bound) "已连接米家" else "一键授权",
                    totalStars = totalStars,
                    triggerKind = triggerKind,
                    matchedSignal = matchedSignal,
                    samplePrompts = item.samplePrompts,
                )
            }
            "kids_brain_quest" -> {
                // The checks have a fixed precedence: idiom, then poem, then pattern, then the
                // arithmetic default. For example, "成语和古诗" matches both idiom and poem and gets
                // the idiom card. The poem check matches any text containing "月".
                val isCaterpillar = normalized.contains("规律")
                val isTang = normalized.contains("诗") || normalized.contains("月")
                val isIdiom = normalized.contains("成语") || normalized.contains("接龙")
                AndroidDynamicCapabilityCardPayload(
                    capabilityId = item.capabilityId,
                    title = item.title,
                    shortLabel = item.shortLabel,
                    category = item.category,
                    icon = item.icon,
                    accentColor = item.accentColor,
                    badge = "🧩 趣味脑力闯关",
                    headline = when {
                        isIdiom -> "成语故事与接龙 · 守株待兔"
                        isTang -> "古诗伴读 · 李白《静夜思》"
                        isCaterpillar -> "数字侦探 · 找规律闯关"
                        else -> "分草莓趣味故事口算"
                    },
                    primaryText = when {
                        isIdiom -> "【守株待兔 shǒu zhū dài tù】比喻不主动努力，总想靠撞大运收获。"
                        isTang -> "床前明月光，疑是地上霜。举头望明月，低头思故乡。"
                        isCaterpillar -> "小火车车厢数字：2，4，6，8，（ ？ ），12。中间问号车厢应该填几？"
                        else -> "篮子里有 15 颗红草莓🍓，分出去 7 颗，还剩 15 - 7 = 8 颗！"
                    },
                    secondaryText = when {
                        isIdiom -> "成语接龙提示：下一个以『兔 / tù』接『图强 / 吐故纳新』！"
                        isTang -> "读古诗时在脑海里画一幅小彩画，三遍就能记住。"
                        isCaterpillar -> "观察规律：每节车厢比前一节多 2！"
                        else -> "破十法：先算 10 - 7 = 3，再算 3 + 5 = 8！"
                    },
                    voiceGuideText = "小脑袋转得很快嘛！再出一道升级版关卡考考你～",
                    interactiveQuestion = "想继续玩口算找规律、成语接龙还是古诗对诗？",
                    rewardBadge = "🌺 小红花 +1",
                    totalStars = totalStars,
                    triggerKind = triggerKind,
                    matchedSignal = matchedSignal,
                    samplePrompts = item.samplePrompts,
                )
            }
            "kids_english" -> {
                AndroidDynamicCapabilityCardPayload(
                    capabilityId = item.capabilityId,
                    title = item.title,
                    shortLabel = item.shortLabel,
                    category = item.category,
                    icon = item.icon,
                    accentColor = item.accentColor,
                    badge = "🔤 趣味双语拼读卡",
                    headline = "今日英语拼读 · Apple & Rainbow",
                    primaryText = "Apple [ˈæpl] 苹果 ｜ Rainbow [ˈreɪnboʊ] 彩虹 ｜ Tiger [ˈtaɪɡər] 小老虎",
                    secondaryText = "自然拼读小魔法：rain（雨）+ bow（弓）= rainbow（彩虹），两个熟悉单词拼在一起记住啦！",
                    voiceGuideText = "跟我大声读三遍：Apple, a-a-apple! Rainbow, r-r-rainbow!",
                    interactiveQuestion = "你现在身边看到的第一个小物品是什么？我来教你它的英文怎么说！",
                    rewardBadge = "🌺 小红花 +1",
                    totalStars = totalStars,
                    triggerKind = triggerKind,
                    matchedSignal = matchedSignal,
                    samplePrompts = item.samplePrompts,
                )
            }
            "dialect_master" -> {
                // The first matching region wins, in the listed order; text that names no listed
                // region gets the generic greeting, which is reused as the voice guide.
                val routedDialect = when {
                    normalized.contains("粤语") || normalized.contains("广东话") -> "哈啰老友！今日食咗饭未呀？得闲同我倾下偈啦！"
                    normalized.contains("四川") || normalized.contains("重庆") -> "哈喽兄弟！今天巴适得板，来跟我摆会儿龙门阵嘛！"
                    normalized.contains("东北") -> "哎呀妈呀老铁，瞅你那嘎达整得挺带劲啊，咱俩唠十块钱的！"
                    normalized.contains("上海") || normalized.contains("沪语") -> "侬好呀！今朝外头天气老好咯，阿拉一道白相呀！"
                    else -> "老乡你好呀！今天心情咋样，咱用地道家乡话聊聊呗～"
                }
                AndroidDynamicCapabilityCardPayload(
                    capabilityId = item.capabilityId,
                    title = item.title,
                    shortLabel = item.shortLabel,
                    category = item.category,
                    icon = item.icon,
                    accentColor = item.accentColor,
                    badge = "🗣️ 原音色方言畅聊",
                    headline = "${item.title} · 14地方言切换",
                    primaryText = "示范开聊：「$routedDialect」",
                    secondaryText = "支持随时说「切回普通话」或切换其他省份方言。",
                    voiceGuideText = routedDialect,
                    interactiveQuestion = "想切哪一种家乡话陪你接着聊？",
                    rewardBadge = "🎙️ 原声方言",
                    totalStars = totalStars,
                    triggerKind = triggerKind,
                    matchedSignal = matchedSignal,
                    samplePrompts = item.samplePrompts,
                )
            }
            "what_to_eat" -> {
                // Only the headline depends on the low-fat keywords; the other fields are the same
                // for both cases.
                val isLowFat = normalized.contains("减脂") || normalized.contains("低卡") || normalized.contains("轻食")
                AndroidDynamicCapabilityCardPayload(
                    capabilityId = item.capabilityId,
                    title = item.title,
                    shortLabel = item.shortLabel,
                    category = item.category,
                    icon = item.icon,
                    accentColor = item.accentColor,
                    badge = "🍽️ 解腻灵感食谱",
                    headline = if (isLowFat) "低卡高蛋白解腻套餐：柠檬手撕鸡 + 白灼秋葵" else "开胃解腻搭配：黑椒口蘑牛里脊 + 柠檬手撕鸡",
                    primaryText = "🥩 主菜：黑椒口蘑牛里脊（牛里脊250g、口蘑8朵）｜ 🥗 凉拌：泰式柠檬手撕鸡",
                    secondaryText = "👨‍🍳 3步快手做法：① 料酒煮鸡腿撕条 ② 2勺生抽+2勺陈醋+柠檬小米辣汁淋匀 ③ 大火滑炒牛肉口蘑。",
                    voiceGuideText = "今晚吃这一桌保证酸爽开胃不油腻！",
                    interactiveQuestion = "这几道开胃解腻菜你今晚想先做哪一道？",
                    rewardBadge = "🔥 零失败菜谱",
                    totalStars = totalStars,
                    triggerKind = triggerKind,
                    matchedSignal = matchedSignal,
                    samplePrompts = item.samplePrompts,
                )
            }
            else -> {
                // The rewardBadge still depends on isKidsCapability, so kids items without a
                // dedicated template keep the flower reward.
                AndroidDynamicCapabilityCardPayload(
                    capabilityId = item.capabilityId,
                    title = item.title,
                    shortLabel = item.shortLabel,
                    category = item.category,
                    icon = item.icon,
                    accentColor = item.accentColor,
                    badge = "✨ 云端动态能力",
                    headline = "${item.title} · ${item.subtitle}",
                    primaryText = item.description,
                    secondaryText = "支持语音与文字直接互动：${item.samplePrompts.firstOrNull() ?: item.title}",
                    voiceGuideText = "已为你开启${item.title}，随时跟我互动哦！",
                    interactiveQuestion = "想现在试试『${item.samplePrompts.firstOrNull() ?: item.title}』吗？",
                    rewardBadge = if (item.isKidsCapability) "🌺 小红花 +1" else "✨ 云端同步",
                    totalStars = totalStars,
                    triggerKind = triggerKind,
                    matchedSignal = matchedSignal,
                    samplePrompts = item.samplePrompts,
                )
            }
        }
    }

    /**
     * A null array gives an empty list. Blank entries are dropped, so [" ", "a"] becomes ["a"].
     */
    private fun jsonStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val value = arr.optString(i)
                if (value.isNotBlank()) add(value)
            }
        }
    }

    companion object {
        /**
         * Bundled catalog used before any storefront is loaded. It is kept as a fallback for ids
         * the server omits, and it supplies trigger rules to server rows that arrive without them.
         * situationalRules are regex source strings.
         */
        val seedCatalog: List<AndroidCloudCapabilityItem> = listOf(
            AndroidCloudCapabilityItem(
                capabilityId = "kids_mandarin",
                title = "小小播音员",
                shortLabel = "普通话",
                category = "🌱 少儿启蒙",
                icon = "mic.badge.plus",
                accentColor = "#FF7A2F",
                subtitle = "绕口令、平翘舌与少儿朗诵闯关",
                description = "教孩子标准普通话发音（平翘舌 z/c/s 与 zh/ch/sh、前后鼻音、趣味绕口令与少儿朗诵），App 与实体均可纯语音亲切互动。",
                triggerKeywords = listOf(
                    "学普通话", "练普通话", "普通话", "绕口令", "平翘舌",
                    "前鼻音", "后鼻音", "小小播音员", "朗读", "标准发音", "四是四",
                ),
                situationalRules = listOf(
                    "(平舌|翘舌|前鼻音|后鼻音|n和l|z和zh|c和ch|s和sh|发音不准|吐字不清|舌头打结|嘴瓢)",
                    "(教我读|跟我读|怎么念|怎么读准|声调怎么读|课文朗读|播音主持)",
                ),
                samplePrompts = listOf("教我读绕口令：四是四，十是十", "我总是分不清平翘舌，你能教我练普通话吗？", "来玩普通话词语接龙"),
                sortOrder = 1,
            ),
            AndroidCloudCapabilityItem(
                capabilityId = "kids_english",
                title = "快乐ABC",
                shortLabel = "学英语",
                category = "🌱 少儿启蒙",
                icon = "character.bubble.fill",
                accentColor = "#2E86DE",
                subtitle = "自然拼读、日常单词与纯正跟读",
                description = "沉浸式少儿英语启蒙，支持生活物品双语问答、自然拼读拆解与情景英文对话，实体也能随时陪孩子磨耳朵开口说。",
                triggerKeywords = listOf(
                    "学英语", "教我英语", "快乐abc", "学单词", "背单词",
                    "自然拼读", "英语儿歌", "英文怎么说", "英语怎么说", "英文单词", "开口说英语",
                ),
                situationalRules = listOf(
                    "(.{1,12})(用英语|用英文|英语|英文)(怎么说|怎么读|怎么念|怎么拼|是什么)",
                    "(what is|how to say|spell|apple|banana|tiger|elephant|rainbow).*?(什么意思|怎么读|怎么说)?",
                    "(教小孩.*英语|教宝宝.*英语|跟.*说英语|英语对话练习)",
                ),
                samplePrompts = listOf("苹果用英语怎么说？", "教我几个小动物的英语单词吧", "用自然拼读教我读 Rainbow"),
                sortOrder = 2,
            ),
            AndroidCloudCapabilityItem(
                capabilityId = "kids_brain_quest",
                title = "趣味脑力闯关",
                shortLabel = "脑力闯关",
                category = "🌱 少儿启蒙",
                icon = "brain.head.profile",
                accentColor = "#E84393",
                subtitle = "成语接龙、古诗伴读、口算与逻辑推理",
                description = "整合趣味成语接龙、小学必背古诗伴读、趣味口算与找规律脑力闯关，支持手机与实体双端语音出题判题。",
                triggerKeywords = listOf(
                    "趣味脑力闯关", "最强大脑", "脑筋急转弯", "数学闯关", "学成语",
                    "成语接龙", "学古诗", "背古诗", "口算闯关", "逻辑题", "猜谜语",
                ),
                situationalRules = listOf(
                    "(有\\s*\\d+\\s*[颗个只块支本].*(分给|吃了|拿走|送给|飞走|又买|再来).*(还剩|一共|还有)\\s*几)",
                    "(鸡兔同笼|找规律.*\\d+.*\\d+|成语接龙|飞花令|出个脑筋急转弯|考考我的脑筋)",
                ),
                samplePrompts = listOf("我有15颗草莓分给你7颗还剩几颗？", "我们来玩儿童成语接龙吧", "教我背李白的《静夜思》"),
                sortOrder = 3,
            ),
            AndroidCloudCapabilityItem(
                capabilityId = "iot_mijia_home",
                title = "米家全屋智控",
                shortLabel = "米家智控",
                category = "🏠 智能物联",
                icon = "homekit",
                accentColor = "#00B4AA",
                subtitle = "设备清单 · 场景联动 · 语音智控",
                description = "打通小米米家智能家居生态，点开即可查看账号下全部米家设备、实时在线状态、一键场景联动与语音智控口令，手机与实体双端实时同享。",
                triggerKeywords = listOf(
                    "米家", "智能家居", "智能物联", "全屋智控", "开灯", "关灯",
                    "吸顶灯", "台灯", "开空调", "关空调", "空调调到", "拉开窗帘",
                    "关窗帘", "扫地机器人", "空气净化器", "晚安模式", "回家模式", "离家模式",
                    "观影模式", "室内温度",
                ),
                situationalRules = listOf(
                    "(帮我|把)?(客厅|主卧|卧室|书房|工作室|家里)?.*(灯|空调|窗帘|扫地机|净化器|风扇|加湿器|除湿机|插座|开关).*(打开|关掉|关闭|开启|启动|调到|拉开|合上)",
                    "(开启|执行|触发).*(晚安|睡眠|回家|离家|观影|影院)模式",
                ),
                samplePrompts = listOf(
                    "帮我打开工作室空气净化器",
                    "帮我把工作室空气净化器关掉",
                    "把主卧空调打开，温度调到 25 度",
                    "开启晚安睡眠模式",
                ),
                sortOrder = 12,
                topChartRank = 3,
                topChartSubtitle = "米家设备清单与语音智控",
            ),
            AndroidCloudCapabilityItem(
                capabilityId = "what_to_eat",
                title = "今天吃什么",
                shortLabel = "吃什么",
                category = "✨ 精选生活",
                icon = "fork.knife",
                accentColor = "#FF6B35",
                subtitle = "解腻灵感菜单 · 清冰箱食材快手搭配",
                description = "按口味、现有冰箱食材与热量偏好给你搭一套荤素凉拌零失败菜单，并附三步极简做法。",
                triggerKeywords = listOf("今天吃什么", "吃什么好", "晚上吃什么", "中午吃什么", "吃腻了", "解腻菜单", "减脂餐推荐", "清冰箱"),
                situationalRules = listOf("(不知道.*吃什么|帮我想.*吃什么|换换口味.*菜|今天想吃点|冰箱.*做什么)"),
                samplePrompts = listOf("天天吃炒肉有点腻，今晚推荐一套开胃解腻菜单", "给我配一份高蛋白低卡减脂晚餐"),
                sortOrder = 20,
            ),
            AndroidCloudCapabilityItem(
                capabilityId = "dialect_master",
                title = "方言大师",
                shortLabel = "方言",
                category = "🗣️ 乡音方言",
                icon = "waveform.circle.fill",
                accentColor = "#D97706",
                subtitle = "粤语 · 川渝 · 东北 · 沪语 · 京腔等14地方言原声切换",
                description = "集齐粤语、四川话、东北话、上海话、京片子等 14 种地道乡音，随时切换陪你畅聊与俚语接招（随口说“切回普通话”即可恢复）。",
                defaultEnabled = false,
                triggerKeywords = listOf(
                    "方言大师", "切换方言", "讲方言", "讲粤语", "说粤语", "四川话",
                    "东北话", "上海话", "北京话", "天津话", "陕西话", "河南话",
                    "潮汕话", "湖南话", "闽南话", "台湾话", "山东话", "湖北话",
                ),
                situationalRules = listOf(
                    "(用|讲|说)(粤语|广东话|四川话|重庆话|东北话|上海话|北京话|天津话|陕西话|河南话|方言)",
                ),
                samplePrompts = listOf("用粤语同我打个招呼问声好啦", "用四川话跟我摆会儿龙门阵", "用东北话夸夸今天天气真好"),
                sortOrder = 30,
            ),
        )

        /**
         * Set of dialect capability ids. It holds one id in the shown code.
         */
        val regionalDialectIds: Set<String> = setOf(
            "dialect_master",
        )

        /**
         * Name of the one SharedPreferences file that holds caches, stars, history and sessions
         * for all accounts, told apart by per-account keys.
         */
        private const val PREFS_NAME = "oki.cloudCapability.v1"

        /**
         * 15 minutes in milliseconds (900,000). Sessions older than this are treated as absent.
         */
        private const val SESSION_TTL_MILLIS = 15 * 60 * 1000L

        /**
         * Cache key for the raw storefront payload of one resolved account.
         */
        private fun storefrontCacheKey(effAccount: String): String =
            "oki.cloudCapability.storefrontCache.$effAccount.v1"

        private fun kidsSummaryCacheKey(effAccount: String): String =
            "oki.cloudCapability.kidsGrowthSummary.$effAccount.v1"

        /**
         * Process-wide instance, created lazily on first access. The constructor is private, so
         * all state lives here.
         */
        val shared: AndroidCloudCapabilityStore by lazy { AndroidCloudCapabilityStore() }

        /** 云端 storefront JSON 内知识/文案字段：去掉对外品牌内称。 */
        fun sanitizeUserFacingStorefrontText(raw: String): String =
            raw
                .replace("虚拟OKI与实体OKI双端通用", "手机与实体小奥双端通用")
                .replace("虚拟 OKI 与实体 OKI 双端通用", "手机与实体小奥双端通用")
                .replace("虚拟/实体OKI同享", "手机/实体同享")
                .replace("实体 OKI 手办", "实体小奥")
                .replace("实体 OKI", "实体小奥")
                .replace("实体OKI", "实体小奥")
                .replace("虚拟 OKI", "虚拟小奥")
                .replace("虚拟OKI", "虚拟小奥")
                .replace("和 OKI 一起", "一起")
                .replace("与 OKI 一起", "一起")
                .replace("对 OKI 说", "对小奥说")
                .replace("对OKI说", "对小奥说")
                .replace("跟 OKI 一起", "一起")
                .replace("由 OKI ", "由小奥")
                .replace("向 OKI ", "向小奥")
                .replace("让 OKI ", "让小奥")
                .replace("找 OKI ", "找小奥")
                .replace("与 OKI ", "双人")
                .replace("与OKI", "双人")
                .replace("你和 OKI ", "双方")
                .replace("OKI · ", "")
                .replace("OKI·", "")
                .replace("OKI ", "")
                .replace(" OKI", "")
                .replace("OKI", "小奥")
                .replace("OKi ", "")
                .replace(" OKi", "")
                .replace("OKi", "小奥")

        /**
         * Only user-facing text fields are cleaned: title, short label, subtitle, description,
         * sample prompts and the two optional subtitles. Ids, category, icon, color and trigger
         * rules are left unchanged.
         */
        fun sanitizeCapabilityItem(item: AndroidCloudCapabilityItem): AndroidCloudCapabilityItem =
            item.copy(
                title = sanitizeUserFacingStorefrontText(item.title),
                shortLabel = sanitizeUserFacingStorefrontText(item.shortLabel),
                subtitle = sanitizeUserFacingStorefrontText(item.subtitle),
                description = sanitizeUserFacingStorefrontText(item.description),
                samplePrompts = item.samplePrompts.map(::sanitizeUserFacingStorefrontText),
                heroSubtitle = item.heroSubtitle?.let(::sanitizeUserFacingStorefrontText),
                topChartSubtitle = item.topChartSubtitle?.let(::sanitizeUserFacingStorefrontText),
            )

        /**
         * Per-account star key. The fixed _account_ segment sets these keys apart from the legacy
         * per-profile keys that the migration removes.
         */
        private fun starsKey(effAccount: String): String = "oki.cloudCapability.stars.$effAccount._account_.v1"

        private fun historyKey(effAccount: String): String = "oki.cloudCapability.history.$effAccount._account_.v1"

        private fun activeSessionKey(effAccount: String): String = "oki.cloudCapability.activeSession.$effAccount._account_.v1"
    }

    /** Load disk cache for [context], idempotent for same resolved account. */
    fun initFromContext(context: Context?, accountId: String? = null) {
        // Without a context nothing is loaded and the current state stays.
        val ctx = context ?: return
        val eff = AndroidWebLocalCollectionStore.resolvedAccountId(ctx, accountId)
        // Loading runs once per resolved account. Calling again for the same account returns at
        // once, which is why composables can call this on every recomposition.
        if (initializedAccountId == eff) return
        initializedAccountId = eff
        // The previous account's summary is cleared before loading, so it cannot carry over to the
        // new account.
        serverKidsGrowthSummary = null
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // 先读店缓存，若没有则用 seed。
        val cached = prefs.getString(storefrontCacheKey(eff), null)
        // A cached payload is replayed without writing it back. If it fails to parse, the current
        // catalog stays as it is rather than being reset to the seed.
        if (cached != null) {
            runCatching { JSONObject(cached) }.getOrNull()?.let { payload ->
                applyStorefrontPayload(ctx, payload, persist = false, eff)
            }
        } else {
            capabilities = seedCatalog
            categories = defaultCategories(seedCatalog)
        }
        // The kids summary cache is read on its own, after any payload replay, so the cached
        // summary is the one that ends up loaded.
        prefs.getString(kidsSummaryCacheKey(eff), null)?.let { raw ->
            runCatching { JSONObject(raw) }.getOrNull()?.let { summary ->
                serverKidsGrowthSummary = parseKidsGrowthSummary(summary)
            }
        }
    }

    /**
     * Volatile so the account check is seen across threads. It is set before loading, so a second
     * call for the same account during loading returns early.
     */
    @Volatile
    private var initializedAccountId: String? = null

    /**
     * Linear search for the first item with that id in the current merged catalog; null when
     * absent.
     */
    fun capability(capabilityId: String): AndroidCloudCapabilityItem? =
        capabilities.firstOrNull { it.capabilityId == capabilityId }

    /**
     * Maps the current catalog to feature entries in catalog order.
     */
    fun featureCatalog(): List<AndroidLittleWorldFeature> = capabilities.map { it.toLittleWorldFeature() }
}

/**
 * Accepts the color formats android.graphics.Color.parseColor understands, after trimming. Any
 * thrown error, such as for "abc" or an empty string, returns the fallback.
 */
fun parseAccentHexColor(hex: String, fallback: Color = Color(0xFFFF8A00)): Color {
    return try {
        val parsed = AndroidColor.parseColor(hex.trim())
        Color(parsed)
    } catch (_: Throwable) {
        fallback
    }
}

/**
 * 宝贝成长卡片：展示累计小红花、互动习得次数、点亮科目与最近收获。
 */
@Composable
fun AndroidLittleWorldKidsGrowthSummaryCard(profileId: String, isDark: Boolean, accountId: String? = null) {
    val context = LocalContext.current
    // initFromContext is idempotent per account, so calling it on every composition only loads
    // once.
    val store = AndroidCloudCapabilityStore.shared.apply { initFromContext(context, accountId); }
    // Read the revision so store updates reach this composition.
    store.revision
    // The summary is recomputed on every recomposition and reads SharedPreferences and local
    // records each time.
    val summary = store.resolvedKidsGrowthSummary(context, profileId, accountId)
    val highlight = summary.recentHighlights.firstOrNull()

    // The gradient and ink colors switch between fixed dark and light palettes.
    val gradientColors = if (isDark)
        listOf(Color(0xFF30261F), Color(0xFF261F1A))
    else
        listOf(Color(0xFFFFF5E6), Color(0xFFFCE8D0))
    val subtleBg = if (isDark) Color.Black.copy(alpha = 0.28f) else Color.White.copy(alpha = 0.86f)
    val inkStrong = if (isDark) Color(0xFFFAF2E6) else Color(0xFF3D210D)
    val inkMuted = if (isDark) Color.White.copy(alpha = 0.65f) else Color(0xFF7A593D)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.linearGradient(gradientColors),
                shape = RoundedCornerShape(16.dp),
            )
            .padding(12.dp)
            .semantics { contentDescription = "okiLittleWorldKidsGrowthSummaryCard" },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(Color(0xFFFF9500).copy(alpha = 0.16f), shape = CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("🌺", fontSize = 16.sp)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("宝贝成长小报", color = inkStrong, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Surface(color = Color(0xFFFF9500).copy(alpha = 0.14f), shape = CircleShape) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text("🌺", fontSize = 9.5.sp)
                        }
                    }
                }
                Text(
                    "语音或文字触发少儿启蒙，自动累计小红花与学习足迹",
                    color = inkMuted,
                    fontSize = 11.sp,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The three pills share the row width equally through weight(1f).
            KidsMetricPill("🌺 累计小红花", "${summary.totalFlowers} 朵", subtleBg, inkMuted, Modifier.weight(1f))
            KidsMetricPill("✨ 互动习得", "${summary.totalCompletedCount} 次", subtleBg, inkMuted, Modifier.weight(1f))
            // Shows at least 1 subject once any completion exists, even if no distinct skill ids
            // were counted.
            KidsMetricPill("🎓 点亮科目", "${maxOf(summary.activeSkillsCount, if (summary.totalCompletedCount > 0) 1 else 0)} 项", subtleBg, inkMuted, Modifier.weight(1f))
        }
        // Only the first merged highlight is shown, in one ellipsized line.
        highlight?.let { item ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = subtleBg,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = Color(0xFFFF9500),
                    )
                    Text(
                        "最近收获：${item.title} · ${item.headline}",
                        color = inkStrong,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Small two-line tile: a muted label over a bold value in a fixed orange, each limited to one
 * line.
 */
@Composable
private fun KidsMetricPill(
    label: String,
    value: String,
    bgColor: Color,
    mutedInk: Color,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .background(bgColor, RoundedCornerShape(11.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, color = mutedInk, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(value, color = Color(0xFFD96410), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

@Composable
fun AndroidCloudCapabilityDetailDialog(
    item: AndroidCloudCapabilityItem,
    okiName: String,
    profileId: String,
    onDismiss: () -> Unit,
    onGoToChat: (String) -> Unit,
) {
    val context = LocalContext.current
    // The launch item is looked up again only when the capability id or title changes.
    val launchItem = remember(item.capabilityId, item.title) {
        AndroidWebSubPackageLaunchItem.resolved(
            itemIdOrPackageId = item.capabilityId,
            displayTitle = item.title,
            cache = AndroidWebAssetCache.getInstance(context),
        )
    }
    // The handler is re-registered only when the capabilityId changes. It keeps the onDismiss and
    // onGoToChat from that composition until then. The request goes on whole, capability and
    // auto-send included, to the handler it replaced (the hall's), and that one is put back.
    DisposableEffect(item.capabilityId) {
        val previous = AndroidWorldEventBus.openChatIntentHandler
        AndroidWorldEventBus.openChatIntentHandler = { request ->
            onDismiss()
            previous?.invoke(request) ?: onGoToChat(request.initialText)
        }
        AndroidLifeSkillDetailSheetDisposable(previous)
    }
    // The dialog shows the capability's web sub-package sheet; closing it calls onDismiss.
    AndroidWebAssetSlaveSheetDialog(
        item = launchItem,
        requestedId = "",
        profileId = profileId,
        onDismiss = onDismiss,
    )
}

/** One row of the storefront's capability tab: a life skill, a creation capability or a cloud one. */
private data class AndroidCapabilityStoreRow(
    val capabilityId: String,
    val title: String,
    val subtitle: String,
    val cloudItem: AndroidCloudCapabilityItem?,
    val enabled: Boolean,
    val assetImageName: String? = null,
)

/**
 * 小世界能力馆：能力馆（分类筛选、开关、少儿成长卡、云端能力详情）、游戏屋与小剧场三个页签。
 */
@Composable
fun AndroidCapabilityStoreScreen(
    accountId: String?,
    profileId: String,
    okiName: String,
    onBack: () -> Unit,
    onGoToChat: (String) -> Unit,
    onOpenPackage: (AndroidWebSubPackageLaunchItem) -> Unit,
    onStartTheater: (AndroidTheaterScenario) -> Unit = {},
    initialTab: AndroidLittleWorldTab = AndroidLittleWorldTab.CAPABILITY,
) {
    val context = LocalContext.current
    val isDark = LocalAndroidAccountIsDark.current
    // Loads the account's cached catalog before the first frame. The refresh below then fetches
    // the live one.
    val store = AndroidCloudCapabilityStore.shared.apply { initFromContext(context, accountId) }
    var tab by remember { mutableStateOf(initialTab) }
    // The fetch starts again whenever the account or profile changes. Results arrive through store
    // state and revision, not through this effect.
    LaunchedEffect(accountId, profileId) { store.refreshStorefront(context, profileId) }
    // The system back gesture and the on-screen back text both call onBack.
    BackHandler(onBack = onBack)

    val page = if (isDark) Color(0xFF0E0C0A) else Color(0xFFFAF5EE)
    val ink = if (isDark) Color(0xFFF5EFE8) else Color(0xFF2B1D12)
    val inkMuted = if (isDark) Color.White.copy(alpha = 0.6f) else Color(0xFF7A6A5C)
    val card = if (isDark) Color(0xFF1C1916) else Color.White
    val accent = Color(0xFFFF9500)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(page)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "‹ 返回",
                modifier = Modifier.clickable(onClick = onBack).padding(4.dp),
                color = accent,
                fontSize = 15.sp,
            )
            Text("小世界", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per tab; tapping a chip only changes the local tab state.
            AndroidLittleWorldTab.entries.forEach { entry ->
                StoreChip(entry.title, selected = tab == entry, accent = accent, ink = ink) { tab = entry }
            }
        }
        when (tab) {
            AndroidLittleWorldTab.CAPABILITY -> CapabilityStoreTab(
                accountId = accountId,
                profileId = profileId,
                okiName = okiName,
                isDark = isDark,
                ink = ink,
                inkMuted = inkMuted,
                card = card,
                accent = accent,
                onGoToChat = onGoToChat,
            )
            AndroidLittleWorldTab.GAMES -> GameStoreTab(ink, inkMuted, card, accent, onOpenPackage)
            AndroidLittleWorldTab.THEATER -> TheaterStoreTab(okiName, ink, inkMuted, card, onStartTheater)
        }
    }
}

/**
 * Pill-shaped filter chip: filled with the accent and white text when selected, otherwise
 * transparent with a faint outline.
 */
@Composable
private fun StoreChip(label: String, selected: Boolean, accent: Color, ink: Color, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = CircleShape,
        color = if (selected) accent else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) accent else ink.copy(alpha = 0.2f)),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            color = if (selected) Color.White else ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

@Composable
private fun CapabilityStoreTab(
    accountId: String?,
    profileId: String,
    okiName: String,
    isDark: Boolean,
    ink: Color,
    inkMuted: Color,
    card: Color,
    accent: Color,
    onGoToChat: (String) -> Unit,
) {
    val context = LocalContext.current
    val store = AndroidCloudCapabilityStore.shared
    var category by remember { mutableStateOf(AndroidCapabilityStoreCategory.ALL) }
    var detailItem by remember { mutableStateOf<AndroidCloudCapabilityItem?>(null) }
    var mijiaPanelOpen by remember { mutableStateOf(false) }
    val revision = store.revision
    // Rows are rebuilt only when the account, profile, revision or capability list changes. The
    // enabled flags are read from the capability store at that moment.
    val rows = remember(accountId, profileId, revision, store.capabilities) {
        val coreEnabled = AndroidLittleWorldCapabilityStore.enabledCapabilities(context, profileId, accountId)
        val skillsEnabled = AndroidLittleWorldCapabilityStore.enabledLifeSkills(context, profileId, accountId)
        val cloudEnabled = AndroidLittleWorldCapabilityStore.enabledCloudCapabilityIds(context, profileId, accountId)
        // Row order is fixed: life skills, then creation capabilities without web search, then
        // cloud items, with any cloud item already covered by a life-skill or core id left out so
        // it does not appear twice.
        buildList {
            AndroidLittleWorldCapabilityStore.lifeSkillFeatures.forEach { feature ->
                add(AndroidCapabilityStoreRow(feature.id, feature.title, feature.subtitle, null, feature.id in skillsEnabled, feature.assetImageName))
            }
            AndroidCreationCapability.entries.filter { it != AndroidCreationCapability.WEB_SEARCH }.forEach { capability ->
                add(
                    AndroidCapabilityStoreRow(
                        capability.wireValue,
                        capability.label,
                        capability.activationPrompt,
                        null,
                        capability.wireValue in coreEnabled,
                    ),
                )
            }
            store.capabilities
                .filter {
                    it.capabilityId !in AndroidLittleWorldCapabilityStore.lifeSkillCapabilityIds &&
                        it.capabilityId !in AndroidLittleWorldCapabilityStore.coreCapabilityIds
                }
                .sortedWith(StorefrontSortOrderComparator())
                .forEach { item ->
                    add(AndroidCapabilityStoreRow(item.capabilityId, item.title, item.subtitle, item, item.capabilityId in cloudEnabled, item.toLittleWorldFeature().assetImageName))
                }
        }
    }
    // The chosen category filters on id and enabled state, so an enabled-only category can drop a
    // row after its switch is turned off.
    val visibleRows = rows.filter { category.matches(it.capabilityId, it.enabled) }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The unlock notice stays until tapped; tapping clears it in the capability store.
        AndroidLittleWorldCapabilityStore.unlockNotice?.let { notice ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { AndroidLittleWorldCapabilityStore.unlockNotice = null },
                shape = RoundedCornerShape(12.dp),
                color = accent.copy(alpha = 0.16f),
            ) {
                Text(notice.message, modifier = Modifier.padding(12.dp), color = ink, fontSize = 13.sp)
            }
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AndroidCapabilityStoreCategory.entries.forEach { entry ->
                StoreChip(entry.title, selected = category == entry, accent = accent, ink = ink) { category = entry }
            }
        }
        // The growth card appears only under the all and kids categories.
        if (category == AndroidCapabilityStoreCategory.ALL || category == AndroidCapabilityStoreCategory.KIDS_EDU) {
            AndroidLittleWorldKidsGrowthSummaryCard(profileId = profileId, isDark = isDark, accountId = accountId)
        }
        visibleRows.forEach { row ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = row.cloudItem != null) {
                        // The smart-home row opens its own panel instead of the detail dialog;
                        // every other cloud row opens the detail dialog.
                        if (row.capabilityId == "iot_mijia_home") mijiaPanelOpen = true else detailItem = row.cloudItem
                    },
                shape = RoundedCornerShape(14.dp),
                color = card,
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    row.assetImageName?.let { AndroidLittleWorldAssetImage(it, Modifier.size(44.dp)) }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(row.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(row.subtitle, color = inkMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        if (row.cloudItem?.voiceSupported == true && row.cloudItem.entitySupported) {
                            Surface(color = Color(0xFFFF9500).copy(alpha = 0.12f), shape = CircleShape) {
                                ComposableSingletonsAndroidCloudCapabilityStoreKt.cloudCapabilityTitle()
                            }
                        }
                    }
                    // A toggle writes the enabled flag through the capability store and then
                    // broadcasts it on the event bus.
                    Switch(
                        checked = row.enabled,
                        onCheckedChange = { enabled ->
                            AndroidLittleWorldCapabilityStore.setCapabilityEnabled(context, row.capabilityId, profileId, enabled, accountId)
                            AndroidWorldEventBus.emitCapabilityToggle(row.capabilityId, enabled)
                        },
                        modifier = Modifier.semantics { contentDescription = row.title },
                    )
                }
            }
        }
    }
    // Shown as an overlay while detailItem is set; dismissing clears it.
    detailItem?.let { item ->
        AndroidCloudCapabilityDetailDialog(
            item = item,
            okiName = okiName,
            profileId = profileId,
            onDismiss = { detailItem = null },
            onGoToChat = onGoToChat,
        )
    }
    if (mijiaPanelOpen) {
        AndroidMijiaSmartHomePanel(onDismiss = { mijiaPanelOpen = false })
    }
}

@Composable
private fun GameStoreTab(
    ink: Color,
    inkMuted: Color,
    card: Color,
    accent: Color,
    onOpenPackage: (AndroidWebSubPackageLaunchItem) -> Unit,
) {
    val context = LocalContext.current
    // The local catalog is shown at once; the backend refresh swaps it in through the callback
    // when it arrives.
    var catalog by remember { mutableStateOf(AndroidGameCatalogStore.loadCatalog(context)) }
    LaunchedEffect(Unit) {
        AndroidGameCatalogStore.refreshCatalogFromBackend(context) { catalog = it }
    }
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Hidden games are not listed. Games still in development are listed but their start
        // button is disabled and greyed.
        catalog.games.filter { it.status != AndroidGameCatalogEntry.Status.HIDDEN }.forEach { game ->
            val playable = game.status != AndroidGameCatalogEntry.Status.DEVELOPING
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = card) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(game.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            if (AndroidGameCatalogStore.shouldShowNewBadge(context, game.gameId)) {
                                Text("NEW", color = accent, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                            }
                        }
                        Text(game.usageInstruction, color = inkMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(game.quota, color = inkMuted, fontSize = 11.sp)
                    }
                    Surface(
                        modifier = Modifier.clickable(enabled = playable) {
                            // The new-game day is recorded before the package opens, which feeds
                            // shouldShowNewBadge.
                            AndroidGameCatalogStore.recordNewGameLoginDay(context, game.gameId)
                            onOpenPackage(
                                AndroidWebSubPackageLaunchItem.resolved(
                                    itemIdOrPackageId = game.id,
                                    displayTitle = game.title,
                                    cache = AndroidWebAssetCache.getInstance(context),
                                ),
                            )
                        },
                        shape = CircleShape,
                        color = if (playable) accent else inkMuted.copy(alpha = 0.3f),
                    ) {
                        Text(
                            if (playable) "开始游戏" else "开发中",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun TheaterStoreTab(
    okiName: String,
    ink: Color,
    inkMuted: Color,
    card: Color,
    onStartTheater: (AndroidTheaterScenario) -> Unit,
) {
    // Scenarios from all curated categories, deduplicated by id so a scenario in two categories
    // appears once. The list is rebuilt only when okiName changes.
    val scenarios = remember(okiName) {
        AndroidTheaterScenariosCatalog.curatedCategoryIds
            .flatMap { AndroidTheaterScenariosCatalog.scenariosForFeature(it, okiName) }
            .distinctBy { it.id }
    }
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        scenarios.forEach { scenario ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onStartTheater(scenario) },
                shape = RoundedCornerShape(14.dp),
                color = card,
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("《${scenario.name}》 · ${scenario.tag}", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(scenario.synopsis, color = inkMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
