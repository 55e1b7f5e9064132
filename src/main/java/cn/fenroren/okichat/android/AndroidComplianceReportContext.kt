/*
 * Describes what a compliance report concerns. Each new instance gets a random UUID id unless one
 * is given.
 */
package cn.fenroren.okichat.android

import java.util.UUID

data class AndroidComplianceReportContext(
    val id: String = UUID.randomUUID().toString(),
    val profileId: String? = null,
    val profileName: String? = null,
    val conversationId: String? = null,
    val messageId: String? = null,
    val contextSnapshot: String = ""
)
