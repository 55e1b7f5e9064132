/*
 * Defines store filter categories, each pairing a wire value with a display title, and tests
 * whether a capability falls in one. ALL leaves out ids in the web asset cache's archived or
 * absorbed sets, ENABLED looks only at the flag, and the rest combine fixed id sets with metadata
 * from the shared cloud capability store.
 */
package cn.fenroren.okichat.android

enum class AndroidCapabilityStoreCategory(val wireValue: String, val title: String) {
    ALL("all", "全部"),
    ENABLED("enabled", "使用中"),
    KIDS_EDU("cat_kids_edu", "少儿启蒙"),
    IOT("cat_iot", "智能物联"),
    DIALECT("cat_dialect", "乡音方言"),
    CREATIVE("creative", "创作声像"),
    EFFICIENCY("efficiency", "出行效率"),
    LIFESTYLE("lifestyle", "贴心生活"),
    SOCIAL("social", "灵感决策");

    /**
     * Categories can overlap: care_reminder matches both EFFICIENCY and LIFESTYLE. An id unknown
     * to the cloud store fails its metadata checks.
     */
    fun matches(capabilityId: String, isEnabled: Boolean): Boolean = when (this) {
        ALL -> capabilityId !in AndroidWebAssetCache.fullArchivedItemIds && capabilityId !in AndroidWebAssetCache.absorbedItemIds
        ENABLED -> isEnabled
        KIDS_EDU -> capabilityId in setOf("kids_mandarin", "kids_english", "kids_brain_quest") ||
            AndroidCloudCapabilityStore.shared.capability(capabilityId)?.isKidsCapability == true
        IOT -> capabilityId == "iot_mijia_home" || AndroidCloudCapabilityStore.shared.capability(capabilityId)?.category?.contains("物联") == true
        DIALECT -> capabilityId == "dialect_master" || AndroidCloudCapabilityStore.shared.capability(capabilityId)?.isRegionalDialect == true
        CREATIVE -> capabilityId in setOf("photo_studio", "weather", "drawing", "music")
        EFFICIENCY -> capabilityId in setOf("travel_packing", "express_tracker", "care_reminder")
        LIFESTYLE -> capabilityId in setOf("expense_ledger", "item_finder", "care_reminder", "what_to_eat")
        SOCIAL -> capabilityId in setOf("decision_helper", "gift_memo")
    }
}
