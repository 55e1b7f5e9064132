// Part of the backend stand-in (see BackendStandIn): an Oki's life state, which home reads for its
// mood line. The intimacy grows with what the person said in the Oki's conversations, the emotion
// energy and mood follow it, and the greeting names the Oki. The answer carries an ETag, and a
// request that sends it back unchanged gets 304.
package cn.fenroren.okichat.backend

import mockwebserver3.MockResponse
import org.json.JSONObject

object HomeRoutes : RouteSet {
    override fun register(backend: BackendStandIn) {
        backend.route("GET", "/v1/oki-profiles/([^/]+)/bootstrap-state") { call ->
            call.authed { account ->
                val profileId = call.group(1)
                val profile = ProfileRoutes.record(account).profiles[profileId]?.takeIf { it.deletedAt == null }
                    ?: return@authed json(404, JSONObject().put("error", "profile_not_found"))
                val body = lifeState(account, profileId, profile.displayName).toString()
                val etag = "\"" + ProfileRoutes.sha256(body).take(16) + "\""
                if (call.header("If-None-Match") == etag) {
                    MockResponse.Builder().code(304).setHeader("ETag", etag).build()
                } else {
                    MockResponse.Builder().code(200).setHeader("Content-Type", "application/json")
                        .setHeader("ETag", etag).body(body).build()
                }
            }
        }
    }

    /** The energy an Oki has after the person said [userMessages] things to it. */
    fun energy(userMessages: Int): Double = (60.0 + 4.0 * userMessages).coerceAtMost(100.0)

    private fun lifeState(account: BackendState.Account, profileId: String, displayName: String): JSONObject {
        val userMessages = ChatRoutes.records(account).conversations.values
            .filter { it.id.contains(profileId) }
            .sumOf { conversation -> conversation.messages.count { it.optString("senderRole") == "user" } }
        val energy = energy(userMessages)
        val (moodKind, greeting) = when {
            energy >= 80 -> "bright" to "${displayName}今天心情不错，想听你说说话。"
            energy >= 55 -> "calm" to "${displayName}在等你，慢慢来。"
            else -> "lonely" to "${displayName}有点想你了。"
        }
        return JSONObject().put(
            "payload",
            JSONObject()
                .put("schema", "oki.life.bootstrap.v1")
                .put("profileId", profileId)
                .put("intimacy", JSONObject()
                    .put("score", userMessages.toDouble())
                    .put("levelLabel", "Lv${1 + userMessages / 10}")
                    .put("emotionEnergy", energy)
                    .put("moodKind", moodKind))
                .put("proactiveGreeting", JSONObject()
                    .put("greetingId", "greeting_${moodKind}_$profileId")
                    .put("text", greeting)
                    .put("entryBodyIntent", "wave")
                    .put("ttlSeconds", 14_400)),
        )
    }
}
