package cn.fenroren.okichat.android

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class AndroidWorldWebBridge(context: Context) {
  private var activeDialectTempFile: File? = null
  private var activeSpeechRequestId: String? = null
  private var cloudAsrSpeechSession: AndroidCloudAsrSpeechSession? = null
  private var dialectMediaPlayer: MediaPlayer? = null
  private var pendingStopSpeechRequestId: String? = null
  @Volatile private var pendingTtsUtterance: PendingTtsRequest? = null
  private var tts: TextToSpeech? = null
  @Volatile private var ttsReady: Boolean = false
  @Volatile private var context: Context = context
  private val mainHandler = Handler(Looper.getMainLooper())
  private val workerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  private var activeSpeechReference: String = ""
  private var lastSpeechTranscript: String = ""
  private val speechStateLock = Any()
  private val ttsGeneration = AtomicLong(0L)

  private companion object

  
  private fun onSpeechEvaluateResult(bridge: AndroidWorldWebBridge, status: String?) {
      val pendingStop: String?
      val transcript: String
      val reference: String
      // Only statuses containing one of these failure markers, or "error" in any case, are
      // handled. Any other status is ignored.
      if ((status != null) && (status.contains("\u5931\u8d25") || status.contains("\u4e0d\u53ef\u7528") || status.contains("\u8d85\u65f6") || status.contains("\u4e2d\u65ad") || status.contains("\u9519\u8bef") || status.contains("\u65ad\u5f00") || status.contains("error", true))) {
          synchronized(bridge.speechStateLock) {
              bridge.activeSpeechRequestId = null
              pendingStop = bridge.pendingStopSpeechRequestId
              bridge.pendingStopSpeechRequestId = null
              val transcriptLocal = bridge.lastSpeechTranscript
              val referenceLocal = bridge.activeSpeechReference
              transcript = transcriptLocal
              reference = referenceLocal
          }

          val score = bridge.scoreSpeechAccuracy(
              /* reference = */ reference,
              /* spoken = */ transcript
          )
          val payload = JSONObject()
              .put("type", if (transcript.isNotEmpty()) "result" else "error")
              .put("ok", transcript.isNotEmpty())
              .put("transcript", transcript)
              .put("score", score)
              .put("similarityScore", score)
              .put("errorCode", status)
              .put("isFinal", true)
          bridge.dispatchToWeb(
              "window.__OKI_SPEECH_EVENT__ && window.__OKI_SPEECH_EVENT__($payload);",
          )

          // The stop request is answered here only if a stop was waiting. Otherwise the outcome
          // reaches the page only as an event.
          if (pendingStop != null) {
              bridge.replySuccess(pendingStop, payload)
          }
      }
  }

  private fun onSpeechEvaluateDone(active: Boolean) {
      // Intentionally ignored.
  }

  private fun handleStopSpeechEvaluate(requestId: String, ) {
      synchronized(speechStateLock) {
          pendingStopSpeechRequestId = requestId
      }
      mainHandler.post mainHandler@ {
          runCatching { cloudAsrSpeechSession?.stop() }
          // Waits 320 ms between stop and destroy before the final transcript is read and sent.
          mainHandler.postDelayed(
              {
                  runCatching { cloudAsrSpeechSession?.destroy() }
                  cloudAsrSpeechSession = null

                  val pendingRequestId: String
                  val transcript: String
                  val reference: String
                  synchronized(speechStateLock) {
                      // Uses this call's requestId if the pending stop id was already cleared in
                      // the meantime, for example by the error path in onSpeechEvaluateResult.
                      pendingRequestId = pendingStopSpeechRequestId ?: requestId
                      pendingStopSpeechRequestId = null
                      activeSpeechRequestId = null
                      transcript = lastSpeechTranscript
                      reference = activeSpeechReference
                  }
                  val score = scoreSpeechAccuracy(
                      reference = reference,
                      spoken = transcript,
                  )
                  val payload = JSONObject()
                      .put("type", "result")
                      .put("ok", true)
                      .put("stopped", true)
                      .put("transcript", transcript)
                      .put("score", score)
                      .put("similarityScore", score)
                      .put("isFinal", true)
                  dispatchToWeb(
                      "window.__OKI_SPEECH_EVENT__ && window.__OKI_SPEECH_EVENT__($payload);",
                  )
                  replySuccess(pendingRequestId, payload)
              },
              320L,
          )
      }
  }

  

  /**
   * Both fields are cleared even if stop, release or delete throws.
   */
  private fun stopDialectAudio() {
      runCatching {
          dialectMediaPlayer?.stop()
          dialectMediaPlayer?.release()
      }
      dialectMediaPlayer = null
      activeDialectTempFile?.let { file ->
          runCatching { file.delete() }
      }
      activeDialectTempFile = null
  }

  private fun speakViaSystemTts(
      requestId: String,
      text: String,
      preferredLocale: Locale,
      dialectLabel: String,
      expectedGeneration: Long = ttsGeneration.get(),
      onUnavailableFallback: (() -> Unit)? = null,
  ) {
      if (expectedGeneration != ttsGeneration.get()) {
          replySuccess(
              requestId,
              JSONObject().put("ok", false).put("cancelled", true),
          )
          return
      }
      // Stops any dialect clip first, so it does not play over system speech.
      stopDialectAudio()
      // Several paths can try to answer the same request: the init callback, the language or speak
      // failure, cancellation and the optimistic reply. This flag lets only the first of them
      // reply.
      val responded = AtomicBoolean(false)

      // Sends at most one reply per call, guarded by responded. When the generation is stale it
      // replies "cancelled" even if a fallback exists. Otherwise it runs the fallback on the
      // worker thread or reports the error.
      fun reportUnavailableOrFallback(reason: String) {
          if (responded.compareAndSet(false, true)) {
              if (expectedGeneration != ttsGeneration.get()) {
                  replySuccess(
                      requestId,
                      JSONObject().put("ok", false).put("cancelled", true),
                  )
                  return
              }
              if (onUnavailableFallback != null) {
                  // The fallback does backend synthesis, so it runs on the worker thread instead
                  // of the main thread.
                  workerExecutor.execute {
                      onUnavailableFallback.invoke()
                  }
              } else {
                  replyError(requestId, reason)
              }
          }
      }

      fun speakWith(engine: TextToSpeech, reqId: String, speakText: String, locale: Locale, generation: Long) {
          if (generation != ttsGeneration.get()) {
              if (responded.compareAndSet(false, true)) {
                  replySuccess(reqId, JSONObject().put("ok", false).put("cancelled", true))
              }
              return
          }
          // An exception from setLanguage counts as LANG_NOT_SUPPORTED.
          val langResult = runCatching { engine.setLanguage(locale) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
          if (langResult == TextToSpeech.LANG_NOT_SUPPORTED || langResult == TextToSpeech.LANG_MISSING_DATA) {
              val fallbackLocale = if (locale.language.equals("zh", ignoreCase = true)) Locale.CHINA else Locale.US
              val fallbackResult = runCatching { engine.setLanguage(fallbackLocale) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
              // With no fallback callback, an unsupported fallback locale is ignored. Speech is
              // still attempted in whatever language the engine keeps.
              if (fallbackResult == TextToSpeech.LANG_NOT_SUPPORTED || fallbackResult == TextToSpeech.LANG_MISSING_DATA) {
                  if (onUnavailableFallback != null) {
                      reportUnavailableOrFallback("system_tts_lang_not_supported")
                      return
                  }
              }
          }
          // The utterance id is only a millisecond timestamp, so two calls in the same millisecond
          // share it.
          val utteranceId = "oki-tts-${System.currentTimeMillis()}"
          val speakResult = runCatching {
              engine.speak(speakText, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
          }.getOrDefault(TextToSpeech.ERROR)
          if (speakResult == TextToSpeech.ERROR) {
              reportUnavailableOrFallback("system_tts_speak_failed")
              return
          }
          if (responded.compareAndSet(false, true)) {
              replySuccess(
                  reqId,
                  JSONObject()
                      .put("ok", true)
                      .put("speaking", true)
                      .put("played", true)
                      .put("mode", "device_tts")
                      .put("dialect", dialectLabel)
                      .put("language", if (locale.language.equals("zh", ignoreCase = true)) "zh-CN" else "en-US"),
              )
          }
      }

      mainHandler.post {
          if (expectedGeneration != ttsGeneration.get()) {
              if (responded.compareAndSet(false, true)) {
                  replySuccess(
                      requestId,
                      JSONObject().put("ok", false).put("cancelled", true),
                  )
              }
              return@post
          }
          val engine = tts
          if (engine == null) {
              // The engine is created lazily. The request is parked here and spoken by the init
              // callback. Only one utterance is held, so a newer parked request replaces an older
              // one.
              pendingTtsUtterance = PendingTtsRequest(
                  requestId = requestId,
                  text = text,
                  locale = preferredLocale,
                  generation = expectedGeneration,
              )
              ttsReady = false
              val created = runCatching {
                  TextToSpeech(context.applicationContext) { initStatus ->
                      mainHandler.post {
                          // Reads tts instead of the constructor's result. The callback is posted
                          // to the main thread, so it runs after tts = created below has been
                          // assigned.
                          val instance = tts
                          if (initStatus != TextToSpeech.SUCCESS || instance == null) {
                              ttsReady = false
                              tts = null
                              pendingTtsUtterance = null
                              reportUnavailableOrFallback("system_tts_init_failed")
                              return@post
                          }
                          ttsReady = true
                          val pending = pendingTtsUtterance
                          pendingTtsUtterance = null
                          if (pending != null) {
                              speakWith(
                                  engine = instance,
                                  reqId = pending.requestId,
                                  speakText = pending.text,
                                  locale = pending.locale,
                                  generation = pending.generation,
                              )
                          }
                      }
                  }
              }.getOrNull()
              // The TextToSpeech constructor threw. The parked request is dropped so the init
              // callback can never speak it.
              if (created == null) {
                  pendingTtsUtterance = null
                  reportUnavailableOrFallback("system_tts_create_failed")
                  return@post
              }
              tts = created
              return@post
          }

          if (ttsReady) {
              speakWith(engine, requestId, text, preferredLocale, expectedGeneration)
              return@post
          }

          // Engine exists but init has not finished. The request is parked for the init callback,
          // and success is reported now, before any speech starts.
          pendingTtsUtterance = PendingTtsRequest(
              requestId = requestId,
              text = text,
              locale = preferredLocale,
              generation = expectedGeneration,
          )
          if (responded.compareAndSet(false, true)) {
              replySuccess(
                  requestId,
                  JSONObject()
                      .put("ok", true)
                      .put("speaking", true)
                      .put("played", true)
                      .put("mode", "device_tts")
                      .put("dialect", dialectLabel)
                      .put("language", if (preferredLocale.language.equals("zh", ignoreCase = true)) "zh-CN" else "en-US"),
              )
          }
      }
  }

  private fun handleSynthesizeDialect(requestId: String, pkgId: String, payload: JSONObject, isSpeechSpeak: Boolean = false) {
      val text = payload.optString("text").trim()
      if (text.isEmpty()) {
          replyError(requestId, "missing_text")
          return
      }
      // Bumping the generation cancels every earlier request: each later stage compares its
      // captured value with the counter and replies "cancelled" once a newer request has started.
      val expectedGeneration = ttsGeneration.incrementAndGet()
      // Key precedence is dialect, then dialectCode. For the language it is language, then lang,
      // then locale.
      val dialectRaw = payload.optString("dialect").trim().ifBlank {
          payload.optString("dialectCode").trim()
      }
      val langRaw = payload.optString("language").trim().ifBlank {
          payload.optString("lang").trim().ifBlank {
              payload.optString("locale").trim()
          }
      }
      // With no dialect given: "en…" or "english" gives en-US, "zh…" gives mandarin, a
      // speech-speak call gives mandarin, and anything else gives yue.
      val effectiveDialect = dialectRaw.ifBlank {
          when {
              langRaw.startsWith("en", ignoreCase = true) || langRaw.equals("english", ignoreCase = true) -> "en-US"
              langRaw.startsWith("zh", ignoreCase = true) -> "mandarin"
              isSpeechSpeak -> "mandarin"
              else -> "yue"
          }
      }

      // English is chosen if either the dialect or the language says so. It uses system TTS, with
      // backend TTS as the fallback.
      if (effectiveDialect.startsWith("en", ignoreCase = true) || effectiveDialect.equals("english", ignoreCase = true) || 
          langRaw.startsWith("en", ignoreCase = true) || langRaw.equals("english", ignoreCase = true)) {
          speakViaSystemTts(
              requestId,
              text,
              Locale.US,
              "en-US",
              expectedGeneration,
              onUnavailableFallback = {
                  // When English system TTS is unavailable, fall back to backend cloud TTS in a background thread.
                  synthesizeAndPlayViaBackendDialectTts(
                      requestId,
                      pkgId,
                      text,
                      "en-US",
                      expectedGeneration,
                      allowScopeBypassForSystemTtsFallback = true,
                  )
              },
          )
          return
      }

      val isMandarin = effectiveDialect.equals("mandarin", ignoreCase = true) || effectiveDialect.startsWith("zh", ignoreCase = true) || langRaw.startsWith("zh", ignoreCase = true)
      // The scope bypass is allowed only for speech-speak calls or Mandarin text.
      val allowScopeBypass = isSpeechSpeak || isMandarin

      synthesizeAndPlayViaBackendDialectTts(
          requestId,
          pkgId,
          text,
          effectiveDialect,
          expectedGeneration,
          allowScopeBypassForSystemTtsFallback = allowScopeBypass,
          onFallbackToSystemTts = if (isMandarin) {
              {
                  speakViaSystemTts(
                      requestId,
                      text,
                      Locale.SIMPLIFIED_CHINESE,
                      effectiveDialect,
                      expectedGeneration,
                  )
              }
          } else {
              null
          },
      )
  }
}
