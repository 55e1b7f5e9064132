/*
 * Turns one turn's effects JSON into a flat value with four optional sections: stage_backdrop,
 * sync_timer, audio_play and character_react. fromJson reads each field on its own, so a partial
 * payload gives a partly filled model, and any missing section or key leaves its fields null.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

/**
 * Each field prefix names the JSON section it came from, and the values stay as raw text, so
 * targetAt and accentHex are not parsed or checked here.
 */
data class AndroidTurnEffectsModel(
    val stageBackdropMood: String? = null,
    val stageBackdropPrompt: String? = null,
    val stageBackdropAccentHex: String? = null,
    val syncTimerId: String? = null,
    val syncTimerTitle: String? = null,
    val syncTimerTargetAt: String? = null,
    val syncTimerAction: String? = null,
    val audioPlayAssetId: String? = null,
    val audioPlaySignedUrl: String? = null,
    val audioPlayTitle: String? = null,
    val audioPlayMixWithVoiceCall: Boolean? = null,
    val characterExpression: String? = null,
    val characterSentenceMarker: String? = null,
    val characterServoMotion: String? = null,
) {
    companion object {
        fun fromJson(obj: JSONObject): AndroidTurnEffectsModel {
            // optJSONObject returns null when a key is absent or not an object, so the safe calls
            // below make every field of that section null.
            val stageBackdrop = obj.optJSONObject("stage_backdrop")
            val syncTimer = obj.optJSONObject("sync_timer")
            val audioPlay = obj.optJSONObject("audio_play")
            val characterReact = obj.optJSONObject("character_react")
            // Blank strings become null through takeIf. mixWithVoiceCall is checked with has(), so
            // a missing key stays null instead of false. For example, {"audio_play":{"title":"
            // "}} gives a null audioPlayTitle and a null audioPlayMixWithVoiceCall.
            return AndroidTurnEffectsModel(
                stageBackdropMood = stageBackdrop?.optString("mood")?.takeIf { it.isNotBlank() },
                stageBackdropPrompt = stageBackdrop?.optString("backdropPrompt")?.takeIf { it.isNotBlank() },
                stageBackdropAccentHex = stageBackdrop?.optString("accentHex")?.takeIf { it.isNotBlank() },
                syncTimerId = syncTimer?.optString("timerId")?.takeIf { it.isNotBlank() },
                syncTimerTitle = syncTimer?.optString("title")?.takeIf { it.isNotBlank() },
                syncTimerTargetAt = syncTimer?.optString("targetAt")?.takeIf { it.isNotBlank() },
                syncTimerAction = syncTimer?.optString("action")?.takeIf { it.isNotBlank() },
                audioPlayAssetId = audioPlay?.optString("assetId")?.takeIf { it.isNotBlank() },
                audioPlaySignedUrl = audioPlay?.optString("signedUrl")?.takeIf { it.isNotBlank() },
                audioPlayTitle = audioPlay?.optString("title")?.takeIf { it.isNotBlank() },
                audioPlayMixWithVoiceCall = if (audioPlay != null && audioPlay.has("mixWithVoiceCall")) audioPlay.optBoolean("mixWithVoiceCall") else null,
                characterExpression = characterReact?.optString("expression")?.takeIf { it.isNotBlank() },
                characterSentenceMarker = characterReact?.optString("sentenceMarker")?.takeIf { it.isNotBlank() },
                characterServoMotion = characterReact?.optString("servoMotion")?.takeIf { it.isNotBlank() },
            )
        }
    }
}
