/*
 * Groups a restore intent's account snapshot and profile snapshots with a raw JSON object.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidRestoreSnapshotBundle(
    val restoreIntentId: String,
    val accountSnapshot: AndroidRestoreAccountSnapshot,
    val profileSnapshots: List<AndroidRestoreProfileSnapshot>,
    val raw: JSONObject,
)
