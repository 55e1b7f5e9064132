/*
 * Suspends on the supplied sync callback and returns its Boolean result unchanged.
 */
package cn.fenroren.okichat.android

private suspend fun awaitProfileSnapshotSynced(
  onEnsureProfileSnapshotSynced: suspend () -> Boolean,
): Boolean {
  return onEnsureProfileSnapshotSynced()
}
