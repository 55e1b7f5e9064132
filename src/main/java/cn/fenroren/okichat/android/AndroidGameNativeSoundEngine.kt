/*
 * Plays short synthesized game sound cues through Android AudioTrack. cueSpec turns a cue name
 * into a spec of tones plus optional noise. play hands that spec to a single background thread,
 * where synthesize renders it as 16-bit mono PCM and a static-mode track plays it. Each started
 * track stays in activeTracks until a scheduled release task or stopAll takes it out, and
 * whichever takes it out stops and releases it. stopAll can be called from any thread to cut off
 * every cue still sounding.
 */
package cn.fenroren.okichat.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

object AndroidGameNativeSoundEngine {
  private const val SAMPLE_RATE = 44_100
  /**
   * With one thread, cues are synthesized and their tracks built one at a time, in request order,
   * off the caller's thread.
   */
  private val audioExecutor = Executors.newSingleThreadExecutor()
  /**
   * A daemon thread runs each track's delayed stop and release, so pending releases don't keep the
   * process alive.
   */
  private val releaseScheduler =
    Executors.newSingleThreadScheduledExecutor { runnable ->
      Thread(runnable, "oki-game-sound-release").apply { isDaemon = true }
    }
  /**
   * Holds tracks that have started and are not yet released. A track is released only by whoever
   * takes it out of this set (stopAll's clear or a successful remove), so it isn't released twice.
   */
  private val activeTracks = Collections.synchronizedSet(HashSet<AudioTrack>())

  fun stopAll() {
    // The copy and the clear happen under the set's own lock, so a release task running at the
    // same moment finds the track gone and leaves it alone.
    val tracks =
      synchronized(activeTracks) {
        val snapshot = activeTracks.toList()
        activeTracks.clear()
        snapshot
      }
    for (track in tracks) {
      // pause and flush drop queued audio before stop. The two groups are wrapped separately, so a
      // failing stop still lets release run.
      runCatching {
        track.pause()
        track.flush()
        track.stop()
      }
      runCatching { track.release() }
    }
  }

  /**
   * Returns false only for an unknown cue name. True means the cue was queued, not that it played,
   * because synthesis and playback failures are caught on the worker thread.
   */
  fun play(cue: String): Boolean {
    // Names are matched exactly after surrounding whitespace is trimmed, so case matters.
    val spec = cueSpec(cue.trim()) ?: return false
    audioExecutor.execute {
      runCatching {
        val samples = synthesize(spec)
        if (samples.isEmpty()) return@runCatching
        // Each 16-bit mono sample takes two bytes, so the tap cue's 6615 samples need 13230 bytes;
        // the buffer is floored at 1024 bytes.
        val byteCount = samples.size * 2
        val track =
          AudioTrack.Builder()
            .setAudioAttributes(
              AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
            )
            .setAudioFormat(
              AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build(),
            )
            .setBufferSizeInBytes(byteCount.coerceAtLeast(1024))
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // The track is registered before the write, so stopAll can reach it as soon as it exists.
        activeTracks.add(track)
        try {
          track.write(samples, 0, samples.size)
          track.play()
          // The delay is the clip length plus a 40 ms margin: 6615 samples / 44100 = 0.15 s, so
          // the release is scheduled at 190 ms.
          val durationMs = ((samples.size / SAMPLE_RATE.toDouble()) * 1_000.0).toLong() + 40L
          releaseScheduler.schedule({
            // Acts only if stopAll hasn't already taken this track.
            if (activeTracks.remove(track)) {
              runCatching { track.stop() }
              runCatching { track.release() }
            }
          }, durationMs, TimeUnit.MILLISECONDS)
        } catch (error: Throwable) {
          if (activeTracks.remove(track)) {
            runCatching { track.stop() }
            runCatching { track.release() }
          }
          // The enclosing runCatching catches the rethrown error, so it ends this cue without
          // reaching the executor.
          throw error
        }
      }
    }
    return true
  }

  private fun synthesize(cue: CueSpec): ShortArray {
    // The buffer length is the latest end among the tones and the noise. For submit, the last tone
    // ends at 0.36 + 0.38 = 0.74 s, which gives 32634 frames.
    val duration =
      max(
        cue.tones.maxOfOrNull { it.offset + it.duration } ?: 0.0,
        cue.noise?.let { it.offset + it.duration } ?: 0.0,
      )
    // The floor of one frame keeps the mixing buffer from being empty.
    val totalFrames = (duration * SAMPLE_RATE).toInt().coerceAtLeast(1)
    val mixed = DoubleArray(totalFrames)

    for (tone in cue.tones) {
      // Seconds become frame indices clamped to the buffer. Because end is at least start, a zero
      // or negative span writes nothing.
      val start = (tone.offset * SAMPLE_RATE).toInt().coerceIn(0, totalFrames)
      val end = ((tone.offset + tone.duration) * SAMPLE_RATE).toInt().coerceIn(start, totalFrames)
      var phase = 0.0
      for (frame in start until end) {
        val time = (frame - start) / SAMPLE_RATE.toDouble()
        val progress = (time / tone.duration).coerceIn(0.0, 1.0)
        // With endFrequency set, the pitch slides linearly; tap goes from 430 to 255 Hz, so
        // halfway through it is at 342.5 Hz.
        val frequency =
          tone.endFrequency?.let { end ->
            tone.frequency + ((end - tone.frequency) * progress)
          } ?: tone.frequency
        // Phase is accumulated sample by sample rather than computed from time, so a sweeping
        // frequency keeps the waveform continuous.
        phase += 2.0 * Math.PI * frequency / SAMPLE_RATE
        val wave =
          when (tone.waveform) {
            Waveform.SINE -> sin(phase)
            Waveform.TRIANGLE -> {
              // cycle runs from 0 to 1. The wave rises from -1 at 0 to 1 at 0.5, then falls back
              // to -1; for example, 0.25 gives 0.
              val cycle = (phase / (2.0 * Math.PI)) % 1.0
              if (cycle < 0.5) (cycle * 4.0) - 1.0 else 3.0 - (cycle * 4.0)
            }
          }
        // Envelope is the smaller of the attack ramp and the release ramp
        val attack = (time / 0.012).coerceAtMost(1.0)
        val release = ((tone.duration - time) / 0.035).coerceAtLeast(0.0)
        // Overlapping tones add into the same frame, and the 0.45 scale leaves headroom: two tones
        // at 0.46 together peak near 0.41.
        mixed[frame] += wave * tone.amplitude * attack.coerceAtMost(release) * 0.45
      }
    }

    cue.noise?.let { noise ->
      val start = (noise.offset * SAMPLE_RATE).toInt().coerceIn(0, totalFrames)
      val end = ((noise.offset + noise.duration) * SAMPLE_RATE).toInt().coerceIn(start, totalFrames)
      // Fixed-seed linear congruential generator, so the noise is the same every time
      var rngState = 0x1357_9BDF
      for (frame in start until end) {
        val time = (frame - start) / SAMPLE_RATE.toDouble()
        // Int arithmetic wraps on overflow, which keeps the state within 32 bits.
        rngState = (rngState * 1_664_525) + 1_013_904_223
        // The state's upper 16 bits (0 to 65535) are mapped to the range from -1.0 to just under
        // 1.0.
        val value = ((rngState ushr 16) and 0xffff) / 32_768.0 - 1.0
        // Noise uses a quicker 10 ms attack and a 25 ms release.
        val attack = (time / 0.01).coerceAtMost(1.0)
        val release = ((noise.duration - time) / 0.025).coerceAtLeast(0.0)
        mixed[frame] += value * noise.amplitude * attack.coerceAtMost(release) * 0.45
      }
    }

    val samples = ShortArray(totalFrames)
    for (index in mixed.indices) {
      // The mix is clamped to ±0.64 of full scale, so the loudest sample is 0.64 × 32767, which
      // rounds to 20971.
      val limited = mixed[index].coerceIn(-0.64, 0.64)
      samples[index] = (limited * Short.MAX_VALUE).roundToInt().toShort()
    }
    return samples
  }

  /**
   * Builds every named spec on each call and picks one by name. Several names share a spec, a few
   * get inline specs, and any other name yields null. Offsets and durations are in seconds, and
   * frequencies in Hz.
   */
  private fun cueSpec(name: String): CueSpec? {
    val tap =
      CueSpec(
        listOf(ToneSpec(frequency = 430.0, endFrequency = 255.0, duration = 0.15, amplitude = 0.46, waveform = Waveform.TRIANGLE)),
      )
    val select =
      CueSpec(
        listOf(ToneSpec(frequency = 360.0, endFrequency = 560.0, duration = 0.08, amplitude = 0.42, waveform = Waveform.TRIANGLE)),
        noise = NoiseSpec(duration = 0.035, amplitude = 0.14),
      )
    val start =
      CueSpec(
        listOf(
          ToneSpec(frequency = 392.0, duration = 0.14, amplitude = 0.44, waveform = Waveform.TRIANGLE),
          ToneSpec(frequency = 523.25, offset = 0.11, duration = 0.18, amplitude = 0.46, waveform = Waveform.TRIANGLE),
        ),
      )
    val submit =
      CueSpec(
        listOf(
          ToneSpec(frequency = 392.0, duration = 0.18, amplitude = 0.4, waveform = Waveform.TRIANGLE),
          ToneSpec(frequency = 523.25, offset = 0.11, duration = 0.20, amplitude = 0.42, waveform = Waveform.TRIANGLE),
          ToneSpec(frequency = 659.25, offset = 0.23, duration = 0.22, amplitude = 0.44, waveform = Waveform.TRIANGLE),
          ToneSpec(frequency = 783.99, offset = 0.36, duration = 0.38, amplitude = 0.46, waveform = Waveform.TRIANGLE),
        ),
      )
    val result =
      CueSpec(
        listOf(ToneSpec(frequency = 245.0, endFrequency = 430.0, duration = 0.20, amplitude = 0.44, waveform = Waveform.TRIANGLE)),
        noise = NoiseSpec(duration = 0.12, amplitude = 0.14),
      )
    val complete =
      CueSpec(
        listOf(
          ToneSpec(frequency = 523.25, duration = 0.18, amplitude = 0.44, waveform = Waveform.TRIANGLE),
          ToneSpec(frequency = 659.25, offset = 0.11, duration = 0.20, amplitude = 0.46, waveform = Waveform.TRIANGLE),
          ToneSpec(frequency = 783.99, offset = 0.22, duration = 0.28, amplitude = 0.48, waveform = Waveform.TRIANGLE),
        ),
      )
    val warning =
      CueSpec(listOf(ToneSpec(frequency = 510.0, duration = 0.07, amplitude = 0.48, waveform = Waveform.SINE)))
    val assist =
      CueSpec(
        listOf(
          ToneSpec(frequency = 392.0, endFrequency = 349.23, duration = 0.18, amplitude = 0.38, waveform = Waveform.SINE),
          ToneSpec(frequency = 293.66, offset = 0.15, duration = 0.24, amplitude = 0.40, waveform = Waveform.SINE),
        ),
      )
    val hint =
      CueSpec(
        listOf(
          ToneSpec(frequency = 329.63, duration = 0.14, amplitude = 0.34, waveform = Waveform.SINE),
          ToneSpec(frequency = 392.0, offset = 0.16, duration = 0.14, amplitude = 0.34, waveform = Waveform.SINE),
        ),
      )
    return when (name) {
      "deal", "flip", "next" -> select
      "correct", "match", "combo", "rescue", "streak", "perfect", "result.user-win" -> complete
      "tap", "toggle", "replay", "lock" -> warning
      "submit", "reveal" -> result
      "result.complete", "complete", "gameComplete" -> submit
      "wrong", "miss", "move.invalid", "result.oki-win", "result.draw" -> assist
      "hint", "assist", "thinking" -> hint
      "round_start", "roundStart", "game.start", "start" -> start
      "move.undo", "undo" -> tap
      "pencil" ->
        CueSpec(
          listOf(ToneSpec(frequency = 180.0, duration = 0.055, amplitude = 0.17, waveform = Waveform.TRIANGLE)),
          noise = NoiseSpec(duration = 0.09, amplitude = 0.28),
        )
      "stone.place.user" ->
        CueSpec(
          listOf(
            ToneSpec(frequency = 190.0, endFrequency = 105.0, duration = 0.075, amplitude = 0.52, waveform = Waveform.TRIANGLE),
            ToneSpec(frequency = 720.0, endFrequency = 360.0, duration = 0.04, amplitude = 0.30, waveform = Waveform.SINE),
          ),
          noise = NoiseSpec(duration = 0.045, amplitude = 0.18),
        )
      "stone.place.oki" ->
        CueSpec(
          listOf(
            ToneSpec(frequency = 238.0, endFrequency = 132.0, duration = 0.07, amplitude = 0.48, waveform = Waveform.TRIANGLE),
            ToneSpec(frequency = 880.0, endFrequency = 470.0, duration = 0.035, amplitude = 0.27, waveform = Waveform.SINE),
          ),
          noise = NoiseSpec(duration = 0.04, amplitude = 0.15),
        )
      "tool" ->
        CueSpec(
          listOf(
            ToneSpec(frequency = 590.0, duration = 0.075, amplitude = 0.42, waveform = Waveform.TRIANGLE),
            ToneSpec(frequency = 760.0, offset = 0.04, duration = 0.075, amplitude = 0.34, waveform = Waveform.SINE),
          ),
        )
      else -> null
    }
  }

  /**
   * A cue is a list of tones mixed together plus at most one noise burst.
   */
  private data class CueSpec(
    val tones: List<ToneSpec>,
    val noise: NoiseSpec? = null,
  )

  /**
   * A tone starts offset seconds into the cue and lasts duration seconds, optionally sliding
   * linearly to endFrequency. amplitude is a linear gain applied before the 0.45 mix scale.
   */
  private data class ToneSpec(
    val frequency: Double,
    val endFrequency: Double? = null,
    val offset: Double = 0.0,
    val duration: Double,
    val amplitude: Double,
    val waveform: Waveform = Waveform.SINE,
  )

  /**
   * A burst of repeatable noise, timed and scaled like a tone.
   */
  private data class NoiseSpec(
    val offset: Double = 0.0,
    val duration: Double,
    val amplitude: Double,
  )

  private enum class Waveform {
    SINE,
    TRIANGLE,
  }
}
