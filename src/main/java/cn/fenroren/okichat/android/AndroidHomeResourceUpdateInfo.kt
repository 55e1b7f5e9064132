/*
 * Update details for a role, with network defaulting to fixed text.
 */
package cn.fenroren.okichat.android

data class AndroidHomeResourceUpdateInfo(
    val version: String,
    val sizeBytes: Long,
    val summary: String,
    val network: String = "资源服务可用"
)
