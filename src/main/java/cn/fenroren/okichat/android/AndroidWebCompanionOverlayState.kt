/*
 * Holds the Compose-observable state for a companion character drawn over a web game. The state is
 * fed by bridge events from the page and by taps and drags on the surface. applyBridgeEvent
 * handles each event on the main thread. Intents and presentation requests change the shown mode
 * and message through applyAnchoredPresentation. State-change events update the phase, winner and
 * move count, and may produce a one-time progress line per event kind and round. Tap reactions
 * override the bubble for a fixed hold and then restore the game-driven values. Dragging goes
 * through previewMove and then commitMove, which persists a normalized center per game.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Each instance is bound to one gameId, which selects the visibility rules, the progress lines,
 * the tap lines and the placement-store slot.
 */
internal class AndroidWebCompanionOverlayState(
    context: Context,
    val gameId: String,
    val profileId: String,
    val characterDisplayName: String,
    private val placementStore: AndroidGameCompanionPlacementStore = AndroidGameCompanionPlacementStore.shared,
) {
    /**
     * Falls back to the given context when applicationContext is null; used for every
     * placementStore call.
     */
    private val appContext = context.applicationContext ?: context
    /**
     * Delayed restores, the handle auto-hide and bridge events arriving off the main thread all
     * run through this main-looper handler, so Compose state is written on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * okiMode and okiMessage are what is displayed; gameOkiMode and gameOkiMessage hold the latest
     * game-driven values that the display returns to after a tap reaction or a deferred update.
     */
    var okiMode by mutableStateOf("idle")
        private set
    var okiMessage by mutableStateOf("我准备好了，一起玩吧")
        private set
    var isModalVisible by mutableStateOf(false)
        private set
    var isMoveHandleVisible by mutableStateOf(false)
        private set
    /**
     * Loaded from the store at construction so a saved position shows at once; null means no saved
     * placement.
     */
    var savedNormalizedCenter by mutableStateOf<AndroidNormalizedPoint?>(placementStore.load(appContext, gameId))
        private set
    /**
     * Non-null only during a drag; while set, pending auto-hide timers leave the move handle
     * visible.
     */
    var dragPreviewCenter by mutableStateOf<Pair<Float, Float>?>(null)
        private set
    /**
     * Holds x, y, width, height, and is only replaced by a rect whose four values are finite and
     * whose size is positive.
     */
    var anchorRect by mutableStateOf<FloatArray?>(null)
        private set
    var companionAvatarOffsetDp by mutableStateOf<Pair<Float, Float>>(Pair(0f, 0f))
        private set
    var companionBubbleOffsetDp by mutableStateOf<Pair<Float, Float>>(Pair(0f, 0f))
        private set

    /**
     * Empty until the first event carries a phase; it drives shouldShowCompanion and the
     * you-draw-i-guess tap lines.
     */
    var currentPhase by mutableStateOf("")
        private set

    var nativeStatus by mutableStateOf("loading")
        private set

    var isTapReaction by mutableStateOf(false)
        private set
    var tapReactionIndex by mutableIntStateOf(0)
        private set

    /**
     * Incremented every time the displayed mode and message are reassigned, so observers can react
     * even when the new values equal the old ones.
     */
    var commandTriggerSeq by mutableIntStateOf(0)
        private set

    private var gameOkiMode = "idle"
    private var gameOkiMessage = "我准备好了，一起玩吧"
    private var latestWinner: String = ""
    private var latestMoveCount: Int = 0
    private var tapSequence: Int = 0
    /**
     * Zero when no tap reaction is active, otherwise that tap's timestamp; while non-zero,
     * game-driven updates only change the game fields, not the display.
     */
    private var activeRestoreToken: Long = 0L

    /**
     * Until this time a new progress line is deferred rather than replacing the current bubble.
     */
    private var bubbleProtectedUntilMs: Long = 0L
    /**
     * Keys of the form gameId:kind:roundIndex, so each progress event is voiced once per round.
     */
    private val seenEventKeys = HashSet<String>()
    private var lastReportedStatus: String = ""

    /**
     * Always stores the status but calls onNotify only when it differs from the last reported one;
     * since that starts empty, the first call always notifies, and a repeated status notifies
     * once.
     */
    fun markStatus(status: String, onNotify: (String) -> Unit) {
        nativeStatus = status
        if (lastReportedStatus != status) {
            lastReportedStatus = status
            onNotify(status)
        }
    }

    /**
     * Token for the handle auto-hide; previewMove sets it a minute ahead so no pending hide timer
     * can match it.
     */
    private var lastTapToken by mutableLongStateOf(0L)

    /**
     * Hidden while a modal is visible and in each game's intro, pause or result phases; gomoku
     * also stays hidden until any phase arrives, and unknown games are always shown.
     */
    val shouldShowCompanion: Boolean
        get() {
            if (isModalVisible) return false
            return when (gameId) {
                "memory-match" -> currentPhase != "intro" && currentPhase != "paused" && currentPhase != "result" && currentPhase != "complete"
                "gomoku" -> currentPhase.isNotEmpty() && currentPhase != "intro" && currentPhase != "paused" && currentPhase != "result" && currentPhase != "complete"
                "emoji-guess" -> currentPhase != "gameResult" && currentPhase != "result" && currentPhase != "complete"
                else -> true
            }
        }

    /**
     * Gates showMoveHandle and previewMove; commitMove does not check it.
     */
    val canMoveCompanion: Boolean
        get() = shouldShowCompanion && !isModalVisible

    /**
     * The game fields are always recorded first, and an empty message keeps the previous one. The
     * deferred callback reads those fields when it fires, so the newest value wins. Example: now
     * 1000 and protection until 2600 gives a delay of 1600; now 2580 gives 20, raised to 60.
     */
    private fun applyAnchoredPresentation(nextMode: String, nextMsg: String, respectProtection: Boolean) {
        gameOkiMode = nextMode
        if (nextMsg.isNotEmpty()) gameOkiMessage = nextMsg
        val now = System.currentTimeMillis()
        // During a tap reaction the restore timer will show the updated game fields.
        if (activeRestoreToken != 0L) return
        if (respectProtection && now < bubbleProtectedUntilMs && okiMessage.isNotBlank()) {
            val delayMs = (bubbleProtectedUntilMs - now).coerceAtLeast(60L)
            mainHandler.postDelayed({
                if (activeRestoreToken == 0L) {
                    okiMode = gameOkiMode
                    okiMessage = gameOkiMessage
                    commandTriggerSeq++
                }
            }, delayMs)
            return
        }
        // Only a new, different message starts a fresh protection window, MIN_BUBBLE_DISPLAY_MS
        // long.
        if (nextMsg.isNotEmpty() && nextMsg != okiMessage) {
            bubbleProtectedUntilMs = now + MIN_BUBBLE_DISPLAY_MS
        }
        okiMode = gameOkiMode
        okiMessage = gameOkiMessage
        commandTriggerSeq++
    }

    private fun updateAnchorFromPayload(payload: JSONObject) {
        if (gameId == "you-draw-i-guess") return
        // Coordinates come from a nested anchorRect object or from the payload itself; missing
        // fields become NaN and the update is skipped, keeping the previous rect.
        val ar = payload.optJSONObject("anchorRect") ?: payload
        val x = ar.optDouble("x", Double.NaN).toFloat()
        val y = ar.optDouble("y", Double.NaN).toFloat()
        val w = ar.optDouble("width", Double.NaN).toFloat()
        val h = ar.optDouble("height", Double.NaN).toFloat()
        if (x.isFinite() && y.isFinite() && w.isFinite() && h.isFinite() && w > 0 && h > 0)
            anchorRect = floatArrayOf(x, y, w, h)
    }

    /**
     * Runs the handler inline on the main thread, otherwise posts it. The first four event types
     * return early. Only the three state-change types fall through to the shared parsing below,
     * and unknown types are ignored.
     */
    fun applyBridgeEvent(type: String, payload: JSONObject) {
        fun apply() {
            var applied = false
            when (type) {
                "game.companionPlacementRequested" -> {
                    val body = payload.optJSONObject("payload") ?: payload
                    // The reset flag is read from the nested body, falling back to the outer
                    // payload. A reset clears only the in-memory placement here, while the other
                    // branch reloads the stored one.
                    if (body.optBoolean("reset", payload.optBoolean("reset", false))) {
                        savedNormalizedCenter = null
                        dragPreviewCenter = null
                        hideMoveHandle()
                    } else {
                        savedNormalizedCenter = placementStore.load(appContext, gameId)
                    }
                    return
                }

                "oki.intent" -> {
                    // Mode falls back from intent to mode to idle; the message is the first
                    // non-blank of utterance, text and message.
                    val nextMode = payload.optString("intent", payload.optString("mode", "idle")).ifBlank { "idle" }
                    val nextMsg = payload.optString("utterance").ifBlank {
                        payload.optString("text").ifBlank {
                            payload.optString("message")
                        }
                    }.trim()
                    applyAnchoredPresentation(nextMode, nextMsg, respectProtection = false)
                    return
                }

                "oki.presentationRequested" -> {
                    val nextMode = payload.optString("mode", "idle").ifBlank { "idle" }
                    val nextMsg = payload.optString("message").trim()
                    applyAnchoredPresentation(nextMode, nextMsg, respectProtection = false)
                    updateAnchorFromPayload(payload)
                    // A missing companionLayout resets both offsets to zero; a missing axis inside
                    // it also reads as zero.
                    payload.optJSONObject("companionLayout")?.let { layout ->
                        val avatar = layout.optJSONObject("avatarOffset")
                        val bubble = layout.optJSONObject("bubbleOffset")
                        companionAvatarOffsetDp = Pair(
                            avatar?.optDouble("x", 0.0)?.toFloat() ?: 0f,
                            avatar?.optDouble("y", 0.0)?.toFloat() ?: 0f,
                        )
                        companionBubbleOffsetDp = Pair(
                            bubble?.optDouble("x", 0.0)?.toFloat() ?: 0f,
                            bubble?.optDouble("y", 0.0)?.toFloat() ?: 0f,
                        )
                    } ?: run {
                        companionAvatarOffsetDp = Pair(0f, 0f)
                        companionBubbleOffsetDp = Pair(0f, 0f)
                    }
                    return
                }

                "game.companionAnchorChanged" -> {
                    updateAnchorFromPayload(payload)
                    return
                }

                "game.modalVisibilityChanged" -> {
                    val body = payload.optJSONObject("payload") ?: payload
                    val id = body.optString("modalId").ifBlank { payload.optString("modalId") }.trim()
                    // Visibility comes from the body, then the outer payload, and otherwise is
                    // inferred from a non-blank modalId.
                    val visible = if (body.has("visible")) {
                        body.optBoolean("visible", false)
                    } else if (payload.has("visible")) {
                        payload.optBoolean("visible", false)
                    } else {
                        id.isNotBlank()
                    }
                    // During active play, modals with an empty id or one of these two ids are
                    // ignored so they cannot hide the companion; other ids still do.
                    val shouldSuppressDomModal = currentPhase in setOf("playing", "okiThinking", "resolving", "roundPlaying", "drawing") &&
                        (id.isEmpty() || id == "mm-intro" || id == "dom-modal")
                    isModalVisible = visible && !shouldSuppressDomModal
                    if (isModalVisible) hideMoveHandle()
                    return
                }

                "game.publicStateChanged", "game.state.changed", "session.phaseUpdated" -> applied = true
            }
            if (!applied) return

            val inner = payload.optJSONObject("payload") ?: payload
            // The context object is searched in inner then outer payload, preferring context,
            // companion, state, and finally the inner body itself.
            val ctx = inner.optJSONObject("context")
                ?: inner.optJSONObject("companion")
                ?: inner.optJSONObject("state")
                ?: payload.optJSONObject("context")
                ?: payload.optJSONObject("companion")
                ?: payload.optJSONObject("state")
                ?: inner
            val player = inner.optJSONObject("player") ?: payload.optJSONObject("player")
            // The phase lookup order is inner phase, payload phase, player phase, then context
            // phase; a blank result leaves currentPhase unchanged.
            val phaseStr = inner.optString("phase").ifBlank {
                payload.optString("phase").ifBlank { player?.optString("phase") ?: "" }
            }.ifBlank { ctx.optString("phase") }
            if (phaseStr.isNotBlank()) {
                currentPhase = phaseStr
                // Entering an active phase clears any modal flag left over from before.
                if (currentPhase in setOf("playing", "okiThinking", "resolving", "roundPlaying", "drawing")) {
                    isModalVisible = false
                }
                if (!shouldShowCompanion) {
                    hideMoveHandle()
                }
            }
            player?.let { p ->
                latestWinner = p.optString("winner").ifBlank { ctx.optString("winner") ?: latestWinner }
            }
            // Used by gomoku tap lines, which switch pools at 12 or more moves.
            player?.optJSONArray("moves")?.let { moves ->
                latestMoveCount = moves.length()
            }
            applyProgressLineIfAny(ctx, player)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) apply() else mainHandler.post { apply() }
    }

    /**
     * Speaks a fixed line for a recognized latestPublicEvent kind. Example: gomoku userWon in
     * round 0 gives the key gomoku:userWon:0, and the same event seen again is dropped.
     * gameRestarted clears all keys first so earlier lines can repeat.
     */
    private fun applyProgressLineIfAny(ctx: JSONObject, player: JSONObject?) {
        val ev = ctx.optJSONObject("latestPublicEvent") ?: return
        val kind = ev.optString("kind").trim()
        if (kind.isEmpty()) return
        val roundIx = ctx.optJSONObject("round")?.optInt("index", 0) ?: 0
        if (kind == "gameRestarted") seenEventKeys.clear()
        val key = "$gameId:$kind:$roundIx"
        // The key is recorded before the lookup, so an unrecognized kind is also marked as seen.
        if (!seenEventKeys.add(key)) return

        val (mode, msg) = when (gameId) {
            "gomoku" -> when (kind) {
                "gameStarted", "gameRestarted" -> "observing" to "棋盘摆好了，你先出招，我认真应战。"
                "userWon" -> "celebrating" to "这条五连很漂亮，我是真的没守住。"
                "okiWon" -> "celebrating" to "这局我先拿下，下一盘等你翻回来。"
                "draw" -> "observing" to "棋盘都下满了，这盘谁也没让谁。"
                "undoApplied" -> "observing" to "这步不算，我们重新看这个局面。"
                else -> null to null
            }
            "you-draw-i-guess" -> when (kind) {
                "roundStarted" ->
                    when (ctx.optString("activeActor")) {
                        "user" -> "observing" to "这回合你画，我认真找线索。"
                        else -> "drawing" to "轮到我画了，看看你多久能猜到～"
                    }
                "drawingSubmitted", "okiGuessing" -> "thinking" to "收到作品，我要认真找线索了。"
                "drawingSubmitRequested" -> "thinking" to "要不要再补一笔？决定好了就交给我看。"
                "okiDrawingFinished" -> "drawing" to "画好了，轮到你猜。别被我的画风骗到～"
                "roundGuessedCorrectly" -> "celebrating" to "猜中了！这一回合配合得漂亮。"
                "roundGuessedIncorrectly" -> "observing" to "差一点，下一回合把默契追回来。"
                "gameCompleted" -> "celebrating" to "这一局玩得真开心，要不要再来一局？"
                else -> null to null
            }
            "emoji-guess" -> when (kind) {
                "teamSolved" -> "celebrating" to "解开了！这回合我们互相补上了。"
                "teamMissed" -> "observing" to "这题把我们都绕进去了，下一题翻回来。"
                "perfectSync" -> "celebrating" to "完全同步！我们刚才想到一起去了。"
                "assistRevealed" -> "observing" to "好，我只帮到这里，最后一猜交给你。"
                "gameCompleted" -> "celebrating" to "五回合收官，我们一起拿了 ${player?.optInt("score") ?: 0} 分。"
                "roundStarted" -> "thinking" to "我已经锁定答案，现在看你的直觉。"
                else -> null to null
            }
            else -> null to null
        }
        if (mode == null || msg == null) return
        // Protection is respected so a progress line cannot cut off a bubble shown moments
        // earlier.
        applyAnchoredPresentation(mode, msg, respectProtection = true)
    }

    /**
     * Shows a tap line for TAP_REACTION_HOLD_MS and then restores the game-driven mode and
     * message.
     */
    fun onSurfaceTapped() {
        if (!shouldShowCompanion) return
        tapSequence += 1
        val pool = when (gameId) {
            "gomoku" -> when {
                latestWinner == "user" -> listOf("赢了还碰我，是来收夸奖的吗？", "这条五连很漂亮，我认。")
                latestWinner == "oki" -> listOf("别戳我啦，下一盘给你机会翻回来。", "不服的话，我们马上再来一盘～")
                latestMoveCount >= 12 -> listOf("棋盘开始挤了，每一步都要小心。", "后半盘了，我可不会放松哦～")
                else -> listOf("我盯着棋盘呢，轮到你出招。", "这一步我可记住了，继续。")
            }
            "you-draw-i-guess" -> when (currentPhase) {
                "userDrawing" -> listOf("我看着呢，放心画，我先不偷猜～", "继续画，我已经开始认真找线索了。")
                "userGuessing" -> listOf("碰我也不能套出答案哦～", "大胆猜，再看一眼线条就快接近了。")
                "okiDrawing" -> listOf("别急，我的画风马上就有线索了～", "你碰我一下，我这笔可要画稳了。")
                else -> listOf("我在看呢，我们一起把这回合玩好～", "碰到我啦，继续玩吧～")
            }
            "emoji-guess" -> listOf("碰我也不会偷偷给答案哦～", "我已经选好了，现在看你的直觉。")
            "memory-match" -> listOf("放心翻，刚看过的牌我都替你记着呢～", "需要提醒就点「问问 $characterDisplayName」吧。")
            else -> listOf("我在看呢，别紧张～", "碰到我啦，我们继续～")
        }
        // Lines alternate through the pool: taps 1, 2, 3 pick indexes 0, 1, 0 in a two-line pool.
        val line = pool[(tapSequence - 1) % pool.size]
        val t = System.currentTimeMillis()
        // A later tap overwrites this token, so an earlier tap's timer finds a mismatch and does
        // not restore too soon.
        activeRestoreToken = t
        bubbleProtectedUntilMs = t + TAP_REACTION_HOLD_MS
        isTapReaction = true
        // Cycles 0, 1, 2 regardless of pool size.
        tapReactionIndex = (tapSequence - 1) % 3
        okiMode = "speaking"
        okiMessage = line
        commandTriggerSeq++
        showMoveHandle()
        // Restores only if this is still the latest tap, copying whatever game values arrived
        // during the hold.
        mainHandler.postDelayed({
            if (activeRestoreToken == t) {
                activeRestoreToken = 0L
                isTapReaction = false
                okiMode = gameOkiMode
                okiMessage = gameOkiMessage
                commandTriggerSeq++
            }
        }, TAP_REACTION_HOLD_MS)
    }

    /**
     * Shows the handle and hides it after four seconds, unless a newer tap, a preview or a drag in
     * progress has superseded this call.
     */
    fun showMoveHandle() {
        if (!canMoveCompanion) return
        val t = System.currentTimeMillis()
        lastTapToken = t
        isMoveHandleVisible = true
        mainHandler.postDelayed({
            if (lastTapToken == t && dragPreviewCenter == null) {
                isMoveHandleVisible = false
            }
        }, 4_000)
    }

    fun previewMove(proposedX: Float, proposedY: Float, metrics: AndroidGameCompanionLayoutMetrics) {
        if (!canMoveCompanion) return
        // Pushing the token a minute ahead stops earlier four-second timers from hiding the handle
        // mid-drag.
        lastTapToken = System.currentTimeMillis() + 60_000L
        isMoveHandleVisible = true
        dragPreviewCenter = metrics.clampedCenter(proposedX, proposedY)
    }

    /**
     * Persists only when a preview exists and the viewport has positive size, re-clamping against
     * the current metrics; a null normalized point saves nothing. The preview and handle are
     * always cleared.
     */
    fun commitMove(metrics: AndroidGameCompanionLayoutMetrics) {
        val preview = dragPreviewCenter
        if (preview != null && metrics.viewportWidth > 0 && metrics.viewportHeight > 0) {
            val clamped = metrics.clampedCenter(preview.first, preview.second)
            val normalized = AndroidGameCompanionPlacement.normalizedPoint(
                clamped.first,
                clamped.second,
                metrics.viewportWidth,
                metrics.viewportHeight,
            )
            if (normalized != null) {
                placementStore.save(appContext, normalized, gameId)
                savedNormalizedCenter = normalized
            }
        }
        dragPreviewCenter = null
        isMoveHandleVisible = false
    }

    /**
     * Unlike a reset request from the page, this also clears the stored placement.
     */
    fun resetPlacement() {
        placementStore.reset(appContext, gameId)
        savedNormalizedCenter = null
        dragPreviewCenter = null
        isMoveHandleVisible = false
    }

    /**
     * lastTapToken is left as is; a pending timer would only set the already-hidden flag again.
     */
    fun hideMoveHandle() {
        dragPreviewCenter = null
        isMoveHandleVisible = false
    }

    companion object {
        private const val MIN_BUBBLE_DISPLAY_MS = 1600L
        private const val TAP_REACTION_HOLD_MS = 2400L
    }
}
