/*
 * Parsed account overview; only accountId is required, and all other fields may be null, with
 * devices defaulting to an empty list.
 */
package cn.fenroren.okichat.android

data class AndroidAccountOverview(
    val accountId: String,
    val currentSessionState: String?,
    val restoreSource: String?,
    val devices: List<AndroidAccountDevice> = emptyList(),
    val continuityRole: String? = null,
    val pendingHandover: AndroidPendingHandover? = null,
    val inviteCode: String? = null,
    val accountStatus: String? = null,
    val deletion: AndroidAccountDeletionStatusPayload? = null,
)
