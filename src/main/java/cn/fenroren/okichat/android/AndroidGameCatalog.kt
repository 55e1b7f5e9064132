package cn.fenroren.okichat.android

/** 游戏目录 */
data class AndroidGameCatalog(
    val schemaVersion: Int,
    val updatedAtMs: Long?,
    val games: List<AndroidGameCatalogEntry>,
)
