/*
 * Holds a parsed account snapshot together with a copy of its source JSON.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidRestoreAccountSnapshot(
    val accountScopeId: String,
    val revision: Int,
    val digest: String,
    val primaryProfileId: String?,
    val raw: JSONObject,
)
