/*
 * Holds one parsed history message: the fields parsePage checks, plus the full JSON object it came
 * from.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidCanonicalMessage(
    val id: String,
    val senderRole: String,
    val sequence: Int,
    val kind: String,
    val createdAt: String,
    val raw: JSONObject,
    val clientMessageId: String? = null,
    val sourceSurface: String? = null,
)
