/*
 * Holds one growth highlight: a capability's title, headline, flower reward and update time.
 */
package cn.fenroren.okichat.android

data class AndroidCloudKidsGrowthHighlight(
    val capabilityId: String,
    val title: String,
    val headline: String,
    val rewardFlowers: Int,
    val updatedAt: String
)
