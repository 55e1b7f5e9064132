/*
 * Combines flower and completion totals with a list of recent highlights.
 */
package cn.fenroren.okichat.android

data class AndroidCloudKidsGrowthSummary(
    val totalFlowers: Int,
    val totalCompletedCount: Int,
    val activeSkillsCount: Int,
    val recentHighlights: List<AndroidCloudKidsGrowthHighlight>
)
