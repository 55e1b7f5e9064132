/*
 * Applies one turn's effect bundle through a single shared instance. It stores the latest backdrop
 * mood, expression and timer id as Compose state and forwards mood and expression to optional
 * listeners. When a Context is given, it also schedules or cancels a reminder and starts audio
 * playback. Null fields are skipped, and a listener only receives effects from calls made after it
 * is set.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.time.OffsetDateTime

class AndroidTurnEffectsExecutor private constructor() {
    companion object {
        val shared = AndroidTurnEffectsExecutor()
    }

    /**
     * Receives the expression plus its sentence marker and servo motion; when null, the expression
     * is only recorded.
     */
    var characterReactListener: ((String, String?, String?) -> Unit)? = null
    var stageBackdropListener: ((String, String?, String?) -> Unit)? = null
    /**
     * Only execute writes these, and they keep the last non-null value across turns.
     */
    var lastStageBackdropMood by mutableStateOf<String?>(null)
        private set
    var lastCharacterExpression by mutableStateOf<String?>(null)
        private set
    var lastScheduledTimerId by mutableStateOf<String?>(null)
        private set

    fun execute(effects: AndroidTurnEffectsModel, context: Context? = null) {
        effects.stageBackdropMood?.let { mood ->
            lastStageBackdropMood = mood
            stageBackdropListener?.invoke(mood, effects.stageBackdropPrompt, effects.stageBackdropAccentHex)
        }
        effects.characterExpression?.let { expr ->
            lastCharacterExpression = expr
            characterReactListener?.invoke(expr, effects.characterSentenceMarker, effects.characterServoMotion)
        }
        // Timer and audio effects need a Context, so without one they are dropped while mood and
        // expression still apply.
        if (effects.syncTimerId != null && context != null) {
            lastScheduledTimerId = effects.syncTimerId
            // Any other action, including null, schedules the reminder.
            if (effects.syncTimerAction == "cancel") {
                AndroidWebReminderScheduler.cancel(context, effects.syncTimerId)
            } else {
                AndroidWebReminderScheduler.schedule(
                    context = context,
                    reminderId = effects.syncTimerId,
                    title = effects.syncTimerTitle ?: "OKi 定时提醒",
                    body = effects.syncTimerTitle ?: "",
                    // targetAt is an ISO-8601 time with its offset; without a readable one the
                    // reminder fires in one minute.
                    triggerAtMs = effects.syncTimerTargetAt
                        ?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
                        ?: (System.currentTimeMillis() + 60_000),
                    packageId = "com.oki.cap.life-board"
                )
            }
        }
        // Either an asset id or a signed URL starts playback; null fields are left out of the JSON
        // object.
        if ((effects.audioPlaySignedUrl != null || effects.audioPlayAssetId != null) && context != null) {
            val intent = JSONObject()
            effects.audioPlayAssetId?.let { intent.put("assetId", it) }
            effects.audioPlaySignedUrl?.let { intent.put("signedUrl", it) }
            effects.audioPlayTitle?.let { intent.put("title", it) }
            effects.audioPlayMixWithVoiceCall?.let { intent.put("mixWithVoiceCall", it) }
            val cache = AndroidWebAssetCache.getInstance(context)
            val apiBase = ""
            val authToken = ""
            AndroidWebContainerAudioPlayer.shared.play(context, intent, cache, apiBase, authToken)
        }
    }
}
