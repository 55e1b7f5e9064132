package cn.fenroren.okichat.android

import android.content.Context
import java.io.ByteArrayOutputStream

/**
 * Records the reading for a cloned voice: 16 kHz mono PCM16 from the microphone through
 * VoiceDuplexAudioEngine (its playback side stays muted), kept until stop() and handed back as a
 * WAV clip. A take shorter than AndroidVoiceSettingsContract.MINIMUM_CLONE_SECONDS or larger than
 * MAXIMUM_CLONE_AUDIO_BYTES is refused.
 */
internal class AndroidVoiceCloneRecorder(
    context: Context,
    private val engineFactory: (Context, (VoiceCapturedAudioFrame) -> Unit) -> VoiceDuplexAudioEngine = { ctx, onFrame ->
        VoiceDuplexAudioEngine(ctx, onFrame)
    },
) {
    private val appContext = context.applicationContext ?: context
    private val pcm = ByteArrayOutputStream()
    private var engine: VoiceDuplexAudioEngine? = null
    @Volatile
    private var overflow = false

    val isRecording: Boolean
        @Synchronized get() = engine != null

    /** Seconds captured so far in the running take. */
    val recordedSeconds: Int
        @Synchronized get() = AndroidPcmWav.durationSeconds(pcm.size()).toInt()

    @Synchronized
    fun start(): AndroidVoiceRecorderResult {
        if (engine != null) return AndroidVoiceRecorderResult.Started
        pcm.reset()
        overflow = false
        val next = engineFactory(appContext, ::append)
        return runCatching {
            next.start()
            next.setOutputMuted(true)
            engine = next
            AndroidVoiceRecorderResult.Started
        }.getOrElse {
            runCatching { next.stop() }
            AndroidVoiceRecorderResult.Failure("麦克风启动失败，请检查录音权限后再试。")
        }
    }

    fun stop(): AndroidVoiceRecorderResult {
        // The engine is stopped outside the lock, since its capture thread may be waiting on it.
        val running = synchronized(this) { engine.also { engine = null } }
            ?: return AndroidVoiceRecorderResult.Failure("还没有开始录音。")
        running.stop()
        val captured = synchronized(this) { pcm.toByteArray().also { pcm.reset() } }
        val seconds = AndroidPcmWav.durationSeconds(captured.size).toInt()
        if (overflow || AndroidPcmWav.HEADER_BYTES + captured.size > AndroidVoiceSettingsContract.MAXIMUM_CLONE_AUDIO_BYTES) {
            return AndroidVoiceRecorderResult.Failure("录音太长了，请控制在几分钟内。")
        }
        if (seconds < AndroidVoiceSettingsContract.MINIMUM_CLONE_SECONDS) {
            return AndroidVoiceRecorderResult.TooShort(seconds)
        }
        return AndroidVoiceRecorderResult.Captured(
            AndroidVoiceCloneAudio(AndroidPcmWav.encode(captured), "audio/wav", "clone_reading.wav"),
            seconds,
        )
    }

    fun cancel() {
        val running = synchronized(this) { engine.also { engine = null } } ?: return
        running.stop()
        synchronized(this) { pcm.reset() }
    }

    @Synchronized
    private fun append(frame: VoiceCapturedAudioFrame) {
        if (engine == null) return
        // Frames past the cap are dropped and the take is refused at stop.
        if (AndroidPcmWav.HEADER_BYTES + pcm.size() + frame.pcm.size > AndroidVoiceSettingsContract.MAXIMUM_CLONE_AUDIO_BYTES) {
            overflow = true
            return
        }
        pcm.write(frame.pcm)
    }
}
