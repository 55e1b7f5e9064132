package cn.fenroren.okichat.android

import android.content.Context
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class AndroidWorldWebBridge(
    @Volatile private var context: Context,
    private val instanceKey: String,
    private val defaultPackageId: String,
    @Volatile private var accountId: String?,
    @Volatile private var profileId: String,
    @Volatile private var conversationId: String?
) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val httpClient = OkHttpClient()

    private val longTaskHttpClient = OkHttpClient()

    private companion object

    private fun isSameOrigin(url: String, baseUrl: String): Boolean {
        val target = url.toHttpUrlOrNull() ?: return false
        val base = baseUrl.toHttpUrlOrNull() ?: return false
        return target.scheme == base.scheme && target.host == base.host && target.port == base.port
    }

    // Serves HTTP requests sent from the web page: routes collection reads and writes to local storage,
    // calls the network, and sends replies back.
    private fun handleHttpRequest(requestId: String, pkgId: String, request: JSONObject) {
        val method = request.optString("method", "GET").uppercase(Locale.ROOT)
        val rawPath = request.optString("path").ifBlank { request.optString("url") }.trim()
        if (rawPath.isEmpty()) {
            replyError(requestId, "http_request_missing_url")
            return
        }
        val baseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd('/')
        val validationError = validateContainerHttpPath(rawPath, baseUrl)
        if (validationError != null) {
            replyError(requestId, validationError)
            return
        }
        val normalizedPath = runCatching { URI(rawPath).path ?: rawPath }.getOrDefault(rawPath)
        val collectionSegments = if (normalizedPath.startsWith("/v1/little-world/collections/")) {
            normalizedPath.removePrefix("/v1/little-world/collections/").split("/").filter { it.isNotBlank() }
        } else emptyList()
        val collectionType = AndroidWebLocalCollectionStore.canonicalCollectionType(
            collectionSegments.getOrNull(0)?.let {
                runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it)
            }.orEmpty()
        )
        val action = collectionSegments.getOrNull(1)?.let {
            runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it)
        }.orEmpty()
        val requestBody = request.optJSONObject("body")

        // ── 本地存储前置处理 ──
        if (normalizedPath.startsWith("/v1/little-world/collections/") && collectionSegments.size == 2) {
            if (method == "POST" && action == "upsert") {
                val recordId = requestBody?.optString("recordId")?.ifBlank { null } ?: "rec_${System.currentTimeMillis()}"
                val payload = requestBody?.optJSONObject("payload") ?: JSONObject()
                AndroidWebLocalCollectionStore.upsertRecord(context, collectionType, profileId, recordId, payload, conversationId, true, accountId, instanceKey)
            } else if (method == "DELETE" && action.isNotBlank()) {
                AndroidWebLocalCollectionStore.deleteRecord(context, collectionType, profileId, action, accountId = accountId, instanceKey = instanceKey)
            }
        }

        val requestUrl = when {
            rawPath.startsWith("https://") -> rawPath
            rawPath.startsWith("http://127.0.0.1") || rawPath.startsWith("http://localhost") -> {
                val tail = rawPath.substringAfter("://").substringAfter("/", "")
                "$baseUrl/$tail"
            }
            rawPath.startsWith("http://") -> rawPath
            else -> "$baseUrl/${rawPath.trimStart('/')}"
        }
        val token = runCatching {
            val store = AndroidDeviceAuthPersistence(context)
            store.cachedToken(System.currentTimeMillis() / 1000.0) ?: store.renewalToken()
        }.getOrNull()

        val requestBuilder = Request.Builder().url(requestUrl)
        request.optJSONObject("headers")?.let { headers ->
            val keys = headers.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key.equals("x-oki-container-package-id", ignoreCase = true)) continue
                headers.optString(key).takeIf { it.isNotBlank() }?.let { requestBuilder.header(key, it) }
            }
        }
        if (!token.isNullOrBlank() && isSameOrigin(requestUrl, baseUrl)) requestBuilder.header("x-oki-device-token", token)
        requestBuilder.header("x-oki-container-package-id", defaultPackageId)
        if (profileId.isNotBlank()) requestBuilder.header("x-oki-profile-id", profileId)

        val methodHasBody = method in setOf("POST", "PUT", "PATCH", "DELETE")
        val bodyText = when (val b = request.opt("body")) {
            is JSONObject -> b.toString()
            is JSONArray  -> b.toString()
            is String     -> b
            else -> null
        }
        if (methodHasBody) {
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = bodyText?.toRequestBody(mediaType) ?: "{}".toRequestBody(mediaType)
            requestBuilder.method(method, body)
        } else {
            requestBuilder.get()
        }

        val client = if (normalizedPath == "/v1/little-world/container/ai-complete" || normalizedPath == "/v1/little-world/dialect/synthesize") longTaskHttpClient else httpClient
        val isDeferredWriteThrough = normalizedPath.startsWith("/v1/little-world/collections/") &&
            collectionSegments.size == 2 && (action == "upsert" || method == "DELETE")
        if (isDeferredWriteThrough) {
            val localData = if (method == "DELETE") JSONObject().put("", true).put("deletedRecordId", action).put("localWriteThrough", true) else JSONObject().put("", true).put("localWriteThrough", true)
            replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", localData))
            executor.execute { runDeferredUpsertRequest(this, client, requestBuilder) }
            return
        }

        // ── query 本地合并 ──
        if (normalizedPath.startsWith("/v1/little-world/collections/") && collectionSegments.size == 2 && method == "POST" && action == "query") {
            val limit = requestBody?.optInt("limit", 100) ?: 100
            val localArray = AndroidWebLocalCollectionStore.queryRecords(context, collectionType, profileId, limit, accountId)
            if (localArray.length() > 0) {
                val localText = localArray.toString()
                replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", JSONObject().put("records", localArray)))
                executor.execute { runDeferredQueryRequest(this, client, requestBuilder, collectionType, limit, localText) }
                return
            }
        }

        val isMijiaRequest = normalizedPath.startsWith("/v1/little-world/mijia/")
        val ok = runCatching {
            client.newCall(requestBuilder.build()).execute().use { response ->
                val responseText = response.body?.string().orEmpty()

                if (normalizedPath.startsWith("/v1/little-world/collections/") && collectionSegments.size == 2) {
                    if (method == "POST" && action == "query") {
                        val limit = requestBody?.optInt("limit", 100) ?: 100
                        val localArray = AndroidWebLocalCollectionStore.queryRecords(context, collectionType, profileId, limit, accountId)
                        if (response.isSuccessful) {
                            val json = runCatching { JSONObject(responseText) }.getOrNull() ?: JSONObject()
                            val remoteArray = json.optJSONArray("records") ?: JSONArray()
                            val deleted = AndroidWebLocalCollectionStore.deletedRecordIds(context, collectionType, profileId, accountId)
                            val merged = AndroidWebLocalCollectionStore.mergeRemoteAndLocalRecords(remoteArray, localArray, limit, deleted, context, collectionType, profileId, accountId, true)
                            json.put("records", merged)
                            replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", json))
                            return@use true
                        }
                        if (localArray.length() > 0) {
                            replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", JSONObject().put("records", localArray)))
                            return@use true
                        }
                        return@use false
                    } else {
                        // upsert / delete：写穿透成功则走服务端返回，否则本地兜底
                        if (!response.isSuccessful) {
                            val localResult = if (method == "DELETE") JSONObject().put("", true).put("deletedRecordId", action).put("localWriteThrough", true) else JSONObject().put("", true).put("localWriteThrough", true)
                            replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", localResult))
                            return@use true
                        }
                    }
                }

                if (!response.isSuccessful) {
                    if (isMijiaRequest && response.code != 401 && response.code != 403) {
                        val mijiaFallback = AndroidMijiaDirectContainerHelper.handleBackendFallbackSync(
                            context, accountId, normalizedPath, rawPath, requestBody, null
                        )
                        if (mijiaFallback != null) {
                            replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("status", 200).put("statusCode", 200).put("data", mijiaFallback))
                            return@use true
                        }
                    }
                    val errorJson = runCatching { JSONObject(responseText) }.getOrNull()
                    val message = errorJson?.optJSONObject("error")?.optString("message")?.ifBlank { null }
                        ?: errorJson?.optString("message")?.ifBlank { null }
                        ?: errorJson?.optString("error")?.ifBlank { null }
                        ?: "http_${response.code}"
                    replyError(requestId, message)
                    return@use true
                }

                val parsed: Any? = runCatching { JSONObject(responseText) }.getOrNull()
                    ?: runCatching { JSONArray(responseText) }.getOrNull()
                val mijiaFallback = if (isMijiaRequest) {
                    AndroidMijiaDirectContainerHelper.handleBackendFallbackSync(
                        context, accountId, normalizedPath, rawPath, requestBody,
                        parsed as? JSONObject
                    )
                } else null
                val data = mijiaFallback ?: parsed ?: responseText
                replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("status", response.code).put("statusCode", response.code).put("data", data))
                return@use true
            }
        }.getOrDefault(false)

        if (!ok) {
            // 米家请求网络失败：尝试 native 直连兜底
            if (isMijiaRequest) {
                val mijiaFallback = AndroidMijiaDirectContainerHelper.handleBackendFallbackSync(
                    context, accountId, normalizedPath, rawPath, requestBody, null
                )
                if (mijiaFallback != null) {
                    replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("status", 200).put("statusCode", 200).put("data", mijiaFallback))
                    return
                }
            }
            if (normalizedPath.startsWith("/v1/little-world/collections/") && collectionSegments.size == 2 && method == "POST" && action == "query") {
                val limit = requestBody?.optInt("limit", 100) ?: 100
                val localArray = AndroidWebLocalCollectionStore.queryRecords(context, collectionType, profileId, limit, accountId)
                if (localArray.length() > 0) {
                    replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", JSONObject().put("records", localArray)))
                    return
                }
            } else if (normalizedPath.startsWith("/v1/little-world/collections/") && collectionSegments.size == 2 && (method == "POST" || method == "DELETE")) {
                replySuccess(requestId, JSONObject().put("__handledByNative", true).put("handledByNative", true).put("", true).put("data", JSONObject().put("", true).put("localWriteThrough", true)))
                return
            }
            replyError(requestId, "http_request_failed")
        }
    }

}
