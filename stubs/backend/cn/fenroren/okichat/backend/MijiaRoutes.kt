// Part of the backend stand-in (see BackendStandIn): the Mijia smart-home endpoints and a plain
// stand-in for the Xiaomi account and cloud behind them. The Xiaomi authorize page on
// account.xiaomi.com answers with a redirect to the OAuth redirect URI carrying a code it issued,
// which the token endpoint exchanges, for the client id that asked for it, for a token of a new
// home; the backend's /oauth/callback accepts such a code or token and binds the account to that
// home, whose devices and scenes it keeps and whose state /control and the cloud's prop/set change;
// the cloud's gethome and device_list_page list that home's rooms and devices to the token.
package cn.fenroren.okichat.backend

import cn.fenroren.okichat.android.AndroidMijiaSmartHomeStore
import mockwebserver3.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object MijiaRoutes : RouteSet {
    class Device(
        val did: String,
        val name: String,
        val model: String,
        val category: String,
        val categoryLabel: String,
        val roomName: String,
        @Volatile var online: Boolean = true,
    ) {
        @Volatile var isOn = false
        @Volatile var temperature: Int? = null
        @Volatile var brightness: Int? = null
        @Volatile var curtainPosition: Int? = null
        @Volatile var modeLabel: String? = null
    }

    class Home(val nick: String, val homeName: String, val devices: List<Device>)

    /** Codes the authorize page issued and not yet exchanged, with the client id each was issued to. */
    private val issuedCodes = ConcurrentHashMap<String, String>()

    /** The home each access token the token endpoint issued opens. */
    private val homesByToken = ConcurrentHashMap<String, Home>()

    private val scenes = listOf(
        Triple("scene_welcome_home", "温馨回家模式", "#FF9500"),
        Triple("scene_goodnight", "晚安睡眠模式", "#5856D6"),
        Triple("scene_leave_home", "离家全关模式", "#8E8E93"),
        Triple("scene_movie", "沉浸观影模式", "#00B4AA"),
    )

    /** The home a newly bound Xiaomi account has in the stand-in's cloud. */
    private fun newHome(): Home = Home(
        nick = "米家用户",
        homeName = "我的家",
        devices = listOf(
            Device("light.living.1", "客厅吸顶灯", "yeelink.light.ceiling1", "light", "智能灯", "客厅"),
            Device("ac.bedroom.1", "主卧空调", "xiaomi.aircondition.m1", "air_conditioner", "空调", "主卧").apply { temperature = 26 },
            Device("purifier.studio.1", "工作室空气净化器", "zhimi.airpurifier.m1", "air_purifier", "空气净化器", "工作室"),
            Device("curtain.living.1", "客厅窗帘", "lumi.curtain.acn002", "curtain", "智能窗帘", "客厅").apply { curtainPosition = 0 },
            Device("plug.balcony.1", "阳台插座", "cuco.plug.v3", "outlet", "智能插座", "阳台", online = false),
        ),
    )

    private fun home(account: BackendState.Account): Home? = account.records["mijia.home"] as Home?

    private fun authorizeUrl() =
        "https://account.xiaomi.com/oauth2/authorize?redirect_uri=http%3A%2F%2Fhomeassistant.local%3A8123&client_id=${AndroidMijiaSmartHomeStore.OAUTH_CLIENT_ID}&response_type=code&state=stand-in&skip_confirm=false"

    private fun status(account: BackendState.Account): JSONObject {
        val home = home(account)
            ?: return JSONObject().put("ok", true).put("bound", false).put("oauthAuthorizeUrl", authorizeUrl())
        val devices = home.devices.map { d ->
            JSONObject()
                .put("did", d.did)
                .put("name", d.name)
                .put("model", d.model)
                .put("category", d.category)
                .put("categoryLabel", d.categoryLabel)
                .put("roomName", d.roomName)
                .put("online", d.online)
                .put("isOn", d.isOn)
                .apply {
                    d.temperature?.let { put("temperature", it) }
                    d.brightness?.let { put("brightness", it) }
                    d.curtainPosition?.let { put("curtainPosition", it) }
                    d.modeLabel?.let { put("modeLabel", it) }
                }
        }
        return JSONObject()
            .put("ok", true)
            .put("bound", true)
            .put("authMode", "oauth_cloud")
            .put("miAccountNick", home.nick)
            .put("homeName", home.homeName)
            .put("totalDevices", home.devices.size)
            .put("onlineDevices", home.devices.count { it.online })
            .put("devices", jsonArray(devices))
            .put("scenes", jsonArray(scenes.map { (id, name, accent) -> JSONObject().put("sceneId", id).put("name", name).put("accentHex", accent).put("iconName", "sparkles") }))
    }

    override fun register(backend: BackendStandIn) {
        // Xiaomi's authorize page: signs the user straight in and sends the browser to the
        // redirect URI with a fresh code.
        backend.route("GET", "/oauth2/authorize") { call ->
            val redirect = call.query("redirect_uri")
                ?: return@route json(400, JSONObject().put("error", "redirect_uri_required"))
            val code = "C3_" + UUID.randomUUID().toString().replace("-", "").take(20)
            issuedCodes[code] = call.query("client_id").orEmpty()
            val location = "$redirect/?code=$code&state=${call.query("state").orEmpty()}"
            MockResponse.Builder().code(302).setHeader("Location", location).body("").build()
        }
        // Xiaomi's token endpoint: exchanges an issued code, named with the client id it was issued
        // to, for a token pair.
        backend.route("GET", "/app/v2/ha/oauth/get_token") { call ->
            val data = runCatching { JSONObject(call.query("data").orEmpty()) }.getOrNull()
            val code = data?.optString("code").orEmpty()
            if (issuedCodes.remove(code).let { it == null || it != data?.opt("client_id")?.toString() }) {
                return@route ok(JSONObject().put("code", 96013).put("message", "invalid authorization code"))
            }
            val accessToken = "mi_at_" + UUID.randomUUID().toString().replace("-", "")
            homesByToken[accessToken] = newHome()
            ok(
                JSONObject().put("code", 0).put(
                    "result",
                    JSONObject()
                        .put("access_token", accessToken)
                        .put("refresh_token", "mi_rt_" + UUID.randomUUID().toString().replace("-", ""))
                        .put("expires_in", 7200),
                ),
            )
        }
        backend.route("GET", "/v1/little-world/mijia/status") { call ->
            call.authed { account -> ok(status(account)) }
        }
        backend.route("POST", "/v1/little-world/mijia/oauth/callback") { call ->
            call.authed { account ->
                val body = call.json
                val code = body.optString("code").substringAfter("code=").substringBefore('&')
                val tokenHome = homesByToken[body.optString("access_token")]
                if (tokenHome == null && (code.isBlank() || issuedCodes.remove(code) == null)) {
                    return@authed ok(JSONObject().put("ok", false).put("bound", false).put("message", "授权码无效或已过期，请重新授权"))
                }
                account.records.putIfAbsent("mijia.home", tokenHome ?: newHome())
                ok(status(account).put("message", "米家账号授权绑定成功！"))
            }
        }
        // Xiaomi's cloud: lists the token's home with its rooms, then the devices asked for by did.
        backend.route("POST", "/app/v2/(homeroom/gethome|home/device_list_page|miotspec/prop/set)") { call ->
            val home = homesByToken[call.header("Authorization").orEmpty().removePrefix("Bearer")]
                ?: return@route json(401, JSONObject().put("code", 9).put("message", "token expired"))
            if (call.group(1) == "homeroom/gethome") {
                val rooms = home.devices.groupBy { it.roomName }.map { (room, devices) ->
                    JSONObject().put("name", room).put("dids", jsonArray(devices.map { it.did }))
                }
                val homeJson = JSONObject().put("name", home.homeName).put("roomlist", jsonArray(rooms))
                return@route ok(JSONObject().put("code", 0).put("result", JSONObject().put("homelist", jsonArray(listOf(homeJson)))))
            }
            if (call.group(1) == "home/device_list_page") {
                val asked = call.json.optJSONArray("dids")?.let { dids -> (0 until dids.length()).map { dids.optString(it) } }.orEmpty()
                val list = home.devices.filter { it.did in asked }.map { d ->
                    JSONObject().put("did", d.did).put("model", d.model).put("name", d.name).put("isOnline", d.online)
                }
                return@route ok(JSONObject().put("code", 0).put("result", JSONObject().put("list", jsonArray(list))))
            }
            // prop/set: sets the properties of the token's devices; a boolean value is the power.
            val params = call.json.optJSONArray("params") ?: JSONArray()
            val results = (0 until params.length()).map { params.getJSONObject(it) }.map { p ->
                val device = home.devices.firstOrNull { it.did == p.optString("did") && it.online }
                (p.opt("value") as? Boolean)?.let { device?.isOn = it }
                JSONObject().put("did", p.optString("did")).put("code", if (device == null) -704042011 else 0)
            }
            ok(JSONObject().put("code", 0).put("result", jsonArray(results)))
        }
        backend.route("POST", "/v1/little-world/mijia/control") { call ->
            call.authed { account ->
                val home = home(account)
                    ?: return@authed ok(JSONObject().put("ok", false).put("bound", false).put("error", "MIJIA_NOT_BOUND"))
                val body = call.json
                val operation = body.optString("operation")
                if (operation == "run_scene") {
                    val sceneId = body.optString("scene_id")
                    home.devices.filter { it.online }.forEach { d ->
                        when (sceneId) {
                            "scene_welcome_home" -> if (d.category in setOf("light", "air_purifier", "curtain")) d.isOn = true
                            "scene_goodnight" -> if (d.category in setOf("light", "curtain")) d.isOn = false
                            "scene_leave_home" -> d.isOn = false
                            "scene_movie" -> if (d.category == "light") { d.isOn = true; d.brightness = 20 }
                        }
                    }
                    return@authed ok(status(account).put("scene", sceneId))
                }
                val device = home.devices.firstOrNull { it.did == body.optString("did") }
                    ?: return@authed json(404, JSONObject().put("ok", false).put("error", "DEVICE_NOT_FOUND"))
                if (!device.online) {
                    return@authed ok(JSONObject().put("ok", false).put("bound", true).put("error", "DEVICE_OFFLINE"))
                }
                val value = if (body.has("value")) body.optInt("value") else null
                when (operation) {
                    "turn_on" -> device.isOn = true
                    "turn_off" -> device.isOn = false
                    "toggle" -> device.isOn = !device.isOn
                    "set_temperature" -> { device.isOn = true; device.temperature = (value ?: 25).coerceIn(16, 30) }
                    "set_brightness" -> { device.isOn = true; device.brightness = (value ?: 80).coerceIn(1, 100) }
                    "set_curtain_position" -> { device.curtainPosition = (value ?: 100).coerceIn(0, 100); device.isOn = device.curtainPosition!! > 0 }
                    "set_fan_level", "set_purifier_mode" -> { device.isOn = true; device.modeLabel = "$operation:${value ?: 0}" }
                    else -> return@authed json(400, JSONObject().put("ok", false).put("error", "UNKNOWN_OPERATION"))
                }
                ok(status(account).put("did", device.did).put("isOn", device.isOn))
            }
        }
        backend.route("POST", "/v1/little-world/mijia/unbind") { call ->
            call.authed { account ->
                account.records.remove("mijia.home")
                ok(JSONObject().put("ok", true).put("bound", false))
            }
        }
    }

    /** The account's device as the stand-in's cloud holds it, for checks. */
    fun device(account: BackendState.Account, did: String): Device? = home(account)?.devices?.firstOrNull { it.did == did }
}
