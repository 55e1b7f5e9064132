/*
 * Plays a video file muted and looping on a TextureView, scaled to fill the view with a centre
 * crop. When the texture becomes available, any earlier player is released, and a new MediaPlayer
 * is bound to a Surface over it and prepared asynchronously. The player, surface, ready flag and
 * video size live in shared Compose states, which the listeners below update and read. Destroying
 * the texture or any setup failure releases the player and surface and clears the ready flag.
 */
package cn.fenroren.okichat.android

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File

private class VideoSurfaceTextureListener(
    private val textureView: TextureView,
    private val mediaPlayerState: MutableState<MediaPlayer?>,
    private val videoSurfaceState: MutableState<Surface?>,
    private val videoReadyState: MutableState<Boolean>,
    private val videoWidthState: MutableState<Int>,
    private val videoHeightState: MutableState<Int>,
    private val videoFile: File,
    private val lifecycleOwner: LifecycleOwner,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Frees a player left from an earlier texture, so at most one player and one Surface are
        // held at a time.
        releasePlayer(mediaPlayerState, videoSurfaceState, videoReadyState)
        // Uses the last known video size, so the view is cropped before the new player reports a
        // size. While the size is still zero, the transform stays unchanged.
        applyCenterCropTransform(textureView, width, height, videoWidthState.value, videoHeightState.value)
        val surface = Surface(surfaceTexture)
        videoSurfaceState.value = surface
        runCatching {
            // The player is stored before setup, so if any setup call throws, the onFailure
            // release still finds and frees it.
            MediaPlayer().also { player ->
                mediaPlayerState.value = player
                player.setDataSource(videoFile.absolutePath)
                player.setSurface(surface)
                player.isLooping = true
                player.setVolume(0f, 0f)
                // Size events with a zero dimension are ignored. The crop uses the view's current
                // size, because this callback has no view size of its own.
                player.setOnVideoSizeChangedListener { _, videoWidth, videoHeight ->
                    if (videoWidth > 0 && videoHeight > 0) {
                        videoWidthState.value = videoWidth
                        videoHeightState.value = videoHeight
                        applyCenterCropTransform(textureView, textureView.width, textureView.height, videoWidth, videoHeight)
                    }
                }
                // Marks the video ready once the first frame renders. Returning false leaves every
                // info event unhandled by this listener.
                player.setOnInfoListener { _, what, _ ->
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        videoReadyState.value = true
                    }
                    false
                }
                // Playback starts only if the owner is resumed when preparation finishes.
                // Otherwise the player stays prepared but not started.
                player.setOnPreparedListener { prepared ->
                    prepared.isLooping = true
                    prepared.setVolume(0f, 0f)
                    if (prepared.videoWidth > 0 && prepared.videoHeight > 0) {
                        videoWidthState.value = prepared.videoWidth
                        videoHeightState.value = prepared.videoHeight
                    }
                    applyCenterCropTransform(textureView, textureView.width, textureView.height, videoWidthState.value, videoHeightState.value)
                    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        prepared.start()
                    }
                }
                // Returning true marks the error handled, so MediaPlayer does not go on to call a
                // completion listener. The player stays in state until it is released.
                player.setOnErrorListener { _, _, _ ->
                    videoReadyState.value = false
                    true
                }
                player.prepareAsync()
            }
        }.onFailure {
            // Setup failed partway, so the surface and any player stored above are freed and the
            // ready flag is cleared.
            releasePlayer(mediaPlayerState, videoSurfaceState, videoReadyState)
        }
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        applyCenterCropTransform(textureView, width, height, videoWidthState.value, videoHeightState.value)
    }

    /**
     * Returning true lets TextureView release the SurfaceTexture itself, since the player and
     * Surface have already been freed.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        releasePlayer(mediaPlayerState, videoSurfaceState, videoReadyState)
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // Fallback for when no rendering-start info arrives: a frame update while the player is
        // playing marks the video ready.
        if (!videoReadyState.value && mediaPlayerState.value?.isPlaying == true) {
            videoReadyState.value = true
        }
    }
}

/** Stops and releases the player and its surface, and marks the video not ready. */
private fun releasePlayer(
    mediaPlayerState: MutableState<MediaPlayer?>,
    videoSurfaceState: MutableState<Surface?>,
    videoReadyState: MutableState<Boolean>,
) {
    // stop throws IllegalStateException in idle, initialized or error states, so it is guarded and
    // release still runs.
    mediaPlayerState.value?.let { player ->
        runCatching { player.stop() }
        player.release()
    }
    mediaPlayerState.value = null
    videoSurfaceState.value?.release()
    videoSurfaceState.value = null
    videoReadyState.value = false
}

/**
 * Scales the video to cover the view, keeping its aspect ratio and cropping the overflow evenly on
 * both sides. Unknown sizes leave the transform as it is.
 */
private fun applyCenterCropTransform(textureView: TextureView, viewWidth: Int, viewHeight: Int, videoWidth: Int, videoHeight: Int) {
    if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return
    // Example: a 1080x1920 view and a 1920x1080 video give scale max(0.5625, 1.778) = 1.778. Then
    // scaleX ≈ 3.16 and scaleY = 1.0, so the height fits and the width is cropped.
    val scale = maxOf(viewWidth.toFloat() / videoWidth, viewHeight.toFloat() / videoHeight)
    // TextureView stretches the video to the view first, so the matrix undoes that stretch.
    val scaleX = videoWidth * scale / viewWidth
    val scaleY = videoHeight * scale / viewHeight
    textureView.setTransform(Matrix().apply { setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f) })
}
