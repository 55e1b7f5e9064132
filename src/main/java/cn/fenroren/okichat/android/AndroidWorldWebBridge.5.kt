package cn.fenroren.okichat.android

import android.content.Context
import android.os.Build
import android.os.Environment
import java.util.concurrent.ExecutorService
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class AndroidWorldWebBridge(
    @Volatile private var context: Context,
    private val cache: AndroidWebAssetCache,
    @Volatile private var accountId: String?,
    @Volatile private var profileId: String?,
    private val workerExecutor: ExecutorService,
) {
    private companion object

    // Fire-and-forget request; failures are ignored.
    private fun executeAndClose(client: OkHttpClient, builder: Request.Builder) {
        runCatching {
            client.newCall(builder.build()).execute().close()
        }
    }

    // Re-runs a collection query against the server and emits a sync event when the
    // merged result differs from what was already returned.
    private fun refreshMergedQuery(
        client: OkHttpClient,
        builder: Request.Builder,
        collection: String,
        limit: Int,
        previousResult: String,
    ) {
        runCatching {
            client.newCall(builder.build()).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body.string()
                    val json = runCatching { JSONObject(body) }.getOrNull()
                    if (json != null) {
                        val remoteRecords = json.optJSONArray("records") ?: JSONArray()
                        val localRecords = AndroidWebLocalCollectionStore.queryRecords(
                            context, collection, profileId, limit, accountId
                        )
                        val deletedIds = AndroidWebLocalCollectionStore.deletedRecordIds(
                            context, collection, profileId, accountId
                        )
                        val merged = AndroidWebLocalCollectionStore.mergeRemoteAndLocalRecords(
                            remoteRecords, localRecords, limit, deletedIds,
                            context, collection, profileId, accountId, true
                        )
                        if (merged.toString() != previousResult) {
                            AndroidLifeSkillCoordinator.shared.attachContext(context)
                            AndroidWorldEventBus.emitCollectionSync(
                                AndroidCollectionSyncEvent(
                                    AndroidWebLocalCollectionStore.canonicalCollectionType(collection),
                                    "query_merge",
                                    AndroidWebLocalCollectionStore.owningPackageId(collection),
                                    profileId,
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    fun deliverPickedImage(requestId: String, bytes: ByteArray) {
        if (bytes.isEmpty()) {
            replyError(requestId, "empty_image_data")
            return
        }
        workerExecutor.execute {
            val decoded = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val jpegBytes = if (decoded != null) {
                val out = java.io.ByteArrayOutputStream()
                decoded.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, out)
                decoded.recycle()
                out.toByteArray()
            } else {
                bytes
            }
            val assetId = "pick_${System.currentTimeMillis()}_${java.util.UUID.randomUUID().toString().take(6)}"
            val dir = java.io.File(context.filesDir, "oki_picked_media").also { it.mkdirs() }
            val file = java.io.File(dir, "$assetId.jpg")
            val failure = runCatching { file.writeBytes(jpegBytes) }.exceptionOrNull()
            if (failure != null) {
                replyError(requestId, failure.message ?: "persist_picked_image_failed")
                return@execute
            }
            replySuccess(
                requestId,
                JSONObject()
                    .put("", true)
                    .put("cancelled", false)
                    .put("assetId", assetId)
                    .put("url", "https://appassets.oki.local/oki-asset/media/$assetId")
                    .put("localPath", file.absolutePath)
                    .put("mimeType", "image/jpeg")
            )
        }
    }

    private fun saveImageToPhotos(payload: JSONObject): JSONObject {
        val urlOrRef = payload.optString("url").trim()
        val base64 = payload.optString("base64").trim().takeIf { it.isNotEmpty() }
            ?: payload.optString("dataUrl").trim().takeIf { it.isNotEmpty() }
        val assetId = payload.optString("assetId").trim().takeIf { it.isNotEmpty() }

        // Chat-media paths are "conversation/asset" or a lone asset id.
        fun chatMediaRef(path: String): Pair<String?, String>? {
            val parts = path.substringBefore('?').trim('/').split('/', limit = 2)
            return if (parts.size >= 2) {
                parts[0] to parts[1]
            } else {
                parts.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { null to it }
            }
        }

        fun mediaRef(path: String): Pair<String?, String>? =
            path.substringBefore('?').trim('/').takeIf { it.isNotEmpty() }?.let { null to it }

        // Asset references as (conversation id, asset id).
        val assetRef: Pair<String?, String>? = when {
            urlOrRef.startsWith("oki-asset://chat-media/") ->
                chatMediaRef(urlOrRef.removePrefix("oki-asset://chat-media/"))
            urlOrRef.startsWith("https://appassets.oki.local/oki-asset/chat-media/") ->
                chatMediaRef(urlOrRef.removePrefix("https://appassets.oki.local/oki-asset/chat-media/"))
            urlOrRef.startsWith("oki-asset://media/") ->
                mediaRef(urlOrRef.removePrefix("oki-asset://media/"))
            urlOrRef.startsWith("https://appassets.oki.local/oki-asset/media/") ->
                mediaRef(urlOrRef.removePrefix("https://appassets.oki.local/oki-asset/media/"))
            else -> null
        }
        val localPath = payload.optString("localPath").trim()
        val bytes = when {
            base64 != null -> kotlin.runCatching {
                java.util.Base64.getDecoder().decode(base64.substringAfter(","))
            }.getOrNull()

            assetId != null -> resolveBinaryChatMedia(
                context,
                cache,
                accountId,
                profileId,
                assetId,
                payload.optString("conversationId").ifBlank { null },
            )

            assetRef != null -> resolveBinaryChatMedia(
                context,
                cache,
                accountId,
                profileId,
                assetRef.second,
                assetRef.first
                    ?: payload.optString("conversationId").ifBlank { null },
            )

            urlOrRef.startsWith("data:", ignoreCase = true) && urlOrRef.contains(",") -> kotlin.runCatching {
                java.util.Base64.getDecoder().decode(urlOrRef.substringAfter(","))
            }.getOrNull()

            urlOrRef.startsWith("https://") || urlOrRef.startsWith("http://") || urlOrRef.startsWith("/") -> {
                if (urlOrRef.startsWith("https://appassets.oki.local")) {
                    // App asset routes are not remote URLs; fall back to the local file.
                    if (localPath.isNotEmpty()) runCatching {
                        java.io.File(localPath).takeIf(java.io.File::isFile)?.readBytes()
                    }.getOrNull() else null
                } else {
                    // Remote URL; the device token is only sent to the API host.
                    kotlin.runCatching {
                        val base = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd('/')
                        val fullUrl = if (urlOrRef.startsWith("/")) base + urlOrRef else urlOrRef
                        val request = Request.Builder().url(fullUrl).get().apply {
                            val requestHost = runCatching { java.net.URI(fullUrl).host?.lowercase() }.getOrNull()
                            val apiHost = runCatching {
                                java.net.URI(base).host?.lowercase()
                            }.getOrNull()
                            if (requestHost != null && requestHost == apiHost) {
                                val token = kotlin.runCatching {
                                    val persistence = AndroidDeviceAuthPersistence(context)
                                    persistence.cachedToken(System.currentTimeMillis() / 1000.0) ?: persistence.renewalToken()
                                }.getOrNull()
                                if (!token.isNullOrBlank()) header("x-oki-device-token", token)
                            }
                        }.build()
                        val response = AndroidHttpClientFactory.newExternalRawClientBuilder()
                            .build()
                            .newCall(request)
                            .execute()
                        response.use { if (it.isSuccessful) it.body.bytes() else null }
                    }.getOrNull()
                }
            }

            localPath.isNotEmpty() -> runCatching {
                java.io.File(localPath).takeIf(java.io.File::isFile)?.readBytes()
            }.getOrNull()

            else -> null
        }
        if (bytes == null) return JSONObject().put("", false).put("error", "invalid_image_data")
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: return JSONObject().put("", false).put("error", "decode_failed")
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "aolinu_${System.currentTimeMillis()}.jpg")
            put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/aolinu")
                put(android.provider.MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return JSONObject().put("", false).put("error", "mediastore_insert_failed")
        resolver.openOutputStream(uri)?.use {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, it)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear(); values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        return JSONObject().put("", true).put("saved", true).put("uri", uri.toString())
    }

}
