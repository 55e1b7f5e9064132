// Part of the backend stand-in (see BackendStandIn): proactive push. The app registers its push
// device (the EMAS device id as pushToken), reads and sets each Oki's proactive-push preference,
// and reports a delivered notification as opened. A run makes a delivery with proactiveDelivery
// and hands its extras to the EMAS stand-in, as the vendor would carry them to the phone.
package cn.fenroren.okichat.backend

import org.json.JSONObject
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

object PushRoutes : RouteSet {
    private const val DEVICES = "push.devices"
    private const val PREFERENCES = "push.preferences"
    private const val DELIVERIES = "push.deliveries"

    override fun register(backend: BackendStandIn) {
        backend.route("POST", "/v1/push/devices/register") { call ->
            call.authed { account ->
                val body = call.json
                val deviceId = body.optString("deviceId").trim()
                val pushToken = body.optString("pushToken").trim()
                if (deviceId.isEmpty() || pushToken.isEmpty()) {
                    return@authed json(400, JSONObject().put("error", "device_id_and_push_token_required"))
                }
                val registration = JSONObject(body.toString()).put("registeredAt", Instant.now().toString())
                account.map<JSONObject>(DEVICES)[deviceId] = registration
                ok(envelope(JSONObject().put("registration", registration)))
            }
        }
        backend.route("GET", "/v1/oki-profiles/([^/]+)/proactive-push/preferences") { call ->
            call.authed { account -> ok(envelope(preference(account, call.group(1)))) }
        }
        backend.route("PUT", "/v1/oki-profiles/([^/]+)/proactive-push/preferences") { call ->
            call.authed { account ->
                val enabled = call.json.opt("enabled") as? Boolean
                    ?: return@authed json(400, JSONObject().put("error", "enabled_required"))
                account.map<Boolean>(PREFERENCES)[call.group(1)] = enabled
                ok(envelope(preference(account, call.group(1))))
            }
        }
        backend.route("POST", "/v1/proactive-push/deliveries/([^/]+)/opened") { call ->
            call.authed { account ->
                val delivery = account.map<JSONObject>(DELIVERIES)[call.group(1)]
                    ?: return@authed json(404, JSONObject().put("error", "delivery_not_found"))
                if (!delivery.has("openedAt")) delivery.put("openedAt", Instant.now().toString())
                ok(envelope(JSONObject().put("delivery", delivery)))
            }
        }
    }

    /** The push devices [account] registered, by device id. */
    fun devices(account: BackendState.Account): Map<String, JSONObject> = account.map(DEVICES)

    /** The deliveries made for [account], by delivery id; an opened one has openedAt. */
    fun deliveries(account: BackendState.Account): Map<String, JSONObject> = account.map(DELIVERIES)

    /**
     * Records a proactive delivery of [messageId] in [conversationId] for [profileId] and returns
     * the notification's extras; null while the profile's preference is off.
     */
    fun proactiveDelivery(
        account: BackendState.Account,
        profileId: String,
        conversationId: String,
        messageId: String,
    ): Map<String, String>? {
        if (account.map<Boolean>(PREFERENCES)[profileId] == false) return null
        val deliveryId = "pd_" + BackendStandIn.state.randomHex(8)
        account.map<JSONObject>(DELIVERIES)[deliveryId] = JSONObject()
            .put("id", deliveryId)
            .put("profileId", profileId)
            .put("conversationId", conversationId)
            .put("messageId", messageId)
            .put("createdAt", Instant.now().toString())
        return mapOf(
            "schema" to "oki.proactive_push.v1",
            "deliveryId" to deliveryId,
            "profileId" to profileId,
            "conversationId" to conversationId,
            "messageId" to messageId,
        )
    }

    private fun preference(account: BackendState.Account, profileId: String) = JSONObject().put(
        "preference",
        JSONObject()
            .put("profileId", profileId)
            .put("enabled", account.map<Boolean>(PREFERENCES)[profileId] ?: true),
    )

    private fun envelope(payload: JSONObject) = JSONObject().put("ok", true).put("payload", payload)

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> BackendState.Account.map(name: String): ConcurrentHashMap<String, T> =
        records.getOrPut(name) { ConcurrentHashMap<String, T>() } as ConcurrentHashMap<String, T>
}
