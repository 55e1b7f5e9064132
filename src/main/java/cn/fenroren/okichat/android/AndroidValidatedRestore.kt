/*
 * Pairs a restore manifest with the snapshot bundle it describes.
 */
package cn.fenroren.okichat.android

data class AndroidValidatedRestore(
    val manifest: AndroidRestoreManifest,
    val bundle: AndroidRestoreSnapshotBundle,
)
