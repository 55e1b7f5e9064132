/*
 * Keeps a per-process store of web packages and chat-bar items. A manifest envelope comes from the
 * network through refresh, or straight through ingest. It is parsed, and each package is checked
 * against the client build, its canonical-text digest and an Ed25519 signature. Its files are then
 * fetched and hash-checked into a staging folder that replaces the package folder. An in-memory
 * map of installed releases, guarded by one lock, is mirrored to web_assets/installed.json and
 * reloaded lazily on first access. A bundled seed under assets is copied once per fingerprint.
 * Lookups (packageFile, resolveTarget, launch specs, backend scopes) read the map, and a
 * per-package KV store lives in SharedPreferences.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 小世界网页包的本地仓库：摄入 web-assets 清单（逐包 Ed25519 签名、逐文件 SHA-256），把包文件下载到
 * 应用目录，供 `https://appassets.oki.local/<packageHost>/...` 与 `oki-asset:` 读取；同时保存聊天栏条目、
 * 条目到包的解析以及各包的 KV 存储。
 */
class AndroidWebAssetCache private constructor(context: Context?) {
    /**
     * Shared constants, parsers and the singleton holder; the parsers are static so the seed
     * loader, the disk loader and ingest all turn JSON into the same manifest types.
     */
    companion object {
        const val ASSET_HOST = "appassets.oki.local"
        const val HALL_PACKAGE_ID = "com.oki.world-hall"

        /** The build number this client reports; packages that need a later build are skipped. */
        const val CLIENT_BUILD = 20261203

        /**
         * Appended to the API base in refresh, followed by the platform, build, env and optional
         * sandbox query parameters.
         */
        private const val MANIFEST_PATH = "/v1/little-world/web-assets/manifest"
        /**
         * Asset folder holding manifest.json and one subfolder per packageHost, read only by
         * installSeedIfChanged.
         */
        private const val SEED_ASSET_DIR = "web-seed"
        /**
         * Preferences file for the per-package KV store; keys take the form "<packageId>|<key>".
         */
        private const val KV_PREFS = "oki.web.kv.v1"
        /**
         * Preferences file for executionEnv, sandboxDeveloperId and the last fully installed
         * seedFingerprint.
         */
        private const val STATE_PREFS = "oki.web.assets.v1"

        /** Games taken out of the world: they get no card, no catalog row and open the hall instead. */
        val retiredItemIds: Set<String> = setOf(
            "game_turtle_soup",
            "game_undercover",
            "game_script_mystery",
            "game_trivial_pursuit",
            "game_flying_flower",
        )

        /** Items removed from the storefront entirely; a retired item is archived as well. */
        val fullArchivedItemIds: Set<String> = retiredItemIds

        /** Items whose function moved into another capability; they resolve to it as an alias. */
        val absorbedItemIds: Set<String> = setOf("health_tracker", "time_butler", "cycle_reminder", "fridge_chef")

        /** The verifier's own default key, as its SPKI constant carries it. */
        val defaultTrustedKeys: Map<String, ByteArray> = listOfNotNull(
            AndroidEd25519Verifier.decodeSpkiBase64(AndroidEd25519Verifier.DEFAULT_SPKI_BASE64)
                ?.let { AndroidEd25519Verifier.DEFAULT_KEY_ID to it },
        ).toMap()

        /**
         * Volatile so the unlocked read in getInstance sees an instance published by another
         * thread's synchronized block.
         */
        @Volatile
        private var instance: AndroidWebAssetCache? = null

        /**
         * One cache per process. The first call that passes a context gives it storage; until then
         * it resolves targets from the built-in rules only.
         */
        fun getInstance(context: Context? = null): AndroidWebAssetCache {
            // Fast path: once an instance exists, no lock is taken, and a context passed in is
            // still attached.
            val existing = instance
            if (existing != null) {
                if (context != null) existing.attach(context)
                return existing
            }
            // Double-checked creation: a second caller that raced past the null check finds the
            // instance set inside the lock and reuses it. attach runs outside the lock and does
            // its own locking.
            return synchronized(this) {
                instance ?: AndroidWebAssetCache(context).also { instance = it }
            }.also { if (context != null) it.attach(context) }
        }

        /**
         * The context is not read, so every call returns the same base.
         */
        @Suppress("UNUSED_PARAMETER")
        fun defaultAPIBaseUrl(context: Context?): String = "https://api.service.example"

        /** SHA-256 of [bytes] as lowercase hex. */
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * The text a release's manifestSHA256 digests: identity, entry and backend scopes, then
         * one line per file in path order. The seed fingerprint joins these texts in package order.
         */
        fun canonicalManifestText(manifest: AndroidWebPackageReleaseManifest): String = buildString {
            // Fields are joined by '\n' in a fixed order, so any change to order or separators
            // changes every digest, and the server's manifestSHA256 values would stop matching.
            append(manifest.packageId).append('\n')
            append(manifest.packageHost).append('\n')
            append(manifest.version).append('\n')
            append(manifest.entry.uiEntryPath).append('\n')
            // Scopes are sorted, so ["b","a"] and ["a","b"] both give "a,b". A missing permissions
            // block or scope list gives an empty line.
            append(manifest.permissions?.backendScopes.orEmpty().sorted().joinToString(",")).append('\n')
            // Each file line is "path sha256 size", with the hash lowercased so case differences
            // in the JSON do not alter the digest; a missing sizeBytes shows as -1.
            manifest.files.sortedWith(SeedFingerprintPathComparator<Unit>()).forEach { file ->
                append(file.path).append(' ').append(file.sha256.lowercase()).append(' ').append(file.sizeBytes).append('\n')
            }
        }

        /**
         * A package path stays inside its package: relative, no empty, "." or ".." segment, no
         * backslash. Example: "ui/index.html" passes, "../x", "/etc/x" and "ui//x" do not.
         */
        fun isSafePackagePath(path: String): Boolean {
            // Rejects before splitting: empty, absolute, any backslash or a NUL character, none of
            // which a package-relative path may hold.
            if (path.isEmpty() || path.startsWith("/") || '\\' in path || '\u0000' in path) return false
            // A trailing slash also fails, because it yields an empty last segment; "ui/" is
            // refused.
            return path.split('/').none { it.isEmpty() || it == "." || it == ".." }
        }

        /**
         * Lenient envelope parser: a malformed package is dropped instead of failing the whole
         * envelope, and absent flags stay null so callers can tell them from false.
         */
        fun parseEnvelope(json: JSONObject): AndroidWebAssetsManifestEnvelope {
            // A missing packages array reads as empty, so an envelope with no packages still
            // updates environment and chat bar.
            val packages = json.optJSONArray("packages") ?: JSONArray()
            // Kept nullable: when chatBarItems is absent, the envelope's chatBarItems is null,
            // which ingest turns into an empty bar.
            val bar = json.optJSONArray("chatBarItems")
            // getString on each chat-bar packageId throws for an item without one, and unlike
            // packages that error is not caught, so it escapes parseEnvelope.
            return AndroidWebAssetsManifestEnvelope(
                schemaVersion = json.optInt("schemaVersion", 1),
                littleWorldContainerEnabled = if (json.has("littleWorldContainerEnabled")) json.optBoolean("littleWorldContainerEnabled") else null,
                executionEnv = json.optString("executionEnv", "normal"),
                accountRole = json.optString("accountRole", "user"),
                sandboxDeveloperId = json.optString("sandboxDeveloperId"),
                hidePublicOperationalModules = json.optBoolean("hidePublicOperationalModules", false),
                sandboxHallOverridden = if (json.has("sandboxHallOverridden")) json.optBoolean("sandboxHallOverridden") else null,
                sandboxReadyHint = json.optString("sandboxReadyHint").ifBlank { null },
                clientBuild = if (json.has("clientBuild")) json.optInt("clientBuild") else null,
                packages = (0 until packages.length()).mapNotNull { index ->
                    packages.optJSONObject(index)?.let { runCatching { parsePackage(it) }.getOrNull() }
                },
                chatBarItems = bar?.let { array ->
                    (0 until array.length()).mapNotNull { index ->
                        array.optJSONObject(index)?.let { item ->
                            AndroidWebChatBarItem(
                                packageId = item.getString("packageId"),
                                releaseId = item.optString("releaseId").ifBlank { null },
                                version = item.optString("version").ifBlank { null },
                                itemId = item.optString("itemId"),
                                title = item.optString("title"),
                                shortLabel = item.optString("shortLabel").ifBlank { item.optString("title") },
                                route = item.optString("route", "/"),
                                icon = item.optString("icon").ifBlank { null },
                                accentHex = item.optString("accentHex", "#FF9500"),
                                barAction = item.optString("barAction").ifBlank { null },
                            )
                        }
                    }
                },
            )
        }

        /**
         * Strict on packageId and entry (getJSONObject/getString throw when missing) and on each
         * file's path and sha256; everything else falls back to a default or null.
         */
        fun parsePackage(json: JSONObject): AndroidWebPackageReleaseManifest {
            // A package without an entry object throws here, which parseEnvelope and ensureLoaded
            // catch and skip.
            val entry = json.getJSONObject("entry")
            // A missing files array means a release with no files; installFiles then installs an
            // empty folder.
            val files = json.optJSONArray("files") ?: JSONArray()
            // Left null when absent, so resolvedBackendScopes yields an empty set for such a
            // package.
            val permissions = json.optJSONObject("permissions")
            // When absent, signature stays null and is passed as such to the verifier.
            val signature = json.optJSONObject("signature")
            // Only storefront.items is read; other storefront keys are ignored.
            val storefront = json.optJSONObject("storefront")?.optJSONArray("items")
            // The host fallback swaps dots for dashes, e.g. "com.oki.cap.x" becomes
            // "com-oki-cap-x", the same rule resolvedPackageForLaunch uses.
            return AndroidWebPackageReleaseManifest(
                releaseId = json.optString("releaseId").ifBlank { null },
                packageId = json.getString("packageId"),
                packageHost = json.optString("packageHost").ifBlank { json.getString("packageId").replace('.', '-') },
                packageType = json.optString("packageType", "capability"),
                displayName = json.optString("displayName"),
                version = json.optString("version"),
                publishSeq = if (json.has("publishSeq")) json.optInt("publishSeq") else null,
                minimumClientBuild = json.optInt("minimumClientBuild", 0),
                env = json.optString("env").ifBlank { null },
                ownerDeveloperId = json.optString("ownerDeveloperId").ifBlank { null },
                developerId = json.optString("developerId").ifBlank { null },
                sourceKind = json.optString("sourceKind").ifBlank { null },
                platform = json.optString("platform").ifBlank { null },
                entry = AndroidWebPackageEntrySpec(
                    uiEntryPath = entry.optString("uiEntryPath", "ui/index.html"),
                    hasBrain = entry.optBoolean("hasBrain", false),
                    brainEntryPath = entry.optString("brainEntryPath").ifBlank { null },
                    companionOverlay = if (entry.has("companionOverlay")) entry.optBoolean("companionOverlay") else null,
                    presentationStyle = entry.optString("presentationStyle").ifBlank { null },
                ),
                storefront = storefront?.let { items ->
                    AndroidWebPackageStorefront(
                        (0 until items.length()).mapNotNull { index ->
                            items.optJSONObject(index)?.let { item ->
                                AndroidWebStorefrontItem(
                                    itemId = item.getString("itemId"),
                                    title = item.optString("title"),
                                    shortLabel = item.optString("shortLabel").ifBlank { item.optString("title") },
                                    subtitle = item.optString("subtitle").ifBlank { null },
                                    category = item.optString("category"),
                                    route = item.optString("route", "/"),
                                    showInChatBar = if (item.has("showInChatBar")) item.optBoolean("showInChatBar") else null,
                                    barAction = item.optString("barAction").ifBlank { null },
                                    defaultEnabled = if (item.has("defaultEnabled")) item.optBoolean("defaultEnabled") else null,
                                    icon = item.optString("icon").ifBlank { null },
                                    accentHex = item.optString("accentHex", "#FF9500"),
                                    badge = item.optString("badge").ifBlank { null },
                                )
                            }
                        },
                    )
                },
                permissions = permissions?.let { p ->
                    fun list(name: String) = p.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.optString(it) } }
                    // Collections and capabilities default to empty lists, but backendScopes stays
                    // null when absent, which canonicalManifestText and resolvedBackendScopes both
                    // read as no scopes.
                    AndroidWebPackagePermissions(
                        readCollections = list("readCollections").orEmpty(),
                        writeCollections = list("writeCollections").orEmpty(),
                        deviceCapabilities = list("deviceCapabilities").orEmpty(),
                        backendScopes = list("backendScopes"),
                    )
                },
                manifestSHA256 = json.optString("manifestSHA256").ifBlank { null },
                signature = signature?.let {
                    // Missing signature fields become empty strings, not null.
                    AndroidWebManifestSignature(it.optString("algorithm"), it.optString("keyId"), it.optString("valueBase64"))
                },
                files = (0 until files.length()).map { index ->
                    val file = files.getJSONObject(index)
                    // sizeBytes defaults to -1 when missing, and that value enters the canonical
                    // text. The installer checks only the hash, never the size.
                    AndroidWebManifestFileEntry(
                        path = file.getString("path"),
                        sizeBytes = file.optInt("sizeBytes", -1),
                        sha256 = file.getString("sha256"),
                        url = file.optString("url").ifBlank { null },
                    )
                },
            )
        }
    }

    /** What became of one package of a manifest: installed, kept as it was, or refused with a reason. */
    data class IngestResult(val packageId: String, val installed: Boolean, val reason: String)

    /**
     * Volatile because attach may swap it from one thread while refresh or the KV calls read it
     * from another.
     */
    @Volatile
    private var appContext: Context? = context?.applicationContext
    /**
     * Guards installed and loaded and makes the final swap in installFiles atomic with the map
     * update; downloads and hashing run outside it.
     */
    private val lock = Any()
    /**
     * Shared by manifest and file downloads; a slow file fails after the 20-second read timeout
     * and the package is reported as download_failed.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Installed releases by package id, each with the JSON it was installed from. */
    private val installed = LinkedHashMap<String, Pair<AndroidWebPackageReleaseManifest, JSONObject>>()
    /**
     * Guarded by lock and set before reading disk, so later calls return at once even when
     * installed.json is missing or unreadable.
     */
    private var loaded = false

    /** Bumped whenever the installed packages or the chat-bar items change. */
    var revision by mutableIntStateOf(0)
        /**
         * Snapshot state, so Compose readers recompose when ingest or applyEnvironment increment
         * it.
         */
        private set

    /**
     * Snapshot state assigned on load, ingest and environment change; items of packages not
     * installed, archived or absorbed are filtered out before assignment.
     */
    var chatBarItems: List<AndroidWebChatBarItem> by mutableStateOf(emptyList())
        private set

    /** "normal", or the sandbox of a developer account, as the last manifest or account switch set it. */
    @Volatile
    var executionEnv: String = "normal"
        /**
         * Written by ensureLoaded from preferences and by applyEnvironment, and sent as the env
         * query parameter in refresh.
         */
        private set

    @Volatile
    var sandboxDeveloperId: String? = null
        /**
         * Null outside a sandbox; refresh adds the sandboxDeveloperId parameter only when set.
         */
        private set

    /** Storage follows the application it was last given; a new one loads its own state. */
    private fun attach(context: Context) {
        // Falls back to the given context when applicationContext is null.
        val application = context.applicationContext ?: context
        // Identity comparison: the same application object is a no-op, a different one drops the
        // in-memory state so ensureLoaded reads that application's files.
        if (appContext !== application) {
            synchronized(lock) {
                appContext = application
                installed.clear()
                loaded = false
            }
        }
        // Runs on every attach, but only the first call after a reset reads disk, though each load
        // also runs the seed check.
        ensureLoaded()
    }

    /**
     * Null until a context is attached; every disk operation returns early or reports "no_storage"
     * in that case.
     */
    private fun rootDir(): File? = appContext?.let { File(it.filesDir, "web_assets") }

    /**
     * Layout is web_assets/packages/<packageHost>, which is why installFiles vets the host as a
     * safe path first.
     */
    private fun packageDir(packageHost: String): File? = rootDir()?.let { File(File(it, "packages"), packageHost) }

    /**
     * Loads persisted state once per attached application, then checks the seed; callers invoke it
     * at the start of each public read so order of use does not matter.
     */
    private fun ensureLoaded() {
        // Without a context there is nothing to load, and loaded stays false so a later attach can
        // still load.
        val context = appContext ?: return
        synchronized(lock) {
            // Returning inside synchronized releases the lock; the seed check below is then
            // skipped too.
            if (loaded) return
            loaded = true
            val prefs = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            executionEnv = prefs.getString("executionEnv", "normal") ?: "normal"
            sandboxDeveloperId = prefs.getString("sandboxDeveloperId", null)
            // A missing or corrupt file yields null, and the cache starts empty instead of
            // failing.
            val stored = runCatching { JSONObject(File(rootDir(), "installed.json").readText()) }.getOrNull()
            stored?.optJSONArray("packages")?.let { array ->
                for (index in 0 until array.length()) {
                    val json = array.optJSONObject(index) ?: continue
                    // Each stored package is re-parsed from the JSON it was installed from;
                    // unparseable ones are skipped.
                    val manifest = runCatching { parsePackage(json) }.getOrNull() ?: continue
                    installed[manifest.packageId] = manifest to json
                }
            }
            // The envelope is stored without packages, so only its chat-bar items are used here,
            // filtered to packages that loaded.
            chatBarItems = stored?.optJSONObject("envelope")?.let { parseEnvelope(it).chatBarItems }.orEmpty().filter { item ->
                item.packageId in installed.keys && item.itemId !in fullArchivedItemIds && item.itemId !in absorbedItemIds
            }
        }
        // Called outside the lock, because installFiles and the containsKey check below take it
        // themselves.
        installSeedIfChanged(context)
    }

    /**
     * Copies the packages bundled under assets/web-seed when their fingerprint differs from the
     * one installed last. Bundled files still have to match their listed SHA-256.
     */
    private fun installSeedIfChanged(context: Context) {
        // No bundled seed, or an unreadable one, simply means nothing to install.
        val text = runCatching {
            context.assets.open("$SEED_ASSET_DIR/manifest.json").bufferedReader().use { it.readText() }
        }.getOrNull() ?: return
        // A seed manifest that is not valid JSON also ends the seed check silently.
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return
        // An absent packages array gives an empty seed and hence the digest of an empty string.
        val array = json.optJSONArray("packages") ?: JSONArray()
        // parsePackage runs without runCatching, so a malformed seed package throws out of
        // ensureLoaded.
        val seed = AndroidSeedManifestDocument(
            schemaVersion = json.optInt("schemaVersion", 1),
            generatedAt = json.optString("generatedAt").ifBlank { null },
            packages = (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::parsePackage) },
        )
        // Sorting packages by id before joining keeps the fingerprint the same however the seed
        // file orders them.
        val fingerprint = sha256Hex(
            seed.packages.sortedWith(SeedFingerprintPackageIdComparator<Unit>())
                .joinToString("") { canonicalManifestText(it) }
                .toByteArray(Charsets.UTF_8),
        )
        // Same preferences file as ensureLoaded, so the fingerprint survives restarts.
        val prefs = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        // A seed already fully installed is not copied again on later loads.
        if (prefs.getString("seedFingerprint", null) == fingerprint) return
        // Stays true when every package is skipped or installed; only a failed copy clears it.
        var seedComplete = true
        seed.packages.forEachIndexed { index, manifest ->
            // A package already installed from the network is newer than the bundled copy.
            if (synchronized(lock) { installed.containsKey(manifest.packageId) }) return@forEachIndexed
            // The package's own JSON object is taken from the seed array by index and stored with
            // the manifest.
            val failure = installFiles(manifest, array.getJSONObject(index)) { file ->
                runCatching {
                    // A missing bundled file reads as null, which installFiles reports as
                    // download_failed.
                    context.assets.open("$SEED_ASSET_DIR/${manifest.packageHost}/${file.path}").use { it.readBytes() }
                }.getOrNull()
            }
            // The failure is not rethrown; the other seed packages are still tried.
            if (failure != null) seedComplete = false
        }
        // Reuses the stored envelope so persisting the new package list keeps the chat-bar items
        // from the last ingest.
        val storedEnvelope = runCatching {
            JSONObject(File(rootDir(), "installed.json").readText()).optJSONObject("envelope")
        }.getOrNull() ?: JSONObject()
        // Writes installed.json even when nothing was copied.
        persist(storedEnvelope)
        // Saved only after a complete copy, so a partial one retries on the next load.
        if (seedComplete) prefs.edit().putString("seedFingerprint", fingerprint).apply()
    }

    /**
     * Fetches the manifest for the current account environment and ingests it. Returns the
     * outcome per package, or null when the manifest could not be fetched.
     */
    fun refresh(
        deviceToken: String? = null,
        trustedKeysById: Map<String, ByteArray> = defaultTrustedKeys,
    ): List<IngestResult>? {
        // Without storage there is nowhere to install, so no request is made.
        val context = appContext ?: return null
        // Loading first makes executionEnv and sandboxDeveloperId reflect the stored account
        // environment.
        ensureLoaded()
        // trimEnd avoids a double slash before the path.
        val base = defaultAPIBaseUrl(context).trimEnd('/')
        val url = "$base$MANIFEST_PATH?platform=android&clientBuild=$CLIENT_BUILD&env=$executionEnv" +
            (sandboxDeveloperId?.let { "&sandboxDeveloperId=$it" } ?: "")
        // OkHttp's execute blocks the calling thread, and Android refuses network access on the
        // main thread, so refresh must run off it.
        val request = Request.Builder().url(url).get().apply {
            // The device-token header is sent only for a non-blank token.
            if (!deviceToken.isNullOrBlank()) header("x-oki-device-token", deviceToken)
        }.build()
        // A non-2xx reply, network error or non-JSON body all end as null, leaving installed
        // packages untouched.
        val json = runCatching {
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) JSONObject(response.body.string()) else null
            }
        }.getOrNull() ?: return null
        // Results are per package; a failed package does not stop the rest.
        return ingest(json, trustedKeysById)
    }

    /**
     * Takes in a manifest envelope. Each package must carry a valid signature from a trusted key
     * over the digest of its canonical text, fit this client build, and have every file download
     * match its path rule and SHA-256; otherwise the installed release stays as it was.
     */
    fun ingest(envelopeJson: JSONObject, trustedKeysById: Map<String, ByteArray> = defaultTrustedKeys): List<IngestResult> {
        // Loading before the environment switch keeps stored state from overwriting the values set
        // here.
        ensureLoaded()
        // Parsed before any change, so a parse error on the envelope itself leaves everything as
        // it was.
        val envelope = parseEnvelope(envelopeJson)
        // A blank sandboxDeveloperId becomes null, matching what refresh omits from its query.
        applyEnvironment(envelope.executionEnv, envelope.sandboxDeveloperId.ifBlank { null })
        // The raw JSON of each package is kept so persist can store exactly what was received.
        val packagesJson = envelopeJson.optJSONArray("packages") ?: JSONArray()
        // Checks go from cheapest to costliest: build number, digest, signature, then the
        // unchanged shortcut, and only then the download.
        val results = envelope.packages.map { manifest ->
            val json = (0 until packagesJson.length()).asSequence()
                .mapNotNull { packagesJson.optJSONObject(it) }
                .first { it.optString("packageId") == manifest.packageId }
            // Read under the lock; installFiles may be updating the map from the seed loader on
            // another thread.
            val current = synchronized(lock) { installed[manifest.packageId]?.first }
            when {
                // E.g. minimumClientBuild 20270101 exceeds CLIENT_BUILD and is refused without
                // fetching anything.
                manifest.minimumClientBuild > CLIENT_BUILD -> IngestResult(manifest.packageId, false, "client_build_too_old")
                // A null manifestSHA256 never equals a computed hex string, so a release without
                // one is refused.
                manifest.manifestSHA256?.lowercase() != sha256Hex(canonicalManifestText(manifest).toByteArray(Charsets.UTF_8)) ->
                    IngestResult(manifest.packageId, false, "manifest_digest_mismatch")
                // The signature check runs after the digest check, so only a release whose stated
                // digest matches its content reaches the verifier.
                !AndroidEd25519Verifier.verifyPackageManifest(manifest, trustedKeysById) ->
                    IngestResult(manifest.packageId, false, "signature_invalid")
                // The same verified digest as the installed release means identical files, so
                // nothing is downloaded and it counts as installed.
                current != null && current.manifestSHA256 == manifest.manifestSHA256 ->
                    IngestResult(manifest.packageId, true, "unchanged")
                else -> {
                    // A null base is allowed: download can still use absolute file URLs.
                    val base = appContext?.let { defaultAPIBaseUrl(it).trimEnd('/') }
                    // On failure the reason names the file, e.g. "sha256_mismatch:ui/app.js", and
                    // the previous release stays in the map.
                    val failure = installFiles(manifest, json) { file -> download(base, manifest, file) }
                    // Success reports the reason "installed".
                    IngestResult(manifest.packageId, failure == null, failure ?: "installed")
                }
            }
        }
        // Includes packages installed earlier but absent from this envelope, so their bar items
        // are still allowed.
        val accepted = synchronized(lock) { installed.keys.toSet() }
        // A missing chatBarItems list empties the bar.
        chatBarItems = envelope.chatBarItems.orEmpty().filter { item ->
            item.packageId in accepted && item.itemId !in fullArchivedItemIds && item.itemId !in absorbedItemIds
        }
        // The envelope is stored without its packages array, next to the JSON of every installed
        // package.
        persist(envelopeJson)
        // One increment per ingest, even when every package was unchanged.
        revision += 1
        return results
    }

    /**
     * Returns the file's bytes, or null on any failure, which installFiles reports as
     * download_failed.
     */
    private fun download(base: String?, manifest: AndroidWebPackageReleaseManifest, file: AndroidWebManifestFileEntry): ByteArray? {
        // A URL starting with "/" gets the base prepended; other values are used as given. Without
        // a URL the default path applies, e.g. base +
        // /v1/little-world/web-assets/files/com.a/1.2/ui/a.js when releaseId is null and version
        // is "1.2".
        val url = file.url?.let { if (it.startsWith("/") && base != null) base + it else it }
            ?: base?.let { "$it/v1/little-world/web-assets/files/${manifest.packageId}/${manifest.releaseId ?: manifest.version}/${file.path}" }
            ?: return null
        // Errors, including a malformed URL, are caught and read as a failed download.
        return runCatching {
            // Bodies are read fully into memory before hashing.
            httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (response.isSuccessful) response.body.bytes() else null
            }
        }.getOrNull()
    }

    /**
     * Writes a release's files into a staging folder, checking each path and digest, then swaps it
     * in for the package. Returns null on success, else the reason it was refused.
     */
    private fun installFiles(
        manifest: AndroidWebPackageReleaseManifest,
        json: JSONObject,
        fetch: (AndroidWebManifestFileEntry) -> ByteArray?,
    ): String? {
        // The host becomes a folder name, so it goes through the same segment rules; "a/../b" is
        // refused.
        if (!isSafePackagePath(manifest.packageHost)) return "unsafe_package_host"
        // No attached context means nowhere to write.
        val target = packageDir(manifest.packageHost) ?: return "no_storage"
        // The staging folder sits beside the target, named "<host>.staging", so the rename stays
        // within one directory.
        val staging = File(target.parentFile, "${manifest.packageHost}.staging")
        // Clears leftovers from an earlier interrupted install.
        staging.deleteRecursively()
        // Files are fetched one by one, and the first bad path, missing body or hash mismatch
        // stops the install and removes staging.
        for (file in manifest.files) {
            if (!isSafePackagePath(file.path)) {
                staging.deleteRecursively()
                return "unsafe_path:${file.path}"
            }
            val bytes = fetch(file)
            if (bytes == null) {
                staging.deleteRecursively()
                return "download_failed:${file.path}"
            }
            // Case-insensitive, so an uppercase sha256 in the manifest matches the lowercase hex
            // from sha256Hex.
            if (!sha256Hex(bytes).equals(file.sha256, ignoreCase = true)) {
                staging.deleteRecursively()
                return "sha256_mismatch:${file.path}"
            }
            // Creates subfolders as needed, e.g. staging/ui for "ui/index.html".
            File(staging, file.path).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        }
        // Swap and map update happen under the lock, so packageFile and resolveTarget never pair a
        // new manifest with old files.
        synchronized(lock) {
            target.deleteRecursively()
            // Makes sure staging exists for a release with no files, so the rename has a source.
            staging.mkdirs()
            // On a failed rename the map keeps its previous entry.
            if (!staging.renameTo(target)) return "install_failed"
            // The map entry stores the manifest with the exact JSON it came from, which persist
            // writes and ensureLoaded re-parses.
            installed[manifest.packageId] = manifest to json
        }
        return null
    }

    /**
     * Writes every installed package's source JSON plus the envelope without packages; the file is
     * rewritten whole each time.
     */
    private fun persist(envelopeJson: JSONObject) {
        // Without a context nothing is written.
        val root = rootDir() ?: return
        // The list is copied under the lock so a concurrent install cannot change it
        // mid-iteration.
        val packages = synchronized(lock) { JSONArray(installed.values.map { it.second }) }
        // Round-tripping through toString copies the envelope, so removing packages leaves the
        // caller's object intact.
        val envelope = JSONObject(envelopeJson.toString()).apply { remove("packages") }
        root.mkdirs()
        File(root, "installed.json").writeText(JSONObject().put("packages", packages).put("envelope", envelope).toString())
    }

    /** Records the account environment; a change drops the chat-bar items of the old one. */
    fun applyEnvironment(env: String, developerId: String?) {
        // A blank env, e.g. "  ", is treated as "normal".
        val normalized = env.trim().ifEmpty { "normal" }
        // No change means no state reset and no revision increment.
        if (normalized == executionEnv && developerId == sandboxDeveloperId) return
        executionEnv = normalized
        sandboxDeveloperId = developerId
        // Bar items belong to one environment; ingest refills them from the new envelope.
        chatBarItems = emptyList()
        // Stored so ensureLoaded restores the environment and refresh asks for the same one after
        // a restart.
        appContext?.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putString("executionEnv", normalized)
            ?.putString("sandboxDeveloperId", developerId)
            ?.apply()
        // Bumped so observers see the emptied bar and new environment.
        revision += 1
    }

    /**
     * Loads state first, so callers get a result even before any refresh.
     */
    fun installedPackage(packageId: String): AndroidWebPackageReleaseManifest? {
        ensureLoaded()
        return synchronized(lock) { installed[packageId]?.first }
    }

    /**
     * A linear scan over installed releases; the first match wins if two share a host.
     */
    private fun installedByHost(packageHost: String): AndroidWebPackageReleaseManifest? =
        synchronized(lock) { installed.values.firstOrNull { it.first.packageHost == packageHost }?.first }

    /**
     * The file of an installed package at [path], or null when the package is unknown, the path
     * leaves the package folder, or the file is missing.
     */
    fun packageFile(packageHost: String, path: String): File? {
        // Files are served only for hosts of installed packages, even if a folder exists on disk.
        ensureLoaded()
        if (installedByHost(packageHost) == null) return null
        // A leading slash is dropped, and an empty path serves the entry page, e.g. "/" gives
        // "ui/index.html" by default.
        val relative = path.trimStart('/').ifEmpty { installedByHost(packageHost)?.entry?.uiEntryPath ?: return null }
        // The path rules reject ".." and absolute forms before touching the file system.
        if (!isSafePackagePath(relative)) return null
        // Null without an attached context.
        val dir = packageDir(packageHost) ?: return null
        val file = File(dir, relative)
        // The canonical-path prefix check also catches symbolic links that lead out of the package
        // folder.
        if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) return null
        // Directories and missing files give null.
        return file.takeIf { it.isFile }
    }

    /**
     * Resolves an item id, package id or alias to its package. A retired id resolves with
     * isRetired set; an absorbed id resolves to the capability that took it over.
     */
    internal fun resolveTarget(id: String): AndroidWorldTargetResolution {
        // Returns a resolution even for unknown ids, built from naming rules when nothing
        // installed matches.
        ensureLoaded()
        val requested = id.trim()
        // Only listed absorbed ids are mapped; when fromRaw returns null the id is looked up as it
        // was given.
        val absorbedInto = if (requested in absorbedItemIds) AndroidLifeSkillCapability.fromRaw(requested)?.rawValue else null
        // An empty id opens the world hall.
        val lookup = absorbedInto ?: requested.ifEmpty { HALL_PACKAGE_ID }
        val packages = synchronized(lock) { installed.values.map { it.first } }
        // A package id match wins over a storefront item match, and leaves the item id empty with
        // route "/".
        packages.firstOrNull { it.packageId == lookup }?.let { manifest ->
            return AndroidWorldTargetResolution(requested, manifest.packageId, "", "/", manifest.displayName, requested in retiredItemIds, absorbedInto != null)
        }
        // The first installed package whose storefront lists the item supplies its route and
        // title.
        for (manifest in packages) {
            val item = manifest.storefront?.items?.firstOrNull { it.itemId == lookup } ?: continue
            return AndroidWorldTargetResolution(requested, manifest.packageId, item.itemId, item.route, item.title, requested in retiredItemIds, absorbedInto != null)
        }
        // Not installed: ids follow the package naming rules, e.g. "travel_packing" belongs to
        // "com.oki.cap.travel-packing" and "game_gomoku" to "com.oki.game.gomoku".
        val packageId = when {
            // Full package ids pass through unchanged.
            lookup.startsWith("com.oki.") -> lookup
            // Every theater_ id maps to the one theater-stage package.
            lookup.startsWith("theater_") -> "com.oki.theater-stage"
            lookup.startsWith("game_") -> "com.oki.game.${lookup.removePrefix("game_").replace('_', '-')}"
            else -> "com.oki.cap.${lookup.replace('_', '-')}"
        }
        // An item id is kept only when the lookup was not itself a package id.
        val itemId = if (lookup.startsWith("com.oki.")) "" else lookup
        // The lookup doubles as display name, since no title is known for a package not installed.
        return AndroidWorldTargetResolution(requested, packageId, itemId, "/", lookup, requested in retiredItemIds, absorbedInto != null)
    }

    /**
     * Builds what the launcher needs, using the installed release when there is one and
     * naming-rule defaults when there is none.
     */
    internal fun resolvedPackageForLaunch(target: AndroidWorldTargetResolution): AndroidWebPackageLaunchSpec {
        // Also triggers loading, through installedPackage.
        val manifest = installedPackage(target.packageId)
        return AndroidWebPackageLaunchSpec(
            packageId = target.packageId,
            packageHost = manifest?.packageHost ?: target.packageId.replace('.', '-'),
            displayName = target.displayName.ifBlank { manifest?.displayName ?: target.packageId },
            entryPath = manifest?.entry?.uiEntryPath ?: "ui/index.html",
            route = target.route.ifBlank { "/" },
            companionOverlay = manifest?.entry?.companionOverlay ?: false,
            releaseId = manifest?.releaseId,
            version = manifest?.version,
        )
    }

    /** The backend scopes an installed package was granted; an unknown package has none. */
    fun resolvedBackendScopes(packageId: String): Set<String> =
        installedPackage(packageId)?.permissions?.backendScopes.orEmpty().toSet()

    /** The stored value as {"value": x}, or null when the key was never set or was removed. */
    fun getKVValue(key: String, packageId: String): Any? {
        // Without a context nothing was stored, so null.
        val prefs = appContext?.getSharedPreferences(KV_PREFS, Context.MODE_PRIVATE) ?: return null
        // Keys are namespaced by package, so two packages can use the same key without clashing.
        val raw = prefs.getString("$packageId|$key", null) ?: return null
        // A stored value that fails to parse as JSON reads as null, the same as a missing key.
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /** Stores [value] wrapped as {"value": x}; Kotlin null removes the key. */
    fun setKVValue(value: Any?, key: String, packageId: String) {
        // Writes are dropped without a context.
        val prefs = appContext?.getSharedPreferences(KV_PREFS, Context.MODE_PRIVATE) ?: return
        // Only Kotlin null removes the key.
        if (value == null) {
            prefs.edit().remove("$packageId|$key").apply()
        } else {
            // Wrapping lets any JSON value, including numbers and arrays, be stored as one string;
            // apply writes asynchronously.
            prefs.edit().putString("$packageId|$key", JSONObject().put("value", value).toString()).apply()
        }
    }
}
