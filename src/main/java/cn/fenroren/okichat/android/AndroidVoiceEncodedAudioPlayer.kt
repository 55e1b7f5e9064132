/*
 * Plays encoded audio clips one at a time through MediaPlayer, in the order they were queued.
 * enqueue copies the bytes and posts playNext to the main looper. playNext writes the next clip to
 * a temporary cache file and starts a player on it. Completion, a player error or a failed start
 * all go to finishCurrent, which releases the player, deletes the file and posts the next
 * playNext. Public methods, playNext and finishCurrent all synchronize on the instance. Muting,
 * clearing or closing drops the queue and stops the current clip, and after close every enqueue
 * returns false.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.ArrayDeque

class AndroidVoiceEncodedAudioPlayer(context: Context) {
    private val cacheDir = context.cacheDir
    private val mainHandler = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<Item>()
    private var player: MediaPlayer? = null
    private var activeFile: File? = null
    private var closed = false
    private var muted = false

    @Synchronized
    fun enqueue(bytes: ByteArray, mimeType: String): Boolean {
        // false is returned only for closed or empty input; while muted the bytes are dropped yet
        // true is returned, so the caller still counts them as accepted.
        if (closed || bytes.isEmpty()) return false
        if (muted) return true
        // Copying keeps later changes to the caller's array out of the queued clip.
        queue.addLast(Item(bytes.copyOf(), mimeType))
        // One post per item is harmless because playNext returns at once while a clip is still
        // playing.
        mainHandler.post(::playNext)
        return true
    }

    @Synchronized
    fun setMuted(muted: Boolean) {
        this.muted = muted
        player?.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f)
        if (muted) clearLocked()
    }

    @Synchronized
    fun clear() {
        clearLocked()
    }

    @Synchronized
    fun close() {
        closed = true
        clearLocked()
    }

    @Synchronized
    private fun playNext() {
        // A non-null player means a clip is in progress, and its finishCurrent will post the next
        // call.
        if (closed || muted || player != null) return
        val item = queue.pollFirst() ?: return
        // Example: "audio/mpeg" gives ".mp3", "audio/mp4" or "audio/x-m4a" gives ".m4a", anything
        // else ".audio".
        val extension = when {
            item.mimeType.contains("mpeg", ignoreCase = true) -> ".mp3"
            item.mimeType.contains("mp4", ignoreCase = true) ||
                item.mimeType.contains("m4a", ignoreCase = true) -> ".m4a"
            else -> ".audio"
        }
        val file = runCatching {
            File.createTempFile("oki-voice-downlink-", extension, cacheDir).also {
                it.writeBytes(item.bytes)
            }
        }.getOrNull()
        // A clip that cannot be written is skipped by recursing to the next queued item, so
        // recursion depth is bounded by the queue length.
        if (file == null) {
            playNext()
            return
        }
        activeFile = file
        val createdPlayer = MediaPlayer()
        // The player is stored before setup so that finishCurrent's identity check matches this
        // instance, even when setup fails.
        player = createdPlayer
        val started = runCatching {
            createdPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            createdPlayer.setDataSource(file.absolutePath)
            createdPlayer.setOnCompletionListener { finishCurrent(createdPlayer) }
            createdPlayer.setOnErrorListener { _, _, _ ->
                finishCurrent(createdPlayer)
                true
            }
            createdPlayer.prepare()
            createdPlayer.setVolume(1f, 1f)
            createdPlayer.start()
        }.isSuccess
        // A failure in any setup step goes through the same cleanup as normal completion, then
        // schedules the next clip.
        if (!started) finishCurrent(createdPlayer)
    }

    @Synchronized
    private fun finishCurrent(completed: MediaPlayer) {
        // Callbacks from a player that clearLocked already released, or that another player
        // replaced, are ignored.
        if (player !== completed) return
        runCatching { completed.release() }
        player = null
        activeFile?.delete()
        activeFile = null
        mainHandler.post(::playNext)
    }

    /**
     * The caller must hold the monitor; every caller here is synchronized.
     */
    private fun clearLocked() {
        queue.clear()
        player?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        player = null
        activeFile?.delete()
        activeFile = null
    }

    private data class Item(val bytes: ByteArray, val mimeType: String)
}
