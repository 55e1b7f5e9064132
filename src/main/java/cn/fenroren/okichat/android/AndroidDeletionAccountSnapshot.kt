/*
 * Holds an account's revision, digest and optional primary profile id for deletion.
 */
package cn.fenroren.okichat.android

data class AndroidDeletionAccountSnapshot(
    val revision: Int,
    val digest: String,
    val primaryProfileId: String?
)
