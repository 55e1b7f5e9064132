/*
 * Checks that AndroidCreationRecommendationRepository.decode accepts a well-formed recommendation
 * answer and returns null for the whole answer when one field breaks the contract. A local builder
 * makes one valid envelope, and each assertion changes a single field of it, so each null result
 * comes from that field alone.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The server's answer and the local fallback are shown through MainActivity in AndroidCreationFlowScreenTest. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidCreationRecommendationRepositoryTest {
    @Test
    fun anAnswerOutsideTheContractIsRefusedWhole() {
        // The repository is built over the same executor and device-auth chain the app uses, on
        // the Robolectric application; the test then only calls decode with prepared bytes.
        val repository = AndroidCreationRecommendationRepository(AuthenticatedHttpExecutor(DeviceAuthRepository(AndroidDeviceAuthPersistence(RuntimeEnvironment.getApplication()))))
        // The defaults give the accepted case: request id r1, rank 1 and signal code persona. Each
        // parameter lets one assertion break one field.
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
        // Decode is told to expect request id r1 and gets 12 as its third argument; the valid
        // answer yields exactly one recommendation, whose role id is xiaoshu.
        assertEquals("xiaoshu", repository.decode(answer(), "r1", 12)?.single()?.role?.roleId)
        // A mismatched request id, a first row ranked 2 and an unlisted signal code each make
        // decode return null rather than a partial list.
        assertNull(repository.decode(answer(requestId = "r2"), "r1", 12))
        assertNull(repository.decode(answer(rank = 2), "r1", 12))
        assertNull(repository.decode(answer(code = "mood"), "r1", 12))
    }
}
