/*
 * Connects a game WebView to the native game-session service, a companion overlay and cloud voice
 * input. handleBridgeMessage takes each envelope the page posts and creates or reuses a
 * BoundSession keyed by instanceKey. Server work runs on a cached thread pool behind
 * ensureServerSessionSync, which does launch and activate once per session. Replies reach the page
 * either through the transport object installed by buildTransportBootstrapScript
 * (sendHostEnvelope) or through window.OkiGameBridge (sendHostGameEvent), and both post to the
 * main thread. Companion events are queued until an observer registers, and close or detach
 * removes the session and clears the stored active-game state.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * 游戏 WebView 桥的 Android 实现。
 *
 * 职责：
 * - 缓存按 instanceKey 隔离的会话。
 * - 首次需要时完成 launch + activate。
 * - 对 `session.commandRequested` / `session.stateRequested` 通过 AndroidGameSessionClient 转接。
 * - 把服务端响应按 `session.operationResult` / `session.phaseUpdated` 事件下发回 WebView 与 companion。
 */
class AndroidGameBridgeCoordinator private constructor() {

    /**
     * The constructor is private, so every caller goes through this one instance and shares the
     * session, observer and status maps.
     */
    companion object {
        val shared = AndroidGameBridgeCoordinator()
    }

    /**
     * Per-instance state. Its mutable fields are written from pool threads and the main thread.
     * sessionLock serializes ensureServerSessionSync so launch and activate run once. revision
     * holds the last known server revision, and nextHostSeq numbers outgoing host envelopes from
     * 1.
     */
    private data class BoundSession(
        val instanceKey: String,
        val packageId: String,
        val gameId: String,
        val profileId: String,
        var characterDisplayName: String,
        var gameSessionId: String,
        var launchTicket: String? = null,
        var revision: Int = 1,
        var nextHostSeq: Int = 1,
        @Volatile var webViewRef: WebView? = null,
        /** 服务端会话激活完成后置为 true。 */
        @Volatile var activated: Boolean = false,
        /** 最后一次已知的 player 快照；web.ready 时据此补发 phaseUpdated。 */
        @Volatile var lastPlayer: org.json.JSONObject? = null,
        val sessionLock: Any = Any()
    )

    /**
     * An entry is created by the first bridge message for an instanceKey and removed by a close
     * message or by detach.
     */
    private val sessions: ConcurrentHashMap<String, BoundSession> = ConcurrentHashMap()

    /** Companion 显示名缓存，由 setCharacterDisplayName 写入。 */
    private val companionDisplayNames: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /** Companion 语义观察器注册表；按 instanceKey 区分容器实例。 */
    private val companionObservers: ConcurrentHashMap<String, (type: String, payload: JSONObject) -> Unit> = ConcurrentHashMap()

    /** instanceKey 拆分后至少两段时返回前两段，否则原样返回。 */
    private fun instanceKeyPrefix(instanceKey: String): String {
        val parts = instanceKey.split(*charArrayOf())
        if (parts.size >= 2) return parts[0] + ":" + parts[1]
        return instanceKey
    }

    /**
     * 注册 companion 观察器，并把注册前积压的同前缀 pending 事件依次补发。
     */
    fun registerCompanionObserver(instanceKey: String, observer: (type: String, payload: JSONObject) -> Unit) {
        // Registering again under the same key replaces the earlier observer.
        companionObservers[instanceKey] = observer
        val prefix = instanceKeyPrefix(instanceKey)
        // 1) 依次补发同 prefix 或同 gameId 的 pending events（按入队顺序）
        val gamePrefix = instanceKey.substringBefore(':')
        // A queue is flushed when its key equals instanceKey, shares its instanceKeyPrefix, or has
        // the same text before the first ':' (the whole key if there is none). For example, "mm:a"
        // and "mm:b" match through "mm".
        val keys = pendingCompanionEvents.keys.filter { k ->
            k == instanceKey || instanceKeyPrefix(k) == prefix || k.substringBefore(':') == gamePrefix
        }
        for (k in keys) {
            // Each queue is removed before it is replayed, so its events reach only this observer,
            // once. The order within a queue is the order it was filled, but the order across
            // queues follows map iteration.
            val q = pendingCompanionEvents.remove(k) ?: continue
            q.forEach { (type, payload) -> observer(type, payload) }
        }

        // 2) 查找已缓存的 companion 状态
        val cachedStatus = companionNativeStatus[instanceKey]
            ?: companionNativeStatus.entries.firstOrNull { instanceKeyPrefix(it.key) == prefix || it.key.substringBefore(':') == gamePrefix }?.value

        // 3) 找到对应 session 的 webView 后补发一次 companion 状态
        val sess = sessions[instanceKey]
            ?: sessions.entries.firstOrNull { (k, _) -> instanceKeyPrefix(k) == prefix || k.substringBefore(':') == gamePrefix }?.value
        // The cached status is replayed only when both a status and a session with a bound WebView
        // exist. Otherwise web.ready or notifyCompanionStatus delivers it later.
        val wv = sess?.webViewRef
        if (cachedStatus != null && sess != null && wv != null) {
            deliverCompanionStatus(cachedStatus, wv, sess)
        }
    }

    /**
     * Only the exact key is removed. Pending events and the cached status for that key stay until
     * detach.
     */
    fun unregisterCompanionObserver(instanceKey: String) {
        companionObservers.remove(instanceKey)
    }

    /**
     * Companion 原生加载状态，按 instanceKey 缓存。
     */
    private val companionNativeStatus: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /**
     * 记录 companion 加载状态，并尝试下发给对应游戏的 WebView。
     */
    fun notifyCompanionStatus(instanceKey: String, status: String) {
        // The status is cached even when no session matches yet, so a later registration or
        // web.ready can still deliver it.
        companionNativeStatus[instanceKey] = status
        // 尝试用同 gameId 前缀的 session webView 下发状态
        val prefix = instanceKeyPrefix(instanceKey)
        val gamePrefix = instanceKey.substringBefore(':')
        // The session is found with the same fallback matching as the observer lookup. If none
        // exists, the status is only cached and the method returns.
        val sess = sessions[instanceKey]
            ?: sessions.entries.firstOrNull { (k, _) -> instanceKeyPrefix(k) == prefix || k.substringBefore(':') == gamePrefix }?.value
            ?: return
        // 同时按匹配到的 session 的 instanceKey 缓存状态
        companionNativeStatus[sess.instanceKey] = status
        // A matched session may not have a WebView yet, for example before its first bridge
        // message. In that case nothing is sent.
        val wv = sess.webViewRef
        if (wv != null) {
            deliverCompanionStatus(status, wv, sess)
        }
    }

    /**
     * 向游戏 WebView 下发 companion 状态；observer 注册与状态通知时复用。
     */
    private fun deliverCompanionStatus(status: String, webView: WebView, session: BoundSession) {
        // 通过 host.character.* 游戏事件下发。
        if (session.gameId == "memory-match" || session.gameId.isEmpty()) {
            // Memory-match, or a session whose gameId is empty, gets a host.* game event. Any
            // status other than "ready" is sent as host.character.failed with the raw status in
            // the payload, for example "loading" gives {status: "loading"}.
            val isReady = status == "ready"
            val isMemoryMatch = session.gameId == "memory-match"
            // nativeLayering in the ready payload is true only for memory-match.
            val hostEvent = JSONObject()
                .put("type", if (isReady) "host.character.ready" else "host.character.failed")
                .put("bridgeVersion", "1.0")
                .put("gameId", session.gameId)
                .put("sessionId", session.gameSessionId)
                .put("eventId", "${UUID.randomUUID()}")
                .put("timestamp", System.currentTimeMillis())
                .put("payload", if (isReady) JSONObject().put("nativeLayering", isMemoryMatch) else JSONObject().put("status", status))
            sendHostGameEvent(webView, hostEvent)
        }

        // 非 Memory Match 游戏下发 oki.nativeStatusChanged envelope。
        if (session.gameId != "memory-match") {
            val envelopePayload = JSONObject().put("status", status)
            sendHostEnvelope(webView, session, "oki.nativeStatusChanged", envelopePayload)
        }
    }

    /**
     * 把 companion 语义事件下发给匹配的观察器；无观察器时缓存到 pending（最多 12 条）。
     */
    private fun emitCompanionEvent(instanceKey: String, type: String, payload: JSONObject) {
        val prefix = instanceKeyPrefix(instanceKey)
        val gamePrefix = instanceKey.substringBefore(':')
        // An exact-key observer wins. Otherwise the first matching entry in map iteration order is
        // used.
        val observer = companionObservers[instanceKey]
            ?: companionObservers.entries.firstOrNull { (k, _) -> instanceKeyPrefix(k) == prefix || k.substringBefore(':') == gamePrefix }?.value
        if (observer != null) {
            // The observer runs on the calling thread, which is a pool thread for results of
            // server calls.
            observer(type, payload)
            return
        }
        // 若观察器尚未注册，先缓存到 pending，待 register 时补发
        val queue = pendingCompanionEvents.getOrPut(instanceKey) { mutableListOf() }

        // The queue is locked so concurrent emitters keep it bounded. Once it holds more than 12
        // items the oldest is dropped, so the 13th event pushes out the first.
        synchronized(queue) {
            queue.add(type to payload)
            if (queue.size > 12) {
                queue.removeAt(0)
            }
        }
    }

    /**
     * companion 语义事件 pending 队列（在 observer 注册前积压）。register 时 flush。
     */
    private val pendingCompanionEvents: ConcurrentHashMap<String, MutableList<Pair<String, JSONObject>>> = ConcurrentHashMap()

    /**
     * Runs every blocking server and HTTP call. A cached pool starts new threads as needed and
     * reuses idle ones.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * When this is null, all posts made with ?. are skipped and the sendHost* methods return
     * without sending anything.
     */
    private val mainHandler: Handler? by lazy {
        // 创建失败（如无主 Looper）时为 null
        runCatching { Handler(Looper.getMainLooper()) }.getOrNull()
    }

    /**
     * Returns the text after the first ".game." marker, mapping both draw-guess spellings to
     * "you-draw-i-guess". For example, "a.game.draw_guess" gives "you-draw-i-guess" and
     * "a.game.memory-match" gives "memory-match". An id without the marker is returned unchanged.
     */
    fun canonicalGameId(packageId: String): String {
        val marker = ".game."
        val idx = packageId.indexOf(marker)
        if (idx >= 0) {
            val short = packageId.substring(idx + marker.length)
            if (short == "draw-guess" || short == "draw_guess") return "you-draw-i-guess"
            return short
        }
        return packageId
    }

    fun safeBridgeCharacterId(raw: String): String {
        // Keeps only ASCII letters, digits and . _ : + -, dropping everything else, including
        // spaces and non-ASCII letters.
        val allowed = raw.filter {
            it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == ':' || it == '+' || it == '-'
        }
        val candidate = if (allowed.isEmpty()) "profile-default" else allowed
        // 不足 8 位时补前缀，最长 128。
        val padded = if (candidate.length < 8) "profile-$candidate" else candidate
        val floor = if (padded.length < 8) "profile-default" else padded
        // The result is capped at 128 characters.
        return floor.take(128)
    }

    /**
     * 解析游戏内对话框使用的「角色显示名」。优先顺序：
     * 1) 本地 profile override 存储中的显示名（需传入 context）
     * 2) 显式 override
     * 3) AndroidRoleCatalog 中的角色显示名
     * 均无时返回空串；结果最长 48 个字符。
     */
    fun resolveCharacterDisplayName(
        profileId: String,
        override: String? = null,
        context: Context? = null,
        accountId: String? = null
    ): String {
        // The caller's override is trimmed, and a blank override counts as none.
        val explicit = override?.trim().orEmpty()
        if (context != null) {
            // The stored override is looked up under the resolved account id and the raw
            // profileId.
            val resolved = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
            // Any failure while opening the encrypted store or loading the record gives "", so
            // resolution falls through to the next source.
            val overrideName = runCatching {
                AndroidProfileOverrideStore(
                    AndroidEncryptedFileStore(
                        context,
                        "cn.fenroren.okichat.android.profile-overrides.aes-v1",
                        "okichat_profile_overrides_v1"
                    )
                ).load(resolved, profileId)?.displayName?.trim().orEmpty()
            }.getOrDefault("")
            if (overrideName.isNotEmpty()) return overrideName.take(48)
        }
        if (explicit.isNotEmpty()) return explicit.take(48)
        // The catalog is searched with the profileId trimmed and lowercased.
        val trimmed = profileId.trim().lowercase()
        // 角色卡：存在即返回其 displayName
        val card = AndroidRoleCatalog.option(trimmed)
        val name = card?.displayName
        // A blank catalog name is treated as missing, and the method then returns "".
        if (!name.isNullOrBlank()) return name.take(48)
        return ""
    }

    /**
     * 缓存 instanceKey 对应的显示名（最长 48），并同步到已有 session。
     */
    fun setCharacterDisplayName(instanceKey: String, name: String?) {
        val trimmed = name?.trim().orEmpty()
        // A blank name is ignored, so this method never clears a cached name.
        if (trimmed.isEmpty()) return
        val clipped = trimmed.take(48)
        // handleBridgeMessage uses the cached name as the override when its caller passes a blank
        // characterDisplayName.
        companionDisplayNames[instanceKey] = clipped
        sessions[instanceKey]?.let { it.characterDisplayName = clipped }
    }

    fun buildTransportBootstrapScript(packageId: String): String {
        // Only single quotes are escaped, because both values are placed inside single-quoted
        // JavaScript strings. For example, a'b becomes a\'b.
        val gameId = canonicalGameId(packageId).replace("'", "\\'")
        val packageIdSafe = packageId.replace("'", "\\'")
        // The injected transport does nothing if it is already installed. It posts webToHost
        // envelopes through window.OkiAndroidBridge with action game.bridgeMessage. request() maps
        // "ensure", "state" and anything else to the ensure, state and command request types, and
        // rejects at once when the bridge is missing. receive() adopts any gameSessionId it sees
        // and settles pending promises by requestId. ensureResult stops there, while
        // operationResult and every other envelope go to the delegate or wait in the inbox until
        // setDelegate. messageId reads nextSeq after the increment, so sequence 1 carries
        // "web-2-…".
        return """
            (function() {
              if (window.__OKI_GAME_NATIVE_TRANSPORT__) return;
              var gameId = '$gameId';
              var pkgId = '$packageIdSafe';
              var gameSessionId = 'session-' + gameId + '-' + Date.now();
              var nextSeq = 1;
              var delegate = null;
              var pending = new Map();
              var inbox = [];

              function postEnvelope(type, payload) {
                var envelope = {
                  schemaVersion: 1,
                  channel: 'okichat.game',
                  direction: 'webToHost',
                  gameId: gameId,
                  gameSessionId: gameSessionId,
                  sequence: nextSeq++,
                  messageId: 'web-' + nextSeq + '-' + Date.now(),
                  timestampMs: Date.now(),
                  type: type,
                  payload: payload || {}
                };
                if (window.OkiAndroidBridge && typeof window.OkiAndroidBridge.postMessage === 'function') {
                  window.OkiAndroidBridge.postMessage(JSON.stringify({
                    requestId: envelope.messageId,
                    action: 'game.bridgeMessage',
                    packageId: pkgId,
                    payload: envelope
                  }));
                  return true;
                }
                return false;
              }

              window.__OKI_GAME_NATIVE_TRANSPORT__ = {
                kind: 'nativeAuthorityTransport',
                gameId: gameId,
                get gameSessionId() { return gameSessionId; },
                ensureSession: function() {
                  return this.request('ensure', {}).then(function(res) {
                    if (res && res.gameSessionId) gameSessionId = res.gameSessionId;
                    return gameSessionId;
                  });
                },
                post: function(type, payload) { return postEnvelope(type, payload || {}); },
                request: function(operation, payload) {
                  return new Promise(function(resolve, reject) {
                    var reqId = 'req-' + Date.now() + '-' + Math.random().toString(36).slice(2, 8);
                    pending.set(reqId, { resolve: resolve, reject: reject });
                    var body = Object.assign({}, payload || {}, { requestId: reqId });
                    var type = operation === 'ensure'
                      ? 'session.ensureRequested'
                      : (operation === 'state' ? 'session.stateRequested' : 'session.commandRequested');
                    if (!postEnvelope(type, body)) {
                      pending.delete(reqId);
                      reject(new Error('game.bridge.unavailable'));
                    }
                  });
                },
                setDelegate: function(fn) {
                  delegate = typeof fn === 'function' ? fn : null;
                  if (delegate && inbox.length > 0) {
                    inbox.splice(0, inbox.length).forEach(delegate);
                  }
                },
                receive: function(envelope) {
                  if (!envelope) return;
                  if (envelope.gameSessionId) gameSessionId = envelope.gameSessionId;
                  if (envelope.payload && envelope.payload.gameSessionId) gameSessionId = envelope.payload.gameSessionId;
                  if (envelope.type === 'session.ensureResult' && envelope.payload && envelope.payload.requestId) {
                    var ensureEntry = pending.get(envelope.payload.requestId);
                    if (ensureEntry) {
                      pending.delete(envelope.payload.requestId);
                      if (envelope.payload.success) ensureEntry.resolve(envelope.payload);
                      else ensureEntry.reject(new Error(envelope.payload.errorCode || 'game.session.failed'));
                    }
                    return;
                  }
                  if (envelope.type === 'session.operationResult' && envelope.payload && envelope.payload.requestId) {
                    var entry = pending.get(envelope.payload.requestId);
                    if (entry) {
                      pending.delete(envelope.payload.requestId);
                      if (envelope.payload.success) entry.resolve(envelope.payload);
                      else entry.reject(new Error(envelope.payload.errorCode || 'game.session.failed'));
                    }
                  }
                  if (delegate) delegate(envelope);
                  else inbox.push(envelope);
                }
              };
            })();
        """.trimIndent()
    }

    /**
     * 处理来自 WebView 的桥消息，返回 `{accepted: true, type}` 形式的 ack。
     *
     * 收到 `game.closeRequested` / `game.forceCloseRequested` / `game.exit.requested` 时：
     * 停止语音与音效、移除并关闭服务端 session，再在主线程回调 `onCloseContainer`。
     */
    fun handleBridgeMessage(
        context: Context,
        webView: WebView,
        instanceKey: String,
        packageId: String,
        profileId: String,
        envelope: JSONObject,
        characterDisplayName: String = "",
        onRequestAudioPermission: ((callback: (Boolean) -> Unit) -> Unit)? = null,
        onCloseContainer: (() -> Unit)? = null
    ): JSONObject {
        // The type decides the branch below. An unknown type is still acknowledged.
        val type = envelope.optString("type")
        // A blank or missing gameId in the envelope falls back to the id derived from packageId.
        val gameIdFromEnv = envelope.optString("gameId").ifBlank { canonicalGameId(packageId) }
        // No context is passed here, so the profile-override store is skipped. The name comes from
        // the caller's value, then the cached companion name, then the role catalog.
        val resolvedDisplayName = resolveCharacterDisplayName(
            profileId = profileId,
            override = characterDisplayName.ifBlank { companionDisplayNames[instanceKey] }
        )
        // The first message for an instanceKey fixes packageId, gameId and profileId, and later
        // messages do not change them. Without an envelope id, gameSessionId starts as a local
        // "session-<gameId>-<uuid>", which activation replaces.
        val session = sessions.getOrPut(instanceKey) {
            BoundSession(
                instanceKey = instanceKey,
                packageId = packageId,
                gameId = gameIdFromEnv,
                profileId = profileId,
                characterDisplayName = resolvedDisplayName,
                gameSessionId = envelope.optString("gameSessionId").ifBlank { "session-$gameIdFromEnv-${UUID.randomUUID()}" }
            )
        }
        // Records this game as the profile's active voice game on every message, close messages
        // included. The close branch clears it again.
        setActiveVoiceGameState(context, profileId, gameIdFromEnv)
        // 每条消息都以最新解析的显示名覆盖
        session.characterDisplayName = resolvedDisplayName
        // Replies go to the WebView of the most recent message.
        session.webViewRef = webView

        // All three close types are handled alike and return before the switch.
        if (type == "game.closeRequested" || type == "game.forceCloseRequested" || type == "game.exit.requested") {
            val payload = envelope.optJSONObject("payload") ?: JSONObject()
            // preserveSession wins when present. Otherwise "save" decides, and each defaults to
            // true. For example, {save: false} gives false, and {preserveSession: false, save:
            // true} also gives false.
            val preserveSession = if (payload.has("preserveSession")) payload.optBoolean("preserveSession", true) else payload.optBoolean("save", true)
            // Recognition is stopped only when this instance owns the active voice session.
            if (activeVoiceInstanceKey == instanceKey) {
                stopVoiceRecognition(instanceKey, session, emitIdle = false)
            }
            AndroidGameNativeSoundEngine.stopAll()
            // The session is removed before the server close, so a later message for this key
            // builds a fresh session.
            sessions.remove(instanceKey)
            clearActiveVoiceGameState(context, session.profileId, session.gameId, session.gameSessionId)
            AndroidGameSessionClient.closeAsync(
                context,
                session.profileId,
                session.gameSessionId,
                preserveSession = preserveSession,
                gameId = session.gameId
            )
            // The container callback runs on the main thread. The ack below is returned without
            // waiting for it.
            mainHandler?.post { onCloseContainer?.invoke() }
            return JSONObject().put("accepted", true).put("type", type)
        }

        when (type) {
            "session.ensureRequested" -> {
                // The JavaScript promise resolves by this requestId. A generated id matches no
                // pending promise.
                val requestId = envelope.optJSONObject("payload")?.optString("requestId").orEmpty()
                    .ifBlank { UUID.randomUUID().toString() }
                // The ack returns at once, and the outcome arrives later as session.ensureResult.
                executor.execute {
                    val ok = ensureServerSessionSync(context, profileId, session)
                    val result = JSONObject()
                        .put("requestId", requestId)
                        .put("operation", "ensure")
                        .put("success", ok)
                        .put("gameSessionId", session.gameSessionId)
                        .put("revision", session.revision)
                    if (!ok) result.put("errorCode", "game.session.authorityUnavailable")
                    sendHostEnvelope(webView, session, "session.ensureResult", result)
                }
            }
            // web.ready / game.ready：下发 host.bootstrap 与 host.init。
            "web.ready", "game.ready" -> {
                // Sanitised once and reused in host.init and host.bootstrap.
                val safeCharacterId = safeBridgeCharacterId(profileId)

                // Memory Match 只下发 host.init，不发 host.bootstrap。
                if (session.gameId == "memory-match") {
                    // Memory-match does not wait for a server session here, so host.init carries
                    // the current gameSessionId, possibly the local one.
                    val initPayload = JSONObject()
                        .put("user", JSONObject().put("", "user-1").put("displayName", ""))
                        .put("", JSONObject().put("", safeCharacterId).put("displayName", session.characterDisplayName))
                        .put("nativeLayering", true)
                        .put("stateSchemaVersion", 2)
                    sendHostGameEvent(webView, JSONObject()
                        .put("type", "host.init")
                        .put("bridgeVersion", "1.0")
                        .put("gameId", session.gameId)
                        .put("sessionId", session.gameSessionId)
                        .put("eventId", "evt-host-init-${System.currentTimeMillis()}")
                        .put("timestamp", System.currentTimeMillis())
                        .put("payload", initPayload))
                    // 若 companion 状态已知（或已有 observer），补发一次。
                    val mmNativeStatus = companionNativeStatus[instanceKey] ?: if (companionObservers.containsKey(instanceKey)) "ready" else null
                    if (mmNativeStatus != null) deliverCompanionStatus(mmNativeStatus, webView, session)
                    // Returns early with the same ack shape so the pool path below is skipped.
                    return JSONObject().put("accepted", true).put("type", type)
                }

                // Other games first ensure the server session so the bootstrap can carry the
                // activated gameSessionId. The outcome is ignored, and on failure the bootstrap
                // still goes out with the local id.
                executor.execute {
                    ensureServerSessionSync(context, profileId, session)
                    sendHostEnvelope(webView, session, "host.bootstrap", JSONObject()
                        .put("locale", "")
                        .put("characterId", safeCharacterId)
                        .put("characterDisplayName", session.characterDisplayName)
                        .put("sessionTransport", "nativeBridge")
                        .put("features", JSONArray(listOf("session.authority.v1", "gameContext.v1", "companion.v1", "nativeSound.v1", "companionLayout.v1")))
                    )
                    // nativeLayering is always false here, because memory-match returned above.
                    val initPayload = JSONObject()
                        .put("user", JSONObject().put("", "user-1").put("displayName", ""))
                        .put("", JSONObject().put("", safeCharacterId).put("displayName", session.characterDisplayName))
                        .put("nativeLayering", session.gameId == "memory-match")
                        .put("stateSchemaVersion", 2)
                    sendHostGameEvent(webView, JSONObject()
                        .put("type", "host.init")
                        .put("bridgeVersion", "1.0")
                        .put("gameId", session.gameId)
                        .put("sessionId", session.gameSessionId)
                        .put("eventId", "evt-host-init-${System.currentTimeMillis()}")
                        .put("timestamp", System.currentTimeMillis())
                        .put("payload", initPayload))
                    // 若 companion 状态已知（或已有 observer），补发一次。
                    val nativeStatus = companionNativeStatus[instanceKey] ?: if (companionObservers.containsKey(instanceKey)) "ready" else null
                    // The same status replay as the memory-match path, but only after the server
                    // session attempt.
                    if (nativeStatus != null) deliverCompanionStatus(nativeStatus, webView, session)
                    // 若已有 player 快照，补发一次 phaseUpdated。
                    session.lastPlayer?.let { last ->
                        emitCompanionEvent(instanceKey, "session.phaseUpdated", JSONObject().put("phase", last.optString("phase")).put("player", last))
                    }
                }
            }
            "session.commandRequested" -> {
                val payload = envelope.optJSONObject("payload") ?: JSONObject()
                val requestId = payload.optString("requestId").ifBlank { UUID.randomUUID().toString() }
                val commandId = payload.optString("commandId").ifBlank { UUID.randomUUID().toString() }
                // When the page omits expectedRevision, the session's current revision is sent.
                val expectedRevision = payload.optInt("expectedRevision", session.revision)
                val command = payload.optJSONObject("command") ?: JSONObject()
                executor.execute {
                    val ensured = ensureServerSessionSync(context, profileId, session)
                    // The command is sent only when the server session is active. Otherwise delta
                    // stays null and the failure reply is used.
                    val delta = if (ensured)
                        AndroidGameSessionClient.commandSync(
                            context,
                            profileId,
                            session.gameSessionId,
                            commandId,
                            expectedRevision,
                            command,
                            session.gameId
                        )
                    else null
                    // A response with a "player" object uses that object. Otherwise the whole
                    // response is treated as the player.
                    val player = delta?.optJSONObject("player") ?: delta
                    if (player != null) {
                        session.lastPlayer = player
                        // Without a revision in the player, the revision advances by one, so 4
                        // becomes 5.
                        session.revision = player.optInt("revision", session.revision + 1)
                        // The success reply carries the requestId so the page's pending request
                        // promise resolves.
                        sendHostEnvelope(webView, session, "session.operationResult", JSONObject()
                            .put("requestId", requestId)
                            .put("operation", "command")
                            .put("success", true)
                            .put("revision", session.revision)
                            .put("player", player)
                        )
                        // The companion block of the response, when present, is passed to the
                        // observer along with the phase.
                        val phaseDelta = JSONObject().put("phase", player.optString("phase")).put("player", player)
                        delta?.optJSONObject("companion")?.let { phaseDelta.put("companion", it) }
                        emitCompanionEvent(instanceKey, "session.phaseUpdated", phaseDelta)
                    } else {
                        // The error code tells a failed launch or activate apart from a failed
                        // command.
                        sendHostEnvelope(webView, session, "session.operationResult", JSONObject()
                            .put("requestId", requestId)
                            .put("operation", "command")
                            .put("success", false)
                            .put("errorCode", if (!ensured) "game.session.authorityUnavailable" else "game.session.commandFailed")
                        )
                    }
                }
            }
            "session.stateRequested" -> {
                val payload = envelope.optJSONObject("payload") ?: JSONObject()
                val requestId = payload.optString("requestId").ifBlank { UUID.randomUUID().toString() }
                executor.execute {
                    val ensured = ensureServerSessionSync(context, profileId, session)
                    val snapshot = if (ensured)
                        // The state is fetched only when the server session is active.
                        AndroidGameSessionClient.stateSync(context, profileId, session.gameSessionId)
                    else null
                    // When the fetch fails or has no player, the last known player is used. The
                    // reply still reports success if such a snapshot exists.
                    val player = snapshot?.optJSONObject("player") ?: session.lastPlayer
                    if (player != null) {
                        session.lastPlayer = player
                        // Unlike the command path, a missing revision leaves the revision
                        // unchanged.
                        session.revision = player.optInt("revision", session.revision)
                        sendHostEnvelope(webView, session, "session.operationResult", JSONObject()
                            .put("requestId", requestId)
                            .put("operation", "state")
                            .put("success", true)
                            .put("revision", session.revision)
                            .put("player", player)
                        )
                        emitCompanionEvent(instanceKey, "session.phaseUpdated", JSONObject().put("phase", player.optString("phase")).put("player", player))
                    } else {
                        // Failure is reported only when there is neither a fresh nor a cached
                        // player.
                        sendHostEnvelope(webView, session, "session.operationResult", JSONObject()
                            .put("requestId", requestId)
                            .put("operation", "state")
                            .put("success", false)
                            .put("errorCode", if (!ensured) "game.session.authorityUnavailable" else "game.session.stateFailed")
                        )
                    }
                }
            }
            // oki.intent：转为 oki.presentationRequested 事件下发给 companion，intent 不做过滤。
            "oki.intent" -> {
                val payload = envelope.optJSONObject("payload") ?: JSONObject()
                // A missing or blank intent becomes "idle".
                val intent = payload.optString("intent", "idle").ifBlank { "idle" }
                // The spoken text is the first non-blank of utterance, text and message, then
                // trimmed.
                val utterance = payload.optString("utterance")
                    .ifBlank { payload.optString("text") }
                    .ifBlank { payload.optString("message") }
                    .trim()
                val evt = JSONObject().put("mode", intent)
                // The message key is left out when no text was found.
                if (utterance.isNotEmpty()) evt.put("message", utterance)
                emitCompanionEvent(instanceKey, "oki.presentationRequested", evt)
            }
            "game.publicStateChanged", "oki.presentationRequested",
            "game.modalVisibilityChanged", "game.companionAnchorChanged" -> {
                val p = envelope.optJSONObject("payload") ?: JSONObject()
                // Some pages nest the real payload one level deeper, and that inner object is used
                // when present.
                val typed = p.optJSONObject("payload") ?: p
                if (type == "game.modalVisibilityChanged") {
                    val modalId = typed.optString("modalId").ifBlank { p.optString("modalId") }.trim()
                    // Explicit visible flags are checked inner first, then outer. Without either,
                    // the modal counts as visible whenever modalId is non-blank, so "x" gives true
                    // and "" gives false.
                    val visible = when {
                        typed.has("visible") -> typed.optBoolean("visible", false)
                        p.has("visible") -> p.optBoolean("visible", false)
                        else -> modalId in setOf("mm-intro", "mm-resume", "mm-paused", "mm-result", "mm-offline", "mm-error") || modalId.isNotBlank()
                    }
                    // A copy is made so the incoming envelope is not modified by the visible and
                    // modalId keys.
                    val payload = JSONObject(typed.toString()).put("visible", visible)
                    if (modalId.isNotBlank()) payload.put("modalId", modalId)
                    emitCompanionEvent(instanceKey, type, payload)
                } else {
                    emitCompanionEvent(instanceKey, type, typed)
                }
            }
            "game.state.changed" -> {
                val rawEnvelope = envelope.optJSONObject("payload") ?: JSONObject()
                val p = rawEnvelope.optJSONObject("payload") ?: rawEnvelope
                // state, phase and modalId are each searched across up to three levels: the state
                // object, the unwrapped payload, then the raw payload.
                val state = p.optJSONObject("state") ?: rawEnvelope.optJSONObject("state") ?: p
                val phase = state.optString("phase").ifBlank { p.optString("phase") }.ifBlank { rawEnvelope.optString("phase") }
                val modalId = state.optString("modalId").ifBlank { p.optString("modalId") }.ifBlank { rawEnvelope.optString("modalId") }
                // Active play phases force the modal closed before any explicit flag is read.
                // Explicit flags are checked in the order p, raw, state, and then known modal ids
                // or modal phases mean visible. For example, phase "paused" with no flags gives
                // true, and an unknown phase with no flags gives null.
                val modalVisible: Boolean? = when {
                    phase in setOf("playing", "okiThinking", "resolving") -> false
                    p.has("modalVisible") -> p.optBoolean("modalVisible", false)
                    rawEnvelope.has("modalVisible") -> rawEnvelope.optBoolean("modalVisible", false)
                    state.has("modalVisible") -> state.optBoolean("modalVisible", false)
                    modalId in setOf("mm-intro", "mm-resume", "mm-paused", "mm-result", "mm-offline", "mm-error") -> true
                    phase in setOf("intro", "resume", "paused", "result", "complete", "offline", "error") -> true
                    else -> null
                }
                // A null result sends no modal event.
                modalVisible?.let { visible ->
                    val modalPayload = JSONObject().put("visible", visible)
                    if (modalId.isNotBlank()) modalPayload.put("modalId", modalId)
                    emitCompanionEvent(instanceKey, "game.modalVisibilityChanged", modalPayload)
                }
                if (phase.isNotBlank()) {
                    // The phase event carries the whole state object as context.
                    emitCompanionEvent(instanceKey, "session.phaseUpdated", JSONObject().put("phase", phase).put("context", state))
                }
            }
            "game.soundCueRequested", "soundCue" -> {
                val p = envelope.optJSONObject("payload") ?: JSONObject()
                val cue = p.optString("").ifBlank { p.optString("name") }
                // A blank cue name plays nothing.
                if (cue.isNotBlank()) {
                    AndroidGameNativeSoundEngine.play(cue)
                }
            }
            // 游戏前端请求宿主触感反馈。
            "haptic.requested" -> {
                val p = envelope.optJSONObject("payload") ?: JSONObject()
                // The style defaults to "selection" and is compared in lowercase.
                val style = p.optString("style", "selection").lowercase()
                // Haptics run on the main thread. Heavy styles map to LONG_PRESS, light ones to
                // VIRTUAL_KEY, and every other style to CLOCK_TICK.
                mainHandler?.post {
                    val hfc = when (style) {
                        "error", "heavy", "warning" -> HapticFeedbackConstants.LONG_PRESS
                        "success", "medium", "light" -> HapticFeedbackConstants.VIRTUAL_KEY
                        else -> HapticFeedbackConstants.CLOCK_TICK
                    }
                    // Failures from the WebView call are swallowed.
                    runCatching { webView.performHapticFeedback(hfc) }
                }
            }
            // 游戏请求退出确认：通知 companion 弹窗可见，并向游戏下发 host.exitConfirmationRequested。
            "game.exitConfirmation.trigger" -> {
                // The companion is told a modal is visible before the game is asked to show its
                // confirmation.
                emitCompanionEvent(instanceKey, "game.modalVisibilityChanged", JSONObject().put("visible", true))
                // Memory-match receives a game event, and every other game receives an envelope.
                if (session.gameId == "memory-match") {
                    sendHostGameEvent(webView, JSONObject()
                        .put("type", "host.exitConfirmationRequested")
                        .put("bridgeVersion", "1.0")
                        .put("gameId", session.gameId)
                        .put("sessionId", session.gameSessionId)
                        .put("eventId", "${UUID.randomUUID()}")
                        .put("timestamp", System.currentTimeMillis())
                        .put("payload", JSONObject()))
                } else {
                    sendHostEnvelope(webView, session, "host.exitConfirmationRequested", JSONObject())
                }
            }
            "voice.guessInputRequested", "voice.input.requested" -> {
                val p = envelope.optJSONObject("payload") ?: JSONObject()
                // Any action other than "stop", including a missing one, starts listening.
                val action = p.optString("action", "start")
                // The message type alone picks the result channel: guess input uses drawGuess, and
                // the other type uses memoryMatch.
                val mode = if (type == "voice.guessInputRequested") "drawGuess" else "memoryMatch"
                if (action == "stop") {
                    stopVoiceRecognition(instanceKey, session, emitIdle = true)
                } else {
                    requestVoiceInput(context, instanceKey, webView, session, mode, onRequestAudioPermission)
                }
            }
            "voice.stopRecognition" -> {
                stopVoiceRecognition(instanceKey, session, emitIdle = true)
            }
            else -> {
                // 其它 type 不处理，仅 ack。
            }
        }
        // The ack only means the message was accepted. Pool work queued above may still be
        // running.
        return JSONObject().put("accepted", true).put("type", type)
    }

    /**
     * 原生层直接发起退出确认：通知 companion 弹窗可见并向游戏下发 host.exitConfirmationRequested。
     * 若 session 未绑定 webView，则在主线程回调 [onFallbackDismiss]。
     */
    fun triggerAndroidGameExitConfirmation(instanceKey: String, onFallbackDismiss: (() -> Unit)? = null) {
        // The companion event is emitted even when no session exists for the key.
        emitCompanionEvent(instanceKey, "game.modalVisibilityChanged", JSONObject().put("visible", true))
        val session = sessions[instanceKey]
        val webView = session?.webViewRef
        // Without a session or WebView, nothing is sent to the game and the fallback runs on the
        // main thread.
        if (session == null || webView == null) {
            mainHandler?.post { onFallbackDismiss?.invoke() }
            return
        }
        if (session.gameId == "memory-match") {
            sendHostGameEvent(webView, JSONObject()
                .put("type", "host.exitConfirmationRequested")
                .put("bridgeVersion", "1.0")
                .put("gameId", session.gameId)
                .put("sessionId", session.gameSessionId)
                .put("eventId", "${UUID.randomUUID()}")
                .put("timestamp", System.currentTimeMillis())
                .put("payload", JSONObject()))
        } else {
            sendHostEnvelope(webView, session, "host.exitConfirmationRequested", JSONObject())
        }
        // 若前端定义了 __OKI_TRIGGER_GAME_EXIT__ 则调用。
        mainHandler?.post {
            runCatching {
                webView.evaluateJavascript(
                    "if (typeof window.__OKI_TRIGGER_GAME_EXIT__ === 'function') { window.__OKI_TRIGGER_GAME_EXIT__(true); }",
                    null
                )
            }
        }
    }

    // ── 游戏语音输入 ──────────────────────────────────────────────────────
    // 使用云端 ASR；drawGuess 模式的最终结果作为 voice.guessTranscriptFinal 回传，
    // memoryMatch 模式作为 host.speech.result 游戏事件回传。

    private var activeVoiceCloudAsrSession: AndroidCloudAsrSpeechSession? = null
    /**
     * These fields describe the single active recognition. They are written from the bridge caller
     * and main-thread callbacks, and activeVoiceInstanceKey names the owning instance.
     */
    private var activeVoiceInstanceKey: String? = null
    private var activeVoiceMode: String? = null
    private var activeVoiceTimeoutRunnable: Runnable? = null

    /** 语音通话进行中时拦截游戏语音：弹出 Toast 并通知游戏，返回 true。 */
    private fun blockGameVoiceIfCallActive(
        context: Context,
        webView: WebView,
        session: BoundSession,
        mode: String
    ): Boolean {
        // Returns false at once when no voice call is active, so voice input proceeds.
        if (!AndroidVoiceCallRuntimeGuard.isVoiceCallActive()) return false
        (mainHandler ?: Handler(Looper.getMainLooper())).post {
            runCatching {
                Toast.makeText(
                    context,
                    "语音通话进行中，请先挂断后再使用游戏语音",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // drawGuess is told through a voice.guessBlocked envelope. memoryMatch gets a "failed"
        // audio state flagged as blocked by the call.
        if (mode == "drawGuess") {
            val blocked = JSONObject()
                .put("blockedByVoiceCall", true)
                .put("reason", "voice_call_active")
            sendHostEnvelope(webView, session, "voice.guessBlocked", blocked)
        } else {
            emitMemoryAudioState(webView, session, "failed", blockedByVoiceCall = true)
        }
        return true
    }

    private fun requestVoiceInput(
        context: Context,
        instanceKey: String,
        webView: WebView,
        session: BoundSession,
        mode: String,
        onRequestAudioPermission: ((callback: (Boolean) -> Unit) -> Unit)?
    ) {
        // The voice-call check comes first, so a blocked request never announces listening.
        if (blockGameVoiceIfCallActive(context, webView, session, mode)) return
        if (mode == "memoryMatch") {
            // memoryMatch announces "listening" before the permission check, so a denial is
            // followed by "failed".
            emitMemoryAudioState(webView, session, "listening")
        }
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            // Recognition always starts from a posted main-thread task.
            mainHandler?.post {
                beginVoiceRecognitionOnMain(context, instanceKey, webView, session, mode)
            }
        } else if (onRequestAudioPermission != null) {
            // The permission callback is invoked on the main thread, and recognition then starts
            // inside the callback's own continuation.
            mainHandler?.post {
                onRequestAudioPermission { permGranted ->
                    if (permGranted) {
                        beginVoiceRecognitionOnMain(context, instanceKey, webView, session, mode)
                    } else if (mode == "memoryMatch") {
                        emitMemoryAudioState(webView, session, "failed")
                    }
                }
            }
        } else {
            if (mode == "memoryMatch") {
                emitMemoryAudioState(webView, session, "failed")
            }
        }
    }

    private fun beginVoiceRecognitionOnMain(
        context: Context,
        instanceKey: String,
        webView: WebView,
        session: BoundSession,
        mode: String
    ) {
        // Checked again because this runs later than the first check, after a posted task or a
        // permission prompt.
        if (blockGameVoiceIfCallActive(context, webView, session, mode)) return
        // Ends an earlier recognition of this instance before the new one claims the shared
        // fields.
        stopVoiceRecognition(instanceKey, session, emitIdle = false)
        activeVoiceInstanceKey = instanceKey
        activeVoiceMode = mode
        // These locals are shared by the closures below. finalDelivered lets only one of segment
        // commit, error status or timeout produce the result.
        var latestTranscript = ""
        var finalDelivered = false

        fun deliverFinal(rawText: String) {
            if (finalDelivered) return
            finalDelivered = true
            // The result is trimmed and capped at 128 characters.
            val text = rawText.trim().take(128)
            // Recognition is stopped before the result is sent, so no more callbacks feed this
            // attempt.
            stopVoiceRecognition(instanceKey, session, emitIdle = false)
            // Empty text reports failure for memoryMatch and sends nothing for drawGuess.
            if (text.isEmpty()) {
                if (mode == "memoryMatch") {
                    emitMemoryAudioState(webView, session, "failed")
                }
                return
            }
            // drawGuess gets the transcript as an envelope. memoryMatch gets a host.speech.result
            // game event followed by an "idle" audio state.
            if (mode == "drawGuess") {
                sendHostEnvelope(webView, session, "voice.guessTranscriptFinal", JSONObject().put("text", text))
            } else {
                sendHostGameEvent(webView, JSONObject()
                    .put("type", "host.speech.result")
                    .put("bridgeVersion", "1.0")
                    .put("gameId", session.gameId)
                    .put("sessionId", session.gameSessionId)
                    .put("eventId", "evt-speech-${UUID.randomUUID()}")
                    .put("timestamp", System.currentTimeMillis())
                    .put("payload", JSONObject().put("isFinal", true).put("text", text)))
                emitMemoryAudioState(webView, session, "idle")
            }
        }

        // Used by the timeout and by error statuses. The latest partial text is promoted to final
        // when there is one, so a partial "apple" with no commit by 6.5 s is delivered as "apple".
        fun finishWithoutFinal() {
            if (finalDelivered) return
            if (latestTranscript.isNotEmpty()) {
                deliverFinal(latestTranscript)
                return
            }
            // With nothing heard, the attempt is marked done so later callbacks are ignored.
            finalDelivered = true
            stopVoiceRecognition(instanceKey, session, emitIdle = false)
            if (mode == "memoryMatch") {
                emitMemoryAudioState(webView, session, "failed")
            }
        }

        // A blank profileId falls back to "xiaoning" for the cloud profile and conversation id.
        val cloudProfileId = session.profileId.ifBlank { "xiaoning" }
        // The conversation id has the form "game-<gameId>-<profileId>".
        val cloudSessionId = "game-${session.gameId}-$cloudProfileId"
        val cloudProfile = AndroidChatProfile(
            profileId = cloudProfileId,
            conversationId = cloudSessionId,
            displayName = session.characterDisplayName.ifBlank { "" },
            personaContext = JSONObject()
        )
        // An unknown profile uses the first role in the catalog.
        val cloudRole = AndroidRoleCatalog.option(cloudProfileId) ?: AndroidRoleCatalog.roles.first()
        val cloudStore = AndroidDeviceAuthPersistence(context.applicationContext)
        // The repository over the device-auth store supplies tokens to the ASR session.
        val cloudAuth = DeviceAuthRepository(cloudStore)
        val cloudAsr = AndroidCloudAsrSpeechSession(
            context = context.applicationContext,
            profile = cloudProfile,
            role = cloudRole,
            tokenProvider = cloudAuth,
            deviceName = Build.MODEL ?: "Android",
            onPartial = { payload ->
                val partial = payload.trim()
                if (partial.isNotEmpty()) latestTranscript = partial
            },
            onSegmentCommit = { payload ->
                val final = payload.trim()
                if (final.isNotEmpty()) {
                    // The committed text also becomes the latest transcript, and the final is
                    // delivered on the main thread.
                    latestTranscript = final
                    mainHandler?.post {
                        deliverFinal(final)
                    }
                }
            },
            onStatus = { message ->
                if (message != null && (
                        message.contains("") ||
                            message.contains("") ||
                            message.contains("") ||
                            message.contains("") ||
                            message.contains("") ||
                            message.contains("") ||
                            message.contains("error", ignoreCase = true)
                        )
                ) {
                    // A matching status ends the attempt through finishWithoutFinal on the main
                    // thread.
                    mainHandler?.post { finishWithoutFinal() }
                }
            },
            onActiveChanged = { _ -> }
        )
        // Stored so stopVoiceRecognition can stop and destroy this session.
        activeVoiceCloudAsrSession = cloudAsr
        // A throwing start counts as a failed start rather than propagating.
        val started = runCatching { cloudAsr.start() }.isSuccess
        if (started) {
            // The attempt ends after 6500 ms if no final arrives. stopVoiceRecognition cancels
            // this runnable, and without mainHandler no timeout is set.
            val timeout = Runnable {
                finishWithoutFinal()
            }
            activeVoiceTimeoutRunnable = timeout
            mainHandler?.postDelayed(timeout, 6500L)
        } else {
            // A failed start clears the shared fields, and memoryMatch is told it failed.
            stopVoiceRecognition(instanceKey, session, emitIdle = false)
            if (mode == "memoryMatch") {
                emitMemoryAudioState(webView, session, "failed")
            }
        }
    }

    private fun stopVoiceRecognition(instanceKey: String, session: BoundSession?, emitIdle: Boolean) {
        // Does nothing when a different instance owns the recognition. When none is active, the
        // fields are already clear and mode is null, so no idle event follows.
        if (activeVoiceInstanceKey != null && activeVoiceInstanceKey != instanceKey) return
        // Cancels the pending timeout so it cannot fire after a stop.
        activeVoiceTimeoutRunnable?.let { mainHandler?.removeCallbacks(it) }
        activeVoiceTimeoutRunnable = null
        val webView = session?.webViewRef
        val mode = activeVoiceMode
        val cloudAsr = activeVoiceCloudAsrSession
        // The fields are cleared before the stop is posted, so a re-entrant call sees nothing
        // active.
        activeVoiceCloudAsrSession = null
        activeVoiceInstanceKey = null
        activeVoiceMode = null
        cloudAsr?.let {
            // stop and destroy run on the main thread, and their exceptions are swallowed.
            mainHandler?.post {
                runCatching {
                    it.stop()
                    it.destroy()
                }
            }
        }
        // An idle event is sent only when asked for, only for memoryMatch, and only with a bound
        // WebView.
        if (emitIdle && mode == "memoryMatch" && webView != null && session != null) {
            emitMemoryAudioState(webView, session, "idle")
        }
    }

    private fun emitMemoryAudioState(
        webView: WebView,
        session: BoundSession,
        state: String,
        blockedByVoiceCall: Boolean = false
    ) {
        // The blocked flags are added only for a voice-call block.
        val payloadJson = JSONObject().put("state", state)
        if (blockedByVoiceCall) {
            payloadJson
                .put("blockedByVoiceCall", true)
                .put("reason", "voice_call_active")
        }
        sendHostGameEvent(webView, JSONObject()
            .put("type", "host.audio.state")
            .put("bridgeVersion", "1.0")
            .put("gameId", session.gameId)
            .put("sessionId", session.gameSessionId)
            .put("eventId", "evt-audio-${UUID.randomUUID()}")
            .put("timestamp", System.currentTimeMillis())
            .put("payload", payloadJson))
    }

    private val voiceGamePrefsName = "okichat.voiceGame.state.v1"

    /**
     * Returns null without a context or when the stored value is blank. The key is
     * "active_voice_game_<profileId>".
     */
    internal fun activeVoiceGameId(context: Context?, profileId: String): String? {
        if (context == null) return null
        val store = context.getSharedPreferences(voiceGamePrefsName, Context.MODE_PRIVATE)
        val gameId = store.getString("active_voice_game_$profileId", null)
        return gameId?.takeIf { it.isNotBlank() }
    }

    internal fun setActiveVoiceGameState(context: Context?, profileId: String, gameId: String) {
        // A blank gameId is never stored.
        if (context == null || gameId.isBlank()) return
        context.getSharedPreferences(voiceGamePrefsName, Context.MODE_PRIVATE)
            .edit()
            .putString("active_voice_game_$profileId", gameId)
            .apply()
    }

    internal fun clearActiveVoiceGameState(
        context: Context?,
        profileId: String,
        gameId: String? = null,
        gameSessionId: String? = null
    ) {
        // A blank or whitespace profileId is cleared under "xiaoning".
        val safeProfileId = profileId.trim().ifEmpty { "xiaoning" }
        if (context == null) return
        // The local preference is removed synchronously. The server updates below run on the pool.
        context.getSharedPreferences(voiceGamePrefsName, Context.MODE_PRIVATE)
            .edit()
            .remove("active_voice_game_$safeProfileId")
            .apply()
        // Failures while deleting the local collection record are ignored.
        runCatching {
            AndroidWebLocalCollectionStore.deleteRecord(
                context,
                "active_voice_game",
                safeProfileId,
                "active_voice_game_v1",
            )
        }
        executor.execute {
            runCatching {
                // Every network step sits inside runCatching, so no failure escapes the pool task.
                val baseUrl = AndroidWebAssetCache.defaultAPIBaseUrl(context).trimEnd(*charArrayOf())
                // A cached token still valid at the current time in seconds is preferred, then the
                // renewal token. Any failure leaves the token null.
                val token = runCatching {
                    val cached = AndroidDeviceAuthPersistence(context)
                    cached.cachedToken(System.currentTimeMillis() / 1000.0) ?: cached.renewalToken()
                }.getOrNull()
                // 6-second connect and 8-second read timeouts bound each request.
                val clientNoAuth = AndroidHttpClientFactory.newExternalRawClientBuilder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .build()
                val requestBody = JSONObject()
                    .put("profileId", safeProfileId)
                    .apply {
                        // gameId and gameSessionId are sent only when non-blank.
                        if (!gameId.isNullOrBlank()) put("gameId", gameId)
                        if (!gameSessionId.isNullOrBlank()) put("gameSessionId", gameSessionId)
                    }
                    .toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
                val requestBuilder = Request.Builder()
                    .url("$baseUrl/v1/little-world/exit-game")
                    .post(requestBody)
                // The device token header is added only when a token was found. Otherwise the
                // request goes without it.
                if (!token.isNullOrBlank()) {
                    requestBuilder.header("x-oki-device-token", token)
                }
                // The response is closed unread, so its status is ignored and the upsert below
                // still runs.
                runCatching {
                    clientNoAuth.newCall(requestBuilder.build()).execute().close()
                }
                // The upsert writes an inactive record with an empty gameId and the current
                // timestamp.
                val collectionPayload = JSONObject()
                    .put("profileId", safeProfileId)
                    .put("recordId", "active_voice_game_v1")
                    .put(
                        "payload",
                        JSONObject()
                            .put("active", false)
                            .put("gameId", "")
                            .put("profileId", safeProfileId)
                            .put("updatedAt", AndroidWebLocalCollectionStore.isoNow())
                    )
                    .toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
                val collectionBuilder = Request.Builder()
                    .url("$baseUrl/v1/little-world/collections/active_voice_game/upsert")
                    .post(collectionPayload)
                if (!token.isNullOrBlank()) {
                    collectionBuilder.header("x-oki-device-token", token)
                }
                runCatching {
                    clientNoAuth.newCall(collectionBuilder.build()).execute().close()
                }
            }
        }
    }

    // ── Teardown ──────────────────────────────────────────────────────────

    fun detach(instanceKey: String, context: Context?, explicitProfileId: String? = null) {
        // The session is removed first so no new work finds it.
        val session = sessions.remove(instanceKey)
        // Recognition is stopped only when this instance owns it.
        if (activeVoiceInstanceKey == instanceKey) {
            stopVoiceRecognition(instanceKey, session, emitIdle = false)
        }
        AndroidGameNativeSoundEngine.stopAll()
        // Companion state is cleared for the exact key only. Entries that merely share a prefix
        // remain.
        companionObservers.remove(instanceKey)
        pendingCompanionEvents.remove(instanceKey)
        companionDisplayNames.remove(instanceKey)
        companionNativeStatus.remove(instanceKey)
        val profileId = session?.profileId ?: explicitProfileId
        // With no session, the active-game state is cleared only for keys containing ".game." and
        // only with an explicit profile.
        if (!profileId.isNullOrBlank() && (session != null || instanceKey.contains(".game."))) {
            clearActiveVoiceGameState(context, profileId, session?.gameId, session?.gameSessionId)
        }
        if (session == null) return
        // Detach always asks the server to preserve the session and passes no gameId, unlike the
        // close message.
        AndroidGameSessionClient.closeAsync(
            context,
            session.profileId,
            session.gameSessionId,
            preserveSession = true
        )
    }

    // ── 内部：同步（在线程池里调用）─────────────────────────────────────────

    private fun ensureServerSessionSync(context: Context, profileId: String, session: BoundSession): Boolean {
        // The per-session lock lets concurrent pool tasks launch and activate once. Later callers
        // wait here and then return through the activated check.
        synchronized(session.sessionLock) {
            if (session.activated && session.gameSessionId.isNotBlank()) return true
            // A failed launch or activate returns false and leaves the session unchanged, so the
            // next call retries.
            val receipt = AndroidGameSessionClient.launchSync(context, profileId, session.gameId) ?: return false
            val activation = AndroidGameSessionClient.activateSync(context, profileId, receipt) ?: return false
            // Fields are written only after both calls succeed, and activated is set last.
            session.gameSessionId = receipt.gameSessionId
            session.launchTicket = receipt.launchTicket
            session.lastPlayer = activation.optJSONObject("player")
            // The revision comes from the activation's player when present, otherwise from the
            // launch receipt.
            session.revision = activation.optJSONObject("player")?.optInt("revision", receipt.revision) ?: receipt.revision
            session.activated = true
            return true
        }
    }

    private fun sendHostEnvelope(webView: WebView, session: BoundSession, type: String, payload: JSONObject) {
        // Sequence numbers start at 1 for each session and grow with every host envelope.
        val seq = (session.nextHostSeq++)
        val envelope = JSONObject()
            .put("schemaVersion", 1)
            .put("channel", "okichat.game")
            .put("direction", "hostToWeb")
            .put("gameId", session.gameId)
            .put("gameSessionId", session.gameSessionId)
            .put("sequence", seq)
            .put("messageId", "host-$seq-${UUID.randomUUID()}")
            .put("timestampMs", System.currentTimeMillis())
            .put("type", type)
            .put("payload", payload)
        // The JSON text is inlined as a JavaScript object literal. The guard makes the call a
        // no-op when the transport is not installed.
        val script = "window.__OKI_GAME_NATIVE_TRANSPORT__ && window.__OKI_GAME_NATIVE_TRANSPORT__.receive($envelope);"
        // Without a main handler the envelope is dropped, although the sequence number was already
        // used.
        val handler = mainHandler ?: return
        // The script runs on the main thread, and WebView failures are swallowed.
        handler.post { runCatching { webView.evaluateJavascript(script, null) } }
    }

    /**
     * 把 host.* 游戏事件直接注入 window.OkiGameBridge（不走 oki.* envelope）。
     */
    private fun sendHostGameEvent(webView: WebView, message: JSONObject) {
        // The event is passed as an object literal and skipped when window.OkiGameBridge is
        // absent.
        val script = "window.OkiGameBridge && window.OkiGameBridge.receiveHostEvent($message);"
        val handler = mainHandler ?: return
        handler.post { runCatching { webView.evaluateJavascript(script, null) } }
    }

}
