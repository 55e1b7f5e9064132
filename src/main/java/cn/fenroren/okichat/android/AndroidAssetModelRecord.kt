/*
 * A model bundle plus the expected hash of its GLB file.
 */
package cn.fenroren.okichat.android

data class AndroidAssetModelRecord(
    val component: AndroidAssetComponentRecord,
    val glbSha256: String,
)
