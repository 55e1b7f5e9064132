/*
 * Value record of one account's creation stage, tagged with a schema version and update time.
 */
package cn.fenroren.okichat.android

data class AndroidDurableCreationStage(
  val schemaVersion: Int,
  val accountId: String,
  val creatorDisplayName: String,
  val compiled: AndroidCompiledBirthContract,
  val state: AndroidCreationStageState,
  val updatedAtEpochMillis: Long
)
