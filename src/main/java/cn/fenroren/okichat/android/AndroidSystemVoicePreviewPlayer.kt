/*
 * Plays one bundled voice sample at a time from app assets through a MediaPlayer and tracks which
 * voice id is playing. Each play call first releases the current player, so a listener may see
 * null before the new id. If setup fails, the new player is released and play returns false. The
 * completion callback clears state only while the finished player is still current.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.media.MediaPlayer

class AndroidSystemVoicePreviewPlayer(
    private val context: Context,
) {
    private var player: MediaPlayer? = null
    private var activeVoiceId: String? = null
    private var onStateChanged: ((String?) -> Unit)? = null

    fun setOnPlayingVoiceChanged(listener: (String?) -> Unit) {
        onStateChanged = listener
    }

    @Synchronized
    fun playingVoiceId(): String? = activeVoiceId

    @Synchronized
    fun play(voiceId: String): Boolean =
        runCatching {
            release()
            val next = MediaPlayer()
            try {
            // The asset's offset and length are passed so that only this entry of the asset file
            // is played.
            context.assets.openFd(AndroidSystemVoiceCatalog.assetName(voiceId)).use { descriptor ->
                next.setDataSource(
                    descriptor.fileDescriptor,
                    descriptor.startOffset,
                    descriptor.length,
                )
            }
            next.setOnCompletionListener { finished ->
                finished.release()
                synchronized(this) {
                    // Only clear state if no newer preview has replaced this one.
                    if (player === finished) {
                        player = null
                        activeVoiceId = null
                        onStateChanged?.invoke(null)
                    }
                }
            }
            next.prepare()
            next.start()
            } catch (e: Throwable) {
                next.release()
                throw e
            }
            player = next
            activeVoiceId = voiceId
            // The listener runs while this object's lock is held.
            onStateChanged?.invoke(voiceId)
            true
        }.getOrDefault(false)

    @Synchronized
    fun release() {
        // stop is wrapped because MediaPlayer throws IllegalStateException when stopped in an
        // invalid state, and release must still run.
        runCatching { player?.stop() }
        player?.release()
        player = null
        if (activeVoiceId != null) {
            activeVoiceId = null
            onStateChanged?.invoke(null)
        }
    }
}
