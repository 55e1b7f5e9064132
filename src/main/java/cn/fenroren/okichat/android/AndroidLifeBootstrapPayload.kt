package cn.fenroren.okichat.android

/**
 * 恋图 **life/bootstrap v1** 的只读摘要快照。
 *
 * @property schema 数据结构标识。
 * @property profileId 对应的 `profileId`。
 * @property syncedAt 同步时间字符串。
 * @property intimacyScore 亲密度分值。
 * @property levelLabel 短文案（Lv / 亲密度描述）。
 * @property emotionEnergy EMO 能量。
 * @property moodKind 心情类别。
 * @property proactiveGreetingId 招呼文案 id。
 * @property proactiveGreetingText 可直接展示给用户的招呼文案。
 * @property entryBodyIntent 入场身体动作。
 * @property entryFaceClip 入场表情片段，可缺省。
 * @property ttlSeconds 有效期（秒）。
 */
data class AndroidLifeBootstrapPayload(
    val schema: String,
    val profileId: String,
    val syncedAt: String,
    val intimacyScore: Double,
    val levelLabel: String,
    val emotionEnergy: Double,
    val moodKind: String,
    val proactiveGreetingId: String,
    val proactiveGreetingText: String,
    val entryBodyIntent: String,
    val entryFaceClip: String?,
    val ttlSeconds: Int,
)
