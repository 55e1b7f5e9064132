/*
 * Lists the quota tiers, each paired with its lowercase string in wireValue.
 */
package cn.fenroren.okichat.android

enum class AndroidCompanionQuotaTier(val wireValue: String) {
    FREE("free"),
    HONEYMOON_7DAY("honeymoon_7day"),
    HARDWARE_HEAVY_PASS("hardware_heavy_pass"),
    VIP("vip"),
    SVIP("svip")
}
