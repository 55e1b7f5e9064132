/*
 * Pairs an asset set's bundle with a closure hash and package names.
 */
package cn.fenroren.okichat.android

data class AndroidAssetFaceRecord(
    val assetSetId: String,
    val component: AndroidAssetComponentRecord,
    val closureSha256: String,
    val packageNames: List<String>,
)
