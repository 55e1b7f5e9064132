/*
 * Holds one prepared face asset set: its id, version and root directory.
 */
package cn.fenroren.okichat.android

import java.io.File

data class AndroidPreparedFace(
    val assetSetId: String,
    val version: String,
    val root: File,
)
