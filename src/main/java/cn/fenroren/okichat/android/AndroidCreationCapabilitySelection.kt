/*
 * Tracks which creation capability a composer session is in and turns that choice, plus any staged
 * form fields, into a one-shot request context. Each transition advances an activation epoch that
 * is stored in shared preferences and creates a new uppercase UUID session id. A process-wide
 * staged external context, built by the companion from an incoming capability id and text, serves
 * as a fallback. takeRequestContext uses it only when there is neither a composer control nor
 * staged fields, and clears it otherwise.
 */
package cn.fenroren.okichat.android

import android.content.Context
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/** Explicit creation mode for one composer session. */
class AndroidCreationCapabilitySelection(
    private val context: Context? = null,
) {
    var active: AndroidCreationCapability? = null
        private set
    /**
     * Set by every transition and never reset to null afterwards, so once any transition has
     * happened, takeRequestContext returns a composer context, even after leaving creation mode.
     */
    private var explicitControl: AndroidCreationSessionControl? = null
    private var pendingCreationFields: Map<String, String>? = null
    /**
     * Starts from the persisted epoch, or 0 when there is no context.
     */
    var activationEpoch: Long = loadInitialEpoch()
        private set
    var sessionId: String? = null
        private set

    private fun loadInitialEpoch(): Long {
        val current = context ?: return 0L
        return current.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.getLong(KEY_EPOCH, 0L)
            ?: 0L
    }

    fun transition(to: AndroidCreationCapability?) {
        // The epoch always moves forward, at least to the current time.
        activationEpoch = maxOf(activationEpoch + 1L, System.currentTimeMillis())
        // Without a context nothing is persisted; apply() writes the value asynchronously.
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putLong(KEY_EPOCH, activationEpoch)
            ?.apply()
        // Fields staged under the previous mode are discarded.
        pendingCreationFields = null
        // Leaving creation mode drops any staged external intent.
        if (to == null) clearExternalIntent()
        sessionId = if (to == null) null else UUID.randomUUID().toString().uppercase(Locale.ROOT)
        explicitControl = AndroidCreationSessionControl(
            sessionId = sessionId,
            activationEpoch = activationEpoch,
            capability = to?.wireValue,
        )
        active = to
    }

    /** Stages the creation form fields for the next request. */
    fun stageCreationFields(fields: Map<String, String>) {
        pendingCreationFields = fields
    }

    /**
     * Returns the staged fields at most once; a second call returns null until fields are staged
     * again.
     */
    fun takePendingCreationFields(): Map<String, String>? {
        val value = pendingCreationFields
        pendingCreationFields = null
        return value
    }

    /** Consumes the composer control and staged fields, or else the staged external intent. */
    fun takeRequestContext(): AndroidCreationRequestContext? {
        val staged = takePendingCreationFields()
        // The external intent is used only when this session has never transitioned and no fields
        // are staged.
        if (explicitControl == null && staged == null) {
            return consumeExternalCreationIntent()
        }
        // A composer context takes priority, so a pending external intent is dropped rather than
        // left for a later request.
        clearExternalIntent()
        return AndroidCreationRequestContext(explicitControl, staged)
    }

    companion object {
        private const val PREFS_NAME = "okichat.creationCapability.selection.v1"
        private const val KEY_EPOCH = "okichat.creationCapability.activationEpoch.v1"
        @Volatile private var stagedExternalContext: AndroidCreationRequestContext? = null

        fun clearExternalIntent() {
            stagedExternalContext = null
        }

        fun peekExternalCreationIntent(): AndroidCreationRequestContext? = stagedExternalContext

        fun consumeExternalCreationIntent(): AndroidCreationRequestContext? {
            val value = stagedExternalContext
            stagedExternalContext = null
            return value
        }

        /** Stages an external creation request for a supported capability id; unknown ids are ignored. */
        fun stageExternalCreationIntent(
            context: Context?,
            capabilityId: String?,
            initialText: String?,
            payload: JSONObject? = null,
            profileId: String = "default",
        ) {
            // Ids are trimmed and lowercased before matching, so " Music " matches "music". The
            // media-studio id maps to photo_studio, and any other id returns without staging
            // anything.
            val capability = when (capabilityId?.trim()?.lowercase(Locale.ROOT).orEmpty()) {
                "com.oki.cap.media-studio" -> "photo_studio"
                "music", "weather", "drawing", "photo_studio" -> capabilityId
                    ?.trim()
                    ?.lowercase(Locale.ROOT)
                else -> return
            }
            val content = initialText?.trim().orEmpty()
            val preferences = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Reads and advances the same persisted epoch that transition uses, so external
            // requests follow the same ordering without needing an instance.
            val epoch = maxOf((preferences?.getLong(KEY_EPOCH, 0L) ?: 0L) + 1L, System.currentTimeMillis())
            preferences?.edit()?.putLong(KEY_EPOCH, epoch)?.apply()
            val control = AndroidCreationSessionControl(
                sessionId = UUID.randomUUID().toString().uppercase(Locale.ROOT),
                activationEpoch = epoch,
                capability = capability,
            )
            val fields = when (capability) {
                "music" -> mapOf(
                    "music_pipeline" to (
                        payload?.optString("music_pipeline").orEmpty().ifBlank {
                            payload?.optString("pipeline")
                        }?.trim().orEmpty()
                        ).let { requested ->
                        if (requested in setOf("vocal_song", "instrumental_music", "environment_sfx", "animal_sfx")) {
                            // Only the four listed pipelines are accepted as given. Otherwise the
                            // content is checked for keyword substrings, sound-effect keywords
                            // before instrumental ones, and the default is vocal_song.
                            requested
                        } else when {
                            "白噪" in content || "雨声" in content || "环境音" in content || "音效" in content -> "environment_sfx"
                            "纯音乐" in content || "纯音" in content || "钢琴" in content || "伴奏" in content || "吉他" in content || "八音盒" in content -> "instrumental_music"
                            else -> "vocal_song"
                        }
                    },
                    "content" to content.ifBlank { "创作一首音乐" },
                    "music_gender" to (
                        payload?.optString("music_gender").orEmpty().ifBlank {
                            // Gender is kept only if it is exactly male or female; anything else
                            // becomes empty and is then removed by filterValues.
                            payload?.optString("gender")
                        }?.trim().orEmpty()
                        ).takeIf { it in setOf("male", "female") }.orEmpty(),
                ).filterValues(String::isNotBlank)
                "weather" -> {
                    // City comes from the payload's city key, then its location key, then the
                    // cleaned content with fixed phrases removed.
                    val city = (
                        payload?.optString("city").orEmpty().ifBlank {
                            payload?.optString("location")
                        }?.trim().orEmpty()
                        ).ifBlank { AndroidWeatherService.cleanCityQuery(content).replace("看看", "").replace("穿衣建议", "").replace("和出行贴士", "").replace("出行贴士", "").trim() }
                    // The last resort is the most recent stored location for profileId; if every
                    // source is blank, the field map ends up empty.
                    val fallbackCity = context?.let {
                        AndroidWeatherHistoryStore.recentLocations(it, profileId).firstOrNull().orEmpty()
                    }.orEmpty()
                    mapOf("location" to city.ifBlank { fallbackCity }).filterValues(String::isNotBlank)
                }
                "photo_studio" -> mapOf(
                    "photo_mode" to "oki_selfie",
                    "content" to content.ifBlank { "拍一张自拍" },
                )
                "drawing" -> mapOf("content" to content.ifBlank { "画一幅画" }, "image_operation" to "create")
                else -> emptyMap()
            }
            // An empty field map is stored as null, so the request carries only the control.
            stagedExternalContext = AndroidCreationRequestContext(control, fields.takeIf { it.isNotEmpty() })
        }
    }
}
