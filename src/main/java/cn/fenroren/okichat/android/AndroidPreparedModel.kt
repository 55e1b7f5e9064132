/*
 * Pairs a role id and version with the file of its prepared model.
 */
package cn.fenroren.okichat.android

import java.io.File

data class AndroidPreparedModel(
    val roleId: String,
    val version: String,
    val modelFile: File,
)
