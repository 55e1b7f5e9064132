/*
 * Simulates a voice message. start() records when capture began, and commit() returns a silent WAV
 * as long as the elapsed time while posting a canned transcript and spoken reply to the observer
 * 700 ms later. cancel() and close() only set a flag that blocks later starts, commits and pending
 * replies.
 */
package cn.fenroren.okichat.android

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class FixtureAndroidVoiceMessageController(
    private val observer: AndroidVoiceMessageObserver,
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : AndroidVoiceMessageControlling {
    /**
     * Zero means not started, and nothing resets it, so start() takes effect at most once per
     * instance.
     */
    private var startedAt = 0L
    private var closed = false

    override fun start() {
        if (!closed && startedAt == 0L) {
            startedAt = SystemClock.elapsedRealtime()
            observer.onCaptureStarted()
        }
    }

    override fun commit(): AndroidVoiceMessageRecording? {
        if (closed || startedAt == 0L) return null
        // Holding for 300 ms gives 0.3 s, which is raised to the 0.8 s floor; holding for 2,500 ms
        // stays 2.5 s.
        val seconds = ((SystemClock.elapsedRealtime() - startedAt) / 1_000.0).coerceAtLeast(0.8)
        val captureAudio = ByteArray(
            AndroidVoiceMessageContract.pcm16ByteCount(seconds, 16_000),
        )
        handler.postDelayed({
            if (!closed) {
                observer.onTranscript("今天有点累")
                val response = AndroidVoiceMessageTurnResult(
                    transcript = "今天有点累",
                    replyText = "辛苦啦，先慢慢呼吸一下。",
                    replyAudioData = AndroidVoiceMessageContract.wavData(
                        ByteArray(AndroidVoiceMessageContract.pcm16ByteCount(1.6, 24_000)),
                        24_000,
                    ),
                    replyAudioMimeType = "audio/wav",
                    replyDurationSeconds = 1.6,
                )
                observer.onCompleted(AndroidVoiceMessageOutcome.Success(response))
            }
        }, 700L)
        return AndroidVoiceMessageRecording(
            AndroidVoiceMessageContract.wavData(captureAudio, 16_000),
            "audio/wav",
            seconds,
        )
    }

    override fun cancel() {
        closed = true
    }

    override fun close() = cancel()
}
