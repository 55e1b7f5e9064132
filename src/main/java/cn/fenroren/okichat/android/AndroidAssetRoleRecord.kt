/*
 * Holds one character's resource version, model record and face asset set id.
 */
package cn.fenroren.okichat.android

data class AndroidAssetRoleRecord(
    val characterId: String,
    val resourceVersion: String,
    val model: AndroidAssetModelRecord,
    val faceAssetSetId: String,
)
