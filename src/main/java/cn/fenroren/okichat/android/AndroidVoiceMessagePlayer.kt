/*
 * Plays one voice message attachment at a time through a MediaPlayer and reports each playback
 * phase through onState. It prefers a local file from the file store and falls back to the
 * attachment's remote URL. toggle picks between play and stop. play replaces any current player
 * and prepares the new one asynchronously. Listener callbacks run on the main thread and are
 * dropped once generation has moved on. The private state field mirrors the last published state.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File

class AndroidVoiceMessagePlayer(
    context: Context,
    private val fileStore: AndroidVoiceMessageFileStore,
    private val onState: (AndroidVoiceMessagePlaybackState) -> Unit,
    private val onPlaybackCompleted: (String) -> Unit,
) {
    private val applicationContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null

    // Bumped on every play/stop so callbacks from an older player are ignored.
    private var generation = 0L
    /**
     * Last published state; toggle reads it to decide whether a tap should stop playback.
     */
    private var state = AndroidVoiceMessagePlaybackState()

    fun toggle(attachment: AndroidChatAttachment) {
        // Only a LOADING or PLAYING state for the same asset counts as active, so tapping a FAILED
        // or finished message starts it again.
        val currentlyActive = state.assetId == attachment.assetId &&
            (state.phase == AndroidVoiceMessagePlaybackPhase.LOADING || state.phase == AndroidVoiceMessagePlaybackPhase.PLAYING)
        if (currentlyActive) stop() else play(attachment)
    }

    fun stop() {
        generation += 1
        releasePlayer()
        publish(AndroidVoiceMessagePlaybackState())
    }

    fun close() = stop()

    private fun play(attachment: AndroidChatAttachment) {
        // Captured so that each listener of this player can tell whether a later play or stop has
        // replaced it.
        val playbackGeneration = generation + 1
        generation = playbackGeneration
        releasePlayer()
        // A local file is used only when the store resolves the path and it is a regular file; it
        // wins over remoteUrl when both exist.
        val localFile = fileStore.resolveOwned(attachment.localPath)?.takeIf { it.isFile }
        val remoteUrl = attachment.remoteUrl?.takeIf { it.isNotBlank() }
        if (localFile == null && remoteUrl == null) {
            publish(AndroidVoiceMessagePlaybackState(attachment.assetId, AndroidVoiceMessagePlaybackPhase.FAILED))
            return
        }
        publish(AndroidVoiceMessagePlaybackState(attachment.assetId, AndroidVoiceMessagePlaybackPhase.LOADING))
        val nextPlayer = MediaPlayer()
        val configured = runCatching {
            nextPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            if (localFile != null) nextPlayer.setDataSource(localFile.path)
            else nextPlayer.setDataSource(applicationContext, Uri.parse(requireNotNull(remoteUrl)))
            nextPlayer.setOnPreparedListener { prepared ->
                runOnMain {
                    // A stale player is released directly, because releasePlayer would act on the
                    // newer player held in the player field.
                    if (playbackGeneration != generation) {
                        prepared.release()
                        return@runOnMain
                    }
                    // PLAYING is published before start, and a failed start is downgraded to
                    // FAILED only if no newer request has arrived.
                    publish(AndroidVoiceMessagePlaybackState(attachment.assetId, AndroidVoiceMessagePlaybackPhase.PLAYING))
                    val started = runCatching { prepared.start() }
                    if (started.isFailure && playbackGeneration == generation) {
                        releasePlayer()
                        publish(AndroidVoiceMessagePlaybackState(attachment.assetId, AndroidVoiceMessagePlaybackPhase.FAILED))
                    }
                }
            }
            nextPlayer.setOnCompletionListener {
                mainHandler.post {
                    if (playbackGeneration == generation) {
                        // stop publishes an empty state before onPlaybackCompleted runs.
                        val completedAssetId = attachment.assetId
                        stop()
                        onPlaybackCompleted(completedAssetId)
                    }
                }
            }
            nextPlayer.setOnErrorListener { _, _, _ ->
                mainHandler.post {
                    if (playbackGeneration == generation) {
                        releasePlayer()
                        publish(AndroidVoiceMessagePlaybackState(attachment.assetId, AndroidVoiceMessagePlaybackPhase.FAILED))
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
        }
        if (configured.isFailure) {
            runCatching { nextPlayer.release() }
            publish(AndroidVoiceMessagePlaybackState(attachment.assetId, AndroidVoiceMessagePlaybackPhase.FAILED))
            return
        }
        // Stored before prepareAsync so that a stop during preparation releases this player.
        player = nextPlayer
        val preparing = runCatching { nextPlayer.prepareAsync() }
        if (preparing.isFailure && playbackGeneration == generation) {
            releasePlayer()
            publish(AndroidVoiceMessagePlaybackState(attachment.assetId, AndroidVoiceMessagePlaybackPhase.FAILED))
        }
    }

    /**
     * The field is cleared first, and each call is wrapped on its own so that a failing stop or
     * reset still reaches release.
     */
    private fun releasePlayer() {
        val active = player
        player = null
        runCatching { active?.stop() }
        runCatching { active?.reset() }
        runCatching { active?.release() }
    }

    private fun publish(next: AndroidVoiceMessagePlaybackState) {
        state = next
        onState(next)
    }

    private fun runOnMain(block: () -> Unit) {
        // Runs inline when already on the main thread and otherwise posts to it.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
