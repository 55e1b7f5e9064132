/*
 * Immutable record of a capability id with its turn count and update timestamp.
 */
package cn.fenroren.okichat.android

data class AndroidActiveCloudCapabilitySession(
    val capabilityId: String,
    val turnCount: Int,
    val updatedAtEpochMillis: Long,
)
