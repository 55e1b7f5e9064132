/*
 * Defines a closed set of card payloads, one per life-skill capability, each carrying its own
 * state or checklist plus a capability id, display title and skill. Code that renders or routes
 * cards can switch over every subclass, or read the three shared properties without knowing the
 * concrete type. The cloud variant takes its id and title from the payload it wraps and reports no
 * skill, so readers of skill must handle null.
 */
package cn.fenroren.okichat.android

sealed class AndroidLifeSkillCardPayload {
    abstract val capabilityId: String
    abstract val displayTitle: String
    /**
     * Nullable only for the cloud variant; each built-in subclass narrows the override to a
     * non-null enum constant.
     */
    abstract val skill: AndroidLifeSkillCapability?

    data class WhatToEat(val state: AndroidFridgeChefCardState) : AndroidLifeSkillCardPayload() {
        // The id string and the enum constant are set separately, so renaming one does not change
        // the other.
        override val capabilityId: String = "what_to_eat"
        override val displayTitle: String = "今天吃什么"
        override val skill: AndroidLifeSkillCapability = AndroidLifeSkillCapability.WHAT_TO_EAT
    }

    data class GiftMemo(val state: AndroidGiftMemoCardState) : AndroidLifeSkillCardPayload() {
        override val capabilityId: String = "gift_memo"
        override val displayTitle: String = "人情礼单"
        override val skill: AndroidLifeSkillCapability = AndroidLifeSkillCapability.GIFT_MEMO
    }

    data class DecisionHelper(val state: AndroidDecisionHelperCardState) : AndroidLifeSkillCardPayload() {
        override val capabilityId: String = "decision_helper"
        override val displayTitle: String = "帮拿主意"
        override val skill: AndroidLifeSkillCapability = AndroidLifeSkillCapability.DECISION_HELPER
    }

    data class TravelPacking(val checklist: AndroidTravelPackingChecklist) : AndroidLifeSkillCardPayload() {
        override val capabilityId: String = "travel_packing"
        override val displayTitle: String = "出行助手"
        override val skill: AndroidLifeSkillCapability = AndroidLifeSkillCapability.TRAVEL_PACKING
    }

    data class ItemFinder(val state: AndroidItemFinderCardState) : AndroidLifeSkillCardPayload() {
        override val capabilityId: String = "item_finder"
        override val displayTitle: String = "收纳寻物"
        override val skill: AndroidLifeSkillCapability = AndroidLifeSkillCapability.ITEM_FINDER
    }

    /**
     * All fields have defaults, so a bare CareReminder() opens on the schedule tab with a water
     * target of 8 and a null remainingDays.
     */
    data class CareReminder(
        val activeTab: String = "schedule",
        val title: String = "贴心提醒与纪念日",
        val subtitle: String = "专注倒计时 / 喝水服药 / 纪念日提醒",
        val remainingSeconds: Int = 0,
        val waterGlasses: Int = 0,
        val waterTarget: Int = 8,
        val pillTaken: Boolean = false,
        val remainingDays: Int? = null
    ) : AndroidLifeSkillCardPayload() {
        override val capabilityId: String = "care_reminder"
        override val displayTitle: String = "贴心提醒与纪念日"
        override val skill: AndroidLifeSkillCapability = AndroidLifeSkillCapability.CARE_REMINDER
    }

    /**
     * The four last-entry fields have no defaults and must be passed explicitly, even when null;
     * both totals default to 0.0.
     */
    data class ExpenseLedger(
        val latestEntryId: String?,
        val lastTitle: String?,
        val lastAmount: Double?,
        val lastCategory: String?,
        val todayTotal: Double = 0.0,
        val monthTotal: Double = 0.0
    ) : AndroidLifeSkillCardPayload() {
        override val capabilityId: String = "expense_ledger"
        override val displayTitle: String = "随手记账"
        override val skill: AndroidLifeSkillCapability = AndroidLifeSkillCapability.EXPENSE_LEDGER
    }

    data class ExpressTracker(
        val packageId: String,
        val packages: List<AndroidExpressPackage> = emptyList()
    ) : AndroidLifeSkillCardPayload() {
        override val capabilityId: String = "express_tracker"
        override val displayTitle: String = "查快递"
        override val skill: AndroidLifeSkillCapability = AndroidLifeSkillCapability.EXPRESS_TRACKER
    }

    // Cloud-provided capabilities have no built-in skill.
    data class DynamicCloud(val payload: AndroidDynamicCapabilityCardPayload) : AndroidLifeSkillCardPayload() {
        /**
         * Both values are read from the wrapped payload when the object is built; because payload
         * is a val, they stay in step with it.
         */
        override val capabilityId: String = payload.capabilityId
        override val displayTitle: String = payload.title
        override val skill: AndroidLifeSkillCapability? = null
    }
}
