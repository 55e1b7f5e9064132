package cn.fenroren.okichat.android

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/**
 * Holds no per-call state: each collection branch reads the incoming records, replaces or updates
 * its store for one profile, then records a card or bumps the revision.
 */
object AndroidLifeSkillCoordinator {
    /**
     * Read without a lock by whichever thread calls in, so writes must be visible to other
     * threads.
     */
    @Volatile
    private var appContext: Context? = null

    // Takes synced records for one collection type and writes them into the matching
    // native store, then publishes a card or bumps the revision.
    fun hydrateNativeStoreFromRecords(
        context: Context?,
        collectionType: String,
        profileId: String,
        records: List<JSONObject>,
        suppressRevisionBump: Boolean = false
    ) {
        // With neither a passed nor a cached context, the call does nothing: no store write, no
        // card, no revision bump.
        val ctx = context ?: appContext ?: return
        when (AndroidWebLocalCollectionStore.canonicalCollectionType(collectionType)) {
            "fridge_inventory" -> {
                // Tombstones already stored locally are merged with deletedIds carried in this
                // batch, so an item deleted on either side stays hidden.
                val deleted = AndroidWebLocalCollectionStore.deletedRecordIds(ctx, "fridge_inventory", profileId).toMutableSet()
                records.forEach { record ->
                    record.optJSONArray("deletedIds")?.let { ids ->
                        for (i in 0 until ids.length()) {
                            ids.optString(i).trim().takeIf { it.isNotEmpty() }?.let { deleted.add(it) }
                        }
                    }
                }

                val searchList = unwrapContainerRecords(records, listOf("items", "recipes", "records"))
                val ingredients = mutableListOf<String>()
                // One seen set covers both ingredient values and item names, so a name equal to an
                // earlier ingredient is listed once; first-seen order is kept.
                val seen = mutableSetOf<String>()
                searchList.forEach { item ->
                    val recordId = item.optString("id").ifBlank { item.optString("recordId") }.trim()
                    // Items without any id are never matched against tombstones and are always
                    // kept.
                    if (recordId.isNotEmpty() && deleted.contains(recordId)) return@forEach

                    item.optJSONArray("ingredients")?.let { values ->
                        for (i in 0 until values.length()) {
                            val value = values.optString(i).trim()
                            if (value.isNotEmpty() && seen.add(value)) ingredients.add(value)
                        }
                    }
                    val name = item.optString("name").ifBlank { item.optString("title") }.trim()
                    if (name.isNotEmpty() && seen.add(name)) ingredients.add(name)
                }
                // Saved even when empty, so a batch with no live items clears the stored
                // ingredients.
                AndroidFridgeChefStore.saveIngredients(ctx, profileId, ingredients)
                
                if (ingredients.isNotEmpty()) {
                    val state = AndroidFridgeChefStore.evaluateOrLoadRecipe(ctx, profileId, "")
                    recordLatestCard(AndroidLifeSkillCardPayload.WhatToEat(state), profileId)
                } else {
                    // With no ingredients no card is recorded; only the revision moves, unless the
                    // caller suppresses it.
                    if (!suppressRevisionBump) bumpRevision()
                }
            }
            "expense_ledger_entries" -> {
                val searchList = unwrapContainerRecords(records, listOf("entries", "items", "records"))
                
                val dateStringRegex = Regex("^\\d{4}-\\d{2}-\\d{2}$")
                val entries = searchList.mapNotNull { item ->
                    val amount = item.optDouble("amount", Double.NaN).takeIf { !it.isNaN() } ?: return@mapNotNull null
                    val category = item.optString("category").ifBlank { "日常开销" }
                    val title = item.optString("title").ifBlank { item.optString("note").ifBlank { category } }
                    
                    val idStr = item.optString("id").trim()
                    val recordIdStr = item.optString("recordId").trim()
                    // recordId wins over id. An entry with neither gets a new random id on each
                    // call, so its id differs between hydrations.
                    val canonicalId = recordIdStr.ifBlank { idStr }.ifBlank { UUID.randomUUID().toString() }
                    
                    val dateStr = item.optString("date").trim()
                    val dateStringStr = item.optString("dateString").trim()
                    
                    // Both date fields must be plain yyyy-MM-dd and differ. They must also have
                    // distinct recordId and id, or dateString must sort after date. String
                    // comparison is enough because the format is zero-padded. Only then is
                    // updatedAt, then dateString, trusted; otherwise the usual field order
                    // applies.
                    val dateEpochMillis = if (dateStringRegex.matches(dateStringStr) && dateStringRegex.matches(dateStr) && dateStringStr != dateStr && ((recordIdStr.isNotEmpty() && idStr.isNotEmpty() && recordIdStr != idStr) || dateStringStr > dateStr)) {
                        parseFlexibleEpochMillis(item, "updatedAt", "dateString")
                    } else {
                        parseFlexibleEpochMillis(item, "dateEpochMillis", "createdAt", "date", "dateString", "updatedAt")
                    }

                    AndroidExpenseEntry(
                        id = canonicalId,
                        title = title,
                        category = category,
                        amount = amount,
                        dateEpochMillis = dateEpochMillis
                    )
                }
                // Replaces rather than merges, so an empty batch empties the ledger.
                AndroidExpenseLedgerStore.replaceEntries(ctx, profileId, entries)
                val todayTotal = AndroidExpenseLedgerStore.todayTotal(ctx, profileId)
                val monthTotal = AndroidExpenseLedgerStore.monthTotal(ctx, profileId)
                // "Latest" means first in batch order, not newest by date. With no entries the
                // card is still recorded, with null fields and the stored totals.
                val latest = entries.firstOrNull()
                recordLatestCard(
                    AndroidLifeSkillCardPayload.ExpenseLedger(
                        id = latest?.id,
                        title = latest?.title,
                        amount = latest?.amount,
                        category = latest?.category,
                        todayTotal = todayTotal,
                        monthTotal = monthTotal
                    ),
                    profileId
                )
            }
            "expense_ledger_budget" -> {
                val budgetObject = records.firstOrNull()
                // A batch without a monthlyBudget key returns early, with no card and no revision
                // bump.
                if (budgetObject == null || !budgetObject.has("monthlyBudget")) return
                val budget = budgetObject.optDouble("monthlyBudget", 0.0)
                // Zero, negative, NaN and infinite budgets are ignored, so the stored budget
                // stays.
                if (budget.isFinite() && budget > 0.0) {
                    AndroidExpenseLedgerStore.saveMonthlyBudgetLocalOnly(ctx, profileId, budget)
                }
            }
            "item_finder_records" -> {
                // Unlike the other collections, stored tombstones are not read here; only this
                // batch's deletedIds and per-record deleted flags count.
                val deleted = mutableSetOf<String>()
                for (record in records) {
                    record.optJSONArray("deletedIds")?.let { ids ->
                        for (i in 0 until ids.length()) {
                            ids.optString(i).trim().takeIf { it.isNotEmpty() }?.let { deleted.add(it) }
                        }
                    }
                    if (record.optBoolean("deleted", false) || record.optBoolean("isDeleted", false)) {
                        val id = record.optString("id").ifBlank { record.optString("recordId") }.trim()
                        if (id.isNotEmpty()) deleted.add(id)
                    }
                }

                // When a state container is found, only its own items or records array is used and
                // every other record in the batch is ignored.
                val unwrapped = records.firstOrNull { it.optString("id") == "item_finder_state_v1" || it.optString("recordId") == "item_finder_state_v1" || it.has("items") || it.has("records") }
                val searchList = if (unwrapped != null) {
                    val arr = unwrapped.optJSONArray("items") ?: unwrapped.optJSONArray("records") ?: org.json.JSONArray()
                    List(arr.length()) { i -> arr.optJSONObject(i) }.filterNotNull()
                } else {
                    unwrapContainerRecords(records, listOf("items", "records"))
                }

                val seenIds = mutableSetOf<String>()
                val fallbackItems = searchList.mapNotNull { item ->
                    if (item.optBoolean("deleted", false) || item.optBoolean("isDeleted", false)) return@mapNotNull null
                    val idRaw = item.optString("id").ifBlank { item.optString("recordId") }
                    // A random id never matches a tombstone and never collides in seenIds, so
                    // id-less items always pass the next check.
                    val itemId = idRaw.ifBlank { UUID.randomUUID().toString() }
                    // Duplicate ids keep the first occurrence.
                    if (deleted.contains(itemId) || !seenIds.add(itemId)) return@mapNotNull null
                    
                    val name = item.optString("itemName").ifBlank { item.optString("name") }.trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    val category = item.optString("zone").ifBlank { item.optString("category") }.ifBlank { "其他" }
                    val place = item.optString("location").ifBlank { item.optString("place") }
                    val recordedAt = parseFlexibleEpochMillis(item, "timestamp", "updatedAt", "createdAt")
                    AndroidItemRecord(
                        id = itemId,
                        name = name,
                        category = category,
                        place = place,
                        timestamp = recordedAt
                    )
                }
                // The store emits no card of its own, so the card recorded below is the only one
                // for this batch.
                AndroidItemFinderStore.replaceItems(ctx, profileId, fallbackItems, emitLifecycleCard = false)
                val latest = fallbackItems.firstOrNull()
                recordLatestCard(AndroidLifeSkillCardPayload.ItemFinder(AndroidItemFinderCardState(fallbackItems, lastSelectedDetail = latest)), profileId)
            }
            "express_packages" -> {
                val searchList = unwrapContainerRecords(records, listOf("packages", "records", "items"))
                val packages = searchList.mapNotNull { AndroidExpressTrackerStore.parsePackageJson(it) }
                AndroidExpressTrackerStore.replacePackages(ctx, profileId, packages)
                val latest = packages.firstOrNull()?.id ?: ""
                recordLatestCard(AndroidLifeSkillCardPayload.ExpressTracker(updatedId = latest, packages = packages), profileId)
            }
            "express_phone_binding" -> {
                // Falls back to the first record when none carries the binding marker id.
                val binding = records.firstOrNull { it.optString("recordId") == "express_phone_binding_v1" || it.optString("id") == "express_phone_binding_v1" } ?: records.firstOrNull()
                if (binding != null) {
                    // Missing bound or verifiedBound flags count as true. isNull is also true for
                    // absent keys, so at least one phone field must be present and non-null.
                    val isBound = binding.optBoolean("bound", true) && binding.optBoolean("verifiedBound", true) && (!binding.isNull("phoneNumber") || !binding.isNull("phoneLast4") || !binding.isNull("phone_last4"))
                    var masked = binding.optString("maskedPhone").ifBlank {
                        binding.optString("phoneNumber")
                            .ifBlank { binding.optString("phone") }
                            .ifBlank { binding.optString("phoneLast4") }
                            .ifBlank { binding.optString("phone_last4") }
                    }.trim()
                    // Also rejects the literal text "null", which optString can return for a JSON
                    // null value.
                    if (isBound && masked.isNotEmpty() && masked != "null") {
                        AndroidExpressTrackerStore.savePhoneNumber(ctx, profileId, masked, emitLifecycleCard = false)
                    } else {
                        AndroidExpressTrackerStore.clearLocalCache(ctx, profileId, emitLifecycleCard = false)
                    }
                    // The revision moves whether the phone was saved or cleared.
                    if (!suppressRevisionBump) bumpRevision()
                }
            }
            "care_reminder_timers" -> {
                // Only the first record is shown on the card.
                unwrapContainerRecords(records, listOf("timers", "anniversaries", "healthRecords", "records", "items")).firstOrNull()?.let { timer ->
                    val endAtMs = timer.optLong("targetEndAtMs", 0L)
                    // Uses the clock only while the end time is still ahead. For example, 90,500
                    // ms ahead gives 90 seconds, because integer division drops the rest.
                    // Otherwise it falls back to remainingSeconds, then durationSeconds, then 0.
                    val remaining = if (endAtMs > System.currentTimeMillis()) {
                        ((endAtMs - System.currentTimeMillis()) / 1000L).toInt()
                    } else {
                        timer.optInt("remainingSeconds", timer.optInt("durationSeconds", 0))
                    }
                    val title = timer.optString("title").ifBlank { "日程倒计时" }
                    recordLatestCard(
                        AndroidLifeSkillCardPayload.CareReminder(
                            type = "schedule",
                            title = title,
                            summary = "定时提醒已更新",
                            remainingSeconds = remaining
                        ),
                        profileId
                    )
                }
            }
            "care_reminder_anniversaries" -> {
                unwrapContainerRecords(records, listOf("timers", "anniversaries", "healthRecords", "records", "items")).firstOrNull()?.let { anniversary ->
                    val remainingDays = when {
                        anniversary.has("daysRemaining") -> anniversary.optInt("daysRemaining", 0)
                        anniversary.has("remainingDays") -> anniversary.optInt("remainingDays", 0)
                        else -> null
                    }
                    val title = anniversary.optString("title").ifBlank { "重要纪念提醒" }
                    val date = anniversary.optString("date").ifBlank { 
                        anniversary.optString("targetDate").ifBlank { "已同步日程" }
                    }
                    recordLatestCard(
                        AndroidLifeSkillCardPayload.CareReminder(
                            type = "anniversary",
                            title = title,
                            summary = date,
                            remainingDays = remainingDays
                        ),
                        profileId
                    )
                }
            }
            "care_reminder_health_logs" -> {
                unwrapContainerRecords(records, listOf("timers", "anniversaries", "healthRecords", "records", "items")).firstOrNull()?.let { health ->
                    val dateKey = health.optString("dateKey").ifBlank { health.optString("date") }
                    // A blank date counts as today. A log from another day shows zeros, so
                    // yesterday's intake is not carried into today's card.
                    val isToday = dateKey.isBlank() || dateKey == AndroidWebLocalCollectionStore.todayDateStr()
                    val waterMl = if (isToday) {
                        // Without todayWaterMl, glasses are converted at 250 ml each: 3 glasses
                        // give 750 ml.
                        health.optInt("todayWaterMl", health.optInt("waterGlasses", 0) * 250)
                    } else {
                        0
                    }
                    val glasses = if (isToday) {
                        // Without waterGlasses, ml is rounded up to whole glasses: 600 ml gives
                        // (600 + 249) / 250 = 3.
                        health.optInt("waterGlasses", (waterMl + 249) / 250)
                    } else {
                        0
                    }
                    val pillTaken = if (isToday) {
                        health.optBoolean("pillTaken", false)
                    } else {
                        false
                    }
                    recordLatestCard(
                        AndroidLifeSkillCardPayload.CareReminder(
                            type = "health",
                            title = "健康饮水与服药打卡",
                            summary = "今日已喝水 ${waterMl}ml（${glasses}/${health.optInt("waterTarget", 8)} 杯）${if (pillTaken) " · 已打卡" else ""}",
                            waterGlasses = glasses,
                            waterTarget = health.optInt("waterTarget", 8),
                            pillTaken = pillTaken
                        ),
                        profileId
                    )
                }
            }
            "kids_mandarin_flowers", "kids_honors_wall" -> {
                // No local store is written for these types. Only the shared capability revision
                // moves, and only when not suppressed.
                if (!suppressRevisionBump) AndroidCloudCapabilityStore.shared.bumpRevision()
            }
            "decision_pk_records" -> {
                val deleted = AndroidWebLocalCollectionStore.deletedRecordIds(ctx, "decision_pk_records", profileId).toMutableSet()
                for (r in records) {
                    r.optJSONArray("deletedIds")?.let { arr ->
                        for (i in 0 until arr.length()) arr.optString(i).trim().takeIf { it.isNotEmpty() }?.let { deleted.add(it) }
                    }
                }
                val pkList = unwrapContainerRecords(records, listOf("records", "items")).filter { r ->
                    val rid = r.optString("id").ifBlank { r.optString("recordId") }.trim()
                    // Records without an id are always kept.
                    rid.isEmpty() || !deleted.contains(rid)
                }
                // An empty or fully deleted batch clears the local decision cache and bumps the
                // revision before returning.
                val src = pkList.firstOrNull() ?: run {
                    AndroidDecisionHelperStore.clearLocalCache(ctx, profileId)
                    if (!suppressRevisionBump) bumpRevision()
                    return
                }

                val question = src.optString("question").ifBlank { src.optString("title") }
                val optionsArray = src.optJSONArray("options") ?: org.json.JSONArray()
                val pickedOption = src.optString("pickedOption").ifBlank { src.optString("recommendation") }

                val options = mutableListOf<AndroidDecisionOption>()
                for (i in 0 until optionsArray.length()) {
                    val rawVal = optionsArray.opt(i)
                    val title = when {
                        rawVal is JSONObject -> rawVal.optString("title").ifBlank { rawVal.optString("name") }
                        rawVal is String -> rawVal
                        else -> ""
                    }.trim()
                    if (title.isNotEmpty()) {
                        // Only an exact title match with the picked option gets rank 2; every
                        // other option gets 1.
                        val rank = if (title == pickedOption) 2 else 1
                        options.add(AndroidDecisionOption(title, rank))
                    }
                }

                // With no question or no usable option, nothing is saved, no card is recorded and
                // the revision is not bumped.
                if (question.isNotBlank() && options.isNotEmpty()) {
                    val rid = src.optString("id").ifBlank { src.optString("recordId") }.ifBlank { UUID.randomUUID().toString() }
                    val finalRec = AndroidDecisionRecord(
                        id = rid,
                        question = question,
                        options = options,
                        recommendation = pickedOption.ifBlank { options.first().title }
                    )
                    AndroidDecisionHelperStore.saveRecord(ctx, profileId, finalRec, emitLifecycleCard = false)
                    
                    // Counts every non-deleted record in the batch, including the one shown.
                    val pendingCount = pkList.size
                    val defaultExplanation = "别犹豫啦，就选「${finalRec.recommendation}」！"
                    recordLatestCard(
                        AndroidLifeSkillCardPayload.DecisionHelper(
                            AndroidDecisionHelperCardState(
                                latest = finalRec,
                                pendingCount = pendingCount,
                                explanation = src.optString("reason").ifBlank { defaultExplanation }
                            )
                        ),
                        profileId
                    )
                }
            }
            "gift_memo_profiles" -> {
                val deleted = AndroidWebLocalCollectionStore.deletedRecordIds(ctx, "gift_memo_profiles", profileId).toMutableSet()
                for (record in records) {
                    record.optJSONArray("deletedIds")?.let { arr ->
                        for (i in 0 until arr.length()) arr.optString(i).trim().takeIf { it.isNotEmpty() }?.let { deleted.add(it) }
                    }
                }

                // A record carrying any of these arrays is replaced by the entries of every such
                // array; a record carrying none is kept as-is.
                val flattenedList = mutableListOf<JSONObject>()
                for (record in records) {
                    var unwrapped = false
                    for (key in listOf("memos", "contacts", "records", "items")) {
                        record.optJSONArray(key)?.let { arr ->
                            for (i in 0 until arr.length()) {
                                arr.optJSONObject(i)?.let { flattenedList.add(it) }
                            }
                            unwrapped = true
                        }
                    }
                    if (!unwrapped) {
                        flattenedList.add(record)
                    }
                }

                val profiles = flattenedList.mapNotNull { r ->
                    // Reads a string array stored under key, falling back to altKey.
                    fun strList(key: String, altKey: String? = null): List<String> {
                        // altKey is read only when key is absent, not when key holds an empty
                        // array.
                        val arr = r.optJSONArray(key) ?: altKey?.let { r.optJSONArray(it) } ?: return emptyList()
                        return (0 until arr.length()).mapNotNull { i -> arr.optString(i).trim().takeIf { it.isNotEmpty() } }
                    }

                    val rid = r.optString("id").ifBlank { r.optString("recordId") }.trim()
                    if (rid.isNotEmpty() && deleted.contains(rid)) return@mapNotNull null

                    val personName = r.optString("personName").ifBlank { r.optString("name") }.trim()
                    // Records named with either of the two fixed names are skipped.
                    if (personName.isEmpty() || personName == "待新建亲友档案" || personName == "亲友礼单档案") return@mapNotNull null

                    val pref = strList("preferences")
                    val taboos = strList("taboos", "taboosOrAllergies")
                    val shoeSize = r.optString("shoeSize").ifBlank { r.optString("clothingOrShoeSize") }.trim().let { raw ->
                        if (raw == "未记录") "" else raw
                    }
                    val ideas = strList("giftIdeas")
                    val history = strList("reciprocityHistory", "records")

                    // The generic archive name with no details at all is treated as an empty
                    // record and dropped.
                    val isBlankArchive = personName == "亲友档案" && pref.isEmpty() && taboos.isEmpty() && shoeSize.isEmpty() && ideas.isEmpty() && history.isEmpty()
                    if (isBlankArchive) return@mapNotNull null

                    AndroidGiftMemoPerson(
                        id = rid.ifBlank { UUID.randomUUID().toString() },
                        name = personName,
                        relation = r.optString("relation").ifBlank { r.optString("relationship") }.ifBlank { "亲友" },
                        preferences = pref,
                        taboos = taboos,
                        clothingOrShoeSize = shoeSize,
                        giftIdeas = ideas,
                        reciprocityHistory = history
                    )
                }
                // Saved even when empty, so an empty batch clears the stored profiles.
                AndroidGiftMemoStore.saveProfilesFromSync(ctx, profileId, profiles)
                val latest = profiles.firstOrNull()
                if (latest != null) {
                    recordLatestCard(
                        AndroidLifeSkillCardPayload.GiftMemo(
                            AndroidGiftMemoCardState(latest, profiles.size)
                        ),
                        profileId
                    )
                } else {
                    if (!suppressRevisionBump) bumpRevision()
                }
            }
            "travel_packing_lists" -> {
                // Only stored tombstones apply here; deletedIds carried in this batch are not
                // read.
                val deleted = AndroidWebLocalCollectionStore.deletedRecordIds(ctx, "travel_packing_lists", profileId)
                val flattenedList = unwrapContainerRecords(records, listOf("lists", "items", "records"))
                val checklists = flattenedList.mapNotNull { r ->
                    val rid = r.optString("id").ifBlank { r.optString("recordId") }.trim()
                    if (rid.isNotEmpty() && deleted.contains(rid)) return@mapNotNull null
                    val destPart = r.optString("destination").trim()
                    if (destPart.isEmpty()) return@mapNotNull null
                    // Keeps the text before " · ": "X · Y" becomes "X". A leading separator with
                    // nothing before it keeps the whole value.
                    val destName = destPart.substringBefore(" · ").trim().takeIf { it.isNotEmpty() } ?: destPart
                    val itemsArr = r.optJSONArray("items") ?: org.json.JSONArray()
                    val itemsList = mutableListOf<AndroidTravelPackingItem>()
                    for (i in 0 until itemsArr.length()) {
                        val item = itemsArr.optJSONObject(i) ?: continue
                        val title = item.optString("title").ifBlank { item.optString("name") }
                        if (title.isBlank()) continue
                        val iid = item.optString("id").ifBlank { UUID.randomUUID().toString() }
                        val cat = item.optString("category").ifBlank { "随身好物" }
                        // checked wins when present; isChecked is read only when it is absent.
                        val checked = item.optBoolean("checked", item.optBoolean("isChecked", false))
                        itemsList.add(AndroidTravelPackingItem(iid, title, cat, checked))
                    }
                    AndroidTravelPackingChecklist(
                        id = rid.ifBlank { UUID.randomUUID().toString() },
                        destination = destName,
                        days = r.optInt("days", 2).coerceAtLeast(1),
                        items = itemsList
                    )
                }
                // Replaces rather than merges, so an empty batch removes every stored checklist.
                AndroidTravelPackingStore.replaceChecklists(ctx, profileId, checklists)
                val latest = checklists.firstOrNull()
                if (latest != null) {
                    recordLatestCard(AndroidLifeSkillCardPayload.TravelPacking(latest), profileId)
                } else {
                    if (!suppressRevisionBump) bumpRevision()
                }
            }
        }
    }
}
