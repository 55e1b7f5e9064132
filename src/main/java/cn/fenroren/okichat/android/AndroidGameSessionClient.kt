/*
 * Simulates a game session locally through the instance methods, and drives the real session
 * lifecycle over HTTP through the companion functions. The instance calls share one revision
 * counter. launch resets it to 1, and activate, sendCommand and close each raise it before
 * building paired snapshot and companion JSON. Every companion request goes through postSync,
 * which posts JSON, attaches a device token when one exists, and returns the payload of a
 * version-matched envelope or null. Resume idempotency keys are stored per account, profile and
 * game, so repeated launches reuse one key until a conflict, a finished game or a close clears it.
 * The async wrappers run on one background thread and deliver results on the main looper when it
 * is available.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/// 实例方法在本地模拟会话；伴生对象通过 HTTP 接口管理会话的生命周期。
class AndroidGameSessionClient(
  val apiBaseUrl: String = "https://api.game-host.example",
) {
  /**
   * Revision counter shared by every local instance call. After launch, activate and one
   * sendCommand, the views carry revision 3.
   */
  private var sessionRevision: Int = 1

  /// 生成本地启动收据：随机的游戏会话 id 和启动凭证，修订号重置为 1
  fun launch(
    profileId: String,
    gameId: String,
    idempotencyKey: String = UUID.randomUUID().toString(),
    clientInstanceId: String = UUID.randomUUID().toString(),
  ): AndroidGameSessionLaunchReceipt {
    // A new launch restarts the counter at 1, whatever earlier calls did on this instance.
    sessionRevision = 1
    // The session id is the first 16 hex characters of a random UUID with its dashes removed; the
    // launch ticket below keeps all 32.
    val sessionId = "" + UUID.randomUUID().toString().replace("-", "").take(16)
    return AndroidGameSessionLaunchReceipt(
      gameID = gameId,
      gameSessionID = sessionId,
      launchTicket = "" + UUID.randomUUID().toString().replace("-", ""),
      revision = sessionRevision,
    )
  }

  /// 激活游戏会话：返回本地构造的 server view
  fun activate(profileId: String, receipt: AndroidGameSessionLaunchReceipt): AndroidGameSessionServerView {
    // After a fresh launch this moves the revision from 1 to 2. The snapshot and companion state
    // carry the same number, so a consumer can pair them.
    sessionRevision += 1
    val sessionSnapshot = JSONObject().apply {
      put("gameSessionId", receipt.gameSessionID)
      put("revision", sessionRevision)
      put("phase", "playing")
      put("activeActor", "user")
      put("publicState", JSONObject().apply {
        put("round", 1)
        put("topic", "")
      })
    }
    val companionState = JSONObject().apply {
      put("gameSessionId", receipt.gameSessionID)
      put("revision", sessionRevision)
      put("speechText", "轮到你画啦！我一定能猜出来～")
      put("expression", "smile")
      put("action", "cheer")
    }
    return AndroidGameSessionServerView(sessionSnapshot, companionState)
  }

  /// 发送命令：校验命令后返回本地构造的推进结果
  fun sendCommand(
    profileId: String,
    gameSessionId: String,
    command: JSONObject,
  ): AndroidGameSessionCommandResponse {
    // Validation runs before the increment, so if it throws, the revision stays unchanged.
    AndroidGenericRemoteGameContractV1.validateCommand(command)
    sessionRevision += 1
    val commandType = command.optString("type")
    // A fresh id is made on every call, so resending an identical command yields a different
    // commandID.
    val commandId = UUID.randomUUID().toString()
    // The companion line is chosen by command type; any other type gives empty speech text.
    val commentary = when (commandType) {
      "guess_submit" -> "让我想想... 哈哈猜对啦！"
      "clear_canvas" -> "重新画一张吧～"
      "pass_turn" -> "没关系，这轮我们换过来！"
      else -> ""
    }
    val sessionSnapshot = JSONObject().apply {
      put("gameSessionId", gameSessionId)
      put("revision", sessionRevision)
      put("phase", "playing")
      put("activeActor", "")
      put("publicState", JSONObject().apply {
        put("round", 1)
        put("lastAction", commandType)
      })
    }
    val companionState = JSONObject().apply {
      put("gameSessionId", gameSessionId)
      put("revision", sessionRevision)
      put("speechText", commentary)
      put("expression", "")
      put("action", "")
    }
    return AndroidGameSessionCommandResponse(
      status = "accepted",
      commandID = commandId,
      view = AndroidGameSessionServerView(sessionSnapshot, companionState),
    )
  }

  /// 关闭会话：返回本地构造的结束 server view
  fun close(
    profileId: String,
    gameSessionId: String,
  ): AndroidGameSessionCloseResponse {
    // Close also raises the revision, and reports the terminal phase with isGameOver set to true.
    sessionRevision += 1
    val sessionSnapshot = JSONObject().apply {
      put("gameSessionId", gameSessionId)
      put("revision", sessionRevision)
      put("phase", "completed")
      put("activeActor", "none")
      put("publicState", JSONObject().apply {
        put("isGameOver", true)
      })
    }
    val companionState = JSONObject().apply {
      put("gameSessionId", gameSessionId)
      put("revision", sessionRevision)
      put("speechText", "今天玩得太开心啦，下次再来！")
      put("expression", "happy")
      put("action", "wave")
    }
    return AndroidGameSessionCloseResponse(
      status = "closed",
      view = AndroidGameSessionServerView(sessionSnapshot, companionState),
    )
  }

  companion object {
    /**
     * Volatile, so an override set on one thread is seen by the request thread. Both overrides are
     * read again on every request.
     */
    @Volatile
    var apiBaseUrlOverride: String? = null

    @Volatile
    var httpClientOverride: OkHttpClient? = null

    val shared: AndroidGameSessionClient = AndroidGameSessionClient()
    /**
     * One worker thread, so async launches and closes run one at a time in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * If getting the main looper throws, this becomes null and callbacks then run on the executor
     * thread.
     */
    private val mainHandler by lazy { runCatching { Handler(Looper.getMainLooper()) }.getOrNull() }
    private val defaultHttpClient: OkHttpClient by lazy {
      AndroidHttpClientFactory.newApiClientBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()
    }
    private const val GAME_SESSION_PREFS = "okichat.game.session.prefs.v1"
    private const val KEY_CLIENT_INSTANCE_ID = "clientInstanceId"

    /**
     * The override is checked on each access, so a client set later applies to the next request.
     */
    private val client: OkHttpClient
      get() = httpClientOverride ?: defaultHttpClient

    /**
     * Resolution order is a non-blank override, then the context's configured default, then the
     * built-in fallback. The list always has one element, so postSync tries a single base.
     */
    private fun apiBases(context: Context?): List<String> {
      val override = apiBaseUrlOverride?.trim()?.trimEnd().orEmpty()
      if (override.isNotEmpty()) {
        return listOf(override)
      }
      val fromContext = context
        ?.let {
          runCatching {
            AndroidWebAssetCache.defaultAPIBaseUrl(it).trim().trimEnd()
          }.getOrNull()
        }
        .orEmpty()
      val resolved = fromContext.ifEmpty { "https://api.game-host.example" }
      return listOf(resolved)
    }

    /**
     * Falls back to "default" when there is no context, when persistence throws, or when the
     * stored account id is blank.
     */
    private fun resolvedAccountId(context: Context?): String {
      return context?.let {
        runCatching {
          AndroidDeviceAuthPersistence(context = it).accountId()?.trim().orEmpty().ifEmpty { null }
        }.getOrNull()
      } ?: "default"
    }

    /**
     * Example: account "a1", profile " " and game "chess" give "resumeKey.a1.default.chess".
     */
    private fun resumeKeyPrefName(context: Context?, profileId: String, gameId: String): String {
      val account = resolvedAccountId(context)
      val profile = profileId.trim().ifEmpty { "default" }
      val game = gameId.trim().ifEmpty { "unknown" }
      return "resumeKey.$account.$profile.$game"
    }

    /**
     * Stored once in private preferences and reused afterwards. Without a context, each call
     * returns a new random id.
     */
    fun resolveOrCreateClientInstanceId(context: Context?): String {
      val fallback = "android-world-" + UUID.randomUUID().toString().lowercase()
      val safeContext = context?.applicationContext ?: return fallback
      val prefs = safeContext.getSharedPreferences(GAME_SESSION_PREFS, Context.MODE_PRIVATE)
      val existing = prefs.getString(KEY_CLIENT_INSTANCE_ID, null)?.trim().orEmpty()
      if (existing.isNotEmpty()) {
        return existing
      }
      // The new id is the same random value built as the fallback above.
      val created = fallback
      prefs.edit().putString(KEY_CLIENT_INSTANCE_ID, created).apply()
      return created
    }

    /**
     * One key per account, profile and game. Repeated launches send the same key until
     * clearResumeIdempotencyKey removes it.
     */
    fun resolveOrCreateResumeIdempotencyKey(
      context: Context?,
      profileId: String,
      gameId: String,
    ): String {
      val fallback = "android-launch-" + UUID.randomUUID().toString().lowercase()
      val safeContext = context?.applicationContext ?: return fallback
      val prefs = safeContext.getSharedPreferences(GAME_SESSION_PREFS, Context.MODE_PRIVATE)
      val key = resumeKeyPrefName(context, profileId, gameId)
      val existing = prefs.getString(key, null)?.trim().orEmpty()
      if (existing.isNotEmpty()) {
        return existing
      }
      val created = "android-launch-" + UUID.randomUUID().toString().lowercase()
      prefs.edit().putString(key, created).apply()
      return created
    }

    /**
     * Removes only this combination's key, and does nothing without a context.
     */
    fun clearResumeIdempotencyKey(context: Context?, profileId: String, gameId: String) {
      val safeContext = context?.applicationContext ?: return
      val prefs = safeContext.getSharedPreferences(GAME_SESSION_PREFS, Context.MODE_PRIVATE)
      prefs.edit().remove(resumeKeyPrefName(context, profileId, gameId)).apply()
    }

    /**
     * Prefers a cached token that is still valid at the current epoch seconds, then falls back to
     * the renewal token. Any exception gives null, and the request is then sent without a token
     * header.
     */
    private fun deviceTokenFor(context: Context?): String? {
      val safeContext = context ?: return null
      return runCatching {
        val persistence = AndroidDeviceAuthPersistence(context = safeContext)
        persistence.cachedToken(nowEpochSeconds = System.currentTimeMillis() / 1000.0)
          ?: persistence.renewalToken()
      }.getOrNull()
    }

    /**
     * Returns the envelope payload on success, otherwise null. Network and JSON parse exceptions
     * are swallowed into null by runCatching.
     */
    private fun postSync(
      context: Context?,
      operation: String,
      body: JSONObject,
      onConflict: (() -> Unit)? = null,
    ): JSONObject? {
      val deviceToken = deviceTokenFor(context)
      // Tries each base in turn and returns the first non-null payload.
      apiBases(context).forEach { base ->
        val request = Request.Builder()
          .url("$base/v1/game-sessions/$operation")
          .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
          .header("Content-Type", "application/json")
          .header("Accept", "application/json")
          .header("Cache-Control", "no-store")
          .header("X-Request-ID", UUID.randomUUID().toString().lowercase())
          .apply {
            // A blank token is treated like a missing one, and no header is sent.
            if (!deviceToken.isNullOrBlank()) {
              header("x-oki-device-token", deviceToken)
            }
          }
          .build()
        val result = runCatching {
          client.newCall(request).execute().use { response ->
            val raw = response.body.string()
            // A 409, or any failed response whose body contains "CONFLICT" in any letter case,
            // runs onConflict before the generic failure check. That way conflicts always reach
            // the callback.
            if (response.code == 409 || (!response.isSuccessful && raw.contains("CONFLICT", true))) {
              onConflict?.invoke()
              return@runCatching null
            }
            if (!response.isSuccessful) {
              return@runCatching null
            }
            val envelope = JSONObject(raw)
            // A successful response whose envelope version is not exactly "1.2.0" is still
            // rejected.
            if (envelope.optString("version") != "1.2.0") {
              return@runCatching null
            }
            // A missing payload also gives null, so the loop moves on to the next base.
            envelope.optJSONObject("payload")
          }
        }.getOrNull()
        if (result != null) {
          return result
        }
      }
      return null
    }

    fun launchSync(
      context: Context?,
      profileId: String,
      gameId: String,
    ): AndroidGameSessionReceipt? {
      val clientInstanceId = resolveOrCreateClientInstanceId(context)
      // Attempt 0 uses the stored key. On a conflict, the callback clears that key and
      // return@repeat continues to attempt 1, which stores and sends a fresh key. Any other
      // failure, or a second conflict, returns null.
      repeat(2) { attempt ->
        val idempotencyKey = resolveOrCreateResumeIdempotencyKey(context, profileId, gameId)
        var shouldRetryWithFreshKey = false
        val payload = JSONObject()
          .put("profileId", profileId)
          .put("gameId", gameId)
          .put("idempotencyKey", idempotencyKey)
          .put("clientInstanceId", clientInstanceId)
        val response = postSync(context, "launch", payload) {
          shouldRetryWithFreshKey = true
          clearResumeIdempotencyKey(context, profileId, gameId)
        }
        if (response != null) {
          val id = response.optString("gameSessionId").trim()
          val ticket = response.optString("launchTicket").trim()
          // A response missing either the id or the ticket counts as failure, without a retry.
          if (id.isEmpty() || ticket.isEmpty()) {
            return null
          }
          val companion = response.optJSONObject("companion")
          // The revision is taken from the top level, else from companion.revision, else 1. For
          // example, {"companion":{"revision":4}} gives 4.
          val revision = response.optInt("revision", companion?.optInt("revision", 1) ?: 1)
          return AndroidGameSessionReceipt(
            gameSessionId = id,
            gameId = gameId,
            launchTicket = ticket,
            revision = revision,
          )
        }
        if (shouldRetryWithFreshKey && attempt < 1) {
          return@repeat
        }
        return null
      }
      return null
    }

    fun activateSync(
      context: Context?,
      profileId: String,
      receipt: AndroidGameSessionReceipt,
    ): JSONObject? {
      val payload = JSONObject()
        .put("profileId", profileId)
        .put("gameSessionId", receipt.gameSessionId)
        .put("launchTicket", receipt.launchTicket)
      val response = postSync(context, "activate", payload) ?: return null
      // Only the status "activated" counts as success.
      if (response.optString("status") != "activated") {
        return null
      }
      return response
    }

    /// 查询会话状态：提交 state 请求
    fun stateSync(
      context: Context?,
      profileId: String,
      gameSessionId: String,
    ): JSONObject? {
      val payload = JSONObject()
        .put("profileId", profileId)
        .put("gameSessionId", gameSessionId)
      return postSync(context, "state", payload)
    }

    /// 发送命令：提交 command 请求，附带 commandId 和期望的修订号
    fun commandSync(
      context: Context?,
      profileId: String,
      gameSessionId: String,
      commandId: String,
      expectedRevision: Int,
      command: JSONObject,
      gameId: String? = null,
    ): JSONObject? {
      val payload = JSONObject()
        .put("profileId", profileId)
        .put("gameSessionId", gameSessionId)
        .put("commandId", commandId)
        .put("expectedRevision", expectedRevision)
        .put("command", command)
      // On a command conflict, the resume key is dropped so the next launch asks for a fresh
      // session.
      val response = postSync(context, "command", payload) {
        if (!gameId.isNullOrBlank()) {
          clearResumeIdempotencyKey(context, profileId, gameId)
        }
      } ?: return null
      val status = response.optString("status")
      // Both "applied" and "idempotent" count as success; any other status gives null.
      if (status !in setOf("applied", "idempotent")) {
        return null
      }
      val playerPhase = response.optJSONObject("player")?.optString("phase").orEmpty()
      val commandType = command.optString("type")
      if (!gameId.isNullOrBlank()) {
        // A terminal player phase, or a restartGame command, clears the key so a later launch does
        // not resume this session.
        if (playerPhase in setOf("gameResult", "finished", "settled", "completed", "abandoned") ||
          commandType == "restartGame"
        ) {
          clearResumeIdempotencyKey(context, profileId, gameId)
        }
      }
      return response
    }

    fun closeSync(
      context: Context?,
      profileId: String,
      gameSessionId: String,
      preserveSession: Boolean = false,
      gameId: String? = null,
    ): JSONObject? {
      // The key is cleared before the request, so a fresh key is used next time even if close
      // fails. Passing preserveSession keeps the key.
      if (!preserveSession && !gameId.isNullOrBlank()) {
        clearResumeIdempotencyKey(context, profileId, gameId)
      }
      val payload = JSONObject()
        .put("profileId", profileId)
        .put("gameSessionId", gameSessionId)
        .put("preserveSession", preserveSession)
      val response = postSync(context, "close", payload) ?: return null
      val status = response.optString("status")
      // Only "preserved" and "abandoned" count as a successful close.
      if (status !in setOf("preserved", "abandoned")) {
        return null
      }
      return response
    }

    fun launchAndActivateAsync(
      context: Context?,
      profileId: String,
      gameId: String,
      onReady: (AndroidGameSessionReceipt?) -> Unit,
    ) {
      // Launch runs first and then activation. A receipt whose activation fails is turned into
      // null before onReady is called.
      executor.execute {
        val receipt = launchSync(context, profileId, gameId)?.takeIf {
          activateSync(context, profileId, it) != null
        }
        val handler = mainHandler
        if (handler != null) {
          handler.post { onReady(receipt) }
        } else {
          onReady(receipt)
        }
      }
    }

    fun closeAsync(
      context: Context?,
      profileId: String,
      gameSessionId: String,
      preserveSession: Boolean = false,
      gameId: String? = null,
    ) {
      // Runs without a callback, so the close result is discarded.
      executor.execute {
        closeSync(context, profileId, gameSessionId, preserveSession, gameId)
      }
    }
  }
}
