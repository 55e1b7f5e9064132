/*
 * Receives JSON strings that page script sends through postMessage, picks a branch by the "type"
 * field and turns each message into a call on one of the constructor callbacks. A "gameContext.v1"
 * message builds a snapshot, then either forwards the page's own speech text or asks
 * AndroidGameCompanionBubbleDirector for a progress line. lastEventKey carries state from one call
 * to the next, so a progress line comes out only when the event key changes. Messages with an
 * unknown type, or with missing required fields, produce no callback.
 */
package cn.fenroren.okichat.android

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * H5 → 原生的消息通道：解析 game.soundCueRequested / soundCue /
 * companionSpeech / closeRequested / gameContext.v1 几类消息。
 *
 * 上下文、对话气泡与关闭请求切回主线程派发；音效提示直接在回调线程派发。
 * 解析过程中的任何异常都会被吞掉。
 */
internal class AndroidGameBridge(
    private val gameId: String,
    private val onCloseRequested: () -> Unit,
    private val onCompanionSpeech: (String) -> Unit,
    private val onContextSnapshot: (AndroidGameContextSnapshot) -> Unit,
    private val onSoundCue: (String) -> Unit = {},
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    // 最后一次处理的公开事件 key，同一事件只派发一次进度文案
    private var lastEventKey: String? = null

    @JavascriptInterface
    fun postMessage(messageJson: String) {
        runCatching {
            val envelope = JSONObject(messageJson)
            val type = envelope.optString("type")

            when (type) {
                "gameContext.v1" -> {
                    // Because runCatching is inline, this return leaves postMessage entirely, so
                    // no snapshot is posted when the payload is missing.
                    val payload = envelope.optJSONObject("payload") ?: return
                    // optString gives an empty string for a missing key and can give the text
                    // "null" for a JSON null, so this filter turns both into a Kotlin null.
                    val phase = payload.optString("phase").takeIf { it.isNotBlank() && it != "null" }
                    val activeActor = payload.optString("activeActor").takeIf { it.isNotBlank() && it != "null" }
                    val playerState = payload.optJSONObject("playerState")
                    val winner = playerState?.optString("winner")?.takeIf { it.isNotBlank() && it != "null" }
                    // Counts the entries in the moves array, and falls back to 0 when playerState
                    // or moves is absent.
                    val boardMoves = playerState?.optJSONArray("moves")?.length() ?: 0
                    val streak = playerState?.optInt("streak", 0) ?: 0
                    val roundIndex = payload.optJSONObject("round")?.optInt("index", 0) ?: 0
                    val scores = payload.optJSONObject("scores")
                    // scores.user 缺失时回退到 playerState.score
                    val userScore = scores?.optInt("user", playerState?.optInt("score", 0) ?: 0)
                        ?: (playerState?.optInt("score", 0) ?: 0)
                    val okiScore = scores?.optInt("oki", 0) ?: 0
                    val snapshot = AndroidGameContextSnapshot(
                        phase,
                        activeActor,
                        winner,
                        boardMoves,
                        roundIndex,
                        userScore,
                        okiScore,
                        streak,
                    )
                    // Handler posts run in order, so the snapshot callback runs before any speech
                    // posted later for the same message.
                    mainHandler.post { onContextSnapshot(snapshot) }
                    // H5 直接给出的 speechText 优先，此时不再生成本地进度文案
                    val speech = payload.optString("speechText").takeIf { it.isNotBlank() && it != "null" }
                    if (speech != null) {
                        mainHandler.post { onCompanionSpeech(speech) }
                        return
                    }
                    val latestEvent = payload.optJSONObject("latestPublicEvent") ?: return
                    val eventKind = latestEvent.optString("kind").takeIf { it.isNotBlank() && it != "null" } ?: return
                    // 优先取 H5 提供的事件 id，缺失时回退到合成 id
                    val eventKey = if (latestEvent.isNull("id")) "$eventKind:$roundIndex:$boardMoves" else latestEvent.optString("id")
                    // Only the previous key is compared, so a key that comes back after a
                    // different one is handled again. Messages that carry speechText, or that have
                    // no event, never change lastEventKey.
                    if (eventKey == lastEventKey) return
                    lastEventKey = eventKey
                    val message = AndroidGameCompanionBubbleDirector.progressMessage(
                        gameId,
                        eventKind,
                        roundIndex,
                        activeActor,
                        userScore,
                        okiScore,
                        streak,
                        boardMoves,
                    )
                    // The key has already been recorded, so a null or blank message for this event
                    // is dropped and is not retried.
                    if (!message.isNullOrBlank()) {
                        mainHandler.post { onCompanionSpeech(message) }
                    }
                }
                "companionSpeech" -> {
                    val text = envelope.optString("text").takeIf { it.isNotBlank() && it != "null" } ?: return
                    mainHandler.post { onCompanionSpeech(text) }
                }
                "game.soundCueRequested", "soundCue" -> {
                    // A cue nested in payload takes priority, and the top-level "cue" is the
                    // fallback. Only blank values are rejected here, not the text "null".
                    val cue = envelope.optJSONObject("payload")?.optString("cue")?.takeIf { it.isNotBlank() }
                        ?: envelope.optString("cue").takeIf { it.isNotBlank() }
                        ?: return
                    onSoundCue(cue)
                }
                "closeRequested" -> {
                    mainHandler.post { onCloseRequested() }
                }
                else -> Unit
            }
        }
    }
}
