package cn.fenroren.okichat.android

import android.content.Context
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single instance, reached through `shared`; the private constructor blocks any other instance.
 */
class AndroidLifeSkillCoordinator private constructor() {

    companion object {
        val shared = AndroidLifeSkillCoordinator()
    }

    /**
     * Routes one chat turn to the chosen life skill. It returns the card plus the prompt text for
     * the reply. It returns null when no skill is given and natural-language evaluation finds
     * nothing, when a gift turn is only about the user's own allergy, when a timer turn names no
     * duration or timer keyword, or when the capability has no branch here.
     */
    fun evaluateTurn(
        context: Context?,
        text: String,
        explicitSkill: AndroidLifeSkillCapability?,
        profileId: String,
    ): TurnEvaluationOutcome? {
        attachContext(context)
        val trimmed = text.trim()
        if (explicitSkill == null) {
            // With no explicit skill, the trimmed text goes to natural-language evaluation, and
            // none of the skill branches below run.
            return AndroidLittleWorldCapabilityStore.evaluateChatTurnWithNaturalLanguage(context, trimmed, null, null, profileId = profileId)
        }

        // This runs before any skill branch, so every explicit-skill turn remembers a location the
        // user mentions, whichever skill handles it.
        AndroidDeviceLocationManager.shared.extractAndRememberUserLocation(context, trimmed)

        // 查快递：有单号时实时查询，未绑定时引导绑定手机号或尾号
        if (explicitSkill == AndroidLifeSkillCapability.EXPRESS_TRACKER) {
            // Starts with an empty selection and no packages. The unbind and consent branches
            // return this card unchanged.
            var card = AndroidLifeSkillCardPayload.ExpressTracker("", emptyList())
            val trackNoMatch = AndroidExpressTrackerStore.extractExplicitTrackingNumber(trimmed)
            val courierHint = AndroidExpressTrackerStore.extractCourierTypeHint(trimmed)
            val phoneHintData = AndroidExpressTrackerStore.extractRecipientPhoneHint(trimmed)
            val phoneHintFull = phoneHintData.first
            val phoneHintTail = phoneHintData.second

            // 用户要求解除或更换绑定时，直接弹出绑定管理窗口
            if (AndroidExpressTrackerStore.isUnbindOrManageRequest(trimmed)) {
                // Clears the pending consent question so the next reply is not read as a yes/no to
                // binding.
                AndroidExpressTrackerStore.setAwaitingBindConsent(profileId, false, context)
                presentExpressPhoneBindModal(profileId)
                // Inside this block, `context` now means the prompt string and shadows the Android
                // Context parameter. Every branch below repeats this pattern, so any store call
                // that needs the Context must come before the local `val context`.
                val context = "【查快递·已弹出手机号或尾号绑定管理弹窗】系统已弹出绑定管理窗口（支持解除绑定或更换 11 位手机号/4 位手机尾号一键绑定），请温和告知用户由其本人在弹窗中操作。"
                return TurnEvaluationOutcome(explicitSkill, card, context)
            }

            val savedFull = AndroidExpressTrackerStore.savedPhoneNumber(context, profileId)
            val savedTail = AndroidExpressTrackerStore.savedPhoneLast4(context, profileId)

            if (trackNoMatch != null) {
                // 未提供手机号提示时，使用已绑定的手机号或尾号查询
                AndroidExpressTrackerStore.setAwaitingBindConsent(profileId, false)
                // A phone number or tail given in this message takes precedence over the saved
                // binding. The saved values are used only when the message gives none.
                AndroidExpressTrackerStore.queryPackageFromBackendAsync(context, profileId, trackNoMatch, false, phoneHintFull ?: savedFull, courierHint, phoneHintTail ?: savedTail)
                val list = AndroidExpressTrackerStore.packages(context, profileId)
                // Tracking numbers are compared ignoring case, so "sf123" matches a stored
                // "SF123".
                val matchedPkg = list.find { it.trackingNumber.equals(trackNoMatch, ignoreCase = true) }
                // If the number is not in the local list yet, the card still points at the raw
                // tracking number.
                val matchedId = matchedPkg?.id ?: trackNoMatch
                card = AndroidLifeSkillCardPayload.ExpressTracker(matchedId, list)
                // The prefix appears only when a full number is saved. A saved tail alone adds
                // nothing here.
                val phonePrefix = if (savedFull != null) "已绑定（${AndroidExpressTrackerStore.maskedPhoneNumber(savedFull)}）·" else ""
                val context = "【查快递·${phonePrefix}实时查询单号 $trackNoMatch】请直接根据服务端返回的真实物流查询结果播报该运单状态与最新轨迹；若提示需要核对单号或收件人尾号请如实温和说明，严禁编造任何假包裹或假取件码。"
                return TurnEvaluationOutcome(explicitSkill, card, context)
            } else if (savedFull == null) {
                // 未绑定手机号：根据是否正在等待绑定授权来处理用户的答复
                val isAwaiting = AndroidExpressTrackerStore.isAwaitingBindConsent(profileId, context)
                // "Yes" counts as consent only while the awaiting flag is set. Otherwise it falls
                // to the last branch, which asks the question and sets the flag.
                if (isAwaiting && AndroidExpressTrackerStore.isAffirmativeBindConsent(trimmed)) {
                    // 用户同意绑定：清除等待状态并弹出绑定窗口
                    AndroidExpressTrackerStore.setAwaitingBindConsent(profileId, false, context)
                    presentExpressPhoneBindModal(profileId)
                    val context = "【查快递·用户同意绑定·已弹出手机号或尾号一键绑定弹窗】请温和告知用户已弹出绑定窗口，直接输入 11 位手机号或 4 位手机尾号即可一键绑定（也可直接发快递单号查询）。"
                    return TurnEvaluationOutcome(explicitSkill, card, context)
                } else if (isAwaiting && AndroidExpressTrackerStore.isNegativeBindConsent(trimmed)) {
                    // 拒绝本次绑定提醒
                    AndroidExpressTrackerStore.setAwaitingBindConsent(profileId, false, context)
                    val context = "【查快递·用户暂不绑定】请温和回应好的，暂不弹出绑定窗口，后续想查快递时可直接发单号或随时告知。"
                    return TurnEvaluationOutcome(explicitSkill, card, context)
                } else {
                    // 询问用户是否绑定，并进入等待授权状态
                    AndroidExpressTrackerStore.setAwaitingBindConsent(profileId, true, context)
                    val context = "【查快递·可一键绑定手机号或尾号】当前尚未绑定手机号或尾号，支持在弹窗中输入 11 位手机号或 4 位手机尾号一键绑定，也可直接把快递单号发给我查询，严禁编造假快递包裹。请温和向用户说明并询问是否现在弹出绑定窗口。"
                    return TurnEvaluationOutcome(explicitSkill, card, context)
                }
            } else {
                AndroidExpressTrackerStore.setAwaitingBindConsent(profileId, false, context) // 已绑定，重置同意状态机

                val masked = AndroidExpressTrackerStore.maskedPhoneNumber(savedFull)
                // 从服务端同步包裹状态
                AndroidExpressTrackerStore.syncStatusFromBackend(context, profileId)
                val list = AndroidExpressTrackerStore.packages(context, profileId)
                val firstPkg = list.firstOrNull()
                val firstId = firstPkg?.id ?: ""
                card = AndroidLifeSkillCardPayload.ExpressTracker(firstId, list)
                val context = if (firstPkg != null) {
                    "【查快递·已绑定（$masked）】当前已查询到${list.size}个真实快递包裹，首件${firstPkg.courierName}（${firstPkg.trackingNumber}）${firstPkg.statusBadge}。"
                } else {
                    "【查快递·已绑定（$masked）·待提供快递单号】已完成绑定，当前名下暂无录入的在途快递单号，请引导用户发送真实快递单号进行实时查询，严禁编造假包裹。"
                }
                return TurnEvaluationOutcome(explicitSkill, card, context)
            }
        }

        // MARK: - 1. 随手记账 (Expense Ledger)
        if (explicitSkill == AndroidLifeSkillCapability.EXPENSE_LEDGER) {
            // 对价格的评价追问或刚记完账后的补充说明，不当作预算修改
            val isLedgerQuery = trimmed.contains("觉得") || trimmed.contains("贵吗") || trimmed.contains("值吗") || trimmed.contains("划算吗") || trimmed.startsWith("刚记完") || trimmed.startsWith("刚才记")
            // A budget change wins over recording an expense in the same message.
            val budgetAmount = if (!isLedgerQuery) AndroidExpenseLedgerStore.parseBudgetChange(trimmed) else null

            if (budgetAmount != null) {
                AndroidExpenseLedgerStore.saveMonthlyBudget(context, profileId, budgetAmount)
                val today = AndroidExpenseLedgerStore.todayTotal(context, profileId)
                val month = AndroidExpenseLedgerStore.monthTotal(context, profileId)
                val allItems = AndroidExpenseLedgerStore.entries(context, profileId)
                // After a budget change, the card shows the first stored entry. All entry fields
                // are null when the ledger is empty.
                val primaryEntry = allItems.firstOrNull()
                val card = AndroidLifeSkillCardPayload.ExpenseLedger(
                    entryId = primaryEntry?.id,
                    title = primaryEntry?.title,
                    amount = primaryEntry?.amount,
                    category = primaryEntry?.category,
                    todayTotal = today,
                    monthTotal = month
                )
                recordLatestCard(card, profileId)

                // The budget is rounded to whole yuan, e.g. 2999.6 becomes "3000". Locale.CHINA
                // keeps "." as the decimal point on any device locale.
                val budgetFormatted = String.format(Locale.CHINA, "%.0f", budgetAmount)
                val monthFormatted = String.format(Locale.CHINA, "%.2f", month)
                val context = "【随手记账·月度预算已更新】已将本月预算设为 ¥$budgetFormatted，当前本月累计支出 ¥$monthFormatted。请直接确认月预算已更新。"
                return TurnEvaluationOutcome(explicitSkill, card, context)
            }

            val parsed = AndroidExpenseLedgerStore.parseExpense(trimmed)
            if (parsed != null) {
                // The three parsed parts go to recordExpense in the order first, second, third.
                val newRecord = AndroidExpenseLedgerStore.recordExpense(context, profileId, parsed.first, parsed.second, parsed.third)
                val today = AndroidExpenseLedgerStore.todayTotal(context, profileId)
                val month = AndroidExpenseLedgerStore.monthTotal(context, profileId)
                val card = AndroidLifeSkillCardPayload.ExpenseLedger(
                    entryId = newRecord.id,
                    title = newRecord.title,
                    amount = newRecord.amount,
                    category = newRecord.category,
                    todayTotal = today,
                    monthTotal = month
                )
                recordLatestCard(card, profileId)
                val formattedAmount = String.format(Locale.CHINA, "%.2f", newRecord.amount)
                val formattedToday = String.format(Locale.CHINA, "%.2f", card.todayTotal)
                val formattedMonth = String.format(Locale.CHINA, "%.2f", card.monthTotal)
                val context = "【随手记账已入账】已记入「${newRecord.title}」（${newRecord.category}）¥$formattedAmount。今日累计支出 ¥$formattedToday，本月累计支出 ¥$formattedMonth。请自然确认已记入账本。"
                return TurnEvaluationOutcome(explicitSkill, card, context)
            } else {
                val allItems = AndroidExpenseLedgerStore.entries(context, profileId)
                val today = AndroidExpenseLedgerStore.todayTotal(context, profileId)
                val month = AndroidExpenseLedgerStore.monthTotal(context, profileId)
                val primaryEntry = allItems.firstOrNull()
                val card = AndroidLifeSkillCardPayload.ExpenseLedger(
                    entryId = primaryEntry?.id,
                    title = primaryEntry?.title,
                    amount = primaryEntry?.amount,
                    category = primaryEntry?.category,
                    todayTotal = today,
                    monthTotal = month
                )
                recordLatestCard(card, profileId)
                val formattedToday = String.format(Locale.CHINA, "%.2f", card.todayTotal)
                val formattedMonth = String.format(Locale.CHINA, "%.2f", card.monthTotal)
                val context = "【随手记账查账汇总】本轮为查账请求（未新增记账条目）。当前今日累计支出 ¥$formattedToday，本月累计支出 ¥$formattedMonth（共 ${allItems.size} 笔记录）。请如实播报账本汇总，严禁声称刚刚记下了一笔新开销。"
                return TurnEvaluationOutcome(explicitSkill, card, context)
            }
        }

        // MARK: - 2. 人情礼单 (Gift Memo)
        if (explicitSkill == AndroidLifeSkillCapability.GIFT_MEMO) {
            // 用户说自己对某物过敏，且未提到亲友或送礼时，不录入礼单
            val lactosePattern = Pattern.compile("(?:我|本人|自己)[^，,。！？]{0,6}?对[^，,。！？；;]{1,8}?过敏")
            val lactoseMatcher = lactosePattern.matcher(trimmed)
            val hasSecretRelation = trimmed.contains("女朋友") || trimmed.contains("男朋友") || trimmed.contains("老婆") || trimmed.contains("老公") || trimmed.contains("闺蜜") || trimmed.contains("妈") || trimmed.contains("爸") || trimmed.contains("礼物") || trimmed.contains("送礼") || trimmed.contains("礼单")

            if (lactoseMatcher.find() && !hasSecretRelation) {
                // No card and no prompt text are produced for this turn.
                return null // 本人过敏，不录入礼单
            }

            val payloadData = AndroidGiftMemoStore.evaluateOrLoadGiftMemo(context, profileId, trimmed)
            val person = payloadData.person
            val card = AndroidLifeSkillCardPayload.GiftMemo(payloadData)
            recordLatestCard(card, profileId)

            // 组装档案摘要，空项显示为暂未记录
            val prefs = person.preferences.joinToString("、").ifEmpty { "暂未记录" }
            val taboos = person.taboos.joinToString("、").ifEmpty { "暂未记录" }
            val shoe = if (person.shoeSize.isBlank()) "暂未记录" else person.shoeSize

            val context = "【人情礼单已更新】已为您建立并更新「${person.personName}」（${person.relation}）的专属档案（当前共收录 ${payloadData.totalProfilesCount} 位亲友）：喜好【$prefs】，禁忌【$taboos】，尺码【$shoe】。请逐条清晰确认已记住这些细节，并给出贴心送礼建议。"
            return TurnEvaluationOutcome(explicitSkill, card, context)
        }

        // MARK: - 3. 收纳寻物 (Item Finder)
        if (explicitSkill == AndroidLifeSkillCapability.ITEM_FINDER) {
            // 1. 先取出解析前的物品记录，用于判断本轮是否有新录入
            val oldItems = AndroidItemFinderStore.items(context, profileId)

            // 2. 交给拦截解析
            val itemPayload = AndroidItemFinderStore.evaluateItemTurn(context, profileId, trimmed)

            // 3. 判断是否新录入了物品或更新了位置
            val matchedItem = itemPayload.matched
            // `&&` binds tighter than `||`, so this reads as "matched and location changed, or
            // matched and timestamp changed". An item not in oldItems also counts, because the
            // lookup gives null, which differs from its location. oldItems must be read before
            // evaluateItemTurn for this comparison to work.
            val isNewlyStored = matchedItem != null && oldItems.find { it.itemName == matchedItem.itemName }?.location != matchedItem.location || (matchedItem != null && oldItems.find { it.itemName == matchedItem.itemName }?.timestamp != matchedItem.timestamp)

            val card = AndroidLifeSkillCardPayload.ItemFinder(itemPayload)
            recordLatestCard(card, profileId)

            // 4. 只有新录入或位置有变化时才同步到云端
            if (isNewlyStored && matchedItem != null) {
                // Keyed by the item's id, so storing the same item again overwrites its cloud
                // record.
                AndroidLifeSkillCloudCollectionClient.upsert(context, "item_finder_records", profileId, matchedItem.id, JSONObject()
                    .put("id", matchedItem.id)
                    .put("itemName", matchedItem.itemName)
                    .put("zone", matchedItem.zone)
                    .put("location", matchedItem.location)
                    .put("updatedAt", AndroidWebLocalCollectionStore.isoNow()))
            }

            val context = if (matchedItem != null) {
                "【收纳寻物坐标】「${matchedItem.itemName}」保存在：${matchedItem.zone} ➔ ${matchedItem.location}。请直接清晰告诉用户该物品的具体收纳位置。"
            } else {
                // A null or blank query falls back to "这件物品".
                val queryTarget = itemPayload.queried?.takeIf { it.isNotBlank() } ?: "这件物品"
                "【收纳寻物坐标】当前还没有找到「$queryTarget」的存放记录，请如实告知用户尚未记录该物品位置（严禁张冠李戴播报其他物品），并提示随时可以告诉我它放在哪里。"
            }
            return TurnEvaluationOutcome(explicitSkill, card, context)
        }

        // MARK: - 4. 帮拿主意PK (Decision Helper)
        if (explicitSkill == AndroidLifeSkillCapability.DECISION_HELPER) {
            val decisionPayload = AndroidDecisionHelperStore.resolveOrLoadDecision(context, profileId, trimmed)
            val card = AndroidLifeSkillCardPayload.DecisionHelper(decisionPayload)
            recordLatestCard(card, profileId)

            // 只有解析出选项时才同步决策记录
            if (decisionPayload.record.options.isNotEmpty()) {
                AndroidLifeSkillCloudCollectionClient.upsert(context, "decision_pk_records", profileId, decisionPayload.record.id, JSONObject()
                    .put("id", decisionPayload.record.id)
                    .put("question", decisionPayload.record.question)
                    .put("category", "日常抉择")
                    .put("options", org.json.JSONArray(decisionPayload.record.options.map { it.title }))
                    .put("pickedOption", decisionPayload.record.recommendation)
                    .put("reason", decisionPayload.companionAdvice)
                    .put("decidedAt", AndroidWebLocalCollectionStore.isoNow()))
            }

            val context = if (decisionPayload.record.options.isNotEmpty()) {
                "【帮拿主意PK】针对「${decisionPayload.record.question}」，小奥已随机抽签拍板推荐选择「${decisionPayload.record.recommendation}」！请给出热情果断的推荐理由。"
            } else {
                "【帮拿主意PK】请热情询问用户正在纠结哪几个具体选项（例如：A 还是 B），告诉用户只要说出选项就能立即帮他抽签拍板。"
            }
            return TurnEvaluationOutcome(explicitSkill, card, context)
        }

        // MARK: - 5. 贴心提醒与纪念日 (Care Reminder)
        if (explicitSkill == AndroidLifeSkillCapability.CARE_REMINDER) {
            // 含日期、生日、缴费等字眼时按纪念日处理；含饮水、服药、打卡等字眼时按健康打卡处理；其余按计时器处理
            val isDateMatch = trimmed.contains("纪念日") || trimmed.contains("续费") || trimmed.contains("生日") || trimmed.contains("到期") || trimmed.contains("房贷") || trimmed.contains("房租") || trimmed.contains("还款") || (trimmed.contains("每月") && (trimmed.contains("号") || trimmed.contains("日"))) || Pattern.compile("[0-9]{1,2}月[0-9]{1,2}[日号]").matcher(trimmed).find()
            val isHealth = trimmed.contains("喝水") || trimmed.contains("喝了") || trimmed.contains("吃药") || trimmed.contains("服药") || trimmed.contains("维生素") || trimmed.contains("打卡") || trimmed.contains("健康")

            val reminderPayload: AndroidLifeSkillCardPayload.CareReminder = if (isDateMatch) {
                // --- 解析目标日期：绝对年月日、月日、每月循环日、N 天后 ---
                val calendar = java.util.Calendar.getInstance()
                // The time is zeroed so the differences below are whole days in the device time
                // zone.
                calendar.set(java.util.Calendar.HOUR_OF_DAY, 0)
                calendar.set(java.util.Calendar.MINUTE, 0)
                calendar.set(java.util.Calendar.SECOND, 0)
                calendar.set(java.util.Calendar.MILLISECOND, 0)
                // todayCal and calendar are the same object. Only the clone below may be moved.
                val todayCal = calendar

                // The target starts at today's midnight, so the fallbacks below count from today.
                var targetCal = calendar.clone() as java.util.Calendar

                // 1. 绝对年月日模式（例如：2026年5月15日、2026-05-15、2026/5/15）
                val ymdMatcher = Pattern.compile("([0-9]{4})[-年/.]([0-9]{1,2})[-月/.]([0-9]{1,2})[日号]?").matcher(trimmed)
                // 2. 月日模式（例如：5月15日、5月15号）
                val mdMatcher = Pattern.compile("([0-9]{1,2})月([0-9]{1,2})[日号]?").matcher(trimmed)
                // 3. 每月循环模式（例如：每月1号、每月15日）
                val monthlyMatcher = Pattern.compile("每月\\s*([0-9]{1,2})\\s*[日号]").matcher(trimmed)
                // 4. 相对天数模式（例如：5天后、3天后续费）
                val daysAfterMatcher = Pattern.compile("([0-9]+)\\s*天后").matcher(trimmed)

                // The full-date pattern is tried before month-day because the month-day pattern
                // also matches inside "2026年5月15日". Only the first matching pattern is used.
                if (ymdMatcher.find()) {
                    val y = ymdMatcher.group(1)?.toIntOrNull() ?: calendar.get(java.util.Calendar.YEAR)
                    // Months are clamped to 1–12 and shifted to Calendar's zero-based months. Days
                    // above a month's length roll over because Calendar is lenient, e.g. 2月31日
                    // becomes 3月3日 in a non-leap year.
                    val m = (ymdMatcher.group(2)?.toIntOrNull() ?: 1).coerceIn(1, 12) - 1
                    val d = (ymdMatcher.group(3)?.toIntOrNull() ?: 1).coerceIn(1, 31)
                    targetCal.set(y, m, d)
                    // 日期已过时改为今年同月同日，仍已过则推到明年
                    if (targetCal.timeInMillis < todayCal.timeInMillis) {
                        targetCal.set(todayCal.get(java.util.Calendar.YEAR), m, d)
                        if (targetCal.timeInMillis < todayCal.timeInMillis) {
                            targetCal.add(java.util.Calendar.YEAR, 1)
                        }
                    }
                } else if (mdMatcher.find()) {
                    val m = (mdMatcher.group(1)?.toIntOrNull() ?: 1).coerceIn(1, 12) - 1
                    val d = (mdMatcher.group(2)?.toIntOrNull() ?: 1).coerceIn(1, 31)
                    targetCal.set(todayCal.get(java.util.Calendar.YEAR), m, d)
                    // 如果日期在今天之前，自动向后推至明年
                    if (targetCal.timeInMillis < todayCal.timeInMillis) {
                        targetCal.add(java.util.Calendar.YEAR, 1)
                    }
                } else if (monthlyMatcher.find()) {
                    // Capped at 28 so the day exists in every month, e.g. "每月31号" becomes the
                    // 28th.
                    val d = (monthlyMatcher.group(1)?.toIntOrNull() ?: 1).coerceIn(1, 28)
                    targetCal.set(java.util.Calendar.DAY_OF_MONTH, d)
                    // 如果日期在本月已过，自动向后推至下个月
                    if (targetCal.timeInMillis < todayCal.timeInMillis) {
                        targetCal.add(java.util.Calendar.MONTH, 1)
                    }
                } else if (daysAfterMatcher.find()) {
                    // The day count is clamped to 1–365, so "0天后" becomes 1. A number too large
                    // for an Int falls back to 3.
                    val days = daysAfterMatcher.group(1)?.toIntOrNull()?.coerceIn(1, 365) ?: 3
                    targetCal.add(java.util.Calendar.DAY_OF_YEAR, days)
                } else {
                    // 默认保底 5 天后的预计纪念日提醒
                    targetCal.add(java.util.Calendar.DAY_OF_YEAR, 5)
                }

                // 距目标日期的剩余天数，不小于 0
                val diffMillis = targetCal.timeInMillis - todayCal.timeInMillis
                // Example: three days ahead gives 259,200,000 ms / 86,400,000 = 3. Values below
                // zero are raised to 0.
                val daysRemaining = (diffMillis / (1000 * 60 * 60 * 24)).toInt().coerceAtLeast(0)
                // Locale.US keeps the digits ASCII in the stored date.
                val targetDateStr = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(targetCal.time)

                val locTitle = if (trimmed.contains("生日")) {
                    val bdayPattern = Pattern.compile("(?:记一下|记住|提醒我|添加)?([\\u4e00-\\u9fa5A-Za-z]{1,8}?的?生日)")
                    val bdayMatcher = bdayPattern.matcher(trimmed)
                    if (bdayMatcher.find()) {
                        // Drops a leading 记一下/记住/提醒我/添加 if it ended up inside the captured name.
                        // Example: "记住妈妈的生日" gives "妈妈的生日".
                        val rawName = bdayMatcher.group(1)?.replace(Regex("^(?:记一下|记住|提醒我|添加)"), "")?.trim() ?: ""
                        if (rawName.isNotBlank()) rawName else "亲友生日提醒"
                    } else {
                        "亲友生日提醒"
                    }
                } else if (trimmed.contains("结婚") || trimmed.contains("恋爱") || trimmed.contains("周年")) {
                    "纪念日提醒"
                } else if (trimmed.contains("房贷")) {
                    "房贷按时还款提醒"
                } else if (trimmed.contains("房租")) {
                    "房租缴纳提醒"
                } else if (trimmed.contains("续费") || trimmed.contains("会员")) {
                    "会员续费到期提醒"
                } else {
                    "重要纪念日提醒"
                }
                // The category comes from the chosen title, not from the raw text.
                val locCategory = if (locTitle.contains("生日")) "生日" else if (locTitle.contains("房贷") || locTitle.contains("房租") || locTitle.contains("续费")) "生活缴费" else "纪念日"
                // The id depends only on the title, so every reminder with the same title, such as
                // all "房租缴纳提醒", overwrites one cloud record.
                val cycleId = "cycle_" + Math.abs(locTitle.hashCode())
                // The date and the remaining-day count are each written under two key names with
                // the same value.
                AndroidLifeSkillCloudCollectionClient.upsert(context, "care_reminder_anniversaries", profileId, cycleId, JSONObject()
                    .put("id", cycleId)
                    .put("title", locTitle)
                    .put("category", locCategory)
                    .put("date", targetDateStr)
                    .put("targetDate", targetDateStr)
                    .put("daysRemaining", daysRemaining)
                    .put("remainingDays", daysRemaining)
                    .put("createdAt", AndroidWebLocalCollectionStore.isoNow()))
                val subtitleMsg = "${targetDateStr} · 倒数 ${daysRemaining} 天"

                AndroidLifeSkillCardPayload.CareReminder(
                    type = "anniversary",
                    title = locTitle,
                    subtitle = subtitleMsg,
                    daysRemaining = daysRemaining
                )
            } else {
                if (isHealth) {
                    val todayStr = AndroidWebLocalCollectionStore.todayDateStr()
                    // Without a Context, nothing is read and today's totals start at zero.
                    val existing = if (context != null) AndroidWebLocalCollectionStore.queryRecords(context, "care_reminder_health_logs", profileId, 20) else JSONArray()

                    // 读取今日已有的饮水量、服药状态与打卡记录
                    var todayWater = 0
                    var todayPillTaken = false
                    val savedHealthRecords = ArrayList<JSONObject>()

                    for (i in 0 until existing.length()) {
                        val item = existing.optJSONObject(i) ?: continue
                        // Records may wrap their data in "payload" or be flat.
                        val data = item.optJSONObject("payload") ?: item
                        val key = data.optString("dateKey").ifBlank { data.optString("date") }
                        if (key == todayStr) {
                            // Records with only a glass count are converted at 250 ml per glass,
                            // e.g. 3 glasses become 750 ml.
                            val wMl = data.optInt("todayWaterMl", data.optInt("waterGlasses", 0) * 250)
                            // The maximum is taken rather than the sum because each day's log
                            // already holds a running total.
                            todayWater = maxOf(todayWater, wMl)
                            if (data.optBoolean("pillTaken", false)) {
                                todayPillTaken = true
                            }
                            val records = data.optJSONArray("healthRecords")
                            // Only the first matching record's list is kept, so the list is never
                            // duplicated.
                            if (records != null && savedHealthRecords.isEmpty()) {
                                for (k in 0 until records.length()) {
                                    val r = records.optJSONObject(k)
                                    if (r != null) savedHealthRecords.add(r)
                                }
                            }
                        }
                    }

                    // --- 解析本次饮水量：毫升数、杯数（每杯 250ml），只提到喝水时按一杯计 ---
                    var deltaMl = 0
                    val mlMatcher = Pattern.compile("([0-9]+)\\s*(?:ml|ML|毫升)").matcher(trimmed)
                    val cupMatcher = Pattern.compile("([0-9]+|[一二两三四五六七八])\\s*杯").matcher(trimmed)

                    // Millilitres are checked before cups. The value is clamped to 50–3000, e.g.
                    // "20ml" becomes 50.
                    if (mlMatcher.find()) {
                        deltaMl = (mlMatcher.group(1)?.toIntOrNull() ?: 250).coerceIn(50, 3000)
                    } else if (cupMatcher.find()) {
                        val cupStr = cupMatcher.group(1) ?: "1"
                        val number = when (cupStr) {
                            "一" -> 1; "二" -> 2; "两" -> 2; "三" -> 3; "四" -> 4; "五" -> 5; "六" -> 6; "七" -> 7; "八" -> 8
                            else -> cupStr.toIntOrNull() ?: 1
                        }
                        // Cups are clamped to 1–16, e.g. "0杯" counts as one cup (250 ml). Numerals
                        // beyond 八, such as 十, do not match the cup pattern.
                        deltaMl = number.coerceIn(1, 16) * 250
                    } else {
                        // Words like "喝了" alone mark a health turn but add no water.
                        if (trimmed.contains("喝水") || trimmed.contains("喝了水")) {
                            deltaMl = 250
                        }
                    }

                    // 累加今日饮水量并限定范围
                    val totalWaterMl = (todayWater + deltaMl).coerceIn(0, 5000)
                    // Glasses are rounded up: 600 ml gives (600 + 249) / 250 = 3 glasses. The cap
                    // of 20 equals 5000 / 250.
                    val totalGlasses = ((totalWaterMl + 249) / 250).coerceIn(0, 20)

                    // --- 服药与维生素打卡 ---
                    var pillTakenFinal = todayPillTaken
                    var shouldRecordMed = false
                    if (trimmed.contains("吃药") || trimmed.contains("服药") || trimmed.contains("维生素")) {
                        pillTakenFinal = true
                        shouldRecordMed = true
                    }

                    // 今日尚无服药记录时才新增一条
                    if (shouldRecordMed) {
                        // At most one medication entry is added per day, with the id
                        // hlth_med_<day>.
                        val hasMedRecord = savedHealthRecords.any { it.optString("title").contains("服药") || it.optString("title").contains("维生素") }
                        if (!hasMedRecord) {
                            val medTitle = if (trimmed.contains("维生素")) "每日维生素打卡" else "按时服药打卡"
                            savedHealthRecords.add(JSONObject()
                                .put("id", "hlth_med_${todayStr}")
                                .put("title", medTitle)
                                .put("category", "服药")
                                .put("isCompletedToday", true)
                                .put("dateKey", todayStr))
                        }
                    }

                    val timeKeysArray = org.json.JSONArray()
                    for (r in savedHealthRecords) timeKeysArray.put(r)

                    // 同步今日健康记录
                    val logId = "health_${todayStr}"
                    AndroidLifeSkillCloudCollectionClient.upsert(context, "care_reminder_health_logs", profileId, logId, JSONObject()
                        .put("id", logId)
                        .put("dateKey", todayStr)
                        .put("date", todayStr)
                        .put("todayWaterMl", totalWaterMl)
                        .put("waterDeltaMl", deltaMl)
                        .put("waterGlasses", totalGlasses)
                        .put("waterTarget", 8)
                        .put("pillTaken", pillTakenFinal)
                        .put("isCompletedToday", pillTakenFinal)
                        .put("healthRecords", timeKeysArray)
                        .put("updatedAt", AndroidWebLocalCollectionStore.isoNow()))

                    val subTitle = "今日已喝水 ${totalWaterMl}ml（${totalGlasses}/8 杯）" + (if (pillTakenFinal) " · 服药已打卡" else "")
                    AndroidLifeSkillCardPayload.CareReminder(
                        type = "health",
                        title = "健康饮水与服药打卡",
                        subtitle = subTitle,
                        waterGlasses = totalGlasses,
                        waterTargetGlasses = 8,
                        pillTaken = pillTakenFinal
                    )
                } else {
                    // --- 计时器：解析时长，去重后创建倒计时并同步 ---
                    val timerParsed = AndroidTimeButlerStore.parseTimer(trimmed)
                    // If parseTimer finds nothing, timer keywords alone start a 25-minute (1500 s)
                    // focus timer. Without them the whole turn returns null.
                    val parsedTitleCat = timerParsed ?: run {
                        if (trimmed.contains("番茄钟") || trimmed.contains("专注") || trimmed.contains("倒计时") || trimmed.contains("计时")) {
                            Triple("专注番茄钟", 1500, "专注工作")
                        } else {
                            return null
                        }
                    }

                    val startedAtMs = System.currentTimeMillis()
                    val startedAtStr = AndroidWebLocalCollectionStore.isoNow()
                    // The second element must be an Int number of seconds; the cast throws
                    // otherwise.
                    val seconds = parsedTitleCat.second as Int
                    val targetEndMs = startedAtMs + (seconds.toLong() * 1000L)

                    val existingTimerPayload = if (context != null) AndroidWebLocalCollectionStore.queryRecords(context, "care_reminder_timers", profileId, 10) else org.json.JSONArray()
                    val deletedIds = mutableSetOf<String>()
                    val items = mutableListOf<JSONObject>()
                    for (i in 0 until existingTimerPayload.length()) {
                        val item = existingTimerPayload.optJSONObject(i) ?: continue
                        val recordId = item.optString("recordId")
                        val data = item.optJSONObject("payload") ?: item
                        // This record holds the whole timer list plus deleted-id tombstones. Any
                        // other record is a single timer.
                        if (recordId == "care_timers_state_v1") {
                            val delArray = data.optJSONArray("deletedIds")
                            if (delArray != null) {
                                for (j in 0 until delArray.length()) {
                                    val delId = delArray.optString(j).trim()
                                    if (delId.isNotEmpty()) deletedIds.add(delId)
                                }
                            }
                            val tList = data.optJSONArray("timers")
                            if (tList != null) {
                                for (j in 0 until tList.length()) {
                                    val t = tList.optJSONObject(j) ?: continue
                                    val tId = t.optString("id")
                                    if (tId.isNotEmpty() && !deletedIds.contains(tId)) items.add(t)
                                }
                            }
                        } else {
                            val title = data.optString("title")
                            if (title.isNotBlank()) {
                                val timerId = data.optString("id").ifBlank { recordId }
                                if (timerId.isNotBlank() && !deletedIds.contains(timerId)) {
                                    // The timer is copied before its id is set, so the queried
                                    // record object is left unchanged.
                                    items.add(JSONObject(data.toString()).put("id", timerId))
                                }
                            }
                        }
                    }

                    val draftId = "timer_" + startedAtMs
                    // 未完成、时长相同且结束时间相差不超过 25 秒的计时器视为重复，不再新建
                    val existingTimer = items.find { obj ->
                        if (obj.optBoolean("isCompleted", false)) return@find false
                        val dur = obj.optInt("durationSeconds", 0)
                        if (dur != seconds) return@find false
                        val oldTargetEnd = obj.optLong("targetEndAtMs", 0)
                        return@find Math.abs(oldTargetEnd - targetEndMs) <= 25000L
                    }

                    if (existingTimer == null) {
                        // 为新计时器安排到点提醒
                        if (context != null) {
                            AndroidWebReminderScheduler.schedule(
                                context,
                                draftId,
                                parsedTitleCat.first,
                                "${parsedTitleCat.first}（${seconds / 60} 分钟）时间到啦！",
                                targetEndMs,
                                "com.oki.cap.life-board"
                            )
                        }

                        val timerPayload = JSONObject()
                            .put("id", draftId)
                            .put("title", parsedTitleCat.first)
                            .put("category", parsedTitleCat.third.replace("🍅 ", ""))
                            .put("durationSeconds", seconds)
                            .put("remainingSeconds", seconds)
                            .put("pausedRemainingSeconds", seconds)
                            .put("isPaused", false)
                            .put("isCompleted", false)
                            .put("startedAtMs", startedAtMs)
                            .put("targetEndAtMs", targetEndMs)
                            .put("isRunning", true)
                            .put("createdAt", startedAtStr)
                            .put("updatedAt", startedAtStr)
                        // The new timer goes first, so the cap below drops the oldest timers
                        // first.
                        items.add(0, timerPayload)
                    }

                    val finalItems = org.json.JSONArray()
                    // Only 40 timers are kept in the saved state.
                    for (j in items.take(40)) finalItems.put(j)
                    val finalDeleted = org.json.JSONArray()
                    for (del in deletedIds) finalDeleted.put(del)

                    val stateId = "care_timers_state_v1"
                    val statePayload = JSONObject()
                        .put("id", stateId)
                        .put("timers", finalItems)
                        .put("deletedIds", finalDeleted)
                        .put("updatedAt", startedAtStr)
                    // The whole timer state is replaced on every timer turn.
                    AndroidLifeSkillCloudCollectionClient.upsert(context, "care_reminder_timers", profileId, stateId, statePayload)

                    val t = parsedTitleCat.first
                    AndroidLifeSkillCardPayload.CareReminder(
                        type = "schedule",
                        title = t,
                        subtitle = "已开启 ${seconds / 60} 分钟倒计时",
                        remainingSeconds = seconds
                    )
                }
            }
            recordLatestCard(reminderPayload, profileId)
            val context = "【贴心提醒与纪念日已更新】${reminderPayload.title}：${reminderPayload.subtitle}。请用温暖贴心的语气确认安排。"
            return TurnEvaluationOutcome(explicitSkill, reminderPayload, context)
        }

        // MARK: - 6. 出行助手清单 (Travel Packing)
        if (explicitSkill == AndroidLifeSkillCapability.TRAVEL_PACKING) {
            val listPayload = AndroidTravelPackingStore.parseOrLoadChecklist(context, profileId, trimmed)
            val card = AndroidLifeSkillCardPayload.TravelPacking(listPayload)
            recordLatestCard(card, profileId)

            // Nothing is synced when no items were produced.
            if (listPayload.items.isNotEmpty()) {
                val itemsArray = org.json.JSONArray()
                listPayload.items.forEach { item ->
                    itemsArray.put(org.json.JSONObject()
                        .put("id", item.id)
                        .put("title", item.name)
                        .put("name", item.name)
                        .put("category", item.category)
                        .put("checked", item.isChecked)
                        .put("isChecked", item.isChecked))
                }
                AndroidLifeSkillCloudCollectionClient.upsert(context, "travel_packing_lists", profileId, listPayload.id, JSONObject()
                    .put("id", listPayload.id)
                    .put("destination", listPayload.destination)
                    .put("days", listPayload.days)
                    .put("items", itemsArray)
                    .put("createdAt", AndroidWebLocalCollectionStore.isoNow()))
            }

            val context = if (listPayload.items.isNotEmpty()) {
                "【出行助手清单已生成】已为您列出前往「${listPayload.destination}」（共${listPayload.days}天）的${listPayload.items.size}项专属打包清单（含：${listPayload.items.take(4).joinToString("、") { it.name }}），支持随时勾选。"
            } else {
                "【出行助手】请询问用户的出行目的地和行程天数（例如：去成都玩3天），以便立刻生成专属打包清单。"
            }
            return TurnEvaluationOutcome(explicitSkill, card, context)
        }

        // MARK: - 7. 今天吃什么 (What to Eat)
        if (explicitSkill == AndroidLifeSkillCapability.WHAT_TO_EAT) {
            val recipePayload = AndroidFridgeChefStore.evaluateOrLoadRecipe(context, profileId, trimmed)
            val card = AndroidLifeSkillCardPayload.WhatToEat(recipePayload)
            recordLatestCard(card, profileId)

            // 用户说出了现有食材时才同步冰箱库存
            if (context != null && recipePayload.inputIngredients.isNotEmpty()) {
                AndroidLifeSkillCloudCollectionClient.upsert(context, "fridge_inventory", profileId, "fridge_inventory_state_v1", AndroidFridgeChefStore.buildFridgeStatePayload(context, profileId, recipePayload.inputIngredients, recipePayload.recipe.dishName))
            }

            val context = if (recipePayload.inputIngredients.isNotEmpty()) {
                "【今天吃什么 · 现有食材菜谱已配齐】已根据现有食材（${recipePayload.inputIngredients.joinToString("、")}）定制「${recipePayload.recipe.dishName}」（共${recipePayload.recipe.steps.size}步做法，另备选：${recipePayload.alternativeDishes.joinToString("、")}），请分步骤热情指导用户下厨！"
            } else {
                "【今天吃什么 · 灵感推荐】已为用户推荐今日开胃菜「${recipePayload.recipe.dishName}」（备选：${recipePayload.alternativeDishes.joinToString("、")}），也可引导用户说出冰箱里现有的食材来定制清冰箱食谱。"
            }
            return TurnEvaluationOutcome(explicitSkill, card, context)
        }

        return null
    }
}
