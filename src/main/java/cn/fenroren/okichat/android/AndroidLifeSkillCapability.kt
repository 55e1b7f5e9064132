/*
 * Lists the life-skill capabilities, each with a raw wire value and two display labels. It also
 * maps raw strings back to entries.
 */
package cn.fenroren.okichat.android

enum class AndroidLifeSkillCapability(
    val rawValue: String,
    val label: String,
    val shortBarLabel: String
) {
    EXPENSE_LEDGER("expense_ledger", "随手记账", "记账"),
    TRAVEL_PACKING("travel_packing", "出行助手", "出行"),
    EXPRESS_TRACKER("express_tracker", "查快递", "快递"),
    ITEM_FINDER("item_finder", "收纳寻物", "寻物"),
    CARE_REMINDER("care_reminder", "贴心提醒与纪念日", "提醒"),
    DECISION_HELPER("decision_helper", "帮拿主意", "主意"),
    WHAT_TO_EAT("what_to_eat", "今天吃什么", "菜谱"),
    GIFT_MEMO("gift_memo", "人情礼单", "礼单");

    companion object {
        /**
         * Several extra raw values are folded into existing entries before the rawValue lookup;
         * e.g. "fridge_chef" gives WHAT_TO_EAT, "expense_ledger" matches by rawValue, and an
         * unknown string gives null.
         */
        fun fromRaw(raw: String): AndroidLifeSkillCapability? {
            return when (raw) {
                "health_tracker", "time_butler", "cycle_reminder" -> CARE_REMINDER
                "fridge_chef" -> WHAT_TO_EAT
                else -> entries.firstOrNull { it.rawValue == raw }
            }
        }
    }
}
