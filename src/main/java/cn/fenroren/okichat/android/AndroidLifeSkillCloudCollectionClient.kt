/*
 * Keeps per-profile collection records in a local store first and mirrors them to a cloud
 * collection API on a shared thread pool. Writes (upsert, delete) change the local store
 * synchronously on the caller's thread, then fire an HTTP request whose result is discarded. Reads
 * (queryAndHydrate) run the cloud query off the main thread and merge remote records with local
 * ones, passing in the locally deleted ids. They then hop to the main looper to hydrate the
 * coordinator's native store, emit a sync event and invoke the callbacks. Every request uses the
 * override client when set, otherwise a lazily built client, and attaches a device token header
 * only when one is available.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Skill 记录的"本地优先 + 云端后台同步"客户端。
 *
 * - 本地记录通过 `AndroidWebLocalCollectionStore` 持久化。
 * - 云端通过 `/v1/little-world/collections/...` 接口读写，网络请求在后台线程执行。
 *
 * 所有出站 HTTP 请求携带 `x-oki-container-package-id: <packageId>` 和 `x-oki-profile-id` 头。
 */
object AndroidLifeSkillCloudCollectionClient {

    /**
     * Built on first use from the shared API builder with tighter timeouts: 8 s for connect and
     * write, 10 s for read. It is never built while httpClientOverride is set at the time each
     * request runs.
     */
    private val httpClient: OkHttpClient by lazy {
        AndroidHttpClientFactory.newApiClientBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Unbounded cached pool shared by all three operations, so concurrent requests each get a
     * thread and idle threads are reused; no ordering is imposed between tasks for the same
     * record.
     */
    private val executor = Executors.newCachedThreadPool()

    /**
     * 设为非空时替换默认的 OkHttpClient。
     */
    @Volatile
    var httpClientOverride: OkHttpClient? = null

    /** 按集合类型返回宿主 packageId。 */
    fun owningPackageId(collectionType: String): String =
        AndroidWebLocalCollectionStore.owningPackageId(collectionType)

    /**
     * Runs block immediately if already on the main thread or if no main looper can be obtained;
     * runCatching covers environments where Looper calls throw. Otherwise it posts via a Handler,
     * and if posting fails or throws, block runs inline on the current thread so it is not
     * dropped.
     */
    private fun postToMain(block: () -> Unit) {
        val mainLooper = runCatching { Looper.getMainLooper() }.getOrNull()
        val alreadyMain = mainLooper != null && runCatching { Looper.myLooper() == mainLooper }.getOrDefault(false)
        if (mainLooper == null || alreadyMain) {
            block()
            return
        }
        val posted = runCatching { Handler(mainLooper).post { block() } }.getOrDefault(false)
        if (!posted) block()
    }

    /**
     * 异步查询云端记录，与本地记录合并后通过
     * [AndroidLifeSkillCoordinator.hydrateNativeStoreFromRecords] 回填本地 store；
     * 合并结果有变化时发出 [AndroidWorldEventBus.emitCollectionSync]。回调在**主线程**执行。
     */
    fun queryAndHydrate(
        context: Context?,
        collectionType: String,
        profileId: String,
        limit: Int = 100,
        accountId: String? = null,
        suppressRevisionBump: Boolean = false,
        onFinally: ((Boolean) -> Unit)? = null,
        onRecords: ((List<JSONObject>) -> Unit)? = null,
    ) {
        // Without a context nothing is queried, onFinally reports false and onRecords is never
        // called.
        if (context == null) {
            onFinally?.invoke(false)
            return
        }
        // The canonical type is used for the URL path, the local store lookups, the package header
        // and the sync event.
        val canonical = AndroidWebLocalCollectionStore.canonicalCollectionType(collectionType)
        val resolvedAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        val apiBaseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd(*charArrayOf())
        // Prefers a cached token checked against the current epoch time in seconds, then falls
        // back to the renewal token; any exception yields null and the request goes out without
        // x-oki-device-token.
        val deviceToken: String? = runCatching {
            val persistence = AndroidDeviceAuthPersistence(context)
            persistence.cachedToken(System.currentTimeMillis() / 1000.0)
                ?: persistence.renewalToken()
        }.getOrNull()

        // The request is fully built on the caller's thread; only its execution, the merge and the
        // payload extraction happen on the executor.
        val payload = JSONObject()
            .put("profileId", profileId)
            .put("limit", limit)
        val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val requestBuilder = Request.Builder()
            .url("$apiBaseUrl/v1/little-world/collections/$canonical/query")
            .post(body)
            .header("Content-Type", "application/json")
            .header("x-oki-container-package-id", owningPackageId(canonical))
            .header("x-oki-profile-id", profileId)
        if (!deviceToken.isNullOrBlank()) {
            requestBuilder.header("x-oki-device-token", deviceToken)
        }
        val req = requestBuilder.build()

        executor.execute {
            // Read inside the task, so setting the override affects every request that has not
            // started yet.
            val client = httpClientOverride ?: httpClient
            // Non-2xx responses, I/O errors and unparseable JSON all degrade to an empty remote
            // list, so the merge still runs over local data alone.
            val remoteRecords = try {
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        JSONArray()
                    } else {
                        val raw = resp.body.string()
                        val json = JSONObject(raw)
                        // Accepts records either at the top level of the response or nested under
                        // payload.
                        json.optJSONArray("records")
                            ?: json.optJSONObject("payload")?.optJSONArray("records")
                            ?: JSONArray()
                    }
                }
            } catch (_: Throwable) {
                JSONArray()
            }

            // Local records are read after the network call returns, so local writes made while
            // the request was in flight are part of the merge input.
            val localBefore = AndroidWebLocalCollectionStore.queryRecords(
                context, canonical, profileId, limit, resolvedAccount,
            )
            // Captured before the merge call so the change check compares the pre-merge local
            // content with the final merged JSON text.
            val localSnapshot = localBefore.toString()
            // Locally deleted record ids, handed to the merge as its hidden-id set.
            val hiddenIds = AndroidWebLocalCollectionStore.deletedRecordIds(
                context, canonical, profileId, resolvedAccount,
            )
            val merged = AndroidWebLocalCollectionStore.mergeRemoteAndLocalRecords(
                remoteRecords,
                localBefore,
                limit,
                hiddenIds,
                context,
                canonical,
                profileId,
                resolvedAccount,
            )

            val mergedPayloads = mutableListOf<JSONObject>()
            for (i in 0 until merged.length()) {
                val entry = merged.optJSONObject(i) ?: continue
                // Entries that wrap their data in payload are unwrapped, and bare entries are used
                // as they are. For example, {"recordId":"a","payload":{"x":1}} yields
                // {"x":1,"recordId":"a"}. The objects are mutated in place inside merged, and
                // changed is computed after this loop, so the copied fields are part of the
                // compared text.
                val payloadObj = entry.optJSONObject("payload") ?: entry
                if (!payloadObj.has("recordId") && entry.has("recordId")) {
                    payloadObj.put("recordId", entry.optString("recordId"))
                }
                if (!payloadObj.has("updatedAt") && entry.has("updatedAt")) {
                    payloadObj.put("updatedAt", entry.optString("updatedAt"))
                }
                mergedPayloads.add(payloadObj)
            }

            val changed = merged.toString() != localSnapshot
            // True when either side had at least one record. If both were empty, the store is not
            // hydrated and onFinally gets false even when the HTTP call succeeded.
            val hasAny = remoteRecords.length() > 0 || localBefore.length() > 0

            postToMain {
                try {
                    if (hasAny) {
                        AndroidLifeSkillCoordinator.shared.hydrateNativeStoreFromRecords(
                            context, canonical, profileId, mergedPayloads, suppressRevisionBump,
                        )
                    }
                    if (changed) {
                        AndroidWorldEventBus.emitCollectionSync(
                            AndroidCollectionSyncEvent(
                                canonical,
                                "cloud_hydrate",
                                owningPackageId(canonical),
                                profileId,
                            ),
                        )
                    }
                    // Invoked on every pass through this block, possibly with an empty list,
                    // before the revision bump.
                    onRecords?.invoke(mergedPayloads)
                    if (!suppressRevisionBump) {
                        AndroidLifeSkillCoordinator.shared.bumpRevision()
                    }
                } finally {
                    // Guarantees onFinally runs even if hydration, the event, onRecords or
                    // bumpRevision throws; the exception still propagates afterwards on the thread
                    // running this block.
                    onFinally?.invoke(hasAny)
                }
            }
        }
    }

    /**
     * 通过 upsert 接口把一条记录写入云端集合。异步、静默、最佳效果：
     * 网络 / HTTP 错误都会静默吞掉 —— 本地已经通过
     * [AndroidWebLocalCollectionStore.upsertRecord] 持久化了该记录。
     */
    @Throws(JSONException::class)
    fun upsert(
        context: Context?,
        collectionType: String,
        profileId: String,
        recordId: String,
        payload: JSONObject,
        conversationId: String? = null,
        accountId: String? = null,
    ) {
        // A null context skips both the local write and the cloud call.
        if (context == null) return
        val canonical = AndroidWebLocalCollectionStore.canonicalCollectionType(collectionType)
        val resolvedAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        // L1: immediate local persistence.
        AndroidWebLocalCollectionStore.upsertRecord(
            context = context,
            collectionType = canonical,
            profileId = profileId,
            recordId = recordId,
            payload = payload,
            conversationId = conversationId,
            accountId = resolvedAccount,
        )
        val apiBaseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd(*charArrayOf())
        val deviceToken: String? = runCatching {
            val persistence = AndroidDeviceAuthPersistence(context)
            persistence.cachedToken(System.currentTimeMillis() / 1000.0)
                ?: persistence.renewalToken()
        }.getOrNull()

        // The body wraps the caller's payload object together with profileId and recordId, and
        // conversationId is included only when it is non-blank.
        val payloadJson = JSONObject()
            .put("profileId", profileId)
            .put("recordId", recordId)
            .put("payload", payload)
        if (!conversationId.isNullOrBlank()) {
            payloadJson.put("conversationId", conversationId)
        }
        val body = payloadJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val requestBuilder = Request.Builder()
            .url("$apiBaseUrl/v1/little-world/collections/$canonical/upsert")
            .post(body)
            .header("Content-Type", "application/json")
            .header("x-oki-container-package-id", owningPackageId(canonical))
            .header("x-oki-profile-id", profileId)
        if (!deviceToken.isNullOrBlank()) {
            requestBuilder.header("x-oki-device-token", deviceToken)
        }
        val req = requestBuilder.build()
        executor.execute {
            val client = httpClientOverride ?: httpClient
            try {
                // The response is closed unread to release the connection, and the HTTP status is
                // ignored, so a rejected upsert is not reported anywhere.
                client.newCall(req).execute().close()
            } catch (_: Throwable) {
                // best-effort
            }
        }
    }

    /**
     * 先通过 [AndroidWebLocalCollectionStore.deleteRecord] 删除本地记录，再异步删除云端的该记录。
     */
    fun delete(
        context: Context?,
        collectionType: String,
        profileId: String,
        recordId: String,
        accountId: String? = null,
    ) {
        if (context == null) return
        val canonical = AndroidWebLocalCollectionStore.canonicalCollectionType(collectionType)
        val resolvedAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        // The local deletion happens first and synchronously, so the record is gone locally
        // whether or not the cloud call succeeds.
        AndroidWebLocalCollectionStore.deleteRecord(
            context = context,
            collectionType = canonical,
            profileId = profileId,
            recordId = recordId,
            accountId = resolvedAccount,
        )
        val apiBaseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd(*charArrayOf())
        val deviceToken: String? = runCatching {
            val persistence = AndroidDeviceAuthPersistence(context)
            persistence.cachedToken(System.currentTimeMillis() / 1000.0)
                ?: persistence.renewalToken()
        }.getOrNull()
        // profileId is form-encoded for the query string, so a space becomes +; if encoding
        // throws, the raw value is used.
        val encodedProfile = runCatching {
            URLEncoder.encode(profileId, "UTF-8")
        }.getOrDefault(profileId)
        val requestBuilder = Request.Builder()
            .url("$apiBaseUrl/v1/little-world/collections/$canonical/$recordId?profile_id=$encodedProfile")
            .delete()
            .header("x-oki-container-package-id", owningPackageId(canonical))
            .header("x-oki-profile-id", profileId)
        if (!deviceToken.isNullOrBlank()) {
            requestBuilder.header("x-oki-device-token", deviceToken)
        }
        val req: Request = requestBuilder.build()
        // Same pattern as upsert: the HTTP status and any exception are discarded, and the caller
        // gets no signal of the cloud result.
        executor.execute {
            val client = httpClientOverride ?: httpClient
            try {
                client.newCall(req).execute().close()
            } catch (_: Throwable) {
                // best-effort
            }
        }
    }
}
