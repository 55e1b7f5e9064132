/*
 * Runs a one-shot audio self-test on a daemon thread. It starts the duplex engine, plays a
 * quarter-second 440 Hz tone and waits 1.2 s while counting captured and played bytes. It then
 * stops the engine and posts the result to the main thread. A generation counter, bumped by both
 * start and stop, lets only the latest probe report.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin

internal class VoiceAudioProbe(
    private val context: Context,
    private val onComplete: (VoiceAudioProbeResult) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val capturedBytes = AtomicInteger()
    private val playedBytes = AtomicInteger()
    private var engine: VoiceDuplexAudioEngine? = null
    private var probeThread: Thread? = null
    private var generation = 0

    @Synchronized
    fun start() {
        // Stopping first bumps the generation and cancels pending posts, so an earlier probe
        // cannot report.
        stop()
        val generationSnapshot = ++generation
        capturedBytes.set(0)
        playedBytes.set(0)
        val createdEngine = VoiceDuplexAudioEngine(
            context,
            { capturedBytes.addAndGet(it.pcm.size) },
            { playedBytes.addAndGet(it) },
        )
        engine = createdEngine

        val thread = Thread(
            {
                val result = try {
                    createdEngine.start()
                    val tone = quarterSecondTone()
                    check(createdEngine.playPcm16(tone)) { "AudioTrack rejected probe PCM" }
                    // If stop() interrupts this wait, the exception becomes an error result, which
                    // the bumped generation then discards.
                    Thread.sleep(1_200L)
                    VoiceAudioProbeResult(
                        capturedBytes = capturedBytes.get(),
                        playedBytes = playedBytes.get(),
                        acousticEchoCancelerEnabled = createdEngine.acousticEchoCancelerEnabled,
                    )
                } catch (error: Throwable) {
                    VoiceAudioProbeResult(
                        capturedBytes = 0,
                        playedBytes = 0,
                        acousticEchoCancelerEnabled = false,
                        error = error::class.java.simpleName,
                    )
                } finally {
                    createdEngine.stop()
                }
                mainHandler.post {
                    // Inside the lambda, this is the probe instance, the same monitor
                    // @Synchronized start() and stop() use.
                    synchronized(this) {
                        // Ignore results from a probe that was restarted or stopped.
                        if (generationSnapshot != generation) return@post
                        if (engine === createdEngine) engine = null
                        probeThread = null
                        onComplete(result)
                    }
                }
            },
            "oki-voice-probe",
        )
        thread.isDaemon = true
        probeThread = thread
        thread.start()
    }

    @Synchronized
    fun stop() {
        generation += 1
        mainHandler.removeCallbacksAndMessages(null)
        probeThread?.interrupt()
        engine?.stop()
        engine = null
        probeThread = null
    }

    private fun quarterSecondTone(): ByteArray {
        val out = ByteBuffer
            .allocate(VoiceAudioProbeResult.EXPECTED_PLAYED_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
        // 12000 bytes give 6000 samples at 24 kHz, which is 0.25 s of a 440 Hz sine at amplitude
        // 1500.
        repeat(VoiceAudioProbeResult.EXPECTED_PLAYED_BYTES / 2) { index ->
            val sample = (
                sin(2.0 * Math.PI * 440.0 * index / 24_000.0) *
                    1_500.0
                ).toInt()
            out.putShort(sample.toShort())
        }
        return out.array()
    }
}
