/*
 * Runs voice-to-text for a chat draft. When cloudAsrFactory is supplied it uses a cloud session.
 * Otherwise it uses the platform SpeechRecognizer, or launches a system speech activity if no
 * recognizer can be created. Each transcript is spliced into baseDraft at baseCursorOffset through
 * AndroidVoiceMessageContract.insertSpeechTranscript: partial results only preview, while final
 * results also become the new base. On the platform path, each result or recoverable error posts a
 * delayed restart on the main looper, so dictation continues until stop or destroy. The flags
 * enabledByUser, listening and waitingForManualRestart decide which callbacks may act, and destroy
 * is final.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

/**
 * The four cloudAsrFactory lambdas receive, in order, partial text, committed text, a status
 * message and the session's active state.
 */
internal class AndroidChatSpeechController(
    context: Context,
    private val onDraft: (AndroidSpeechDraftUpdate) -> Unit,
    private val onStatus: (String?) -> Unit,
    private val onActiveChanged: (Boolean) -> Unit,
    private val onLaunchSystemSpeechActivity: ((Intent) -> Boolean)? = null,
    private val recognizerFactory: (Context) -> SpeechRecognizer? =
        AndroidSpeechRecognizerResolver::create,
    private val speechActivityIntentProvider: (Context) -> Intent? =
        AndroidSpeechRecognizerResolver::resolveSpeechActivityIntent,
    private val cloudAsrFactory: ((
        (String) -> Unit,
        (String) -> Unit,
        (String) -> Unit,
        (Boolean) -> Unit,
    ) -> AndroidCloudAsrControlling)? = null
) : RecognitionListener {
    private val appContext = context.applicationContext ?: context
    /**
     * Restarts go through this handler so that removeCallbacks(restart) can cancel a pending one.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var activeCloudSession: AndroidCloudAsrControlling? = null

    /**
     * Set while the user has dictation turned on; isActive reports it, and most recognizer
     * callbacks do nothing while it is false.
     */
    private var enabledByUser = false
    /**
     * True from startListening until end of speech, a result or an error; it keeps beginListening
     * from starting twice.
     */
    private var listening = false
    private var destroyed = false
    /**
     * Set while a cancel caused by a manual edit is pending, so that utterance's ERROR_CLIENT,
     * results and partials are ignored until onReadyForSpeech.
     */
    private var waitingForManualRestart = false
    private var baseDraft = ""
    private var baseCursorOffset: Int? = null
    private var latestCandidate = ""

    private val restart = Runnable { beginListening() }

    fun isActive(): Boolean = enabledByUser

    /**
     * Creates the recognizer once and registers this class as its listener; a null result is not
     * cached, so the next start tries again.
     */
    private fun ensureRecognizer(): SpeechRecognizer? {
        recognizer?.let { return it }
        val created = recognizerFactory(appContext) ?: return null
        created.setRecognitionListener(this)
        recognizer = created
        return created
    }

    fun start(preservingDraft: String, cursorOffset: Int) {
        // A second start while already active is ignored, so it cannot reset the base under a live
        // session.
        if (destroyed || enabledByUser) return
        baseDraft = preservingDraft
        baseCursorOffset = cursorOffset
        latestCandidate = ""

        if (cloudAsrFactory != null) {
            val cloudSession = cloudAsrFactory(
                { partial ->
                    if (enabledByUser && !destroyed) {
                        val text = partial.trim()
                        if (text.isNotEmpty()) {
                            latestCandidate = text
                            onDraft(
                                AndroidVoiceMessageContract.insertSpeechTranscript(
                                    baseDraft, text, baseCursorOffset
                                )
                            )
                        }
                    }
                },
                { committed ->
                    if (!destroyed) {
                        val text = committed.trim()
                        if (text.isNotEmpty()) {
                            val update = AndroidVoiceMessageContract.insertSpeechTranscript(
                                baseDraft, text, baseCursorOffset
                            )
                            baseDraft = update.text
                            baseCursorOffset = update.cursorOffset
                            latestCandidate = ""
                            onDraft(update)
                        }
                    }
                },
                { message -> onStatus(message) },
                { active ->
                    enabledByUser = active
                    if (!active) activeCloudSession = null
                    onActiveChanged(active)
                },
            )
            // Assigned before start, so an inactive callback fired during start can still clear
            // it.
            activeCloudSession = cloudSession
            cloudSession.start()
            return
        }

        // With no recognizer, enabledByUser stays false; the status hint appears only if no intent
        // is found, no launcher is set, or the launcher returns false.
        if (ensureRecognizer() == null) {
            val launchesSystemSpeech =
                speechActivityIntentProvider(appContext)?.let { onLaunchSystemSpeechActivity?.invoke(it) } ?: false
            if (!launchesSystemSpeech) {
                onStatus("当前手机未开启系统语音识别，可点左侧按住说话或使用键盘语音输入")
            }
            return
        }
        enabledByUser = true
        onActiveChanged(true)
        beginListening()
    }

    /**
     * Commits text returned by the system speech activity at the current base and clears the
     * status; it does not check whether dictation is active.
     */
    fun acceptExternalRecognition(candidate: String?) {
        val text = candidate?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val update = AndroidVoiceMessageContract.insertSpeechTranscript(
            baseDraft,
            text,
            baseCursorOffset
        )
        baseDraft = update.text
        baseCursorOffset = update.cursorOffset
        latestCandidate = ""
        onDraft(update)
        onStatus(null)
    }

    fun stop(status: String? = "已停止语音转文字") {
        // For a cloud session, the status is passed to session.stop instead of being reported
        // here, and the session's active callback is relied on.
        activeCloudSession?.let { session ->
            activeCloudSession = null
            enabledByUser = false
            listening = false
            waitingForManualRestart = false
            session.stop(status)
            return
        }
        // Returns early when already idle, so repeated stops do not repeat onActiveChanged or the
        // status.
        if (!enabledByUser && !listening) return
        enabledByUser = false
        listening = false
        waitingForManualRestart = false
        mainHandler.removeCallbacks(restart)
        recognizer?.cancel()
        onActiveChanged(false)
        onStatus(status)
    }

    /**
     * Rebases on the user's edit so later speech lands at the new cursor. On the platform path,
     * the current utterance is cancelled and listening restarts after 180 ms.
     */
    fun preserveManualEdit(nextDraft: String, cursorOffset: Int) {
        baseDraft = nextDraft
        baseCursorOffset = cursorOffset
        latestCandidate = ""
        if (!enabledByUser || destroyed) return
        activeCloudSession?.let { session ->
            session.resetSegment()
            return
        }
        listening = false
        waitingForManualRestart = true
        recognizer?.cancel()
        scheduleRestart(180)
    }

    fun destroy() {
        // Idempotent. It does not call onActiveChanged, and after it, start returns immediately.
        if (destroyed) return
        destroyed = true
        enabledByUser = false
        listening = false
        waitingForManualRestart = false
        mainHandler.removeCallbacks(restart)
        activeCloudSession?.destroy()
        activeCloudSession = null
        recognizer?.cancel()
        recognizer?.destroy()
        recognizer = null
    }

    private fun beginListening() {
        if (!enabledByUser || destroyed || listening) return
        listening = true
        onStatus("正在听…")
        // Exceptions thrown by startListening turn dictation off instead of propagating.
        val started = runCatching {
            recognizer?.startListening(AndroidSpeechRecognizerResolver.buildRecognizeSpeechIntent())
        }.isSuccess
        if (!started) {
            listening = false
            enabledByUser = false
            onActiveChanged(false)
            onStatus("语音识别暂不可用，可直接输入文字")
        }
    }

    private fun scheduleRestart(delayMillis: Long) {
        // Removing first keeps at most one restart pending; nothing is posted once dictation is
        // off or destroyed.
        mainHandler.removeCallbacks(restart)
        if (enabledByUser && !destroyed) mainHandler.postDelayed(restart, delayMillis)
    }

    override fun onReadyForSpeech(params: Bundle?) {
        waitingForManualRestart = false
        if (enabledByUser) onStatus("正在听…")
    }

    override fun onBeginningOfSpeech() = Unit

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        // Clears listening so the restart scheduled after the result can begin a new utterance.
        if (!enabledByUser) return
        listening = false
        onStatus("正在整理你说的话…")
    }

    override fun onError(error: Int) {
        // Cleared even when disabled, so a later start is not blocked.
        listening = false
        if (!enabledByUser) return
        // A cancel issued for a manual edit reports ERROR_CLIENT; the pending restart handles it.
        if (error == SpeechRecognizer.ERROR_CLIENT && waitingForManualRestart) return
        waitingForManualRestart = false
        // No-match and speech timeout retry after 350 ms and a busy recognizer after 500 ms;
        // network, permission and all other errors switch dictation off.
        when (error) {
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                onStatus("没有听清，正在继续听…")
                scheduleRestart(350)
            }
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> {
                enabledByUser = false
                onActiveChanged(false)
                onStatus("语音识别网络暂不可用，可直接输入文字")
            }
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                scheduleRestart(500)
            }
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                enabledByUser = false
                onActiveChanged(false)
                onStatus(MICROPHONE_PERMISSION_STATUS)
            }
            else -> {
                enabledByUser = false
                onActiveChanged(false)
                onStatus("语音识别暂不可用，可直接输入文字")
            }
        }
    }

    override fun onResults(results: Bundle?) {
        listening = false
        if (!enabledByUser) return
        // Results that arrive during a manual-edit restart belong to the cancelled utterance and
        // are dropped.
        if (waitingForManualRestart) return
        val candidate = firstResult(results).orEmpty()
        if (candidate.isNotEmpty()) {
            latestCandidate = candidate
            val update = AndroidVoiceMessageContract.insertSpeechTranscript(
                baseDraft,
                candidate,
                baseCursorOffset
            )
            // Advancing the base makes the next utterance insert after this one instead of
            // replacing it.
            baseDraft = update.text
            baseCursorOffset = update.cursorOffset
            latestCandidate = ""
            onDraft(update)
            onStatus("已记录，正在继续听…")
        }
        // The restart is scheduled even when the result was empty.
        scheduleRestart(220)
    }

    override fun onPartialResults(partialResults: Bundle?) {
        if (!enabledByUser || waitingForManualRestart) return
        firstResult(partialResults)?.let { candidate ->
            latestCandidate = candidate
            onDraft(AndroidVoiceMessageContract.insertSpeechTranscript(
                baseDraft,
                candidate,
                baseCursorOffset
            ))
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    /**
     * Takes only the top hypothesis, trimmed; a missing or blank entry gives null.
     */
    private fun firstResult(bundle: Bundle?): String? {
        return bundle
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    companion object {
        const val MICROPHONE_PERMISSION_STATUS = "需要麦克风权限才能使用语音转文字"
    }
}
