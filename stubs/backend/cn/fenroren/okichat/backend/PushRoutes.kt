// Part of the backend stand-in (see BackendStandIn): proactive push. The app registers its push
// device (the EMAS device id as pushToken), reads and sets each Oki's proactive-push preference,
// and reports a delivered notification as opened. A run lets Oki speak first with proactiveMessage
// and hands the delivery's extras to the EMAS stand-in, as the vendor would carry them to the phone.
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

    /** Whether [profileId]'s proactive push is on; on until the app turns it off. */
    fun enabled(account: BackendState.Account, profileId: String): Boolean =
        account.map<Boolean>(PREFERENCES)[profileId] ?: true

    /** The deliveries made for [account], by delivery id; an opened one has openedAt. */
    fun deliveries(account: BackendState.Account): Map<String, JSONObject> = account.map(DELIVERIES)

    /**
     * Oki speaks first: [text] is added to [conversationId] as Oki's message and a delivery of it
     * is recorded for [profileId]. Returns the notification's extras, or null while the profile's
     * preference is off (nothing is sent then).
     */
    fun proactiveMessage(
        account: BackendState.Account,
        profileId: String,
        conversationId: String,
        text: String,
    ): Map<String, String>? {
        if (!enabled(account, profileId)) return null
        val message = ChatRoutes.conversation(account, conversationId).append("oki", text, null, "proactive_push")
        val deliveryId = "pd_" + BackendStandIn.state.randomHex(8)
        account.map<JSONObject>(DELIVERIES)[deliveryId] = JSONObject()
            .put("id", deliveryId)
            .put("profileId", profileId)
            .put("conversationId", conversationId)
            .put("messageId", message.getString("id"))
            .put("createdAt", Instant.now().toString())
        return mapOf(
            "schema" to "oki.proactive_push.v1",
            "deliveryId" to deliveryId,
            "profileId" to profileId,
            "conversationId" to conversationId,
            "messageId" to message.getString("id"),
        )
    }

    private fun preference(account: BackendState.Account, profileId: String) = JSONObject().put(
        "preference",
        JSONObject()
            .put("profileId", profileId)
            .put("enabled", enabled(account, profileId)),
    )

    private fun envelope(payload: JSONObject) = JSONObject().put("ok", true).put("payload", payload)

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> BackendState.Account.map(name: String): ConcurrentHashMap<String, T> =
        records.getOrPut(name) { ConcurrentHashMap<String, T>() } as ConcurrentHashMap<String, T>
}
