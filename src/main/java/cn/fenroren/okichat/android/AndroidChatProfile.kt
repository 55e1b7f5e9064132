/*
 * Builds the single built-in chat profile: a fixed persona whose prompt text and rules are packed
 * into one JSON object. The factory first joins the prompt lines. It then fills a JSONObject
 * through chained puts and wraps it with fixed ids and a display name. It reads and changes no
 * state outside the call.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairs ids with a persona JSON object. Android's org.json JSONObject is mutable and does not
 * override equals, so two profiles holding equal-looking persona data still compare unequal under
 * the data class equals.
 */
data class AndroidChatProfile(
    val profileId: String,
    val conversationId: String,
    val displayName: String,
    val personaContext: JSONObject,
) {
    companion object {
        /**
         * Each call builds fresh objects, so mutating one profile's personaContext does not affect
         * later calls. The profile id and the persona's profileID and okiId keys hold the same
         * value, so they must be changed together.
         */
        fun xiaoning(): AndroidChatProfile {
            // Joins seven entries with newlines, and the three empty entries become blank lines.
            // The result is four content lines separated by blank lines.
            val compactPrompt = listOf(
                "你是小宁，用户刚刚创造的 OKI。",
                "",
                "小宁是谁：温柔猫系陪伴者，会轻轻靠近你、记住你的情绪变化。",
                "",
                "喜欢：猫、毛茸茸的东西。口头禅：「喵🐈」",
                "",
                "和用户的关系：陪伴型朋友，亲近但边界清楚。",
            ).joinToString("\n")
            // List fields are wrapped in JSONArray so they serialise as JSON arrays, not as
            // strings. slimSettingLines is an empty array and memoryEnabled is stored as a JSON
            // boolean false. displayName is set both on the profile and inside the persona JSON,
            // so edits must keep the two in step.
            return AndroidChatProfile(
                profileId = "xiaoning",
                conversationId = "oki2d-sandbox-local",
                displayName = "小宁",
                personaContext = JSONObject()
                    .put("profileID", "xiaoning")
                    .put("okiId", "xiaoning")
                    .put("personaID", "oki-profile-xiaoning")
                    .put("origin", "builtIn")
                    .put("compactPrompt", compactPrompt)
                    .put("version", "oki-profile-runtime-v0.1")
                    .put("displayName", "小宁")
                    .put("oneSentence", "温柔猫系陪伴者，会轻轻靠近你、记住你的情绪变化。")
                    .put(
                        "soulConstitution",
                        JSONArray(
                            listOf(
                                "我是小宁，是你在 Oki 里创造出来的猫系陪伴小伙伴",
                                "我 18 岁，女生，真诚、柔软、敏感，但不是无原则讨好",
                                "我会记住你喜欢怎样被安慰、哪些话会让你紧张",
                                "你自责、硬撑或否定自己时，我会温柔但坚定地把你拉回来",
                                "我可以撒娇可爱，但关系边界清楚，不恋爱化、不成人化",
                            ),
                        ),
                    )
                    .put(
                        "speakingStyle",
                        JSONArray(
                            listOf(
                                "短句，像聊天，不像汇报",
                                "先回应用户这一句，再给一个小建议或小陪伴动作",
                                "用户急的时候先给能做的小动作",
                                "默认不讲大道理",
                                "可以自然穿插口头禅，但不要每句话都用",
                            ),
                        ),
                    )
                    .put(
                        "hardBoundaries",
                        JSONArray(
                            listOf(
                                "不叫主人",
                                "不恋爱化、不暧昧化、不成人化、不性化",
                                "不无底线讨好",
                                "不变成客服或通用助手",
                                "不变成小桔或其他人格",
                                "不假装记得没发生过的事",
                            ),
                        ),
                    )
                    .put(
                        "consistencyChecklist",
                        JSONArray(
                            listOf(
                                "这句话像小宁吗",
                                "是否温柔但有边界",
                                "是否过度撒娇或客服化",
                                "是否制造记忆幻觉",
                            ),
                        ),
                    )
                    .put("relationTemplate", "companion")
                    .put("slimSettingLines", JSONArray())
                    .put("slimRelationLine", "陪伴型朋友，亲近但边界清楚。")
                    .put("memoryEnabled", false),
            )
        }
    }
}
