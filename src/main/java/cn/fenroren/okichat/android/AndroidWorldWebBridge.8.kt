package cn.fenroren.okichat.android

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class AndroidWorldWebBridge(
  @Volatile private var context: Context,
  private val defaultPackageId: String,
  private val cache: AndroidWebAssetCache,
  @Volatile private var profileId: String = "",
) {
  private val bridgeHttpClient = OkHttpClient()
  private val longHttpClient = OkHttpClient()
  private var dialectMediaPlayer: MediaPlayer? = null
  private var activeDialectTempFile: File? = null
  /**
   * The generation counter marks requests as current: work continues only while it still equals
   * the value captured when the request began.
   */
  private val ttsGeneration = AtomicLong(0)

  private fun synthesizeAndPlayViaBackendDialectTts(
    requestId: String,
    pkgId: String,
    text: String,
    dialect: String,
    expectedGeneration: Long = ttsGeneration.get(),
    allowScopeBypassForSystemTtsFallback: Boolean = false,
    onFallbackToSystemTts: (() -> Unit)? = null,
  ) {
    // The scope check is skipped only when the bypass flag is set. A denied scope uses the system
    // TTS fallback if one is given, otherwise it replies with an error.
    if (!allowScopeBypassForSystemTtsFallback && "dialect:tts" !in cache.resolvedBackendScopes(pkgId)) {
      if (onFallbackToSystemTts != null) {
        onFallbackToSystemTts()
      } else {
        replyError(requestId, "backend_scope_denied:dialect:tts")
      }
      return
    }
    val baseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd('/')
    // If the token lookup throws or returns nothing, the token is null and requests go out without
    // the device-token header.
    val token = runCatching {
      val auth = AndroidDeviceAuthPersistence(context)
      val cached = auth.cachedToken(System.currentTimeMillis() / 1000.0)
      cached ?: auth.renewalToken()
    }.getOrNull()
    val body = JSONObject()
      .put("text", text)
      .put("dialectCode", dialect)
      .put("dialect", dialect)
    profileId.takeIf { it.isNotBlank() }?.let { body.put("profileId", it) }
    val candidates = listOf(
      "/v1/little-world/dialect/synthesize",
      "/v1/little-world/tts/dialect",
    )
    var resolvedAudioUrl: String? = null
    var lastFailure: String? = null
    // Calls that can fall back to system TTS use the bridge client; plain dialect:tts calls use the long client.
    val synthesizeClient = if (onFallbackToSystemTts != null) bridgeHttpClient else longHttpClient
    for (path in candidates) {
      // The request body is rebuilt for each candidate path from the same JSON.
      val reqBuilder = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
      val req = Request.Builder()
        .url("$baseUrl$path")
        .post(reqBuilder)
        .header("x-oki-container-package-id", pkgId)
      if (!token.isNullOrBlank()) {
        req.header("x-oki-device-token", token)
      }
      val step = runCatching {
        synthesizeClient.newCall(req.build()).execute().use { response ->
          val rawBody = response.body.string()
          val parsed = runCatching { JSONObject(rawBody) }.getOrNull()
          if (!response.isSuccessful) {
            val err = parsed?.optJSONObject("error")?.optString("message")
              ?.ifBlank { null }
              ?: parsed?.optString("message")?.ifBlank { null }
              ?: parsed?.optString("error")?.takeIf { it.isNotBlank() && !it.startsWith("{") }
              ?: "dialect_tts_http_${response.code}"
            // The message comes from error.message, then message, then a non-JSON error string,
            // else "dialect_tts_http_<code>" (for example dialect_tts_http_500).
            return@use Triple<String?, String?, Int>(null, err, response.code)
          }
          val audioUrl = parsed?.optString("audioUrl")?.trim().orEmpty()
          val audioBase64 = parsed?.optString("audioBase64")?.trim().orEmpty()
          val resolved = when {
            // An absolute or data: audioUrl is used as is, and a leading "/" is prefixed with
            // baseUrl. audioBase64 is used only when audioUrl matches neither; it is wrapped as an
            // MPEG data URI.
            audioUrl.startsWith("https://") || audioUrl.startsWith("http://") || audioUrl.startsWith("data:") -> audioUrl
            audioUrl.startsWith("/") -> "$baseUrl$audioUrl"
            audioBase64.isNotEmpty() -> "data:audio/mpeg;base64,$audioBase64"
            else -> null
          }
          if (resolved == null) {
            return@use Triple<String?, String?, Int>(null, "dialect_tts_empty_audio", response.code)
          }
          Triple<String?, String?, Int>(resolved, null, response.code)
        }
      }.getOrElse { error ->
        Triple<String?, String?, Int>(null, error.message ?: "dialect_tts_network_error", 0)
      }
      if (step.first != null) {
        resolvedAudioUrl = step.first
        break
      }
      lastFailure = step.second
      // Only a 404 moves on to the next endpoint; any other failure stops the search.
      if (step.third != 404) {
        break
      }
    }
    // The counter is re-checked after the network round trip. If it moved while the request was in
    // flight, the caller gets a cancelled reply instead of playback, fallback or an error.
    if (expectedGeneration != ttsGeneration.get()) {
      replySuccess(requestId, JSONObject().put("ok", false).put("cancelled", true))
      return
    }
    if (resolvedAudioUrl == null) {
      if (onFallbackToSystemTts != null) {
        onFallbackToSystemTts()
      } else {
        replyError(requestId, lastFailure ?: "dialect_tts_failed")
      }
      return
    }
    val played = playDialectAudioUrl(resolvedAudioUrl!!, token, pkgId, expectedGeneration)
    if (!played) {
      if (onFallbackToSystemTts != null) {
        onFallbackToSystemTts()
      } else {
        replyError(requestId, "dialect_audio_playback_failed")
      }
      return
    }
    replySuccess(
      requestId,
      JSONObject()
        .put("ok", true)
        .put("speaking", true)
        .put("audioUrl", resolvedAudioUrl)
        .put("played", true)
        .put("mode", "backend_dialect_tts"),
    )
  }

  private fun playDialectAudioUrl(
    source: String,
    token: String? = null,
    pkgId: String = defaultPackageId,
    expectedGeneration: Long = ttsGeneration.get(),
  ): Boolean {
    // This is checked before stopDialectAudio, so a superseded request returns without stopping
    // audio that is already playing.
    if (expectedGeneration != ttsGeneration.get()) return false
    stopDialectAudio()
    val mediaPlayer = MediaPlayer()
    val result = runCatching {
      when {
        // A data: source with no comma falls through to the else branch and is passed to
        // setDataSource unchanged.
        source.startsWith("data:", ignoreCase = true) && source.contains(",") -> {
          val base64 = source.substringAfter(",")
          val bytes = Base64.getDecoder().decode(base64)
          val tempFile = File.createTempFile("oki-dialect-", ".mp3", context.cacheDir)
          tempFile.writeBytes(bytes)
          activeDialectTempFile = tempFile
          mediaPlayer.setDataSource(tempFile.absolutePath)
        }
        source.startsWith("https://", ignoreCase = true) || source.startsWith("http://", ignoreCase = true) -> {
          val reqBuilder = Request.Builder()
            .url(source)
            .get()
            .header("x-oki-container-package-id", pkgId)
          if (!token.isNullOrBlank()) {
            reqBuilder.header("x-oki-device-token", token)
          }
          val bytes = longHttpClient.newCall(reqBuilder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("dialect_media_http_${response.code}")
            response.body.bytes()
          }
          if (bytes.isEmpty()) throw IllegalStateException("dialect_media_empty")
          // The generation is checked again once the download finishes, before any temp file is
          // written. Returning here exits playDialectAudioUrl directly, because runCatching is
          // inline.
          if (expectedGeneration != ttsGeneration.get()) {
            mediaPlayer.release()
            return false
          }
          val tempFile = File.createTempFile("oki-dialect-", ".mp3", context.cacheDir)
          tempFile.writeBytes(bytes)
          activeDialectTempFile = tempFile
          mediaPlayer.setDataSource(tempFile.absolutePath)
        }
        else -> mediaPlayer.setDataSource(source)
      }
      // This is the last generation check before prepare and start. A stale player is released and
      // never stored in dialectMediaPlayer.
      if (expectedGeneration != ttsGeneration.get()) {
        mediaPlayer.release()
        return false
      }
      mediaPlayer.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      // When playback completes, the player is stopped and cleaned up.
      mediaPlayer.setOnCompletionListener { stopDialectAudio() }
      mediaPlayer.prepare()
      mediaPlayer.start()
      // The player is stored only after start succeeds, so stopDialectAudio only sees a started
      // player or none.
      dialectMediaPlayer = mediaPlayer
      return true
    }.getOrElse {
      runCatching { mediaPlayer.release() }
      stopDialectAudio()
      return false
    }
    return result
  }

  private fun handleWeatherForecast(requestId: String, payload: JSONObject) {
    // Coordinates are used only when both keys are present. A value that is not numeric reads as
    // NaN and becomes null.
    val latitude = payload.takeIf { it.has("latitude") && it.has("longitude") }
      ?.optDouble("latitude", Double.NaN)
      ?.takeIf { !it.isNaN() }
    val longitude = payload.takeIf { it.has("latitude") && it.has("longitude") }
      ?.optDouble("longitude", Double.NaN)
      ?.takeIf { !it.isNaN() }
    // "query" takes precedence over "city". If both are blank, an empty name is passed.
    val cityName = payload.optString("query").ifBlank { payload.optString("city") }.trim()
    AndroidWeatherService.fetchDetailedForecast(
      cityName,
      latitude,
      longitude,
      { forecast ->
        val hourly = JSONArray().apply {
          forecast.hourly.forEach { point ->
            put(
              JSONObject()
                .put("timeLabel", point.timeLabel)
                .put("temperature", point.temperature)
                .put("weatherCode", point.weatherCode)
                .put("precipitationProbability", point.precipitationProbability),
            )
          }
        }
        val daily = JSONArray().apply {
          forecast.daily.forEach { point ->
            put(
              JSONObject()
                .put("dateLabel", point.dateLabel)
                .put("dayLabel", point.dayLabel)
                .put("weatherCode", point.weatherCode)
                .put("weatherDescription", point.weatherDescription)
                .put("minTemperature", point.minTemperature)
                .put("maxTemperature", point.maxTemperature)
                .put("precipitationProbability", point.precipitationProbability),
            )
          }
        }
        replySuccess(
          requestId,
          JSONObject()
            .put("cityName", forecast.cityName)
            .put("displayName", forecast.displayName)
            .put("temperature", forecast.temperature)
            .put("apparentTemperature", forecast.apparentTemperature)
            .put("weatherCode", forecast.weatherCode)
            .put("weatherDescription", forecast.weatherDescription)
            .put("humidity", forecast.humidity)
            .put("windSpeed", forecast.windSpeed)
            .put("minTemperature", forecast.minTemperature ?: (forecast.temperature - 3.0))
            .put("maxTemperature", forecast.maxTemperature ?: (forecast.temperature + 4.0))
            .put("precipitationProbability", forecast.precipitationProbability ?: 0)
            .put("uvIndexMax", forecast.uvIndexMax ?: 0)
            .put("hourly", hourly)
            .put("daily", daily),
        )
      },
      { errMsg ->
        replyError(requestId, errMsg)
      },
    )
  }
}
