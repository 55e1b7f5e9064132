/*
 * Keeps the Android game catalog available by fetching it as JSON from a remote endpoint, caching
 * the last successful result in a private SharedPreferences file, and falling back to four
 * built-in entries. refreshCatalogFromBackend runs fetchCatalogSync on a single background thread.
 * On success, fetchCatalogSync parses and filters the entries, stores them through saveCatalog and
 * records a login day for each NEW entry. On any failure the caller gets loadCatalog instead,
 * which reads the stored JSON or returns the built-in list. The same preferences file holds one
 * day-set per gameId, and the NEW badge count is read from those sets.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Android 游戏目录缓存库：
 * - 远端失败时使用上一次成功响应；首次完全无网络则用 4 条内置游戏兜底。
 * - NEW 徽章：每个 gameId 每天开启游戏/登录计一次。
 */
internal object AndroidGameCatalogStore {
    /**
     * Both the cached catalog and every per-game login-day set live in this one file; resetNewSeen
     * relies on the day keys sharing it with the catalog key.
     */
    private const val PREFS_NAME = "okichat.game.catalog.prefs.v1"
    private const val PERSISTED_CATALOG_KEY = "oki.game.catalog.lastKnownGood.v1"
    /**
     * The full key for a game is this prefix plus its gameId, so the prefix must stay distinct
     * from PERSISTED_CATALOG_KEY or resetNewSeen would also remove the cached catalog.
     */
    private const val NEW_GAME_LOGIN_DAYS_PREFIX = "okiCatalogNewLoginDays.v1."
    const val NEW_GAME_BADGE_LOGIN_DAY_LIMIT = 3

    /**
     * 默认的游戏目录地址。设备 token 通过请求头 `x-oki-device-token` 发送。
     */
    const val DEFAULT_CATALOG_URL: String = "https://api.game-catalog.example/v1/games/catalog"

    /**
     * 非空且去空白后不为空时，替代默认目录地址。
     */
    @Volatile
    var catalogUrlOverride: String? = null

    /**
     * Read on every request through client, so setting it affects the next fetch without
     * rebuilding anything.
     */
    @Volatile
    var httpClientOverride: OkHttpClient? = null

    /**
     * A single worker thread means overlapping refresh requests run one after another, never in
     * parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * If creating the handler throws, this stays null and refreshCatalogFromBackend then invokes
     * the callback directly on the worker thread.
     */
    private val mainHandler: Handler? by lazy { runCatching { Handler(Looper.getMainLooper()) }.getOrNull() }

    private val defaultHttpClient: OkHttpClient by lazy {
        // Starts from the shared API builder and overrides only the three timeouts.
        AndroidHttpClientFactory.newApiClientBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    private val client: OkHttpClient
        get() = httpClientOverride ?: defaultHttpClient

    /**
     * Returns null for a null context or when reading the token throws, and the request then goes
     * out without the token header.
     */
    private fun deviceTokenFor(context: Context?): String? {
        if (context == null) return null
        return runCatching {
            val persistence = AndroidDeviceAuthPersistence(context)
            // The cached token is looked up against the current time in seconds, as a Double; if
            // there is none, the renewal token is used.
            persistence.cachedToken(System.currentTimeMillis() / 1000.0) ?: persistence.renewalToken()
        }.getOrNull()
    }

    /**
     * Android 内置游戏条目，状态 `playable`、入口类型 `bundled`，与远端条目使用相同的数据结构。
     * 远端不可用时回退到这里，确保离线依然能进入内置游戏。
     */
    val bundledDefaultGames: List<AndroidGameCatalogEntry> = listOf(
        AndroidGameCatalogEntry(
            id = "game_draw_guess",
            gameId = "you-draw-i-guess",
            title = "你画我猜",
            imageName = "OkiLittleWorldGameDrawGuess",
            usageInstruction = "一方画线索，另一方猜答案；猜完一轮后交换角色。",
            entryType = AndroidGameCatalogEntry.EntryType.BUNDLED,
            status = AndroidGameCatalogEntry.Status.PLAYABLE,
            quota = "上线后免费",
            manifestUrl = null
        ),
        AndroidGameCatalogEntry(
            id = "game_expression_guess",
            gameId = "emoji-guess",
            title = "表情猜猜",
            imageName = "OkiLittleWorldGameExpressionGuess",
            usageInstruction = "看表情符号猜成语；你和 OKI 先各自锁定答案，再一起揭晓。",
            entryType = AndroidGameCatalogEntry.EntryType.BUNDLED,
            status = AndroidGameCatalogEntry.Status.PLAYABLE,
            quota = "上线后免费",
            manifestUrl = null
        ),
        AndroidGameCatalogEntry(
            id = "game_gomoku",
            gameId = "gomoku",
            title = "五子棋",
            imageName = "OkiLittleWorldGameGomoku",
            usageInstruction = "你和 OKI 轮流落子，先把五颗棋连成一线的一方获胜。",
            entryType = AndroidGameCatalogEntry.EntryType.BUNDLED,
            status = AndroidGameCatalogEntry.Status.PLAYABLE,
            quota = "上线后免费",
            manifestUrl = null
        ),
        AndroidGameCatalogEntry(
            id = "game_memory_match",
            gameId = "memory-match",
            title = "记忆翻牌",
            imageName = "OkiLittleWorldGameMemoryMatch",
            usageInstruction = "轮流翻开两张牌，配对成功就保留，最后配对多的一方获胜。",
            entryType = AndroidGameCatalogEntry.EntryType.BUNDLED,
            status = AndroidGameCatalogEntry.Status.PLAYABLE,
            quota = "上线后免费",
            manifestUrl = null
        )
    )

    /** 同步（用在 worker 线程）拉取远端目录。失败返回 null。 */
    fun fetchCatalogSync(context: Context?): AndroidGameCatalog? {
        // A blank or whitespace-only override counts as unset.
        val url = catalogUrlOverride?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_CATALOG_URL
        val request = Request.Builder().url(url).get()
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .apply {
                deviceTokenFor(context)?.let { header("x-oki-device-token", it) }
            }
            .build()
        // The return null statements inside use and runCatching are non-local returns from
        // fetchCatalogSync, and use still closes the response. Any exception, whether from the
        // network, JSON parsing or saving, becomes null through getOrNull.
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val text = response.body.string()
                if (text.isBlank()) return null
                var root = JSONObject(text)
                // version 为 1.2.0 且带 payload 时，目录字段位于 payload 中；否则直接在根对象上。
                if (root.optString("version") == "1.2.0" && root.has("payload")) {
                    root = root.optJSONObject("payload") ?: return null
                }
                // A missing schemaVersion defaults to 1; updatedAtMs becomes null when it is
                // absent or explicitly JSON null.
                val schema = root.optInt("schemaVersion", 1)
                val updatedAt: Long? = if (root.has("updatedAtMs") && !root.isNull("updatedAtMs")) {
                    root.optLong("updatedAtMs")
                } else null
                // Without a games array the whole response is rejected.
                val gamesArr = root.optJSONArray("games") ?: return null
                val games = mutableListOf<AndroidGameCatalogEntry>()
                for (i in 0 until gamesArr.length()) {
                    // Non-object items are skipped rather than failing the whole list.
                    val item = gamesArr.optJSONObject(i) ?: continue
                    val gameId = item.optString("gameId").trim()
                    // A blank id is derived from gameId by replacing hyphens, so "memory-match"
                    // gives "game_memory_match". Items with a blank gameId are dropped on the next
                    // line anyway.
                    val itemId = item.optString("id").ifBlank { "game_${gameId.replace('-', '_')}" }.trim()
                    if (gameId.isBlank()) continue
                    // Entries are skipped when either their gameId or their id appears in the
                    // retired set.
                    if (gameId in AndroidWebAssetCache.retiredItemIds || itemId in AndroidWebAssetCache.retiredItemIds) continue
                    val title = item.optString("title").ifBlank { gameId }
                    val imageName = item.optString("imageName")
                    val usage = item.optString("usageInstruction")
                    val entryType = AndroidGameCatalogEntry.EntryType.fromRaw(item.optString("entryType"))
                    val status = AndroidGameCatalogEntry.Status.fromRaw(item.optString("status"))
                    val quota = item.optString("quota").ifBlank { "上线后免费" }
                    // Both a blank value and the literal text "null" map to no manifest.
                    val manifest = item.optString("manifestUrl").let { if (it.isBlank() || it == "null") null else it }
                    games += AndroidGameCatalogEntry(
                        id = itemId,
                        gameId = gameId,
                        title = title,
                        imageName = imageName,
                        usageInstruction = usage,
                        entryType = entryType,
                        status = status,
                        quota = quota,
                        manifestUrl = manifest
                    )
                }
                // A response whose entries were all skipped counts as a failure, so the caller
                // falls back to the cached catalog instead of overwriting it.
                if (games.isEmpty()) return null
                val catalog = AndroidGameCatalog(schema, updatedAt, games)
                // 远端拉取成功后保存目录，并为 NEW 状态的游戏记录当天的登录日。
                saveCatalog(context, catalog)
                // This runs only after a successful parse and save. Because recordNewGameLoginDay
                // ignores repeat days, fetching several times on the same day counts as one day.
                for (entry in games) {
                    if (entry.status == AndroidGameCatalogEntry.Status.NEW) {
                        recordNewGameLoginDay(context, entry.gameId)
                    }
                }
                catalog
            }
        }.getOrNull()
    }

    /** 异步刷新（Activity 触发）；onComplete 在主线程回传。 */
    fun refreshCatalogFromBackend(
        context: Context?,
        onComplete: ((AndroidGameCatalog) -> Unit)? = null
    ) {
        executor.execute {
            val parsed = fetchCatalogSync(context)
            // Because loadCatalog itself falls back to the built-in list, the callback always
            // receives a catalog.
            val final = parsed ?: loadCatalog(context)
            if (onComplete != null) {
                val handler = mainHandler
                if (handler != null) handler.post { onComplete(final) } else onComplete(final)
            }
        }
    }

    /**
     * 记录某个游戏的登录日：
     * - 同一本地日重复调用视为同一登录日，不重复累计；已记录天数超过上限后不再累计。
     * - 跨天按 `yyyy-MM-dd` 累加；达上限后徽章隐藏，直到 resetNewSeen。
     */
    fun recordNewGameLoginDay(context: Context?, gameID: String, date: Date = Date()): Boolean {
        if (context == null || gameID.isBlank()) return false
        // No time zone is set, so the day boundary follows the device's default zone. A fresh
        // formatter is made on each call.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val dayKey = formatter.format(date)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = NEW_GAME_LOGIN_DAYS_PREFIX + gameID
        // The stored set is copied before it is changed, because sets returned by
        // SharedPreferences must not be modified in place.
        val days = prefs.getStringSet(key, emptySet())?.toMutableSet() ?: mutableSetOf()
        if (days.contains(dayKey)) return false
        // Sizes 0 through 3 still accept a new day, so a set can grow to 4 entries; once it holds
        // 4, further days are rejected.
        if (days.size > NEW_GAME_BADGE_LOGIN_DAY_LIMIT) return false
        days.add(dayKey)
        prefs.edit().putStringSet(key, days).apply()
        return true
    }

    /**
     * Shown for 1 to 3 recorded days. With 0 (never recorded) or 4 (the stored maximum) the badge
     * is hidden.
     */
    fun shouldShowNewBadge(context: Context?, gameID: String): Boolean {
        val count = newGameLoginDayCount(context, gameID)
        return count in 1..NEW_GAME_BADGE_LOGIN_DAY_LIMIT
    }

    fun newGameLoginDayCount(context: Context?, gameID: String): Int {
        if (context == null || gameID.isBlank()) return 0
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val days = prefs.getStringSet(NEW_GAME_LOGIN_DAYS_PREFIX + gameID, emptySet()) ?: emptySet()
        // The result is capped at limit plus one (4), so any count past the limit reads as 4.
        return days.size.coerceAtMost(NEW_GAME_BADGE_LOGIN_DAY_LIMIT + 1)
    }

    fun resetNewSeen(context: Context?) {
        if (context == null) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Only per-game day sets are removed; the cached catalog key does not start with the
        // prefix and is kept.
        for (key in prefs.all.keys) {
            if (key.startsWith(NEW_GAME_LOGIN_DAYS_PREFIX)) editor.remove(key)
        }
        editor.apply()
    }

    /**
     * A null context, a missing cached string, unparsable JSON or an empty stored list each
     * produce the four bundled entries with schema 1 and no timestamp.
     */
    fun loadCatalog(context: Context?): AndroidGameCatalog {
        if (context == null) return AndroidGameCatalog(
            schemaVersion = 1,
            updatedAtMs = null,
            games = bundledDefaultGames
        )
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val text = prefs.getString(PERSISTED_CATALOG_KEY, null)
            ?: return AndroidGameCatalog(
                schemaVersion = 1,
                updatedAtMs = null,
                games = bundledDefaultGames
            )
        return runCatching {
            val root = JSONObject(text)
            val schema = root.optInt("schemaVersion", 1)
            // Only a has check is needed here because saveCatalog writes updatedAtMs only when it
            // is non-null.
            val updatedAt: Long? = if (root.has("updatedAtMs")) root.optLong("updatedAtMs") else null
            val arr = root.optJSONArray("games") ?: JSONArray()
            val games = mutableListOf<AndroidGameCatalogEntry>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws on a non-object item, and that exception drops the whole
                // cache to the bundled list through getOrElse.
                val obj = arr.getJSONObject(i)
                val gameID = obj.optString("gameId")
                val stableID = obj.optString("id")
                // 持久化记录里已退役的游戏在加载时直接丢弃。
                if (gameID in AndroidWebAssetCache.retiredItemIds || stableID in AndroidWebAssetCache.retiredItemIds) continue
                val title = obj.optString("title")
                val imageName = obj.optString("imageName")
                val usage = obj.optString("usageInstruction")
                val entryType = AndroidGameCatalogEntry.EntryType.fromRaw(obj.optString("entryType"))
                val status = AndroidGameCatalogEntry.Status.fromRaw(obj.optString("status"))
                val quota = obj.optString("quota")
                val manifestRaw = obj.optString("manifestUrl")
                // saveCatalog omits a null manifestUrl, and optString returns an empty string for
                // the missing key, which maps back to null here.
                val manifest = if (manifestRaw.isNullOrBlank()) null else manifestRaw
                games += AndroidGameCatalogEntry(
                    id = stableID,
                    gameId = gameID,
                    title = title,
                    imageName = imageName,
                    usageInstruction = usage,
                    entryType = entryType,
                    status = status,
                    quota = quota,
                    manifestUrl = manifest
                )
            }
            val finalGames = if (games.isEmpty()) bundledDefaultGames else games
            AndroidGameCatalog(schemaVersion = schema, updatedAtMs = updatedAt, games = finalGames)
        }.getOrElse {
            AndroidGameCatalog(schemaVersion = 1, updatedAtMs = null, games = bundledDefaultGames)
        }
    }

    /**
     * This is called inside fetchCatalogSync's runCatching, so a JSONException thrown here makes
     * that fetch return null.
     */
    @Throws(JSONException::class)
    fun saveCatalog(context: Context?, catalog: AndroidGameCatalog) {
        if (context == null) return
        val root = JSONObject().apply {
            put("schemaVersion", catalog.schemaVersion)
            catalog.updatedAtMs?.let { put("updatedAtMs", it) }
            val array = JSONArray()
            for (entry in catalog.games) {
                array.put(JSONObject().apply {
                    put("id", entry.id)
                    put("gameId", entry.gameId)
                    put("title", entry.title)
                    put("imageName", entry.imageName)
                    put("usageInstruction", entry.usageInstruction)
                    put("entryType", entry.entryType.rawValue)
                    put("status", entry.status.rawValue)
                    put("quota", entry.quota)
                    entry.manifestUrl?.let { put("manifestUrl", it) }
                })
            }
            put("games", array)
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes to disk asynchronously, so the saved catalog is readable in memory at once,
        // but a crash right after may lose the write.
        prefs.edit().putString(PERSISTED_CATALOG_KEY, root.toString()).apply()
    }
}
