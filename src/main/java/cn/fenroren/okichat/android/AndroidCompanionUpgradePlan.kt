/*
 * Enumerates the two upgrade plan choices, VIP and SVIP.
 */
package cn.fenroren.okichat.android

enum class AndroidCompanionUpgradePlan {
    VIP,
    SVIP
}
