// Part of the backend stand-in (see BackendStandIn): the creation form's services. The role
// recommendation ranks the catalog's roles against the intent the user gave (roles it names first,
// then those whose name or gender words it mentions) within the constraints sent; the creation
// coach tells which parts of a role's background are still missing and sketches one from the
// fields it was sent. Both answer only a device token issued here; the recommendation is down (503)
// for the requests ChatRoutes.failNext names.
package cn.fenroren.okichat.backend

import cn.fenroren.okichat.android.AndroidRoleCatalog
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

object CreationRoutes : RouteSet {
    private val FEMALE_WORDS = listOf("女", "姐", "妹", "姑娘")
    private val MALE_WORDS = listOf("男", "哥", "弟", "少年")

    override fun register(backend: BackendStandIn) {
        backend.route("POST", "/v1/oki/creation-recommendation") { call -> ChatRoutes.outage(call) ?: call.authed { recommend(call) } }
        backend.route("POST", "/v1/oki/creation-coach") { call -> call.authed { coach(call.json) } }
    }

    private fun recommend(call: Call): mockwebserver3.MockResponse {
        val request = call.json
        val requestId = call.header("X-Request-ID")
        val intent = request.optString("intent_text").trim()
        val maxResults = request.optInt("max_results", 0)
        if (requestId.isNullOrBlank() || request.optString("schema") != "okichat.creation_recommendation.request.v1" ||
            intent.isEmpty() || maxResults !in 1..12
        ) {
            return json(400, JSONObject().put("code", "CREATION_RECOMMENDATION_REQUEST_INVALID"))
        }
        val constraints = request.optJSONObject("constraints") ?: JSONObject()
        val named = constraints.optJSONArray("named_role_ids").strings()
        val excluded = constraints.optJSONArray("excluded_role_ids").strings()
        val requiredGender = constraints.optString("required_gender").ifBlank { null }
        val wantedGender = requiredGender ?: when {
            FEMALE_WORDS.any(intent::contains) -> "female"
            MALE_WORDS.any(intent::contains) -> "male"
            else -> null
        }
        val ranked = AndroidRoleCatalog.roles
            .filter { it.roleId !in excluded && (named.isEmpty() || it.roleId in named) }
            .filter { requiredGender == null || it.gender == requiredGender }
            .map { role ->
                val signals = buildList {
                    if (role.roleId in named || intent.contains(role.displayName)) add(signal("persona", "你点名的${role.displayName}"))
                    if (wantedGender != null && role.gender == wantedGender) add(signal("appearance", if (wantedGender == "female") "女生形象" else "男生形象"))
                    if (isEmpty()) add(signal("interaction", "与你描述的相处方式接近"))
                }
                val score = (if (role.roleId in named) 60 else 0) + (if (wantedGender == role.gender) 25 else 0) + 15
                Triple(role, score.coerceAtMost(100), signals)
            }
            .sortedByDescending { it.second }
            .take(maxResults)
        if (ranked.isEmpty()) return json(422, JSONObject().put("code", "CREATION_RECOMMENDATION_EMPTY"))
        val rows = ranked.mapIndexed { index, (role, score, signals) ->
            JSONObject()
                .put("rank", index + 1)
                .put("role_id", role.roleId)
                .put("confidence", score)
                .put("is_confident_match", score >= 60)
                .put("matched_signals", JSONArray(signals))
        }
        val revision = AssetRoutes.sha256(AndroidRoleCatalog.roles.joinToString(",") { it.roleId }.toByteArray())
        return ok(
            JSONObject()
                .put("version", "1.2.0")
                .put("requestId", requestId)
                .put("occurredAt", Instant.now().toString())
                .put(
                    "payload",
                    JSONObject()
                        .put("schema", "okichat.creation_recommendation.response.v1")
                        .put("authority_revision", "sha256:$revision")
                        .put("decision_source", "server_authoritative")
                        .put("recommendations", JSONArray(rows))
                        .put("fallback_policy", "transport_or_contract_failure_only"),
                ),
        )
    }

    private fun coach(input: JSONObject): mockwebserver3.MockResponse {
        val name = input.optString("name").trim().ifBlank { "TA" }
        val text = listOf("description", "lifeFacts", "speechExample").joinToString("\n") { input.optString(it).trim() }
        // Each part of a background: the words that tell it, and what the sketch says while it is missing.
        val parts = listOf(
            Triple("大概年龄", listOf("岁") + ('0'..'9').map(Char::toString), "二十出头"),
            Triple("哪里人/出身", listOf("人", "出身", "来自", "老家"), "在${input.optString("creatorLocation").trim().ifBlank { "一座小城" }}长大"),
            Triple("做什么的/读到哪", listOf("做", "工作", "学生", "读"), "做过几份踏实的工作"),
            Triple("有过什么经历", listOf("曾", "以前", "经历", "做过"), null),
            Triple("什么脾气/性格", listOf("性格", "脾气", "温柔", "安静", "开朗", "直接"), "性格安静但有主见"),
        )
        // The sketch keeps the clauses that were sent for a part and fills in the others.
        val clauses = text.split(Regex("[，。,；;！!\\n]")).map(String::trim).filter(String::isNotEmpty)
        val sent = parts.map { (_, words, _) -> clauses.firstOrNull { clause -> words.any(clause::contains) } }.toMutableList()
        // A short clause that tells no part, as the wizard sends a bare place name, is where the role comes from.
        if (sent[1] == null) {
            sent[1] = clauses.firstOrNull { clause -> clause.length <= 6 && parts.none { (_, words, _) -> words.any(clause::contains) } }
                ?.let { "在${it}长大" }
        }
        val missing = parts.filterIndexed { index, _ -> sent[index] == null }.map { it.first }
        val relation = input.optString("relationship").trim().ifBlank { "陪伴" }
        val suggestion = "${name}是${input.optString("genderLabel").trim().ifBlank { "一个人" }}，" +
            parts.indices.mapNotNull { sent[it] ?: parts[it].third }.distinct().joinToString("，") +
            "。和你是${relation}的关系。"
        return ok(
            JSONObject()
                .put("complete", missing.isEmpty())
                .put("missing", JSONArray(missing))
                .put("suggestion", suggestion),
        )
    }

    private fun signal(code: String, label: String) = JSONObject().put("code", code).put("label", label)

    private fun JSONArray?.strings(): List<String> = this?.let { array -> (0 until array.length()).map(array::getString) }.orEmpty()
}
