package cn.fenroren.okichat.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.start.ComposeScreen
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidCreationRecommendationRepositoryTest {
    /** Sends requests with a device token the stand-in issued, or (null) has no device identity. */
    private class Device(private val token: String?) : AuthenticatedHttpServing {
        override fun execute(request: Request, deviceName: String, onComplete: (AuthenticatedHttpOutcome) -> Unit) {
            if (token == null) return onComplete(AuthenticatedHttpOutcome.MissingDeviceIdentity)
            OkHttpClient().newCall(request.newBuilder().header("x-oki-device-token", token).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = onComplete(AuthenticatedHttpOutcome.TransportFailure("TRANSPORT"))

                override fun onResponse(call: Call, response: Response) = response.use {
                    onComplete(AuthenticatedHttpOutcome.Response(AuthenticatedHttpResponse(it.code, it.headers, it.body.bytes())))
                }
            })
        }
    }

    private fun recommendationsFor(intent: String, device: Device): ComposeScreen {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            AndroidCreationExperience(activity, "小明", AndroidCreationRecommendationRepository(device), device, "Pixel", null, {}, {}, {})
        }
        val screen = ComposeScreen(activity)
        screen.tap(341f, 2480f) // the keyboard button: typing instead of holding to talk
        assertTrue(screen.typeInto(0, intent))
        screen.tap(893f, 2480f) // the check button
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("就选") })
        return screen
    }

    @Test
    fun theServerRanksTheRolesAndWithoutItTheLocalMatcherDoes() {
        BackendStandIn.start()
        val token = BackendStandIn.state.issueToken(BackendStandIn.state.newAccount(), "device-creation", "Pixel")
        // The server's answer: male roles only, with the server's own signal label.
        val server = recommendationsFor("想要一个男生陪我", Device(token))
        assertTrue(server.texts().toString(), server.shows("男生形象") && server.shows("就选 小树"))
        // Without a device identity the local matcher answers, naming the trait it matched.
        val local = recommendationsFor("想要一个温柔的女生", Device(null))
        assertTrue(local.texts().toString(), local.shows("就选 小宁") && local.shows("温柔接住情绪"))
    }

    @Test
    fun anAnswerOutsideTheContractIsRefusedWhole() {
        val repository = AndroidCreationRecommendationRepository(Device(null))
        fun answer(requestId: String = "r1", rank: Int = 1, code: String = "persona"): ByteArray {
            val signal = JSONObject().put("code", code).put("label", "稳定")
            val row = JSONObject().put("rank", rank).put("role_id", "xiaoshu").put("confidence", 80)
                .put("is_confident_match", true).put("matched_signals", JSONArray().put(signal))
            val payload = JSONObject()
                .put("schema", "okichat.creation_recommendation.response.v1")
                .put("authority_revision", "sha256:" + "a".repeat(64))
                .put("decision_source", "server_authoritative")
                .put("fallback_policy", "transport_or_contract_failure_only")
                .put("recommendations", JSONArray().put(row))
            return JSONObject().put("version", "1.2.0").put("requestId", requestId)
                .put("occurredAt", "2026-08-18T10:00:00+08:00").put("payload", payload)
                .toString().toByteArray()
        }
        assertEquals("xiaoshu", repository.decode(answer(), "r1", 12)?.single()?.role?.roleId)
        assertNull(repository.decode(answer(requestId = "r2"), "r1", 12))
        assertNull(repository.decode(answer(rank = 2), "r1", 12))
        assertNull(repository.decode(answer(code = "mood"), "r1", 12))
    }
}
