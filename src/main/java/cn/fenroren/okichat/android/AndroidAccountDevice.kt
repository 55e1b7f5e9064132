/*
 * Describes one device bound to an account; handoverConsent defaults to null when the caller omits
 * it.
 */
package cn.fenroren.okichat.android

data class AndroidAccountDevice(
    val deviceBindingId: String,
    val deviceLabel: String,
    val status: String,
    val sessionState: String?,
    val isCurrent: Boolean,
    val createdAt: String,
    val lastSeenAt: String,
    val revokedAt: String?,
    val handoverConsent: String? = null,
)
