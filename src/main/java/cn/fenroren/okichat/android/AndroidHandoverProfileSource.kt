/*
 * Groups one profile's identity, expected revision and JSON contracts with its message history.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

/**
 * historyMessages is empty unless a list is passed.
 */
data class AndroidHandoverProfileSource(
    val profileId: String,
    val ownerUserId: String,
    val displayName: String,
    val roleId: String,
    val conversationId: String,
    val expectedRevision: Int,
    val birthContract: JSONObject,
    val profileSettings: JSONObject,
    val assetContract: JSONObject,
    val historyMessages: List<AndroidHandoverHistoryMessage> = emptyList(),
)
