// Part of the backend stand-in (see BackendStandIn): the physical Oki device's endpoints, and the
// devices themselves as the cloud sees them. A device is made by manufacture() (its QR payload is
// "OKI:DEVICE:<id>:<nonce>"); it is online once its SoftAP portal accepted Wi-Fi credentials (see
// PhysicalPortalStandIn) or a run says so. An online device shows a delivered pairing claim and
// someone confirms it at once, unless a run says nobody does; an offline one shows nothing. Turns
// the device hears are appended to the profile's conversation while chat sync is on, and kept on
// the device while it is off.
package cn.fenroren.okichat.backend

import mockwebserver3.MockResponse
import mockwebserver3.MockResponseBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Keeps the simulated devices, pairing intents and bindings in shared concurrent maps, and
 * advances them lazily: settle runs each time an intent is read through ownIntent or its delivery
 * is posted, turning a pending intent into an active Binding once a delivery nonce is set and the
 * device is online and confirms claims. Each binding's chat-sync switch opens and closes Gaps, and
 * deciding a closed gap either moves the device's kept turns within it into the conversation
 * through appendTurn or drops them. Events reach the app through publish, which queues them for
 * every SseBody then writing for that account.
 */
object PhysicalRoutes : RouteSet {
    class Device(val physicalDeviceId: String, val model: String, val appearanceRoleId: String) {
        @Volatile var online = false
        /** Whether someone confirms a claim the device shows; left alone, it never does. */
        @Volatile var confirmsClaims = true
        val savedWifi = CopyOnWriteArrayList<String>()
        @Volatile var firmwareVersion = "1.0.3"
        val latestFirmwareVersion = "1.1.0"
        @Volatile var otaState = "idle"
        /** The charge the device reports, from a full battery less what its id says it has used. */
        @Volatile var batteryPercent = 100 - (physicalDeviceId.hashCode() and 0x1f)
        val provisioningSsid get() = "OKI-" + physicalDeviceId.takeLast(4).uppercase()
        val qrPayload get() = "OKI:DEVICE:$physicalDeviceId:" + physicalDeviceId.hashCode().toUInt().toString(16)
        /** Turns heard while chat sync was off: (time, user text, Oki text). */
        val keptTurns = CopyOnWriteArrayList<Triple<Instant, String, String>>()
    }

    class Intent(val intentId: String, val accountId: String, val device: Device, val profileId: String, val displayName: String, val sharesChat: Boolean) {
        val claimSecret = "claim_" + UUID.randomUUID().toString().replace("-", "")
        @Volatile var status = "pending"
        @Volatile var deliveryNonce: String? = null
        @Volatile var bindingId: String? = null
    }

    class Gap(val gapId: String, val startedAt: Instant) {
        @Volatile var endedAt: Instant? = null
        @Volatile var decision: String? = null
    }

    class Binding(val bindingId: String, val accountId: String, val device: Device, val profileId: String, val displayName: String) {
        @Volatile var status = "active"
        @Volatile var chatSyncEnabled = true
        @Volatile var wakeWord = "嗨" + displayName.ifBlank { "小奥" }
        @Volatile var wakeSensitivity = "medium"
        @Volatile var wakeRevision = 1
        @Volatile var servoEnabled = true
        @Volatile var gyroEnabled = true
        @Volatile var motionRevision = 1
        @Volatile var cleanupStatus = "not_required"
        @Volatile var wifiCleanupStatus: String? = null
        val boundAt: Instant = Instant.now()
        val gaps = CopyOnWriteArrayList<Gap>()
        val conversationId get() = "conversation.$profileId"
    }

    val devices = ConcurrentHashMap<String, Device>()
    private val intents = ConcurrentHashMap<String, Intent>()
    private val bindings = ConcurrentHashMap<String, Binding>()
    private val streams = ConcurrentHashMap<String, CopyOnWriteArrayList<LinkedBlockingQueue<String>>>()

    /** A new device from the factory, not yet on any Wi-Fi. */
    fun manufacture(model: String = "OKI-P2", appearanceRoleId: String = "cat"): Device {
        val device = Device("oki" + UUID.randomUUID().toString().replace("-", "").take(12), model, appearanceRoleId)
        devices[device.physicalDeviceId] = device
        return device
    }

    /**
     * The device heard one exchange: with chat sync on it lands in the bound profile's conversation
     * and the app is told over the sync stream; with it off the device keeps it.
     */
    fun deviceTurn(device: Device, userText: String, okiText: String) {
        val binding = bindingOf(device) ?: return
        if (!binding.chatSyncEnabled) {
            device.keptTurns += Triple(Instant.now(), userText, okiText)
            return
        }
        appendTurn(binding, Instant.now(), userText, okiText)
    }

    /** The device's active binding, if it has one. */
    fun bindingOf(device: Device): Binding? = bindings.values.firstOrNull { it.device === device && it.status == "active" }

    private fun appendTurn(binding: Binding, at: Instant, userText: String, okiText: String) {
        // The profile's one conversation, which chat turns fill too (ChatRoutes keeps it and its pages).
        val log = ChatRoutes.conversation(BackendStandIn.state.accounts.getValue(binding.accountId), binding.conversationId).messages
        synchronized(log) {
            val eventId = UUID.randomUUID().toString()
            for ((role, text) in listOf("user" to userText, "oki" to okiText)) {
                val sequence = log.size + 1
                log +=
                    JSONObject()
                        .put("id", "msg_" + UUID.randomUUID().toString().replace("-", "").take(16))
                        .put("senderRole", role)
                        .put("sequence", sequence)
                        .put("createdAt", at.plusMillis(sequence.toLong()).toString())
                        .put("payload", JSONObject().put("kind", "text").put("text", text))
                        .put("attachments", JSONArray())
                        .put("sourceSurface", "entity")
                        .put(
                            "physicalOrigin",
                            JSONObject().put("eventId", eventId).put("source", "entity").put("speaker", "unknown")
                                .put("sourceLabel", binding.device.model).put("completion", "completed"),
                        )
            }
        }
        publish(binding.accountId, JSONObject().put("kind", "entity_turn").put("profileId", binding.profileId)
            .put("conversationId", binding.conversationId).put("latestSequence", log.size))
    }

    /** Whether the app holds a sync stream open for the account, so that it hears what is published. */
    fun streamOpen(accountId: String): Boolean = streams[accountId].orEmpty().isNotEmpty()

    private fun publish(accountId: String, event: JSONObject) {
        streams[accountId].orEmpty().forEach { it.offer("event: chat_sync\ndata: $event\n\n") }
    }

    private fun Instant?.iso(): Any = this?.toString() ?: JSONObject.NULL

    private fun bindingJson(b: Binding) = JSONObject()
        .put("bindingId", b.bindingId)
        .put("physicalDeviceId", b.device.physicalDeviceId)
        .put("model", b.device.model)
        .put("appearanceRoleId", b.device.appearanceRoleId)
        .put("profileId", b.profileId)
        .put("profileDisplayName", b.displayName)
        .put("online", b.device.online)
        .put("batteryPercent", b.device.batteryPercent)
        .put("status", b.status)
        .put("boundAt", b.boundAt.toString())
        .put("chatSyncEnabled", b.chatSyncEnabled)
        .put("wakeWord", b.wakeWord)
        .put("wakeSensitivity", b.wakeSensitivity)
        .put("wakeRevision", "rev-${b.wakeRevision}")
        .put("servoEnabled", b.servoEnabled)
        .put("gyroEnabled", b.gyroEnabled)
        .put("motionRevision", "rev-${b.motionRevision}")
        .put("currentWifiSsid", b.device.savedWifi.lastOrNull() ?: "")
        .put("savedWifiSsids", JSONArray(b.device.savedWifi.toList()))
        .put("firmwareVersion", b.device.firmwareVersion)
        .put("latestFirmwareVersion", b.device.latestFirmwareVersion)
        .put("otaUpdateAvailable", b.device.firmwareVersion != b.device.latestFirmwareVersion)
        .put("otaState", b.device.otaState)
        .put("otaTargetVersion", if (b.device.otaState == "idle") JSONObject.NULL else b.device.latestFirmwareVersion)
        .put("cleanupStatus", b.cleanupStatus)
        .put("wifiCleanupStatus", b.wifiCleanupStatus ?: JSONObject.NULL)

    private fun gapsJson(b: Binding) = JSONArray(b.gaps.map { g ->
        JSONObject().put("gapId", g.gapId).put("startedAt", g.startedAt.toString()).put("endedAt", g.endedAt.iso())
            .put("needsChoice", g.endedAt != null && g.decision == null).put("decision", g.decision ?: JSONObject.NULL)
    })

    private fun error(code: Int, errorCode: String, message: String, reason: String? = null): MockResponse =
        json(code, JSONObject().put("error", JSONObject().put("code", errorCode).put("reason", reason ?: errorCode).put("message", message)))

    /** The intent as the device left it: an online device shows a delivered claim and confirms it. */
    private fun settle(intent: Intent): Intent {
        synchronized(intent) {
            if (intent.status == "pending" && intent.deliveryNonce != null && intent.device.online && intent.device.confirmsClaims) {
                val binding = Binding("pb_" + UUID.randomUUID().toString().replace("-", "").take(12), intent.accountId,
                    intent.device, intent.profileId, intent.displayName)
                binding.chatSyncEnabled = intent.sharesChat
                // Not sharing from the start leaves the chat since binding unshared, like a switch-off.
                if (!intent.sharesChat) binding.gaps += Gap("gap_" + UUID.randomUUID().toString().replace("-", "").take(10), binding.boundAt)
                bindings[binding.bindingId] = binding
                intent.bindingId = binding.bindingId
                intent.status = "claimed"
            }
        }
        return intent
    }

    private fun intentJson(i: Intent, withSecret: Boolean = false) = JSONObject()
        .put("intentId", i.intentId)
        .put("physicalDeviceId", i.device.physicalDeviceId)
        .put("status", i.status)
        .put("bindingId", i.bindingId ?: JSONObject.NULL)
        .put("claimSecret", if (withSecret) i.claimSecret else JSONObject.NULL)

    private fun Call.ownBinding(block: (BackendState.Account, Binding) -> MockResponse): MockResponse = authed { account ->
        val binding = bindings[group(1)]?.takeIf { it.accountId == account.accountId }
            ?: return@authed error(404, "binding_not_found", "这台实体已不在当前账号下。")
        block(account, binding)
    }

    private fun Call.ownIntent(block: (Intent) -> MockResponse): MockResponse = authed { account ->
        val intent = intents[group(1)]?.takeIf { it.accountId == account.accountId }
            ?: return@authed error(404, "intent_not_found", "配对请求不存在。")
        block(settle(intent))
    }

    override fun register(backend: BackendStandIn) {
        backend.route("GET", "/v1/physical/bindings") { call ->
            call.authed { account ->
                ok(JSONObject().put("bindings", JSONArray(bindings.values
                    .filter { it.accountId == account.accountId && it.status == "active" }
                    .sortedBy { it.boundAt }.map(::bindingJson))))
            }
        }
        backend.route("GET", "/v1/physical/bindings/([^/]+)") { call ->
            call.ownBinding { _, b -> ok(JSONObject().put("binding", bindingJson(b))) }
        }
        backend.route("POST", "/v1/physical/devices/resolve") { call ->
            call.authed {
                val payload = call.json.optString("payload")
                val id = payload.removePrefix("OKI:DEVICE:").substringBefore(':')
                val device = devices[id]?.takeIf { payload == it.qrPayload }
                    ?: return@authed error(404, "device_unknown", "未找到这台实体，请确认扫描的是实体屏幕上的二维码。")
                ok(JSONObject().put("device", JSONObject()
                    .put("physicalDeviceId", device.physicalDeviceId)
                    .put("model", device.model)
                    .put("appearanceRoleId", device.appearanceRoleId)
                    .put("modelDisplayName", "实体小奥 ${device.model}")
                    .put("provisioningSsid", device.provisioningSsid)
                    .put("online", device.online)
                    .put("pendingClearWifi", false)))
            }
        }
        backend.route("POST", "/v1/physical/pairing-intents") { call ->
            call.authed { account ->
                val body = call.json
                val device = devices[body.optString("physicalDeviceId")]
                    ?: return@authed error(404, "device_unknown", "未找到这台实体，请重新扫码。")
                if (bindings.values.any { it.device === device && it.status == "active" && it.accountId != account.accountId }) {
                    return@authed error(409, "device_already_bound", "这台实体已绑定在其他账号下，请先在原账号解绑。")
                }
                // The Oki's name is the one of its published profile.
                val profileId = body.optString("operatorProfileId")
                val displayName = ProfileRoutes.record(account).profiles[profileId]?.displayName.orEmpty()
                val intent = Intent("pi_" + UUID.randomUUID().toString().replace("-", "").take(12), account.accountId, device,
                    profileId, displayName, body.optBoolean("sharesChat", true))
                intents[intent.intentId] = intent
                ok(JSONObject().put("intent", intentJson(intent, withSecret = true)))
            }
        }
        backend.route("GET", "/v1/physical/pairing-intents/([^/]+)") { call ->
            call.ownIntent { ok(JSONObject().put("intent", intentJson(it))) }
        }
        backend.route("POST", "/v1/physical/pairing-intents/([^/]+)/delivery") { call ->
            call.ownIntent { intent ->
                if (call.json.optString("claimSecret") != intent.claimSecret) return@ownIntent error(403, "claim_mismatch", "配对凭据不匹配。")
                if (intent.status != "pending" && intent.status != "claimed") return@ownIntent error(409, "intent_${intent.status}", "配对请求已失效。")
                intent.deliveryNonce = intent.deliveryNonce ?: call.json.optString("clientNonce")
                ok(JSONObject().put("intent", intentJson(settle(intent))))
            }
        }
        backend.route("GET", "/v1/physical/pairing-intents/([^/]+)/delivery") { call ->
            call.ownIntent { intent ->
                val status = when {
                    intent.deliveryNonce == null || !intent.device.online -> "pending"
                    intent.status == "claimed" -> "completed"
                    else -> "displayed"
                }
                ok(JSONObject().put("status", status))
            }
        }
        backend.route("POST", "/v1/physical/pairing-intents/([^/]+)/cancel") { call ->
            call.ownIntent { intent ->
                if (intent.status == "pending") intent.status = "cancelled"
                ok(JSONObject().put("intent", intentJson(intent)))
            }
        }
        backend.route("GET", "/v1/physical/bindings/([^/]+)/initialization") { call ->
            call.ownBinding { _, b ->
                val ready = if (b.device.online) "ready" else "offline"
                val capabilities = listOf(
                    "device.info" to "device_info", "device.status" to "device_status", "wake.word" to "wake_editor",
                    "motion.servo" to "servo_toggle", "motion.gyro" to "gyro_toggle", "chat.sync" to "chat_sync",
                    "binding.greeting" to "progress",
                ).map { (id, component) ->
                    JSONObject().put("id", id).put("version", 1).put("title", id).put("component", component)
                        .put("required", true).put("status", ready)
                }
                ok(JSONObject().put("initialization", JSONObject()
                    .put("bindingId", b.bindingId).put("generation", 1).put("physicalDeviceId", b.device.physicalDeviceId)
                    .put("complete", b.device.online).put("status", if (b.device.online) "complete" else "waiting_device")
                    .put("greetingDelivered", b.device.online).put("capabilities", JSONArray(capabilities))))
            }
        }
        backend.route("POST", "/v1/physical/bindings/([^/]+)/revoke") { call ->
            call.ownBinding { account, b ->
                if (b.status != "active") return@ownBinding error(404, "binding_not_found", "这台实体已解绑。")
                val force = call.json.optBoolean("force")
                if (!b.device.online && !force) {
                    return@ownBinding error(409, "unbind_refused", "实体当前离线，云端无法通知实体解绑。可选择强制解绑。",
                        reason = "device_offline_unbind_forbidden")
                }
                b.status = "revoked"
                b.cleanupStatus = if (b.device.online) "not_required" else "pending"
                if (call.json.optBoolean("clearWifi")) {
                    b.wifiCleanupStatus = if (b.device.online) "confirmed" else "pending"
                    if (b.device.online) {
                        b.device.savedWifi.clear()
                        b.device.online = false
                    }
                }
                publish(account.accountId, JSONObject().put("kind", "binding_revoked").put("profileId", b.profileId))
                ok(JSONObject().put("ok", true).put("cleanupStatus", b.cleanupStatus))
            }
        }
        backend.route("GET", "/v1/physical/bindings/([^/]+)/chat-sync") { call ->
            call.ownBinding { _, b -> ok(JSONObject().put("enabled", b.chatSyncEnabled).put("gaps", gapsJson(b))) }
        }
        backend.route("PUT", "/v1/physical/bindings/([^/]+)/chat-sync") { call ->
            call.ownBinding { _, b ->
                val enabled = call.json.optBoolean("enabled", true)
                if (enabled != b.chatSyncEnabled) {
                    // Turning sync off opens a gap; turning it on closes it, so the user can choose
                    // whether the chat of that stretch is shared.
                    if (enabled) b.gaps.lastOrNull { it.endedAt == null }?.endedAt = Instant.now()
                    else b.gaps += Gap("gap_" + UUID.randomUUID().toString().replace("-", "").take(10), Instant.now())
                    b.chatSyncEnabled = enabled
                }
                ok(JSONObject().put("binding", bindingJson(b)).put("gaps", gapsJson(b)))
            }
        }
        backend.route("POST", "/v1/physical/bindings/([^/]+)/chat-sync/gaps/([^/]+)") { call ->
            call.ownBinding { _, b ->
                val gap = b.gaps.firstOrNull { it.gapId == call.group(2) }
                    ?: return@ownBinding error(404, "gap_not_found", "这段聊天记录不存在。")
                if (gap.decision != null || gap.endedAt == null) return@ownBinding error(409, "gap_already_decided", "每段聊天只能确认一次。")
                val action = call.json.optString("action")
                if (action != "sync" && action != "skip") return@ownBinding error(400, "invalid_action", "未知的选择。")
                gap.decision = action
                val kept = b.device.keptTurns.filter { it.first >= gap.startedAt && it.first <= gap.endedAt }
                b.device.keptTurns.removeAll(kept.toSet())
                if (action == "sync") kept.forEach { (at, user, oki) -> appendTurn(b, at, user, oki) }
                ok(JSONObject().put("gaps", gapsJson(b)))
            }
        }
        backend.route("PUT", "/v1/physical/bindings/([^/]+)/wake-word") { call ->
            call.ownBinding { _, b ->
                val word = call.json.optString("wakeWord").trim()
                if (word.length !in 3..8 || word.any { it.code < 0x4E00 || it.code > 0x9FFF }) {
                    return@ownBinding error(400, "wake_word_invalid", "唤醒词需为 3–8 个汉字。")
                }
                b.wakeWord = word
                b.wakeSensitivity = call.json.optString("sensitivity", b.wakeSensitivity)
                b.wakeRevision += 1
                ok(JSONObject().put("binding", bindingJson(b)))
            }
        }
        backend.route("PUT", "/v1/physical/bindings/([^/]+)/motion") { call ->
            call.ownBinding { _, b ->
                b.servoEnabled = call.json.optBoolean("servoEnabled", b.servoEnabled)
                b.gyroEnabled = call.json.optBoolean("gyroEnabled", b.gyroEnabled)
                b.motionRevision += 1
                ok(JSONObject().put("binding", bindingJson(b)))
            }
        }
        backend.route("POST", "/v1/physical/bindings/([^/]+)/ota") { call ->
            call.ownBinding { _, b ->
                if (!b.device.online) return@ownBinding error(409, "device_offline", "实体离线，暂时无法升级。")
                if (b.device.firmwareVersion == b.device.latestFirmwareVersion) return@ownBinding error(409, "ota_not_needed", "已是最新固件。")
                b.device.otaState = "downloading"
                ok(JSONObject().put("binding", bindingJson(b)))
            }
        }
        backend.route("GET", "/v1/conversations/([^/]+)/sync-stream") { call ->
            call.authed { account ->
                val queue = LinkedBlockingQueue<String>()
                queue.offer("event: chat_sync\ndata: " + JSONObject().put("kind", "connected").put("conversationId", call.group(1)) + "\n\n")
                MockResponse.Builder()
                    .code(200)
                    .setHeader("Content-Type", "text/event-stream")
                    .body(SseBody(streams.getOrPut(account.accountId) { CopyOnWriteArrayList() }, queue))
                    .build()
            }
        }
    }

    /** Writes the stream's events as they are published, with a comment line as keep-alive. */
    internal class SseBody(val subscribers: MutableList<LinkedBlockingQueue<String>>, val queue: LinkedBlockingQueue<String>) : MockResponseBody {
        override val contentLength: Long = -1L

        override fun writeTo(sink: BufferedSink) {
            subscribers += queue
            try {
                while (true) {
                    sink.writeUtf8(queue.poll(10, TimeUnit.SECONDS) ?: ": keep-alive\n\n")
                    sink.flush()
                }
            } finally {
                subscribers -= queue
            }
        }
    }
}
