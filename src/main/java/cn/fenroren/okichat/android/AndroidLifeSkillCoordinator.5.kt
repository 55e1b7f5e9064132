package cn.fenroren.okichat.android

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AndroidLifeSkillCoordinator {
    companion object {
        val shared: AndroidLifeSkillCoordinator = AndroidLifeSkillCoordinator()
    }

    // Turns the JSON of a stored card into its typed payload; unknown kinds and malformed data give null.
    private fun deserializeCardPayload(obj: JSONObject): AndroidLifeSkillCardPayload? {
        // Any exception thrown while reading fields or building a payload becomes null, the same
        // result as an unknown kind, so one bad card cannot abort the caller.
        return runCatching {
            // optString returns an empty string when "kind" is missing, so such cards fall through
            // to the else branch and give null.
            val kind = obj.optString("kind")
            when (kind) {
                "dynamic_cloud" -> {
                    val samples = obj.optJSONArray("samplePrompts") ?: JSONArray()
                    // optString turns non-string entries such as numbers into their text and JSON
                    // null into an empty string, and the filter then drops it.
                    val samplePrompts = (0 until samples.length()).map {
                        samples.optString(it)
                    }.filter { it.isNotBlank() }
                    // When the stored id is blank, a fresh random UUID is made on every read, so
                    // that card's id changes between loads. A missing creation time likewise takes
                    // the moment of reading. The same id rule applies in every branch below.
                    AndroidLifeSkillCardPayload.DynamicCloud(
                        card = AndroidDynamicCapabilityCardPayload(
                            id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                            capabilityId = obj.optString("capabilityId"),
                            title = obj.optString("title"),
                            shortLabel = obj.optString("shortLabel"),
                            category = obj.optString("category"),
                            icon = obj.optString("icon"),
                            accentColor = obj.optString("accentColor"),
                            badge = obj.optString("badge"),
                            headline = obj.optString("headline"),
                            primaryText = obj.optString("primaryText"),
                            secondaryText = obj.optString("secondaryText"),
                            voiceGuideText = obj.optString("voiceGuideText"),
                            interactiveQuestion = obj.optString("interactiveQuestion"),
                            rewardBadge = obj.optString("rewardBadge"),
                            totalStars = obj.optInt("totalStars", 0),
                            triggerKind = obj.optString("triggerKind"),
                            matchedSignal = obj.optString("matchedSignal"),
                            samplePrompts = samplePrompts,
                            createdAtEpochMillis = obj.optLong("createdAtEpochMillis", System.currentTimeMillis())
                        )
                    )
                }
                "gift_memo" -> {
                    // Reads a JSON string array, dropping blank entries.
                    fun strList(key: String): List<String> {
                        // This helper is copied into the "what_to_eat" branch because each local
                        // function is visible only inside its own branch.
                        val arr = obj.optJSONArray(key) ?: return emptyList()
                        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
                    }
                    // shoeSize is trimmed and its placeholder value is mapped to an empty string,
                    // so callers see empty rather than the placeholder.
                    AndroidLifeSkillCardPayload.GiftMemo(
                        giftHub = AndroidGiftMemoCardState(
                            selectedPerson = AndroidGiftMemoPerson(
                                id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                                name = obj.optString("personName", "亲友档案"),
                                relation = obj.optString("relation", "重要亲友"),
                                preferences = strList("preferences"),
                                taboos = strList("taboos"),
                                shoeSize = obj.optString("shoeSize").trim().takeUnless { it == "未记录" }.orEmpty(),
                                giftIdeas = strList("giftIdeas")
                            ),
                            totalProfilesCount = obj.optInt("totalProfilesCount", 1),
                            currentGiftRecommendation = obj.optString("giftRecommendation")
                        )
                    )
                }
                "what_to_eat" -> {
                    // Reads a JSON string array, dropping blank entries.
                    fun strList(key: String): List<String> {
                        val arr = obj.optJSONArray(key) ?: return emptyList()
                        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
                    }
                    // One list feeds both the chef's input ingredients and the recipe's
                    // ingredients, so the two always match after loading.
                    val ingredients = strList("inputIngredients")
                    AndroidLifeSkillCardPayload.WhatToEat(
                        chef = AndroidFridgeChefCardState(
                            inputIngredients = ingredients,
                            activeRecipe = AndroidFridgeRecipe(
                                id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                                dishName = obj.optString("dishName", "家常快手菜"),
                                ingredients = ingredients,
                                category = obj.optString("category", "快手菜"),
                                cookingTimeMinutes = obj.optInt("cookingTimeMinutes", 15),
                                caloriesKcal = obj.optInt("caloriesKcal", 420),
                                steps = strList("steps")
                            ),
                            alternativeDishes = strList("alternativeDishes")
                        )
                    )
                }
                "decision_helper" -> {
                    val optionsJson = obj.optJSONArray("options") ?: JSONArray()
                    // Entries that are not JSON objects are skipped, and an option without "votes"
                    // counts as 1 vote.
                    val options = (0 until optionsJson.length()).mapNotNull { index ->
                        val item = optionsJson.optJSONObject(index) ?: return@mapNotNull null
                        AndroidDecisionOption(item.optString("title"), item.optInt("votes", 1))
                    }
                    AndroidLifeSkillCardPayload.DecisionHelper(
                        helper = AndroidDecisionHelperCardState(
                            activeDecision = AndroidDecisionRecord(
                                id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                                question = obj.optString("question"),
                                options = options,
                                recommendedOption = obj.optString("recommendation")
                            ),
                            historyCount = obj.optInt("historyCount", 1),
                            warmAdvice = obj.optString("companionAdvice")
                        )
                    )
                }
                "expense_ledger" -> {
                    // A missing or non-numeric "lastAmount" reads as the NaN fallback and becomes
                    // null, and a stored NaN becomes null too. Blank strings also become null,
                    // while missing totals read as 0.0.
                    AndroidLifeSkillCardPayload.ExpenseLedger(
                        latestEntryId = obj.optString("latestEntryId").takeIf { it.isNotBlank() },
                        lastTitle = obj.optString("lastTitle").takeIf { it.isNotBlank() },
                        lastAmount = obj.optDouble("lastAmount", Double.NaN).takeIf { !it.isNaN() },
                        lastCategory = obj.optString("lastCategory").takeIf { it.isNotBlank() },
                        todayTotal = obj.optDouble("todayTotal", 0.0),
                        monthTotal = obj.optDouble("monthTotal", 0.0)
                    )
                }
                "item_finder" -> {
                    val records = obj.optJSONArray("items") ?: JSONArray()
                    // Non-object entries are skipped, and a record without "timestamp" takes the
                    // time of reading.
                    val itemList = (0 until records.length()).mapNotNull { index ->
                        val item = records.optJSONObject(index) ?: return@mapNotNull null
                        AndroidItemRecord(
                            id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                            itemName = item.optString("itemName"),
                            zone = item.optString("zone", "家庭收纳区"),
                            location = item.optString("location"),
                            timestamp = item.optLong("timestamp", System.currentTimeMillis())
                        )
                    }
                    // The active result is the first surviving record, or null when the list is
                    // empty. The "queried" text is null when blank.
                    AndroidLifeSkillCardPayload.ItemFinder(
                        state = AndroidItemFinderCardState(
                            records = itemList,
                            lastQueried = obj.optString("queried").takeIf { it.isNotBlank() },
                            activeResult = itemList.firstOrNull()
                        )
                    )
                }
                "care_reminder" -> {
                    // remainingDays is null only when the key is absent. A key that is present but
                    // not numeric, including JSON null, reads as 0.
                    AndroidLifeSkillCardPayload.CareReminder(
                        activeTab = obj.optString("activeTab", "schedule"),
                        title = obj.optString("title", "日程与关怀"),
                        subtitle = obj.optString("subtitle", ""),
                        remainingSeconds = obj.optInt("remainingSeconds", 0),
                        waterGlasses = obj.optInt("waterGlasses", 0),
                        waterTarget = obj.optInt("waterTarget", 8),
                        pillTaken = obj.optBoolean("pillTaken", false),
                        remainingDays = if (obj.has("remainingDays")) obj.optInt("remainingDays") else null
                    )
                }
                "express_tracker" -> {
                    val pkgsJson = obj.optJSONArray("packages") ?: JSONArray()
                    val packages = (0 until pkgsJson.length()).mapNotNull { index ->
                        val p = pkgsJson.optJSONObject(index) ?: return@mapNotNull null
                        AndroidExpressPackage(
                            id = p.optString("id").ifBlank { java.util.UUID.randomUUID().toString() },
                            trackingNumber = p.optString("trackingNumber"),
                            courierName = p.optString("courierName"),
                            statusBadge = p.optString("statusBadge"),
                            pickupCode = p.optString("pickupCode").takeIf { it.isNotBlank() },
                            destinationArea = p.optString("destinationArea", "广州市"),
                            latestTrackTime = p.optString("latestTrackTime", "刚刚"),
                            latestTrackDetail = p.optString("latestTrackDetail", "快件派送中")
                        )
                    }
                    // The selected id is taken as stored, possibly empty, and is not checked
                    // against the packages list.
                    AndroidLifeSkillCardPayload.ExpressTracker(
                        selectedPackageId = obj.optString("packageId"),
                        packages = packages
                    )
                }
                "travel_packing" -> {
                    val itemsJson = obj.optJSONArray("items") ?: JSONArray()
                    val items = (0 until itemsJson.length()).mapNotNull { index ->
                        val item = itemsJson.optJSONObject(index) ?: return@mapNotNull null
                        AndroidTravelPackingItem(
                            id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                            name = item.optString("name"),
                            category = item.optString("category", "随身好物"),
                            isChecked = item.optBoolean("isChecked", false)
                        )
                    }
                    // The day count is never below 1. A missing value gives 2, and stored values
                    // of 0 or -3 both become 1.
                    AndroidLifeSkillCardPayload.TravelPacking(
                        checklist = AndroidTravelPackingChecklist(
                            id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                            destination = obj.optString("destination", "出行清单"),
                            days = obj.optInt("days", 2).coerceAtLeast(1),
                            items = items
                        )
                    )
                }
                else -> null
            }
        }.getOrNull()
    }

}
