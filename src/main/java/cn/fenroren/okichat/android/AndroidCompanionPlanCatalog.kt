/*
 * Holds the five companion plan tiers, each an AndroidCompanionPlanItemConfig of display strings
 * and numeric allowances, plus two catalog-wide settings. One prebuilt instance, DEFAULT, carries
 * every value in code, so callers read a tier through its named property rather than searching a
 * list. Because this is a data class, copy() can build a variant catalog with changed fields and
 * leave DEFAULT untouched.
 */
package cn.fenroren.okichat.android

/**
 * Each tier is its own non-null property, so adding a tier means adding both a property here and a
 * value in DEFAULT. quotaEnforced defaults to true and voiceHeartbeatSeconds to 15 unless a caller
 * passes other values.
 */
data class AndroidCompanionPlanCatalog(
    val vip: AndroidCompanionPlanItemConfig,
    val svip: AndroidCompanionPlanItemConfig,
    val hardwareHeavyPass: AndroidCompanionPlanItemConfig,
    val freeDaily: AndroidCompanionPlanItemConfig,
    val honeymoon7Day: AndroidCompanionPlanItemConfig,
    val quotaEnforced: Boolean = true,
    val voiceHeartbeatSeconds: Int = 15
) {
    companion object {
        /**
         * Prices are kept as display text, not numbers: for vip, priceAmountText "15" with
         * priceUnitText "/月" shows the monthly price, while promoBadgeText separately shows the
         * first-month offer of 6. hardwareHeavyPass has empty price strings. Both
         * hardwareHeavyPass and freeDaily have a durationDays of null, while vip and svip last 30
         * days and honeymoon7Day lasts 7. Several allowances are 0, such as textRoundsLimit for
         * freeDaily and honeymoon7Day; they are stored as plain numbers, and nothing here gives 0
         * a special meaning.
         */
        val DEFAULT = AndroidCompanionPlanCatalog(
            vip = AndroidCompanionPlanItemConfig(
                planKey = "vip",
                title = "VIP 轻享陪伴卡",
                priceAmountText = "15",
                priceUnitText = "/月",
                promoBadgeText = "首月 ¥6",
                subPriceNote = "续费 ¥15/月",
                ctaButtonText = "立即开通 VIP · 首月 ¥6",
                voiceMinutes = 120,
                fastVoiceMinutes = 0,
                imageCount = 60,
                musicDailyCount = 8,
                musicTotalCount = 240,
                notebookLimit = 100,
                textRoundsLimit = 500,
                durationDays = 30
            ),
            svip = AndroidCompanionPlanItemConfig(
                planKey = "svip",
                title = "SVIP 尊享超能卡",
                priceAmountText = "35",
                priceUnitText = "/月",
                promoBadgeText = "",
                subPriceNote = "日均 ¥1.1 · 随时取消",
                ctaButtonText = "立即开通 SVIP · ¥35/月",
                voiceMinutes = 300,
                fastVoiceMinutes = 100,
                imageCount = 150,
                musicDailyCount = 15,
                musicTotalCount = 450,
                notebookLimit = 200,
                textRoundsLimit = 2000,
                durationDays = 30
            ),
            hardwareHeavyPass = AndroidCompanionPlanItemConfig(
                planKey = "hardware_heavy_pass",
                title = "实体小奥典藏 · 重度陪伴卡",
                priceAmountText = "",
                priceUnitText = "",
                promoBadgeText = "机主典藏",
                subPriceNote = "绑账号可用 · 解绑实体不失效 · 多台可叠加用完即止",
                ctaButtonText = "绑定激活",
                voiceMinutes = 600,
                fastVoiceMinutes = 0,
                imageCount = 200,
                musicDailyCount = 0,
                musicTotalCount = 100,
                notebookLimit = 200,
                textRoundsLimit = 2000,
                durationDays = null
            ),
            freeDaily = AndroidCompanionPlanItemConfig(
                planKey = "free_daily",
                title = "免费日常体验",
                priceAmountText = "0",
                priceUnitText = "",
                promoBadgeText = "",
                subPriceNote = "每日 00:00 刷新免费体验额度",
                ctaButtonText = "当前方案",
                voiceMinutes = 8,
                fastVoiceMinutes = 0,
                imageCount = 5,
                musicDailyCount = 2,
                musicTotalCount = 0,
                notebookLimit = 30,
                textRoundsLimit = 0,
                durationDays = null
            ),
            honeymoon7Day = AndroidCompanionPlanItemConfig(
                planKey = "honeymoon_7day",
                title = "7天蜜月卡",
                priceAmountText = "0",
                priceUnitText = "",
                promoBadgeText = "限时免费领",
                subPriceNote = "仅限领取 1 次 · 7 天内生效",
                ctaButtonText = "免费领取 7 天蜜月卡",
                voiceMinutes = 40,
                fastVoiceMinutes = 0,
                imageCount = 20,
                musicDailyCount = 4,
                musicTotalCount = 0,
                notebookLimit = 50,
                textRoundsLimit = 0,
                durationDays = 7
            )
        )
    }
}
