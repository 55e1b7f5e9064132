/*
 * Plays one audio track at a time for a web container through a single MediaPlayer, and reports
 * its state as JSON. play tears down any current track, then resolves a data source from the
 * payload (local file, base64 data URL, in-app asset URLs, downloaded bytes or a cached asset id),
 * requests audio focus, and prepares and starts synchronously. pause, resume, seek, seekToSeconds
 * and stop each return a stateSnapshot and also push one to the listener through emitState. While
 * playing, a main-looper ticker pushes state every 500 ms, and bytes that need a file go to one
 * temp file that is deleted on stop, completion or failure.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class AndroidWebContainerAudioPlayer private constructor() {
    /**
     * Application context from the last play; abandonAudioFocus needs it, so focus can only be
     * released after play has run once.
     */
    private var appContext: Context? = null
    /**
     * Set only after prepare and start succeed in play; stopInternal releases it and sets it back
     * to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var stateChangeListener: ((JSONObject) -> Unit)? = null
    private var activeTrackId: String? = null
    private var activeTitle: String? = null
    /**
     * Duration hint from the payload, replaced by the player's metadata duration whenever that is
     * positive; stateSnapshot falls back to it when the player reports none.
     */
    private var activeDurationSec: Double = 0.0
    /**
     * Set by setVoiceCallMixing; play uses it as the default for mixWithVoiceCall and to choose
     * the reduced 0.25 volume.
     */
    private var isVoiceCallActive = false
    /**
     * Mirrors the player's loop flag so the completion listener can ignore completions of looping
     * tracks.
     */
    private var isLooping = false
    /**
     * Only the completion listener sets this; every control call clears it, so the ended state
     * lasts only until the next action.
     */
    private var didFinish = false
    /** 本曲一次性临时音频文件，播放结束 / stop / 错误时删除。 */
    private var activeTempAudioFile: File? = null

    /**
     * Lazy and wrapped in runCatching so that a missing main looper leaves the handler null, which
     * just disables periodic updates.
     */
    private val progressHandler by lazy {
        runCatching { android.os.Handler(android.os.Looper.getMainLooper()) }.getOrNull()
    }

    /**
     * Reschedules itself every 500 ms only while the player reports playing, so the loop ends by
     * itself after pause, completion or release.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            val player = mediaPlayer ?: return
            if (runCatching { player.isPlaying }.getOrDefault(false)) {
                emitState()
                progressHandler?.postDelayed(this, 500)
            }
        }
    }

    fun setStateChangeListener(listener: ((JSONObject) -> Unit)?) {
        stateChangeListener = listener
    }

    /**
     * Turning mixing on pauses playback. Turning it off restores full volume but does not resume
     * playback.
     */
    fun setVoiceCallMixing(active: Boolean) {
        isVoiceCallActive = active
        if (active) {
            pause()
        } else {
            mediaPlayer?.run {
                runCatching { setVolume(1f, 1f) }
            }
        }
    }

    /**
     * Returns the state right after start. If no source resolves, it returns a snapshot with no
     * player, which reads idle but already carries the new trackId and title.
     */
    fun play(context: Context, payload: JSONObject, cache: AndroidWebAssetCache, accountId: String, profileId: String): JSONObject {
        appContext = context.applicationContext
        // Releases the previous player, deletes its temp file and abandons its focus before any
        // field for the new track is written.
        stopInternal()
        // The id falls back to assetId and then to a random UUID, so snapshots always carry a
        // non-empty trackId while a track is loaded.
        val trackId = payload.optString("trackId").ifBlank {
            payload.optString("assetId").ifBlank { UUID.randomUUID().toString() }
        }
        val title = payload.optString("title", "")
        activeTrackId = trackId
        activeTitle = title
        didFinish = false
        // durationSec wins over duration. NaN, infinite, zero or negative values become 0.0, so
        // 183.5 is kept and -1 becomes 0.
        val dur = payload.optDouble("durationSec", payload.optDouble("duration", 0.0))
        activeDurationSec = if (dur.isFinite() && dur > 0) dur else 0.0
        val mixWithVoiceCall = payload.optBoolean("mixWithVoiceCall", isVoiceCallActive)
        val loop = payload.optBoolean("loop", false)
        isLooping = loop

        // With mixing, this asks for transient focus that allows ducking instead of full focus.
        requestAudioFocus(context.applicationContext, duck = mixWithVoiceCall)

        val player = MediaPlayer()
        val ok = configureDataSource(context.applicationContext, player, payload, cache, accountId, profileId)
        if (!ok) {
            isLooping = false
            runCatching { player.release() }
            return stateSnapshot()
        }
        // The completion listener reads the isLooping field rather than the player, so both must
        // be set together.
        player.isLooping = loop
        player.setAudioAttributes(
            android.media.AudioAttributes.Builder()
                .setUsage(if (mixWithVoiceCall) android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION else android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        // For non-looping tracks, the player is kept after completion, so stateSnapshot can report
        // ended with position equal to duration; only the temp file is deleted here.
        player.setOnCompletionListener { mp ->
            if (!isLooping) {
                stopProgressTicker()
                didFinish = true
                cleanupActiveTempAudioFile()
                // 不自动复位：保留 duration 与 progress=1。
                emitState()
            }
        }
        // prepare blocks the calling thread. The metadata duration is in ms, so 183500 becomes
        // 183.5 s. Any exception releases the player and leaves mediaPlayer null.
        runCatching {
            player.prepare()
            val metaSec = player.duration.coerceAtLeast(0) / 1000.0
            if (metaSec > 0) activeDurationSec = metaSec
            // Both channels get 0.25 when mixing was requested or a call is active, otherwise 1.
            player.setVolume(if (mixWithVoiceCall || isVoiceCallActive) 0.25f else 1f, if (mixWithVoiceCall || isVoiceCallActive) 0.25f else 1f)
            player.start()
            mediaPlayer = player
            startProgressTicker()
        }.onFailure {
            runCatching { player.release() }
            cleanupActiveTempAudioFile()
        }

        // The returned snapshot and the one sent to the listener are built separately from the
        // same state.
        val snapshot = stateSnapshot()
        emitState()
        return snapshot
    }

    /**
     * The ticker is stopped first so no tick fires after the pause. pause is called only when the
     * player reports playing.
     */
    fun pause(): JSONObject {
        didFinish = false
        stopProgressTicker()
        runCatching {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.pause()
            }
        }
        val snapshot = stateSnapshot()
        emitState()
        return snapshot
    }

    /**
     * The ticker restarts only if the player reports playing after start. With no player nothing
     * happens and the snapshot reads idle.
     */
    fun resume(): JSONObject {
        didFinish = false
        runCatching {
            mediaPlayer?.start()
            if (mediaPlayer?.isPlaying == true) {
                startProgressTicker()
            }
        }
        val snapshot = stateSnapshot()
        emitState()
        return snapshot
    }

    /**
     * The fraction is clamped to [0,1] of the player's duration, so 0.25 of 200000 ms seeks to
     * 50000. Nothing happens with no player or a duration of 0 or less.
     */
    fun seek(fraction: Double): JSONObject {
        didFinish = false
        runCatching {
            val player = mediaPlayer ?: return@runCatching
            val durationMs = player.duration
            if (durationMs > 0) {
                val next = (durationMs * fraction.coerceIn(0.0, 1.0)).toInt()
                player.seekTo(next)
            }
        }
        val snapshot = stateSnapshot()
        emitState()
        return snapshot
    }

    fun seekToSeconds(seconds: Double): JSONObject {
        didFinish = false
        runCatching {
            val player = mediaPlayer ?: return@runCatching
            val durationMs = player.duration
            if (durationMs > 0) {
                // Clamped to 0 below and to the duration above, so 250.0 s on a 200000 ms track
                // seeks to 200000.
                val next = (seconds.coerceAtLeast(0.0) * 1000.0).toInt().coerceIn(0, durationMs)
                player.seekTo(next)
            }
        }
        val snapshot = stateSnapshot()
        emitState()
        return snapshot
    }

    /**
     * Beyond stopInternal, this also clears the track id and duration. The title stays from the
     * last play.
     */
    fun stop(): JSONObject {
        stopInternal()
        activeTrackId = null
        activeDurationSec = 0.0
        val snapshot = stateSnapshot()
        emitState()
        return snapshot
    }

    /**
     * Every player read is inside runCatching, so a released or invalid player reads as not
     * playing at 0. As a side effect, a positive player duration overwrites activeDurationSec.
     */
    fun stateSnapshot(): JSONObject {
        val player = mediaPlayer
        val isPlaying = runCatching { player?.isPlaying == true }.getOrDefault(false)
        var currentSec = runCatching { (player?.currentPosition ?: 0) / 1000.0 }.getOrDefault(0.0)
        val durationSec = runCatching { (player?.duration ?: 0).coerceAtLeast(0) / 1000.0 }.getOrDefault(0.0)
        if (durationSec > 0) {
            activeDurationSec = durationSec
        }
        val effectiveDuration = if (durationSec > 0) durationSec else activeDurationSec
        /** 已结束时强制 position=duration、progress=1。 */
        val ended = didFinish && !isPlaying
        // After a finished, non-playing track, position is forced to the duration: with a duration
        // of 183.5, currentTime reports 183.5 and progress 1.0.
        if (ended && effectiveDuration > 0) {
            currentSec = effectiveDuration
        }
        // Otherwise progress is position over duration, clamped to [0,1], so 45 s of 180 s gives
        // 0.25. With no known duration it is 0.
        val progress = when {
            ended && effectiveDuration > 0 -> 1.0
            effectiveDuration > 0 -> (currentSec / effectiveDuration).coerceIn(0.0, 1.0)
            else -> 0.0
        }
        // Precedence is ended, then playing, then paused whenever a player exists, else idle.
        val stateText = when {
            ended -> "ended"
            isPlaying -> "playing"
            player != null -> "paused"
            else -> "idle"
        }
        // Each value is written under two keys, so listeners can read either name.
        return JSONObject()
            .put("isPlaying", isPlaying)
            .put("playing", isPlaying)
            .put("ended", ended)
            .put("finished", ended)
            .put("state", stateText)
            .put("currentTime", currentSec)
            .put("positionSec", currentSec)
            .put("duration", effectiveDuration)
            .put("durationSec", effectiveDuration)
            .put("progress", progress)
            .put("progressFraction", progress)
            .put("trackId", activeTrackId ?: "")
            .put("title", activeTitle ?: "")
    }

    private fun startProgressTicker() {
        // Removing before posting keeps repeated starts from queuing two tickers.
        stopProgressTicker()
        progressHandler?.postDelayed(progressTicker, 500)
    }

    private fun stopProgressTicker() {
        progressHandler?.removeCallbacks(progressTicker)
    }

    private fun stopInternal() {
        // Shared teardown for play and stop. It leaves the track id and title alone, which play
        // then overwrites and stop clears.
        didFinish = false
        isLooping = false
        stopProgressTicker()
        runCatching {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        }
        mediaPlayer = null
        cleanupActiveTempAudioFile()
        abandonAudioFocus()
    }

    private fun isApiHostUrl(context: Context, urlStr: String): Boolean {
        // Compares the lowercased host against the host of the default API base URL. A parse
        // failure or missing host returns false, so no token is attached.
        val host = runCatching { java.net.URI(urlStr).host?.lowercase() }.getOrNull() ?: return false
        val apiHost = runCatching { java.net.URI(AndroidWebAssetCache.defaultAPIBaseUrl(context)).host?.lowercase() }.getOrNull() ?: return false
        return host == apiHost
    }

    /** 下载远程音频字节；请求 API 主机时附带设备 token。 */
    private fun downloadRemoteAudioBytes(context: Context, remoteUrl: String): ByteArray? = runCatching {
        val request = okhttp3.Request.Builder().url(remoteUrl).get().let { builder ->
            if (isApiHostUrl(context, remoteUrl)) {
                // Uses the cached token if it is still valid at the current time, else the renewal
                // token. A failure or blank token sends the request without the device token
                // header.
                val token = runCatching {
                    val persistence = AndroidDeviceAuthPersistence(context)
                    val nowSeconds = System.currentTimeMillis() / 1000.0
                    persistence.cachedToken(nowSeconds) ?: persistence.renewalToken()
                }.getOrNull()
                if (token.isNullOrBlank()) builder else builder.header("x-oki-device-token", token)
            } else {
                builder
            }
        }
        // Connects with a 12 s timeout and reads with a 20 s timeout. A non-success status or any
        // exception yields null, and the whole body is read into memory on the calling thread.
        AndroidHttpClientFactory.newExternalRawClientBuilder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
            .newCall(request.build())
            .execute()
            .use { response -> if (response.isSuccessful) response.body?.bytes() else null }
    }.getOrNull()

    private fun openBundledAssetIntoPlayer(context: Context, player: MediaPlayer, assetName: String): Boolean {
        // openFd fails for compressed assets, so the fallback below copies the stream into a temp
        // file instead.
        val direct = runCatching {
            context.assets.openFd(assetName).use { fd ->
                player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
        }.isSuccess
        if (direct) return true
        val copy = runCatching {
            context.assets.open(assetName).use { input ->
                val out = File.createTempFile("oki-web-audio-", "", context.cacheDir)
                out.outputStream().use { sink -> input.copyTo(sink) }
                activeTempAudioFile = out
                player.setDataSource(out.absolutePath)
            }
        }
        // A failed copy deletes the temp file if one was already recorded.
        if (!copy.isSuccess) {
            cleanupActiveTempAudioFile()
        }
        return copy.isSuccess
    }

    /** 依次尝试 localPath、data URL、http(s) 或 `oki-asset://` 地址、assetId，为 MediaPlayer 设置数据源。 */
    private fun configureDataSource(
        context: Context,
        player: MediaPlayer,
        payload: JSONObject,
        cache: AndroidWebAssetCache,
        accountId: String,
        profileId: String,
    ): Boolean {
        val localPath = payload.optString("localPath").takeIf { it.isNotBlank() }
        if (localPath != null) {
            val file = File(localPath)
            // The local path is used only when it names an existing file. If setDataSource then
            // fails, false is returned without trying the other sources.
            if (file.isFile) {
                return runCatching { player.setDataSource(file.absolutePath) }.isSuccess
            }
        }
        // Tries remoteUrl, url, signedUrl and audioUrl in that order. A leading slash makes the
        // URL relative to the default API base URL.
        val remoteUrl = payload.optString("remoteUrl").ifBlank {
            payload.optString("url").ifBlank {
                payload.optString("signedUrl").ifBlank {
                    payload.optString("audioUrl")
                }
            }
        }.trim().let { raw -> if (raw.startsWith("/")) AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd(*charArrayOf()) + raw else raw }
        // Everything after the first comma is decoded as base64 whatever media type is declared. A
        // decode failure or empty bytes fall through to the later checks.
        if (remoteUrl.startsWith("data:", ignoreCase = true) && "," in remoteUrl) {
            val base64Part = remoteUrl.substringAfter(",")
            val bytes = runCatching { Base64.getDecoder().decode(base64Part) }.getOrNull()
            if (bytes != null && bytes.isNotEmpty() && writeTempAudioAndSetDataSource(context, player, bytes)) {
                return true
            }
        }
        val isHttpRemote = remoteUrl.startsWith("https://") || remoteUrl.startsWith("http://")
        if (isHttpRemote) {
            // The in-app host prefixes mirror the custom-scheme branches below. Unresolved
            // chat-media and media URLs fall through to the download, while audio URLs return
            // directly.
            if (remoteUrl.startsWith("https://appassets.oki.local/oki-asset/chat-media/")) {
                val rel = remoteUrl.removePrefix("https://appassets.oki.local/oki-asset/chat-media/")
                    .substringBefore('?').trim(*charArrayOf())
                val parts = rel.split(*charArrayOf(), limit = 2)
                // With two path parts, the first is the conversation id and the second the asset
                // id. Otherwise the payload's conversationId is used with the single part.
                val cid = if (parts.size >= 2) parts[0] else payload.optString("conversationId")
                val assetId = if (parts.size >= 2) parts[1] else parts.firstOrNull() ?: ""
                resolveBinaryChatMedia(context, cache, accountId, profileId, assetId, cid)?.let { bytes ->
                    return writeTempAudioAndSetDataSource(context, player, bytes)
                }
            }
            if (remoteUrl.startsWith("https://appassets.oki.local/oki-asset/media/")) {
                val assetId = remoteUrl.removePrefix("https://appassets.oki.local/oki-asset/media/")
                    .substringBefore('?').trim(*charArrayOf())
                resolveBinaryChatMedia(context, cache, accountId, profileId, assetId, payload.optString("conversationId"))?.let { bytes ->
                    return writeTempAudioAndSetDataSource(context, player, bytes)
                }
            }
            if (remoteUrl.startsWith("https://appassets.oki.local/oki-asset/audio/")) {
                val assetName = remoteUrl.removePrefix("https://appassets.oki.local/oki-asset/audio/")
                    .substringBefore('?').trim(*charArrayOf())
                return openBundledAssetIntoPlayer(context, player, assetName)
            }
            /** 其余 http(s) 外链一律下载后播放，不依赖 host。 */
            return downloadRemoteAudioBytes(context, remoteUrl)?.takeIf { it.isNotEmpty() }?.let { bytes ->
                writeTempAudioAndSetDataSource(context, player, bytes)
            } ?: false
        }
        // Parsed like the in-app chat-media URL. If nothing resolves, it falls through to the
        // assetId lookup at the end.
        if (remoteUrl.startsWith("oki-asset://chat-media/")) {
            val rest = remoteUrl.removePrefix("oki-asset://chat-media/")
            val body = rest.substringBefore('?').trim(*charArrayOf())
            val parts = body.split(*charArrayOf(), limit = 2)
            val cid = if (parts.size >= 2) parts[0] else payload.optString("conversationId")
            val assetId = if (parts.size >= 2) parts[1] else parts.firstOrNull() ?: ""
            resolveBinaryChatMedia(context, cache, accountId, profileId, assetId, cid)?.let { bytes ->
                return writeTempAudioAndSetDataSource(context, player, bytes)
            }
        }
        if (remoteUrl.startsWith("oki-asset://media/")) {
            val assetId = remoteUrl.removePrefix("oki-asset://media/").substringBefore('?').trim(*charArrayOf())
            resolveBinaryChatMedia(context, cache, accountId, profileId, assetId, payload.optString("conversationId"))?.let { bytes ->
                return writeTempAudioAndSetDataSource(context, player, bytes)
            }
        }
        if (remoteUrl.startsWith("oki-asset://audio/")) {
            // Only leading characters are trimmed here, and the result is returned directly
            // without trying later sources.
            val assetName = remoteUrl.removePrefix("oki-asset://audio/").substringBefore('?').trimStart(*charArrayOf())
            return openBundledAssetIntoPlayer(context, player, assetName)
        }
        // Last resort: assetId, else trackId, resolved through the cache with the payload's
        // conversationId.
        val assetRef = payload.optString("assetId").ifBlank { payload.optString("trackId").ifBlank { payload.optString("") } }.takeIf { it.isNotBlank() }
        if (assetRef != null) {
            resolveBinaryChatMedia(context, cache, accountId, profileId, assetRef, payload.optString("conversationId"))?.let { bytes ->
                return writeTempAudioAndSetDataSource(context, player, bytes)
            }
        }
        return false
    }

    private fun writeTempAudioAndSetDataSource(context: Context, player: MediaPlayer, bytes: ByteArray): Boolean {
        // The file is recorded in activeTempAudioFile before setDataSource, so later cleanup
        // deletes it on completion, stop or failure.
        val file = File.createTempFile("oki-web-audio-", "", context.cacheDir)
        file.writeBytes(bytes)
        activeTempAudioFile = file
        val ok = runCatching { player.setDataSource(file.absolutePath) }.isSuccess
        if (!ok) cleanupActiveTempAudioFile()
        return ok
    }

    private fun cleanupActiveTempAudioFile() {
        // The delete result is ignored, and the reference is always cleared.
        activeTempAudioFile?.let { runCatching { it.delete() } }
        activeTempAudioFile = null
    }

    private fun requestAudioFocus(context: Context, duck: Boolean) {
        // With no AudioManager, no request is stored. The result of requestAudioFocus is ignored,
        // so playback proceeds whether or not focus is granted.
        val am = context.getSystemService(AudioManager::class.java) ?: return
        val focusGain = if (duck) AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK else AudioManager.AUDIOFOCUS_GAIN
        val request = AudioFocusRequest.Builder(focusGain)
            .setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .build()
        audioFocusRequest = request
        runCatching { am.requestAudioFocus(request) }
    }

    private fun abandonAudioFocus() {
        val context = appContext ?: return
        val request = audioFocusRequest ?: return
        // Cleared before abandoning, so a second call returns early.
        audioFocusRequest = null
        val am = context.getSystemService(AudioManager::class.java) ?: return
        runCatching { am.abandonAudioFocusRequest(request) }
    }

    private fun emitState() {
        // The listener runs synchronously on whichever thread called, including the main looper
        // for ticker updates.
        stateChangeListener?.invoke(stateSnapshot())
    }

    companion object {
        /**
         * The constructor is private, so this is the only instance and all callers share its
         * player and state.
         */
        val shared: AndroidWebContainerAudioPlayer = AndroidWebContainerAudioPlayer()
    }
}
