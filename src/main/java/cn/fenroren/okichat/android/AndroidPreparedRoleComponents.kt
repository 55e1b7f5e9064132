/*
 * Bundles one role's prepared model and face with its resource version.
 */
package cn.fenroren.okichat.android

data class AndroidPreparedRoleComponents(
    val roleId: String,
    val resourceVersion: String,
    val model: AndroidPreparedModel,
    val face: AndroidPreparedFace,
)
