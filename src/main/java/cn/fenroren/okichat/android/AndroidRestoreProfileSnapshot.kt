/*
 * Carries one restored profile's identity, revision, digest, original and restored birth settings,
 * and raw JSON; the internal constructor keeps creation inside this module.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidRestoreProfileSnapshot internal constructor(
    val profileId: String,
    val ownerUserId: String,
    val revision: Int,
    val digest: String,
    val roleId: String,
    val lifecycle: String,
    val birthProfileId: String,
    val appearanceSelection: String?,
    val genderOrType: String,
    val conversationNamespace: String,
    val birthSettings: JSONObject,
    val restoredBirthSettings: JSONObject,
    val raw: JSONObject
)
