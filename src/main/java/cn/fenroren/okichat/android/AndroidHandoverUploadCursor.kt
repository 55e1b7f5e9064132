/*
 * Holds an account's source digest, per-profile revision numbers and account revision together.
 */
package cn.fenroren.okichat.android

data class AndroidHandoverUploadCursor(
    val accountId: String,
    val sourceDigest: String,
    val profileRevisions: Map<String, Int>,
    val accountRevision: Int
)
