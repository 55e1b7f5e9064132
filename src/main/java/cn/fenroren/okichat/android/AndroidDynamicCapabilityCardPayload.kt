/*
 * Carries the text, styling, trigger and sample-prompt data for one capability card, and stamps a
 * random id and the current time when those are not passed.
 */
package cn.fenroren.okichat.android

import java.util.UUID

/**
 * Because id and createdAtEpochMillis default per instance, two cards built from identical other
 * arguments are not equal.
 */
data class AndroidDynamicCapabilityCardPayload(
    val id: String = UUID.randomUUID().toString(),
    val capabilityId: String,
    val title: String,
    val shortLabel: String,
    val category: String,
    val icon: String,
    val accentColor: String,
    val badge: String,
    val headline: String,
    val primaryText: String,
    val secondaryText: String,
    val voiceGuideText: String,
    val interactiveQuestion: String,
    val rewardBadge: String,
    val totalStars: Int,
    val triggerKind: String,
    val matchedSignal: String,
    val samplePrompts: List<String>,
    val createdAtEpochMillis: Long = System.currentTimeMillis()
) {
    /**
     * Recomputed on every read, so it is true for a capabilityId like kids_story or for a category
     * containing the marker text.
     */
    val isKidsCapability: Boolean
        get() = capabilityId.startsWith("kids_") || category.contains("少儿")
}
