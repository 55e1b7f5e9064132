/*
 * Immutable snapshot of a published account: its primary profile, restore bundle, conversation
 * stages and publication time.
 */
package cn.fenroren.okichat.android

data class AndroidPublishedAccount(
    val schemaVersion: Int,
    val accountId: String,
    val primaryProfileId: String,
    val snapshotBundle: AndroidRestoreSnapshotBundle,
    val conversations: List<AndroidCanonicalConversationStage>,
    val publishedAtEpochMillis: Long,
)
