/*
 * Plays two looping music tracks from the app's assets, a background loop and a dance loop, and
 * cross-fades their volumes as call state changes. Four flags (muted, music isolated, voice
 * ducked, dancing) set each track's target through desiredBgVolume and desiredDanceVolume. Each
 * setter changes one flag and calls fadeTrack, which either jumps to the target or records a
 * per-tick step. One Runnable on the main-thread Handler then moves both volumes every
 * FADE_TICK_MS until they arrive. start must come first for setters to be heard, and stop releases
 * the players, cancels the ramp and deletes any cached asset copies.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs

class AndroidCallBgmController(private val context: Context) {
  private var bgPlayer: MediaPlayer? = null
  private var dancePlayer: MediaPlayer? = null
  /**
   * While false, setters only record their flag. start and stop flip it, and the fade loop ends
   * itself when it sees false.
   */
  private var started = false
  private var muted = false
  private var musicIsolated = false
  private var voiceDucked = false
  var isDancing = false
    private set
  /**
   * Cache copies are made only when an asset can't be opened as a descriptor. They are deleted
   * when preparing fails or on stop.
   */
  private var bgFallbackFile: File? = null
  private var danceFallbackFile: File? = null
  private val mainHandler = Handler(Looper.getMainLooper())

  /** Per-track linear ramps (0..1). */
  private var bgCurrentVol = 0f
  private var danceCurrentVol = 0f
  private var bgTargetVol = 0f
  private var danceTargetVol = 0f
  private var bgStepPerTick = 0f
  private var danceStepPerTick = 0f
  private var fadeRunnable: Runnable? = null

  /**
   * Muting or isolation outranks dancing, and dancing outranks ducking. For example, dancing while
   * ducked gives 0.63, not 0.15.
   */
  fun effectiveVolume(): Float =
    when {
      muted || musicIsolated -> 0f
      isDancing -> DANCE_VOLUME
      voiceDucked -> DUCKED_VOLUME
      else -> VOLUME
    }

  /**
   * The background track goes silent while dancing, so only one track is audible at a time.
   * Ducking lowers it from 0.34 to 0.15.
   */
  fun desiredBgVolume(): Float =
    if (muted || musicIsolated || isDancing) 0f else if (voiceDucked) DUCKED_VOLUME else VOLUME

  fun desiredDanceVolume(): Float =
    if (muted || musicIsolated || !isDancing) 0f else DANCE_VOLUME

  /**
   * Calling it again while started does nothing. Both players start at volume 0, and the
   * background player always begins looping, even silently. The dance player only starts if it is
   * wanted now.
   */
  fun start() {
    if (started) return
    started = true
    bgPlayer = createLoopPlayer(DEFAULT_ASSET_NAME, isDance = false)
    dancePlayer = createLoopPlayer(DANCE_ASSET_NAME, isDance = true)
    bgCurrentVol = 0f
    danceCurrentVol = 0f
    bgTargetVol = 0f
    danceTargetVol = 0f
    bgStepPerTick = 0f
    danceStepPerTick = 0f
    runCatching { bgPlayer?.setVolume(0f, 0f) }
    runCatching { dancePlayer?.setVolume(0f, 0f) }
    runCatching { bgPlayer?.start() }
    // Fade in whichever track the current state wants.
    val wantBg = desiredBgVolume()
    val wantDance = desiredDanceVolume()
    // If dancing, the dance track fades in over 800 ms and the background stays at 0. Otherwise
    // the background fades in over 1200 ms. If both targets are 0 (muted or isolated), no fade is
    // scheduled.
    when {
      wantDance > 0f -> {
        runCatching {
          dancePlayer?.seekTo(0)
          dancePlayer?.start()
        }
        fadeTrack(isDance = true, target = wantDance, durationMs = 800L)
      }
      wantBg > 0f -> fadeTrack(isDance = false, target = wantBg, durationMs = 1200L)
    }
  }

  /**
   * Returns null on any failure after releasing the player and deleting this track's cache file.
   * Elsewhere a null player is treated as a missing track.
   */
  private fun createLoopPlayer(assetName: String, isDance: Boolean): MediaPlayer? {
    val player = MediaPlayer()
    val attached =
      runCatching {
        player.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AUDIO_USAGE)
            .setContentType(AUDIO_CONTENT_TYPE)
            .build(),
        )
        val direct =
          runCatching {
            context.assets.openFd(assetName).use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
          }
        // Assets that can't be opened as a descriptor are copied to a cache file first.
        if (direct.exceptionOrNull() != null) {
          val prefix = if (isDance) "oki-call-dance-" else "oki-call-bgm-"
          // Each call creates a new uniquely named file, so the path is kept in the track's field
          // for later deletion.
          val fallback = File.createTempFile(prefix, ".m4a", context.cacheDir)
          context.assets.open(assetName).use { input -> FileOutputStream(fallback).use { output -> input.copyTo(output) } }
          if (isDance) danceFallbackFile = fallback else bgFallbackFile = fallback
          player.setDataSource(fallback.absolutePath)
        }
        player.isLooping = true
        player.prepare()
      }
    if (attached.isFailure) {
      runCatching { player.release() }
      if (isDance) {
        danceFallbackFile?.delete()
        danceFallbackFile = null
      } else {
        bgFallbackFile?.delete()
        bgFallbackFile = null
      }
      return null
    }
    return player
  }

  /**
   * Only the background target moves. When muted, isolated or dancing, the flag is just stored,
   * and desiredBgVolume reads it on the next retarget.
   */
  fun setVoiceDucking(ducked: Boolean) {
    if (voiceDucked == ducked) return
    voiceDucked = ducked
    if (!started || muted || musicIsolated || isDancing) return
    fadeTrack(isDance = false, target = desiredBgVolume(), durationMs = 400L)
  }

  fun setMuted(value: Boolean) {
    if (muted == value) return
    muted = value
    // Muting fades out in 350 ms, and unmuting fades back in over 500 ms.
    reconcileFadeTargets(if (value) 350L else 500L)
  }

  fun setDancing(value: Boolean) {
    if (isDancing == value) return
    isDancing = value
    // While muted or isolated, the dance player is not started here. reconcileFadeTargets resumes
    // it once sound is allowed again.
    if (!started || muted || musicIsolated) return
    if (value) {
      // Ramp the bg down while the dance track comes up — volume only.
      fadeTrack(isDance = false, target = 0f, durationMs = 600L)
      dancePlayer?.let { dp ->
        runCatching {
          // Turning dancing on always restarts the dance loop from its beginning.
          dp.seekTo(0)
          if (!dp.isPlaying) dp.start()
        }
      }
      fadeTrack(isDance = true, target = DANCE_VOLUME, durationMs = 800L)
    } else {
      // The tick loop pauses the dance player once this fade reaches 0.
      fadeTrack(isDance = true, target = 0f, durationMs = 600L)
      fadeTrack(isDance = false, target = desiredBgVolume(), durationMs = 900L)
    }
  }

  fun setMusicIsolated(value: Boolean) {
    if (musicIsolated == value) return
    musicIsolated = value
    reconcileFadeTargets(350L)
  }

  /**
   * Retargets both tracks from the current flags. A dance track that was paused resumes from where
   * it stopped.
   */
  private fun reconcileFadeTargets(durationMs: Long) {
    if (!started) return
    val wantDance = desiredDanceVolume()
    if (wantDance > 0f) {
      // Resume the prepared dance track without seeking.
      dancePlayer?.let { dp ->
        runCatching {
          if (!dp.isPlaying) dp.start()
        }
      }
    }
    fadeTrack(isDance = false, target = desiredBgVolume(), durationMs = durationMs)
    fadeTrack(isDance = true, target = wantDance, durationMs = durationMs)
  }

  /** Start a linear ramp for one track only. */
  private fun fadeTrack(isDance: Boolean, target: Float, durationMs: Long) {
    val clampedTarget = target.coerceIn(0f, 1f)
    val player = if (isDance) dancePlayer else bgPlayer
    // With no player there is nothing to ramp, so the bookkeeping jumps to the target and any step
    // is cleared.
    if (player == null) {
      if (isDance) {
        danceCurrentVol = clampedTarget
        danceTargetVol = clampedTarget
        danceStepPerTick = 0f
      } else {
        bgCurrentVol = clampedTarget
        bgTargetVol = clampedTarget
        bgStepPerTick = 0f
      }
      return
    }
    // Durations of 30 ms or less are applied at once instead of scheduling a single tick.
    if (durationMs <= FADE_TICK_MS) {
      if (isDance) {
        danceCurrentVol = clampedTarget
        danceTargetVol = clampedTarget
        danceStepPerTick = 0f
      } else {
        bgCurrentVol = clampedTarget
        bgTargetVol = clampedTarget
        bgStepPerTick = 0f
      }
      runCatching { player.setVolume(clampedTarget, clampedTarget) }
      // A silent dance track is paused; the bg track only ever fades.
      if (isDance && clampedTarget <= 0f) {
        runCatching {
          if (player.isPlaying) player.pause()
        }
      }
      return
    }
    // For example, 800 ms / 30 ms is about 26.67 steps. Fading the dance track from 0 to 0.63 then
    // gives a step of about 0.0236 per tick.
    val steps = (durationMs.toFloat() / FADE_TICK_MS.toFloat()).coerceAtLeast(1f)
    if (isDance) {
      danceTargetVol = clampedTarget
      // The step is measured from the current volume, so retargeting mid-fade continues from the
      // level already reached.
      danceStepPerTick = (clampedTarget - danceCurrentVol) / steps
    } else {
      bgTargetVol = clampedTarget
      bgStepPerTick = (clampedTarget - bgCurrentVol) / steps
    }
    ensureFadeLoop()
  }

  /**
   * Only one Runnable exists at a time. A ramp started while it runs is picked up on its next tick
   * through the step fields.
   */
  private fun ensureFadeLoop() {
    if (fadeRunnable != null) return
    val tick =
      object : Runnable {
        override fun run() {
          // This guards a tick that was already posted when stop ran.
          if (!started) {
            fadeRunnable = null
            return
          }
          var animating = false
          if (bgPlayer != null && bgStepPerTick != 0f) {
            val next = bgCurrentVol + bgStepPerTick
            val reached =
              when {
                bgStepPerTick > 0f -> next >= bgTargetVol
                bgStepPerTick < 0f -> next <= bgTargetVol
                else -> true
              }
            // Within 0.004 of the target, the volume snaps to it, which ends the ramp despite
            // float rounding.
            if (reached || abs(next - bgTargetVol) < 0.004f) {
              bgCurrentVol = bgTargetVol
              bgStepPerTick = 0f
            } else {
              bgCurrentVol = next.coerceIn(0f, 1f)
              animating = true
            }
            runCatching { bgPlayer?.setVolume(bgCurrentVol, bgCurrentVol) }
          }
          if (dancePlayer != null && danceStepPerTick != 0f) {
            val next = danceCurrentVol + danceStepPerTick
            val done =
              when {
                danceStepPerTick > 0f -> next >= danceTargetVol
                danceStepPerTick < 0f -> next <= danceTargetVol
                else -> true
              } || abs(next - danceTargetVol) < 0.004f
            if (done) {
              danceCurrentVol = danceTargetVol
              danceStepPerTick = 0f
            } else {
              danceCurrentVol = next.coerceIn(0f, 1f)
              animating = true
            }
            runCatching { dancePlayer?.setVolume(danceCurrentVol, danceCurrentVol) }
            // Ramp reached silence: pause the dance track.
            if (done && danceCurrentVol <= 0f) {
              runCatching { if (dancePlayer?.isPlaying == true) dancePlayer?.pause() }
            }
          }
          // The tick reposts only while some track moved without finishing this tick. Otherwise
          // the slot is cleared so the next fadeTrack can start a new loop.
          if (animating) {
            mainHandler.postDelayed(this, FADE_TICK_MS)
          } else {
            fadeRunnable = null
          }
        }
      }
    fadeRunnable = tick
    mainHandler.postDelayed(tick, FADE_TICK_MS)
  }

  /**
   * Safe to call when not started. It resets all ramp state, so a later start builds new players
   * from scratch.
   */
  fun stop() {
    started = false
    isDancing = false
    fadeRunnable?.let { mainHandler.removeCallbacks(it) }
    fadeRunnable = null
    bgCurrentVol = 0f
    danceCurrentVol = 0f
    bgTargetVol = 0f
    danceTargetVol = 0f
    bgStepPerTick = 0f
    danceStepPerTick = 0f
    bgPlayer?.let {
      runCatching { it.stop() }
      runCatching { it.release() }
    }
    bgPlayer = null
    dancePlayer?.let {
      runCatching { it.stop() }
      runCatching { it.release() }
    }
    dancePlayer = null
    bgFallbackFile?.delete()
    bgFallbackFile = null
    danceFallbackFile?.delete()
    danceFallbackFile = null
  }

  companion object {
    const val DEFAULT_ASSET_NAME: String = "bgm_default_loop.m4a"
    const val DANCE_ASSET_NAME: String = "bgm_dance_loop.m4a"
    /**
     * These are linear MediaPlayer gains in 0..1, applied equally to both channels.
     */
    const val VOLUME: Float = 0.34f
    const val DANCE_VOLUME: Float = 0.63f
    const val DUCKED_VOLUME: Float = 0.15f
    const val FADE_TICK_MS: Long = 30L
    const val AUDIO_CONTENT_TYPE: Int = AudioAttributes.CONTENT_TYPE_MUSIC
    const val AUDIO_USAGE: Int = AudioAttributes.USAGE_MEDIA
  }
}
