/*
 * Fetches a remote asset registry over HTTPS with OkHttp, retries transient failures, and
 * validates the JSON into an AndroidAssetRegistry or a failure code. fetch checks the endpoint,
 * then serves a cached registry, joins a running request, or starts fetchAttempt. Responses then
 * flow through scheduleRetryOrFail and finish. Only instances using the default client and stable
 * URL share the companion's cache and listener list, which cacheLock guards. parse keeps no state
 * and turns any malformed or mismatched field into null.
 */
package cn.fenroren.okichat.android

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class AndroidAssetRegistryRepository(
    private val httpClient: OkHttpClient = DEFAULT_HTTP_CLIENT,
    private val endpoint: HttpUrl = STABLE_REGISTRY_URL.toHttpUrl(),
    private val retryDelaysMs: List<Long> = DEFAULT_RETRY_DELAYS_MS,
) : AndroidAssetRegistryServing {
    override fun fetch(onComplete: (AndroidAssetRegistryOutcome) -> Unit) {
        // Throws IllegalArgumentException synchronously, before any callback, when a custom
        // endpoint is not HTTPS or its host is outside ALLOWED_HOSTS.
        require(endpoint.isHttps && endpoint.host in ALLOWED_HOSTS)
        // The client is compared by reference, so an instance given its own client or URL never
        // touches the shared cache or listener list, and each of its calls makes its own request.
        val shared = httpClient === DEFAULT_HTTP_CLIENT && endpoint.toString() == STABLE_REGISTRY_URL
        if (shared) {
            synchronized(cacheLock) {
                // A success younger than CACHE_TTL_MS is delivered synchronously on the caller's
                // thread. For example, a registry cached at t=10_000 is reused at t=69_999 and
                // refetched at t=70_000. Failures are never cached.
                cachedStableRegistry
                    ?.takeIf { System.currentTimeMillis() - it.second < CACHE_TTL_MS }
                    ?.let {
                        onComplete(AndroidAssetRegistryOutcome.Success(it.first))
                        return
                    }
                // Join the in-flight probe if one is already running.
                if (inFlightListeners.isNotEmpty()) {
                    inFlightListeners.add(onComplete)
                    return
                }
                // The first caller registers itself too, because finish delivers shared outcomes
                // only through inFlightListeners and ignores callerOnComplete.
                inFlightListeners.add(onComplete)
            }
        }
        // From here, callbacks arrive on OkHttp dispatcher threads or on the retry thread, not on
        // the caller's thread.
        fetchAttempt(attempt = 0, shared = shared, onComplete = onComplete)
    }

    private fun fetchAttempt(
        attempt: Int,
        shared: Boolean,
        onComplete: (AndroidAssetRegistryOutcome) -> Unit,
    ) {
        httpClient.newCall(Request.Builder().url(endpoint).get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val outcome = AndroidAssetRegistryOutcome.Failure("ASSET_REGISTRY_TRANSPORT")
                // A cancelled call ends at once with the transport failure instead of retrying.
                if (call.isCanceled()) {
                    finish(shared, outcome, onComplete)
                    return
                }
                scheduleRetryOrFail(attempt, shared, outcome, onComplete)
            }

            override fun onResponse(call: Call, response: Response): Unit = response.use {
                if (!response.isSuccessful) {
                    val outcome = AndroidAssetRegistryOutcome.Failure("ASSET_REGISTRY_HTTP_${response.code}")
                    // Only 429 and 5xx are retried. Other non-2xx codes, such as 404, finish at
                    // once with ASSET_REGISTRY_HTTP_404.
                    if (response.code == 429 || response.code in 500..599) {
                        scheduleRetryOrFail(attempt, shared, outcome, onComplete)
                    } else {
                        finish(shared, outcome, onComplete)
                    }
                    return
                }
                // Reading the body can fail mid-stream, and that is retried like a transport
                // failure. use closes the response on every path.
                val body = try {
                    response.body.string()
                } catch (_: IOException) {
                    scheduleRetryOrFail(
                        attempt,
                        shared,
                        AndroidAssetRegistryOutcome.Failure("ASSET_REGISTRY_TRANSPORT"),
                        onComplete,
                    )
                    return
                }
                // A body that arrives but fails any check in parse is final and is not retried.
                val outcome = parse(body)
                    ?.let(AndroidAssetRegistryOutcome::Success)
                    ?: AndroidAssetRegistryOutcome.Failure("ASSET_REGISTRY_INVALID")
                finish(shared, outcome, onComplete)
            }
        })
    }

    /**
     * With the default delays of 500 and 1000 ms: attempt 0 fails, so attempt 1 runs after 500 ms;
     * attempt 1 fails, so attempt 2 runs after 1000 ms; attempt 2 fails, and since 2 >= size the
     * last failure is reported. That makes three requests at most. An empty list means no retries,
     * and negative delays are clamped to zero.
     */
    private fun scheduleRetryOrFail(
        attempt: Int,
        shared: Boolean,
        failure: AndroidAssetRegistryOutcome.Failure,
        onComplete: (AndroidAssetRegistryOutcome) -> Unit,
    ) {
        if (attempt >= retryDelaysMs.size) {
            finish(shared, failure, onComplete)
            return
        }
        RETRY_EXECUTOR.schedule(
            { fetchAttempt(attempt + 1, shared, onComplete) },
            retryDelaysMs[attempt].coerceAtLeast(0L),
            TimeUnit.MILLISECONDS,
        )
    }

    private fun finish(
        shared: Boolean,
        outcome: AndroidAssetRegistryOutcome,
        callerOnComplete: (AndroidAssetRegistryOutcome) -> Unit,
    ) {
        // The shared path fans out to every waiting listener, and that list already includes this
        // caller.
        if (shared) {
            dispatchSharedOutcome(outcome)
        } else {
            callerOnComplete(outcome)
        }
    }

    /**
     * The cache write and the snapshot-and-clear happen under one lock. A fetch arriving after
     * that point therefore sees either the fresh cache or an empty list, and starts a new request.
     * Listeners run outside the lock, so one that calls fetch again cannot deadlock or join the
     * batch being delivered.
     */
    private fun dispatchSharedOutcome(outcome: AndroidAssetRegistryOutcome) {
        val listeners = synchronized(cacheLock) {
            if (outcome is AndroidAssetRegistryOutcome.Success) {
                cachedStableRegistry = outcome.registry to System.currentTimeMillis()
            }
            val snapshot = inFlightListeners.toList()
            inFlightListeners.clear()
            snapshot
        }
        listeners.forEach { it(outcome) }
    }

    companion object {
        const val STABLE_REGISTRY_URL =
            "https://registry.example/assets/releases/20260818/registry.v3.json"
        const val SCHEMA = "okichat.remote_asset_registry.v3.okivoicelink_components"
        const val RUNTIME_VERSION = "okivoicelink-native3d-components-v2"
        val ALLOWED_HOSTS = setOf(
            "legacy-assets.example",
            "registry.example",
            "asset-storage.example",
        )

        private const val MAX_RELEASE_SUMMARY_LENGTH = 600
        private const val CACHE_TTL_MS = 60_000L
        // Delay before each retry; one retry per entry.
        private val DEFAULT_RETRY_DELAYS_MS = listOf(500L, 1_000L)
        private val DEFAULT_HTTP_CLIENT: OkHttpClient =
            AndroidHttpClientFactory.newApiClientBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        // In-process dedupe for the stable registry.
        // Only the shared default-client/stable-URL case participates.
        private val cacheLock = Any()
        /**
         * Holds the last shared success with its wall-clock time in milliseconds, and stays null
         * until the first one.
         */
        private var cachedStableRegistry: Pair<AndroidAssetRegistry, Long>? = null
        /**
         * Non-empty exactly while a shared request, including its retries, is running.
         */
        private val inFlightListeners =
            ArrayList<(AndroidAssetRegistryOutcome) -> Unit>()
        /**
         * One daemon thread runs every retry delay, so pending retries never keep the process
         * alive.
         */
        private val RETRY_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "oki-3d-registry-retry").apply { isDaemon = true }
            }

        /**
         * Any JSONException or failed check inside runCatching yields null, so callers get either
         * a fully validated registry or nothing.
         */
        fun parse(jsonText: String): AndroidAssetRegistry? = runCatching {
            val json = JSONObject(jsonText)
            check(json.getString("asset_registry_schema") == SCHEMA)
            check(json.getString("runtime_version") == RUNTIME_VERSION)
            val version = safeIdentity(json.getString("release_version"))
            val rolesJson = json.getJSONObject("roles")
            val facesJson = json.getJSONObject("face_asset_sets")
            // Requires exactly 28 role entries and 9 face sets before any entry is validated.
            check(rolesJson.length() == 28)
            check(facesJson.length() == 9)

            val faces = buildMap {
                val keys = facesJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val face = facesJson.getJSONObject(key)
                    val faceId = safeIdentity(face.getString("asset_set_id"))
                    // Each map key must equal the id inside its entry, so a face set cannot be
                    // filed under another key.
                    check(faceId == key)
                    val packagesJson = face.getJSONArray("package_names")
                    val packages = List(packagesJson.length()) { packagesJson.getString(it) }
                    // Needs exactly two package names, and they must differ, so a duplicated name
                    // fails.
                    check(packages.size == 2 && packages.toSet().size == 2)
                    put(
                        key,
                            AndroidAssetFaceRecord(
                                assetSetId = faceId,
                                component = face.component(),
                                closureSha256 = face.getString("closure_sha256").sha256(),
                                packageNames = packages,
                            ),
                        )
                }
            }
            val roles = buildMap {
                val keys = rolesJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val role = rolesJson.getJSONObject(key)
                    val roleId = safeIdentity(role.getString("character_id"))
                    check(roleId == key && roleId in AndroidRoleCatalog.roleIds)
                    val faceId = safeIdentity(role.getString("face_asset_set_id"))
                    // Faces are parsed first so that each role can be checked against a face set
                    // that exists.
                    check(faceId in faces)
                    val model = role.getJSONObject("model")
                    put(
                        key,
                        AndroidAssetRoleRecord(
                            characterId = roleId,
                            resourceVersion = safeIdentity(role.getString("resource_version")),
                            model = AndroidAssetModelRecord(
                                component = model.component(),
                                glbSha256 = model.getString("glb_sha256").sha256(),
                            ),
                            faceAssetSetId = faceId,
                        ),
                    )
                }
            }
            // Together with the per-entry catalog check, this makes the role keys match
            // AndroidRoleCatalog.roleIds exactly, with none missing.
            check(roles.keys == AndroidRoleCatalog.roleIds)
            // A missing object, a missing summary, or one that is only whitespace becomes null. A
            // longer summary is cut to 600 characters after trimming.
            val releaseSummary = json.optJSONObject("release_notes")
                ?.optString("summary")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.take(MAX_RELEASE_SUMMARY_LENGTH)
            AndroidAssetRegistry(version, roles, faces, releaseSummary)
        }.getOrNull()

        /**
         * Builds one component record. A bad URL, a non-positive size, a bad identity or a
         * malformed digest fails the whole parse.
         */
        private fun JSONObject.component(): AndroidAssetComponentRecord {
            // Rebase the legacy host; every host still has to pass the allow-list.
            val normalizedUrl = getString("bundle_url")
                .replace("https://legacy-assets.example/", "https://registry.example/")
            // toHttpUrl throws on a malformed URL, and parse turns that into null.
            val url = normalizedUrl.toHttpUrl()
            check(url.isHttps && url.host in ALLOWED_HOSTS)
            val size = getLong("size_bytes")
            check(size > 0L)
            return AndroidAssetComponentRecord(
                version = safeIdentity(getString("version")),
                bundleUrl = url,
                sizeBytes = size,
                encryptedSha256 = getString("encrypted_sha256").sha256(),
                zipSha256 = getString("zip_sha256").sha256(),
                encrypted = getBoolean("encrypted"),
            )
        }

        /**
         * Accepts identities made of letters, digits, dots, underscores and hyphens. It rejects
         * blank values, the segments . and .., and any slash or space, so a/b fails.
         * isLetterOrDigit also admits non-ASCII letters and digits.
         */
        private fun safeIdentity(value: String): String {
            check(value.isNotBlank() && value != "." && value != "..")
            check(value.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' })
            return value
        }

        /**
         * Accepts upper- or lowercase hex and returns it lowercased, so equal digests compare as
         * equal strings. Anything other than 64 hex digits fails.
         */
        private fun String.sha256(): String {
            val value = lowercase()
            check(value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' })
            return value
        }
    }
}
