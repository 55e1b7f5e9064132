/*
 * Bundles an account's handover data: the creator profile, consents, the source of each profile,
 * the expected account revision and a digest string.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidHandoverSource(
    val accountId: String,
    val primaryProfileId: String,
    val expectedAccountRevision: Int,
    val creatorProfile: JSONObject,
    val consents: JSONObject,
    val profiles: List<AndroidHandoverProfileSource>,
    val digest: String,
)
