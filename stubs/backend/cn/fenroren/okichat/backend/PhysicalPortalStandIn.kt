// Stand-in for the physical Oki device's SoftAP portal (on the device, at 192.168.4.1 while it
// shows its hotspot): GET /saved/list, GET /scan and POST /submit, over plain HTTP on this machine.
// The app reaches it only through AndroidPhysicalSoftApPortalClient.portalBaseUrl, which a run
// points at baseUrl. The device sees the Wi-Fi networks it was given; credentials that match one
// are saved and bring the device online for the backend stand-in, others are refused.
package cn.fenroren.okichat.backend

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress

class PhysicalPortalStandIn(
    private val device: PhysicalRoutes.Device,
    /** The networks around the device: SSID to password ("" for an open one). */
    private val networks: Map<String, String>,
) {
    private val server = MockWebServer()

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(): PhysicalPortalStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun close() = server.close()

    private fun handle(request: RecordedRequest): MockResponse = when ("${request.method} ${request.url.encodedPath}") {
        "GET /saved/list" -> json(200, JSONArray(device.savedWifi.toList()))
        "GET /scan" -> json(200, JSONObject().put("aps", JSONArray(networks.entries.mapIndexed { index, (ssid, password) ->
            JSONObject().put("ssid", ssid).put("rssi", -48 - 9 * index).put("authmode", if (password.isEmpty()) 0 else 3)
        })))
        "POST /submit" -> {
            val body = JSONObject(request.body?.utf8().orEmpty().ifBlank { "{}" })
            val ssid = body.optString("ssid")
            val accepted = networks[ssid] == body.optString("password")
            if (accepted) {
                device.savedWifi.remove(ssid)
                device.savedWifi += ssid
                device.online = true
            }
            json(200, JSONObject().put("success", accepted))
        }
        else -> json(404, JSONObject().put("error", "not_found"))
    }
}
