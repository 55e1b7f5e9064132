/*
 * Groups a release version, primary profile and role ids, and prepared components keyed by role
 * id.
 */
package cn.fenroren.okichat.android

data class AndroidPreparedRestoreResources(
    val releaseVersion: String,
    val primaryProfileId: String,
    val primaryRoleId: String,
    val componentsByRoleId: Map<String, AndroidPreparedRoleComponents>,
)
