// Part of the backend stand-in (see BackendStandIn): the Little World storefront (capability list,
// per-profile toggles, execution counts), the life-skill collections each account keeps, leaving a
// game or theater scene, the game catalog and the server-authoritative game sessions, parcel
// tracking with a phone binding, and the crash and diagnostics reports. Collections, toggles,
// bindings and sessions live in the account's records; parcels are made up from their tracking
// number the first time one is queried and advance one step on each later query.
package cn.fenroren.okichat.backend

import mockwebserver3.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object SkillRoutes : RouteSet {
    /** A capability the storefront lists; [defaultEnabled] holds until a profile toggles it. */
    class Capability(
        val capabilityId: String,
        val title: String,
        val shortLabel: String,
        val category: String,
        val subtitle: String,
        val sortOrder: Int,
        val defaultEnabled: Boolean = true,
    )

    val catalog = listOf(
        Capability("kids_mandarin", "小小播音员", "普通话", "🌱 少儿启蒙", "绕口令、平翘舌与少儿朗诵闯关", 1),
        Capability("kids_english", "快乐ABC", "学英语", "🌱 少儿启蒙", "自然拼读、日常单词与纯正跟读", 2),
        Capability("kids_brain_quest", "趣味脑力闯关", "脑力闯关", "🌱 少儿启蒙", "成语接龙、古诗伴读、口算与逻辑推理", 3),
        Capability("iot_mijia_home", "米家全屋智控", "米家智控", "🏠 智能物联", "设备清单 · 场景联动 · 语音智控", 12),
        Capability("what_to_eat", "今天吃什么", "吃什么", "✨ 精选生活", "解腻灵感菜单 · 清冰箱食材快手搭配", 20),
        Capability("dialect_master", "方言大师", "方言", "🗣️ 乡音方言", "14 地方言原声切换", 30, defaultEnabled = false),
    )

    /** One stored collection record, as the collections endpoints return it. */
    class Record(val recordId: String, val profileId: String, val payload: JSONObject, val updatedAt: Instant)

    class GameSession(val gameSessionId: String, val gameId: String, val profileId: String, val idempotencyKey: String) {
        val launchTicket = "tkt_" + UUID.randomUUID().toString().replace("-", "")
        @Volatile var revision = 1
        @Volatile var phase = "launched"
        @Volatile var status = "launched"
        val appliedCommands = ConcurrentHashMap<String, JSONObject>()
        val moves = CopyOnWriteArrayList<String>()
    }

    class Parcel(val trackingNumber: String, val carrier: String, val recipientLast4: String?) {
        @Volatile var step = 0
        val createdAt: Instant = Instant.now()
    }

    /** Reports the app sent, kept across accounts: crashes and client diagnostics. */
    val crashes = CopyOnWriteArrayList<JSONObject>()
    val diagnostics = CopyOnWriteArrayList<JSONObject>()

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> BackendState.Account.record(name: String, make: () -> T): T = records.getOrPut(name, make) as T

    fun collections(account: BackendState.Account) =
        account.record("skills.collections") { ConcurrentHashMap<String, ConcurrentHashMap<String, Record>>() }

    fun toggles(account: BackendState.Account) = account.record("skills.toggles") { ConcurrentHashMap<String, Boolean>() }

    fun executions(account: BackendState.Account) = account.record("skills.executions") { ConcurrentHashMap<String, Int>() }

    fun gameSessions(account: BackendState.Account) = account.record("skills.gameSessions") { ConcurrentHashMap<String, GameSession>() }

    fun exits(account: BackendState.Account) = account.record("skills.exits") { CopyOnWriteArrayList<String>() }

    fun parcels(account: BackendState.Account) = account.record("skills.parcels") { ConcurrentHashMap<String, Parcel>() }

    fun phoneBinding(account: BackendState.Account) = account.record("skills.phone") { ConcurrentHashMap<String, String>() }

    override fun register(backend: BackendStandIn) {
        registerStorefront(backend)
        registerCollections(backend)
        registerGames(backend)
        registerExpress(backend)
        registerObservability(backend)
    }

    private fun profileOf(call: Call): String =
        call.json.optString("profile_id").ifBlank { call.json.optString("profileId") }
            .ifBlank { call.query("profile_id").orEmpty() }
            .ifBlank { call.header("x-oki-profile-id").orEmpty() }
            .ifBlank { "default" }

    private fun registerStorefront(backend: BackendStandIn) {
        backend.route("GET", "/v1/little-world/storefront") { call ->
            val account = call.account
            val profileId = profileOf(call)
            val items = catalog.map { cap ->
                val enabled = account?.let { toggles(it)["$profileId:${cap.capabilityId}"] } ?: cap.defaultEnabled
                JSONObject()
                    .put("capabilityId", cap.capabilityId)
                    .put("title", cap.title)
                    .put("shortLabel", cap.shortLabel)
                    .put("categoryTitle", cap.category)
                    .put("subtitle", cap.subtitle)
                    .put("sortOrder", cap.sortOrder)
                    .put("defaultEnabled", cap.defaultEnabled)
                    .put("enabled", enabled)
                    .put("executions", account?.let { executions(it)["$profileId:${cap.capabilityId}"] } ?: 0)
            }
            val payload = JSONObject().put("capabilities", jsonArray(items))
            if (account != null) {
                // The kids summary counts the flowers kept in the honors collections.
                val honors = listOf("kids_honors_wall", "kids_mandarin_flowers").flatMap { type ->
                    collections(account)[type]?.values.orEmpty()
                }
                payload.put(
                    "kidsGrowthSummary",
                    JSONObject()
                        .put("totalFlowers", honors.sumOf { it.payload.optInt("flowers", 1) })
                        .put("totalCompletedCount", honors.size)
                        .put("activeSkillsCount", honors.map { it.payload.optString("capabilityId") }.distinct().size)
                        .put("recentHighlights", JSONArray()),
                )
            }
            ok(JSONObject().put("ok", true).put("payload", payload))
        }
        backend.route("POST", "/v1/little-world/storefront/toggle") { call ->
            call.authed { account ->
                val capabilityId = call.json.optString("capability_id")
                if (catalog.none { it.capabilityId == capabilityId }) {
                    return@authed json(404, JSONObject().put("ok", false).put("error", "capability_not_found"))
                }
                val enabled = call.json.optBoolean("enabled", true)
                toggles(account)["${profileOf(call)}:$capabilityId"] = enabled
                ok(JSONObject().put("ok", true).put("capabilityId", capabilityId).put("enabled", enabled))
            }
        }
        backend.route("POST", "/v1/little-world/storefront/execute") { call ->
            call.authed { account ->
                val key = "${profileOf(call)}:${call.json.optString("capability_id")}"
                val count = executions(account).merge(key, 1, Int::plus) ?: 1
                ok(JSONObject().put("ok", true).put("executions", count))
            }
        }
    }

    private fun registerCollections(backend: BackendStandIn) {
        backend.route("POST", "/v1/little-world/collections/([^/]+)/query") { call ->
            call.authed { account ->
                val limit = call.json.optInt("limit", 100).coerceIn(1, 500)
                val records = collections(account)[call.group(1)]?.values.orEmpty()
                    .sortedByDescending { it.updatedAt }
                    .take(limit)
                    .map { it.toJson(call.group(1)) }
                ok(JSONObject().put("ok", true).put("records", jsonArray(records)))
            }
        }
        backend.route("POST", "/v1/little-world/collections/([^/]+)/upsert") { call ->
            call.authed { account ->
                val body = call.json
                val recordId = body.optString("recordId").ifBlank { "rec_" + UUID.randomUUID().toString().take(8) }
                val payload = body.optJSONObject("payload")
                    ?: return@authed json(400, JSONObject().put("ok", false).put("error", "payload_required"))
                val record = Record(recordId, profileOf(call), payload, Instant.now())
                collections(account).getOrPut(call.group(1)) { ConcurrentHashMap() }[recordId] = record
                ok(JSONObject().put("ok", true).put("record", record.toJson(call.group(1))))
            }
        }
        backend.route("DELETE", "/v1/little-world/collections/([^/]+)/([^/]+)") { call ->
            call.authed { account ->
                val removed = collections(account)[call.group(1)]?.remove(call.group(2))
                ok(JSONObject().put("ok", true).put("deleted", removed != null).put("deletedRecordId", call.group(2)))
            }
        }
        for (scene in listOf("game", "theater")) {
            backend.route("POST", "/v1/little-world/exit-$scene") { call ->
                call.authed { account ->
                    exits(account) += "$scene:${profileOf(call)}:${call.json.optString("conversationId").ifBlank { call.json.optString("gameId") }}"
                    if (scene == "game") {
                        collections(account)["active_voice_game"]?.remove("active_voice_game_v1")
                    }
                    ok(JSONObject().put("ok", true).put("exited", scene))
                }
            }
        }
    }

    private fun Record.toJson(collectionType: String) = JSONObject()
        .put("recordId", recordId)
        .put("collectionType", collectionType)
        .put("profileId", profileId)
        .put("payload", payload)
        .put("updatedAt", updatedAt.toString())

    val bundledGames = listOf(
        Triple("game_draw_guess", "you-draw-i-guess", "你画我猜"),
        Triple("game_expression_guess", "emoji-guess", "表情猜猜"),
        Triple("game_gomoku", "gomoku", "五子棋"),
        Triple("game_memory_match", "memory-match", "记忆翻牌"),
    )

    /** What the catalog says of each game, by game id. */
    private val gameDescriptions = mapOf(
        "you-draw-i-guess" to "轮到谁就画一幅画，另一个人来猜是什么，猜中了再换手。",
        "emoji-guess" to "几个表情拼成一个成语，你和 OKI 各猜一个，再对答案。",
        "gomoku" to "黑白两色轮流下，谁先连成五子谁就赢。",
        "memory-match" to "每次翻两张牌，记住位置，找齐成对的牌。",
    )

    /** Phases after which a session takes no more commands. */
    private val finishedPhases = setOf("gameResult", "finished", "completed", "abandoned")

    private fun gameEnvelope(payload: JSONObject): MockResponse = ok(JSONObject().put("version", "1.2.0").put("payload", payload))

    private fun GameSession.player() = JSONObject()
        .put("gameSessionId", gameSessionId)
        .put("gameId", gameId)
        .put("revision", revision)
        .put("phase", phase)
        .put("moves", moves.size)

    private fun registerGames(backend: BackendStandIn) {
        backend.route("GET", "/v1/games/catalog") { _ ->
            val games = bundledGames.map { (id, gameId, title) ->
                JSONObject()
                    .put("id", id)
                    .put("gameId", gameId)
                    .put("title", title)
                    .put("usageInstruction", gameDescriptions[gameId])
                    .put("entryType", "bundled")
                    .put("status", "playable")
                    .put("quota", "上线后免费")
            }
            ok(JSONObject().put("schemaVersion", 1).put("updatedAtMs", System.currentTimeMillis()).put("games", jsonArray(games)))
        }
        backend.route("POST", "/v1/game-sessions/(launch|activate|state|command|close)") { call ->
            call.authed { account ->
                val body = call.json
                val sessions = gameSessions(account)
                when (call.group(1)) {
                    "launch" -> {
                        val gameId = body.optString("gameId")
                        if (bundledGames.none { it.second == gameId || it.first == gameId }) {
                            return@authed json(404, JSONObject().put("error", "GAME_NOT_FOUND"))
                        }
                        val key = body.optString("idempotencyKey")
                        // The same key resumes the session it launched until that session ends.
                        val session = sessions.values.firstOrNull { it.idempotencyKey == key && it.status != "abandoned" }
                            ?: GameSession("gs_" + UUID.randomUUID().toString().replace("-", "").take(16), gameId, profileOf(call), key)
                                .also { sessions[it.gameSessionId] = it }
                        gameEnvelope(
                            JSONObject()
                                .put("gameSessionId", session.gameSessionId)
                                .put("launchTicket", session.launchTicket)
                                .put("revision", session.revision),
                        )
                    }
                    "activate" -> {
                        val session = sessions[body.optString("gameSessionId")]
                            ?: return@authed json(404, JSONObject().put("error", "SESSION_NOT_FOUND"))
                        if (session.launchTicket != body.optString("launchTicket")) {
                            return@authed json(403, JSONObject().put("error", "LAUNCH_TICKET_INVALID"))
                        }
                        if (session.status == "launched") {
                            session.status = "active"
                            session.phase = "playing"
                        }
                        gameEnvelope(JSONObject().put("status", "activated").put("player", session.player()))
                    }
                    "state" -> {
                        val session = sessions[body.optString("gameSessionId")]
                            ?: return@authed json(404, JSONObject().put("error", "SESSION_NOT_FOUND"))
                        gameEnvelope(JSONObject().put("status", session.status).put("player", session.player()))
                    }
                    "command" -> {
                        val session = sessions[body.optString("gameSessionId")]
                            ?: return@authed json(404, JSONObject().put("error", "SESSION_NOT_FOUND"))
                        val commandId = body.optString("commandId")
                        session.appliedCommands[commandId]?.let {
                            return@authed gameEnvelope(JSONObject().put("status", "idempotent").put("player", it))
                        }
                        if (session.status != "active" || session.phase in finishedPhases) {
                            return@authed json(409, JSONObject().put("error", "CONFLICT").put("reason", "session_not_active"))
                        }
                        if (body.optInt("expectedRevision", session.revision) != session.revision) {
                            return@authed json(409, JSONObject().put("error", "CONFLICT").put("revision", session.revision))
                        }
                        val command = body.optJSONObject("command") ?: JSONObject()
                        val type = command.optString("type")
                        session.moves += type
                        session.revision += 1
                        session.phase = when (type) {
                            "finishGame", "resign", "submitResult" -> "gameResult"
                            "restartGame" -> "playing"
                            else -> session.phase
                        }
                        val player = session.player()
                        session.appliedCommands[commandId] = player
                        gameEnvelope(
                            JSONObject()
                                .put("status", "applied")
                                .put("player", player)
                                .put("companion", JSONObject().put("revision", session.revision).put("speechText", "第 ${session.moves.size} 步，轮到你啦")),
                        )
                    }
                    else -> {
                        val session = sessions[body.optString("gameSessionId")]
                            ?: return@authed json(404, JSONObject().put("error", "SESSION_NOT_FOUND"))
                        val preserve = body.optBoolean("preserveSession", false) && session.phase !in finishedPhases
                        session.status = if (preserve) "preserved" else "abandoned"
                        if (!preserve) session.phase = "abandoned"
                        gameEnvelope(JSONObject().put("status", session.status).put("player", session.player()))
                    }
                }
            }
        }
    }

    private val carriers = listOf("SF" to "顺丰速运", "JD" to "京东快递", "YT" to "圆通速递", "ZTO" to "中通快递", "YD" to "韵达快递")

    private val parcelSteps = listOf(
        "运输中" to "快件已从始发地分拨中心发出",
        "运输中" to "快件已到达目的地城市分拨中心",
        "派送中" to "快递员正在派送，请保持电话畅通",
        "待取件" to "快件已放入驿站，请凭取件码领取",
        "已签收" to "快件已签收，感谢使用",
    )

    private fun Parcel.toJson(): JSONObject {
        val (status, detail) = parcelSteps[step.coerceAtMost(parcelSteps.lastIndex)]
        val json = JSONObject()
            .put("trackingNumber", trackingNumber)
            .put("carrier", carrier)
            .put("statusBadge", status)
            .put("destinationArea", "社区驿站")
            .put("latestTrackTime", createdAt.plusSeconds(3600L * step).toString().take(16).replace('T', ' '))
            .put("latestTrackDetail", detail)
        if (status == "待取件") json.put("pickupCode", "%d-%d-%04d".format(step, trackingNumber.length % 9 + 1, trackingNumber.hashCode().mod(10000)))
        return json
    }

    private fun maskPhone(phone: String): String =
        if (phone.length == 11) phone.take(3) + "****" + phone.takeLast(4) else "尾号 ${phone.takeLast(4)}"

    private fun registerExpress(backend: BackendStandIn) {
        backend.route("POST", "/v1/little-world/express-bind/(verify|unbind)") { call ->
            call.authed { account ->
                val binding = phoneBinding(account)
                val profileId = profileOf(call)
                if (call.group(1) == "unbind") {
                    binding.remove(profileId)
                    return@authed ok(JSONObject().put("ok", true).put("verifiedBound", false))
                }
                val phone = call.json.optString("phone").filter(Char::isDigit)
                val last4 = call.json.optString("phone_last4").filter(Char::isDigit).ifBlank { phone.takeLast(4) }
                val valid = (phone.length == 11 && phone[0] == '1' && phone[1] in '3'..'9') || (phone.length == 4 && phone == last4)
                if (!valid || last4.length != 4) {
                    return@authed json(400, JSONObject().put("ok", false).put("verifiedBound", false).put("error", "请输入 11 位大陆手机号码或 4 位手机尾号"))
                }
                binding[profileId] = phone
                ok(
                    JSONObject()
                        .put("ok", true)
                        .put("verifiedBound", true)
                        .put("maskedPhone", maskPhone(phone))
                        .put("phoneLast4", last4)
                        .put("packages", jsonArray(parcels(account).values.filter { it.recipientLast4 == null || it.recipientLast4 == last4 }.map { it.toJson() })),
                )
            }
        }
        backend.route("GET", "/v1/little-world/express-bind/status") { call ->
            call.authed { account ->
                val phone = phoneBinding(account)[profileOf(call)]
                    ?: return@authed ok(JSONObject().put("ok", true).put("verifiedBound", false))
                ok(
                    JSONObject()
                        .put("ok", true)
                        .put("verifiedBound", true)
                        .put("maskedPhone", maskPhone(phone))
                        .put("phoneLast4", phone.takeLast(4))
                        .put("packages", jsonArray(parcels(account).values.filter { it.recipientLast4 == null || it.recipientLast4 == phone.takeLast(4) }.map { it.toJson() })),
                )
            }
        }
        backend.route("POST", "/v1/little-world/express-bind/query") { call ->
            call.authed { account ->
                val number = call.json.optString("tracking_number").trim().uppercase()
                if (!Regex("[A-Z]{0,4}[0-9]{8,20}").matches(number)) {
                    return@authed json(400, JSONObject().put("ok", false).put("error", "请核对快递单号"))
                }
                val bound = phoneBinding(account)[profileOf(call)]
                val last4 = call.json.optString("phone_last4").ifBlank { bound?.takeLast(4).orEmpty() }.ifBlank { null }
                val existing = parcels(account)[number]
                if (existing != null && existing.recipientLast4 != null && last4 != null && existing.recipientLast4 != last4) {
                    return@authed ok(JSONObject().put("ok", false).put("error", "收件人手机尾号不匹配，请核对"))
                }
                val parcel = existing?.also { it.step += 1 }
                    ?: Parcel(number, carriers.firstOrNull { number.startsWith(it.first) }?.second ?: "快递包裹", last4)
                        .also { parcels(account)[number] = it }
                val reply = JSONObject().put("ok", true).put("package", parcel.toJson())
                if (bound != null) reply.put("verifiedBound", true).put("maskedPhone", maskPhone(bound))
                ok(reply)
            }
        }
    }

    private fun registerObservability(backend: BackendStandIn) {
        backend.route("POST", "/v1/observability/crashes") { call ->
            val events = call.json.optJSONArray("events")
                ?: return@route json(400, JSONObject().put("ok", false).put("error", "events_required"))
            val accepted = (0 until events.length()).mapNotNull { events.optJSONObject(it) }
                .filter { it.optString("event_id").isNotBlank() && it.optString("platform") == "android" }
            crashes += accepted
            ok(JSONObject().put("ok", true).put("accepted", accepted.size))
        }
        backend.route("POST", "/v1/observability/client-diagnostics") { call ->
            val body = call.json
            if (body.optString("kind").isBlank()) {
                return@route json(400, JSONObject().put("ok", false).put("error", "kind_required"))
            }
            diagnostics += body
            ok(JSONObject().put("ok", true).put("accepted", 1))
        }
    }
}
