/*
 * Identifies one ranked profile by ids, revision, digest and user message count, with lastActiveAt
 * as an optional string.
 */
package cn.fenroren.okichat.android

data class AndroidFastBootstrapRankedProfileRef(
    val profileId: String,
    val roleId: String,
    val revision: Int,
    val digest: String,
    val userMessageCount: Int,
    val lastActiveAt: String?,
)
