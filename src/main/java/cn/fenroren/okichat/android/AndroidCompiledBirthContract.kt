/*
 * Holds a profile id, role, conversation id and two JSON objects: contract and profile settings.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidCompiledBirthContract(
    val profileId: String,
    val role: AndroidRoleOption,
    val contract: JSONObject,
    val profileSettings: JSONObject,
    val conversationId: String
)
