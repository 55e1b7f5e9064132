/*
 * Value record of one account's restore progress, holding intent, ticket, snapshot bundle and
 * conversations, tagged with a schema version and update time.
 */
package cn.fenroren.okichat.android

data class AndroidDurableRestoreStage(
  val schemaVersion: Int,
  val accountId: String,
  val restoreIntentId: String,
  val restoreTicket: String,
  val snapshotBundle: AndroidRestoreSnapshotBundle,
  val conversations: List<AndroidCanonicalConversationStage>,
  val state: AndroidRestoreStageState,
  val updatedAtEpochMillis: Long
)
