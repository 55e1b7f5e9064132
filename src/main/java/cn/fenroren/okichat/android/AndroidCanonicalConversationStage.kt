/*
 * Pairs profile and conversation identifiers with that conversation's messages as JSON.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray

data class AndroidCanonicalConversationStage(
    val profileId: String,
    val conversationId: String,
    val messages: JSONArray,
)
