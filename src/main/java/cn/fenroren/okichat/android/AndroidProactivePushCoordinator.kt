/*
 * Registers the device with the EMAS push SDK, reports the resulting push token to a chat backend,
 * and keeps per-profile proactive-push preferences in step with that backend. Initialization
 * creates the notification channel first. When SDK registration succeeds, the SDK device id is
 * stored in shared preferences and a forced registration upload follows; later uploads reuse the
 * stored id. Every network call is built as an OkHttp request and handed to an
 * AuthenticatedHttpExecutor, whose callback receives the outcome. Shared state is a preferences
 * file holding the SDK id and the last uploaded signature, plus a volatile flag that drops
 * registration calls while one is pending.
 */
package cn.fenroren.okichat.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.util.TimeZone
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AndroidProactivePushCoordinator {
    /**
     * Public so other code can post notifications to the same channel id that
     * ensureNotificationChannel creates.
     */
    const val NOTIFICATION_CHANNEL_ID = "oki_proactive_chat_v1"

    private const val NOTIFICATION_CHANNEL_NAME = "OKI 主动消息"
    /**
     * Both KEY_ constants below are stored in this one private preferences file, always opened
     * through the application context.
     */
    private const val PREFS_NAME = "okichat.proactive_push.v1"
    private const val KEY_EMAS_DEVICE_ID = "emas_device_id"
    private const val KEY_LAST_SIGNATURE = "last_synced_signature"
    private val DEFAULT_API_BASE: HttpUrl = "https://api.chat-service.example/v1/".toHttpUrl()

    /**
     * Set just before a registration request is handed to the executor and cleared in its
     * callback. While it is true, syncDeviceRegistrationIfReady returns at once, so a call made
     * during a pending upload is dropped, not queued.
     */
    @Volatile
    private var registrationInFlight = false

    /**
     * Any exception while building or creating the channel is swallowed by runCatching.
     * Re-creating an existing channel id does not reset the importance or vibration the user has
     * chosen in system settings.
     */
    fun ensureNotificationChannel(context: Context) {
        runCatching {
            // This return leaves ensureNotificationChannel itself, because runCatching is inline;
            // a missing NotificationManager means no channel is created.
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "允许 OKI 离线时给你发来关心和重要提醒"
                enableVibration(true)
                enableLights(true)
            }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * The channel is created before the SDK starts, so it exists before any push can be shown.
     * Failures in init or register are only logged, never thrown to the caller.
     */
    fun initEmasPush(application: Application) {
        ensureNotificationChannel(application)
        runCatching {
            PushServiceFactory.init(application)
            val pushService = PushServiceFactory.getCloudPushService()
            pushService.setNotificationSoundFilePath("")
            pushService.register(application, object : CommonCallback {
                override fun onSuccess(response: String?) {
                    // The id is read back from the push service rather than taken from the
                    // response string. A blank id stores nothing and triggers no sync; only the
                    // log line runs.
                    val emasDeviceId = runCatching {
                        PushServiceFactory.getCloudPushService().deviceId
                    }.getOrNull()?.trim().orEmpty()
                    if (emasDeviceId.isNotEmpty()) {
                        saveEmasDeviceId(application, emasDeviceId)
                        // force = true bypasses the signature check, so each fresh SDK
                        // registration uploads again. It still returns early if a request is in
                        // flight or the account or app device id is missing.
                        syncDeviceRegistrationIfReady(application, force = true)
                    }
                    Log.i("OkiProactivePush", "EMAS registered deviceId=$emasDeviceId")
                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    Log.w("OkiProactivePush", "EMAS register failed: $errorCode $errorMessage")
                }
            })
        }.onFailure { error ->
            Log.w("OkiProactivePush", "EMAS init skipped: ${error.message}")
        }
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences update at once, so an
     * immediate currentEmasDeviceId call sees the new value.
     */
    private fun saveEmasDeviceId(context: Context, emasDeviceId: String) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_EMAS_DEVICE_ID, emasDeviceId)
            .apply()
    }

    /**
     * Prefers the saved id and falls back to the live SDK value, caching it when it is non-blank.
     * Returns null when neither source has a non-blank id.
     */
    private fun currentEmasDeviceId(context: Context): String? {
        val saved = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_EMAS_DEVICE_ID, null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        if (saved != null) {
            return saved
        }
        val deviceId = runCatching {
            PushServiceFactory.getCloudPushService().deviceId?.trim()
        }.getOrNull()
        if (!deviceId.isNullOrBlank()) {
            saveEmasDeviceId(context, deviceId)
            return deviceId
        }
        return null
    }

    /**
     * Every early return here is silent, with no callback and no error. The preconditions are: no
     * request in flight, an SDK id of at least 8 characters, and a non-empty account id and app
     * device id.
     */
    fun syncDeviceRegistrationIfReady(
        context: Context,
        force: Boolean = false,
        authRepository: DeviceAuthRepository? = null,
        apiBase: HttpUrl = DEFAULT_API_BASE,
    ) {
        if (registrationInFlight) {
            return
        }
        val appContext = context.applicationContext
        val emasDeviceId = currentEmasDeviceId(appContext)
        // Ids shorter than 8 characters count as not ready; for example, a 7-character id is
        // skipped.
        if (emasDeviceId.isNullOrBlank() || emasDeviceId.length < 8) {
            return
        }
        val persistence = AndroidDeviceAuthPersistence(appContext)
        val accountId = persistence.accountId()?.trim().orEmpty()
        val deviceId = persistence.ensureDeviceId()?.trim().orEmpty()
        if (accountId.isEmpty() || deviceId.isEmpty()) {
            return
        }
        // If the enabled check throws, notifications are assumed to be authorized (true).
        val notificationsAuthorized = runCatching {
            NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        }.getOrDefault(true)
        val timezone = TimeZone.getDefault().id
        val bundleId = appContext.packageName
        // Skips the upload unless forced or something relevant changed since the last successful sync.
        val signature = "$accountId|$emasDeviceId|$bundleId|$timezone|$notificationsAuthorized"
        val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // For example, changing the system time zone changes the signature, so the next unforced
        // call uploads again. An identical signature returns without touching the network.
        if (!force && preferences.getString(KEY_LAST_SIGNATURE, null) == signature) {
            return
        }

        // A caller-supplied repository is used as is; otherwise a new one is built over the same
        // persistence.
        val executor = AuthenticatedHttpExecutor(
            authRepository ?: DeviceAuthRepository(persistence),
        )
        // addPathSegments splits on slashes, so a base ending in /v1/ yields
        // /v1/push/devices/register.
        val url = apiBase.newBuilder()
            .addPathSegments("push/devices/register")
            .build()
        // pushToken carries the SDK device id, while deviceId is the app's own persisted id from
        // AndroidDeviceAuthPersistence.
        val payload = JSONObject()
            .put("deviceId", deviceId)
            .put("platform", "android")
            .put("pushProvider", "emas")
            .put("pushToken", emasDeviceId)
            .put("bundleId", bundleId)
            .put("appVersion", "1.0.0")
            .put("timezone", timezone)
            .put("notificationsAuthorized", notificationsAuthorized)
            .toString()
        val request = Request.Builder()
            .url(url)
            .post(payload.toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json")
            .build()

        // The flag is set only after every early return, so a skipped call never leaves it stuck
        // at true.
        registrationInFlight = true
        executor.execute(request, Build.MODEL) { outcome ->
            registrationInFlight = false
            // The signature is saved only for a successful HTTP response. Any other outcome keeps
            // the old signature, so the next unforced call retries. The flag is cleared whatever
            // the outcome.
            if (outcome is AuthenticatedHttpOutcome.Response && outcome.value.isSuccessful) {
                preferences.edit().putString(KEY_LAST_SIGNATURE, signature).apply()
            }
        }
    }

    /**
     * onResult receives null when the profile id is blank, the request fails, the status is not
     * successful, or the body lacks payload.preference or is not valid JSON. A preference object
     * without "enabled" yields true. A blank id calls onResult before returning, without any
     * request.
     */
    fun fetchPreference(
        context: Context,
        profileId: String,
        authRepository: DeviceAuthRepository? = null,
        apiBase: HttpUrl = DEFAULT_API_BASE,
        onResult: (Boolean?) -> Unit,
    ) {
        val cleanProfileId = profileId.trim()
        if (cleanProfileId.isEmpty()) {
            onResult(null)
            return
        }
        val appContext = context.applicationContext
        val persistence = AndroidDeviceAuthPersistence(appContext)
        val executor = AuthenticatedHttpExecutor(authRepository ?: DeviceAuthRepository(persistence))
        // addPathSegment percent-encodes slashes in the profile id, so it always stays a single
        // path segment.
        val url = apiBase.newBuilder()
            .addPathSegment("oki-profiles")
            .addPathSegment(cleanProfileId)
            .addPathSegments("proactive-push/preferences")
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .build()
        executor.execute(request, Build.MODEL) { outcome ->
            val value = if (
                outcome is AuthenticatedHttpOutcome.Response &&
                outcome.value.isSuccessful
            ) {
                runCatching {
                    JSONObject(outcome.value.body.toString(Charsets.UTF_8))
                        .getJSONObject("payload")
                        .getJSONObject("preference")
                        .optBoolean("enabled", true)
                }.getOrNull()
            } else {
                null
            }
            onResult(value)
        }
    }

    /**
     * Sends a PUT with {"enabled": ...} and returns; the caller gets no result and a blank profile
     * id does nothing.
     */
    fun updatePreference(
        context: Context,
        profileId: String,
        enabled: Boolean,
        authRepository: DeviceAuthRepository? = null,
        apiBase: HttpUrl = DEFAULT_API_BASE,
    ) {
        val appContext = context.applicationContext
        val cleanProfileId = profileId.trim()
        if (cleanProfileId.isEmpty()) {
            return
        }
        val persistence = AndroidDeviceAuthPersistence(appContext)
        val executor = AuthenticatedHttpExecutor(authRepository ?: DeviceAuthRepository(persistence))
        val url = apiBase.newBuilder()
            .addPathSegment("oki-profiles")
            .addPathSegment(cleanProfileId)
            .addPathSegments("proactive-push/preferences")
            .build()
        val request = Request.Builder()
            .url(url)
            .put(JSONObject().put("enabled", enabled).toString().toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json")
            .build()
        // The outcome is ignored, so enabling forces a registration sync even when the PUT failed;
        // disabling triggers nothing further.
        executor.execute(request, Build.MODEL) {
            if (enabled) {
                syncDeviceRegistrationIfReady(
                    context = appContext,
                    force = true,
                    authRepository = authRepository,
                    apiBase = apiBase,
                )
            }
        }
    }

    /**
     * Reports a delivery as opened by POSTing an empty JSON object; a blank delivery id sends
     * nothing, and the outcome is discarded.
     */
    fun markOpened(
        context: Context,
        deliveryId: String,
        authRepository: DeviceAuthRepository? = null,
        apiBase: HttpUrl = DEFAULT_API_BASE,
    ) {
        val cleanDeliveryId = deliveryId.trim()
        if (cleanDeliveryId.isEmpty()) {
            return
        }
        val appContext = context.applicationContext
        val persistence = AndroidDeviceAuthPersistence(appContext)
        val executor = AuthenticatedHttpExecutor(authRepository ?: DeviceAuthRepository(persistence))
        val url = apiBase.newBuilder()
            .addPathSegment("proactive-push")
            .addPathSegment("deliveries")
            .addPathSegment(cleanDeliveryId)
            .addPathSegment("opened")
            .build()
        val request = Request.Builder()
            .url(url)
            .post("{}".toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json")
            .build()
        executor.execute(request, Build.MODEL) { }
    }

    /**
     * Returns without a request if the owner, profile or conversation id is blank; accountId is
     * not checked here. At most 60 messages are requested through the limit query parameter.
     * onMerged runs only when at least one new message was added and the store reports a
     * successful save.
     */
    fun pullAndMergeConversationMessages(
        context: Context,
        authRepository: DeviceAuthRepository,
        accountId: String,
        ownerUserId: String,
        profileId: String,
        conversationId: String,
        apiBase: HttpUrl = DEFAULT_API_BASE,
        onMerged: () -> Unit,
    ) {
        if (ownerUserId.isBlank() || profileId.isBlank() || conversationId.isBlank()) {
            return
        }
        val executor = AuthenticatedHttpExecutor(authRepository)
        val url = apiBase.newBuilder()
            .addPathSegment("conversations")
            .addPathSegment(conversationId)
            .addPathSegment("messages")
            .addQueryParameter("limit", "60")
            .build()
        val request = AndroidRestoreContract.makeCanonicalMessagesRequest(
            endpoint = url,
            ownerUserId = ownerUserId,
            profileId = profileId,
            conversationId = conversationId,
        )
        executor.execute(request, Build.MODEL) { outcome ->
            if (outcome !is AuthenticatedHttpOutcome.Response || !outcome.value.isSuccessful) {
                return@execute
            }
            // A page that fails to parse stops the merge. Individual messages that
            // parseCanonicalChatMessage rejects are dropped, not fatal.
            val page = AndroidCanonicalHistoryRepository.parsePage(
                outcome.value.body.toString(Charsets.UTF_8),
            ) ?: return@execute
            val canonicalMessages = page.messages.mapNotNull { parseCanonicalChatMessage(it.raw) }
            if (canonicalMessages.isEmpty()) {
                return@execute
            }
            val store = AndroidEncryptedChatStore(
                context = context.applicationContext,
                accountId = accountId,
                profileId = profileId,
            )
            val existing = store.load()
            val existingIds = existing.map { it.id }.toSet()
            val existingSources = existing.mapNotNull { it.source }.toSet()
            // A server message pulled twice matches on both keys, because its local id is
            // stableUuid(server id) and its source is "canonical_message:<server id>". Checking
            // source as well catches stored entries whose id was assigned differently.
            val merged = canonicalMessages.filter { message ->
                message.id !in existingIds && message.source !in existingSources
            }
            if (merged.isEmpty()) {
                return@execute
            }
            // sortedBy is stable, so entries with equal timestamps keep existing-before-merged
            // order. Messages whose createdAt failed to parse carry 0 and sort first.
            val next = (existing + merged).sortedBy { it.timestampEpochMillis }
            if (store.save(next)) {
                onMerged()
            }
        }
    }

    /**
     * Returns null on any thrown error, an unknown payload kind, blank final text, or a
     * physicalOrigin object that fromJson rejects. Sender roles other than "user" and "oki" become
     * SYSTEM.
     */
    private fun parseCanonicalChatMessage(raw: JSONObject): AndroidChatMessage? {
        return try {
            // org.json's optJSONObject returns null when the value is not an object. A non-object
            // physicalOrigin is therefore treated as absent rather than as a rejected origin.
            val physicalOriginJson = if (raw.has("physicalOrigin") && !raw.isNull("physicalOrigin")) {
                raw.optJSONObject("physicalOrigin")
            } else {
                null
            }
            val physicalOrigin = AndroidPhysicalChatOrigin.fromJson(physicalOriginJson)
            if (physicalOriginJson != null && physicalOrigin == null) {
                return null
            }
            val payload = raw.getJSONObject("payload")
            val sender = when (raw.getString("senderRole")) {
                "user" -> AndroidChatSender.USER
                "oki" -> AndroidChatSender.OKI
                else -> AndroidChatSender.SYSTEM
            }
            val text = when (payload.getString("kind")) {
                "text" -> {
                    // Text is trimmed only when there is no physical origin. With an origin, the
                    // untrimmed text goes to canonicalText, and the raw text is used if that
                    // returns null.
                    val rawText = if (physicalOrigin == null) {
                        payload.optString("text").trim()
                    } else {
                        payload.optString("text")
                    }
                    if (physicalOrigin == null) {
                        rawText
                    } else {
                        physicalOrigin.canonicalText(
                            text = rawText,
                            isUser = sender == AndroidChatSender.USER,
                        ) ?: rawText
                    }
                }
                "audio_file" -> payload.optString("transcriptText").trim().ifBlank { "语音消息" }
                "image_file" -> payload.optString("captionText").trim().ifBlank { "图片消息" }
                else -> return null
            }
            if (text.isBlank()) {
                return null
            }
            val id = raw.getString("id")
            AndroidChatMessage(
                id = stableUuid(id),
                text = text,
                sender = sender,
                timestampEpochMillis = parseIso8601(raw.getString("createdAt")),
                source = "canonical_message:$id",
                physicalOrigin = physicalOrigin,
            )
        } catch (_: Throwable) {
            null
        }
    }

    // Derives a deterministic UUID from the first 16 bytes of the server id's SHA-256 digest.
    private fun stableUuid(serverId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(serverId.toByteArray(Charsets.UTF_8))
        // Only the first 16 of the 32 digest bytes are used. ByteBuffer reads big-endian, so bytes
        // 0 to 7 become the most significant half of the UUID.
        val bytes = ByteArray(16) { index -> digest[index] }
        val high = ByteBuffer.wrap(bytes.copyOfRange(0, 8)).long
        val low = ByteBuffer.wrap(bytes.copyOfRange(8, 16)).long
        return UUID(high, low).toString()
    }

    /**
     * Instant.parse is tried first; if it throws, OffsetDateTime.parse handles strings with an
     * explicit offset such as +08:00. Input neither can parse yields 0L, the epoch.
     */
    private fun parseIso8601(value: String): Long =
        runCatching { Instant.parse(value).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
            .getOrDefault(0L)
}
