/*
 * Keeps at most one MediaPlayer; each play stops the current one first, so the intro's completion
 * callback replaces it with the looping track. Missing assets or a failed prepare leave audio
 * silent with player null.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import java.io.FileOutputStream

/**
 * Plays the creation guide audio: a one-time intro voice, followed by a
 * quieter looping idle background track. Assets are copied to the cache
 * directory before playback.
 */
class AndroidCreationGuideAudio(
    private val context: Context,
) {
    private var player: MediaPlayer? = null

    fun start() {
        // No-op while anything plays, the idle loop included; after stop or an error it restarts
        // from the intro.
        if (player != null) return
        play(
            assetName = "oki_creation_intro_voice.m4a",
            looping = false,
        ) {
            play(
                assetName = "oki_creation_idle_bgm.m4a",
                looping = true,
            )
        }
    }

    fun stop() {
        // stop() can throw in some states, so release still runs.
        player?.let { current ->
            runCatching { current.stop() }
        }
        player?.release()
        player = null
    }

    private fun play(assetName: String, looping: Boolean, onCompleted: (() -> Unit)? = null) {
        stop()
        val file = cachedAsset(assetName) ?: return
        val audioPlayer = MediaPlayer()
        val prepared = runCatching {
            audioPlayer.setDataSource(file.absolutePath)
            audioPlayer.isLooping = looping
            audioPlayer.setVolume(if (looping) 0.18f else 0.72f, if (looping) 0.18f else 0.72f)
            onCompleted?.let { callback -> audioPlayer.setOnCompletionListener { callback() } }
            // Returning true marks the error handled, so MediaPlayer does not then fire the
            // completion listener and start the idle track.
            audioPlayer.setOnErrorListener { _, _, _ ->
                stop()
                true
            }
            audioPlayer.prepare()
            audioPlayer.start()
            audioPlayer
        }.getOrNull()
        if (prepared == null) {
            audioPlayer.release()
            return
        }
        player = prepared
    }

    private fun cachedAsset(assetName: String): File? = runCatching {
        // Reuses a non-empty cached copy, else copies the asset in; any exception returns null.
        context.cacheDir.resolve("creation_$assetName").also { file ->
            if (file.isFile && file.length() != 0L) return file
            context.assets.open(assetName).use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }
        }
    }.getOrNull()
}
