/*
 * Wraps the platform SpeechRecognizer for dictation, passing recognized text to onText and
 * user-facing status messages to onStatus. The recognizer is built lazily by
 * AndroidSpeechRecognizerResolver on the first start, with this object as its listener. The
 * listening flag blocks repeated starts and is cleared on end of speech, error, final results or
 * destroy. After destroy, the next start builds a fresh recognizer.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

class AndroidCreationSpeechController(
    context: Context,
    private val onText: (String) -> Unit,
    private val onStatus: (String) -> Unit
) : RecognitionListener {
    private val appContext = context.applicationContext
    private var recognizer: SpeechRecognizer? = null
    /**
     * True from a start request until end of speech, error, results or destroy. While it is false,
     * stop does nothing.
     */
    private var listening = false

    private fun ensureRecognizer(): SpeechRecognizer? {
        // Returns the cached recognizer, so the listener is attached only once.
        recognizer?.let { return it }
        val created = AndroidSpeechRecognizerResolver.create(appContext)
        if (created == null) {
            // Null means the resolver found no usable recognizer, and start reports this to the
            // user.
            return null
        }
        created.setRecognitionListener(this)
        recognizer = created
        return created
    }

    fun start() {
        val recognizer = ensureRecognizer()
        if (recognizer == null) {
            onStatus("当前手机未开启系统语音识别，请改用键盘语音或手动输入")
            return
        }
        if (listening) {
            return
        }
        listening = true
        onStatus("正在听…")
        // startListening may throw. On failure the flag is reset so a later start can try again.
        val result = runCatching {
            recognizer.startListening(AndroidSpeechRecognizerResolver.buildRecognizeSpeechIntent())
        }
        if (result.isFailure) {
            listening = false
            onStatus("语音识别暂不可用，可直接输入文字")
        }
    }

    fun stop() {
        if (!listening) {
            return
        }
        // Leaves listening true. The callbacks that follow (onEndOfSpeech, onResults, onError)
        // clear it.
        recognizer?.stopListening()
        onStatus("正在整理你说的话…")
    }

    fun destroy() {
        listening = false
        recognizer?.cancel()
        recognizer?.destroy()
        recognizer = null
    }

    override fun onReadyForSpeech(params: Bundle?) {
        onStatus("正在听…")
    }

    override fun onBeginningOfSpeech() = Unit

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        listening = false
        onStatus("正在整理你说的话…")
    }

    override fun onError(error: Int) {
        listening = false
        onStatus(
            when (error) {
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                SpeechRecognizer.ERROR_NETWORK -> "语音识别网络暂不可用，可直接输入文字"
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没有听清，再按住说一次"
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "需要麦克风权限才能听你说"
                else -> "语音识别暂不可用，可直接输入文字"
            }
        )
    }

    override fun onResults(results: Bundle?) {
        listening = false
        // Partial results have already gone to onText, so onText can receive several versions of
        // the same utterance, ending with this final one.
        firstResult(results)?.let(onText)
        onStatus("已记录")
    }

    override fun onPartialResults(partialResults: Bundle?) {
        firstResult(partialResults)?.let(onText)
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    /**
     * Takes the top candidate and trims it. A missing list, an empty list or a blank string gives
     * null, so onText is not called.
     */
    private fun firstResult(bundle: Bundle?): String? {
        return bundle
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }
}
