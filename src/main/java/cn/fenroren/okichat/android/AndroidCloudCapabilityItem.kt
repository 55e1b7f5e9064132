/*
 * Holds one cloud capability's display, trigger and ranking data with defaults, derives kids and
 * dialect flags, builds a trigger guide sentence, and maps itself to an AndroidLittleWorldFeature.
 */
package cn.fenroren.okichat.android

data class AndroidCloudCapabilityItem(
    val capabilityId: String,
    val title: String,
    val shortLabel: String,
    val category: String,
    val icon: String,
    val accentColor: String,
    val subtitle: String,
    val description: String,
    val voiceSupported: Boolean = true,
    val entitySupported: Boolean = true,
    val screenOnly: Boolean = false,
    val defaultEnabled: Boolean = true,
    val triggerKeywords: List<String> = emptyList(),
    val situationalRules: List<String> = emptyList(),
    val samplePrompts: List<String> = emptyList(),
    val sortOrder: Int = 50,
    val isHeroSpotlight: Boolean = false,
    val heroSpotlightOrder: Int? = null,
    val heroSubtitle: String? = null,
    val topChartRank: Int? = null,
    val topChartSubtitle: String? = null,
    val coverImageUrl: String? = null,
    val imageName: String? = null,
    val visibility: String? = null
) {
    /**
     * True for ids with the kids_ prefix or any category containing 少儿, e.g. id "kids_story".
     */
    val isKidsCapability: Boolean
        get() = capabilityId.startsWith("kids_") || category.contains("少儿")

    /**
     * Checks AndroidCloudCapabilityStore.regionalDialectIds besides the fixed dialect_master id.
     */
    val isRegionalDialect: Boolean
        get() = capabilityId == "dialect_master" || capabilityId in AndroidCloudCapabilityStore.regionalDialectIds

    /**
     * 获取该能力的情景触发说明
     */
    val situationalTriggerGuide: String get() {
        // Uses at most the first four keywords; with none, the quoted keyword list is empty.
        val keywordsSample = triggerKeywords.take(4).joinToString("、")
        val promptSample = samplePrompts.firstOrNull()
        // Falls back to the title when samplePrompts is empty.
        return "在聊天或语音中直接提到「$keywordsSample」，或自然说出如“${promptSample ?: title}”的情境句即可自动触发（支持连续15分钟多轮接龙，手机与实体同享）。"
    }

    fun toLittleWorldFeature(): AndroidLittleWorldFeature {
        // An explicit imageName wins; otherwise kids capabilities get the bedtime theater image
        // and all others the photo studio image.
        val img = imageName ?: if (isKidsCapability) "OkiLittleWorldTheaterBedtime.jpg" else "OkiLittleWorldPhotoStudio.jpg"
        return AndroidLittleWorldFeature(
            id = capabilityId,
            title = title,
            subtitle = subtitle,
            assetImageName = img,
            usageInstruction = description,
            quota = if (voiceSupported && entitySupported) "手机+实体双端同步" else "无限次互动",
            badgeText = topChartRank?.let { "TOP $it" }
        )
    }
}
