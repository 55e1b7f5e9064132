package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Calendar

/**
 * Which Little World capabilities a profile has switched on: the core creation capabilities, the
 * life skills and the cloud storefront capabilities, plus the daily check-in that unlocks the
 * creation capabilities one day at a time. Flags are kept per account and profile.
 */
object AndroidLittleWorldCapabilityStore {
    private const val PREFS_NAME = "okichat.littleWorld.capabilities.v1"

    /** 拍照、绘图、音乐、上网、天气：聊天栏的核心能力。 */
    val coreCapabilityIds: Set<String> = AndroidCreationCapability.entries.map { it.wireValue }.toSet()

    val lifeSkillCapabilityIds: Set<String> = AndroidLifeSkillCapability.entries.map { it.rawValue }.toSet()

    /**
     * Core capabilities start locked and are opened by the check-in (or the storefront toggle);
     * web search is always on.
     */
    private val defaultEnabledCoreIds = setOf("web_search")

    val lifeSkillFeatures: List<AndroidLittleWorldFeature> = listOf(
        AndroidLittleWorldFeature(
            id = "expense_ledger",
            title = AndroidLifeSkillCapability.EXPENSE_LEDGER.label,
            subtitle = "一句话记一笔，今日与本月支出随时查",
            assetImageName = "OkiLittleWorldPhotoStudio.jpg",
            usageInstruction = "直接说「午饭花了 35 元」即可记账，也可以说「本月预算 3000」。",
            quota = "无限次使用",
        ),
        AndroidLittleWorldFeature(
            id = "travel_packing",
            title = AndroidLifeSkillCapability.TRAVEL_PACKING.label,
            subtitle = "按目的地与天数生成打包清单",
            assetImageName = "OkiLittleWorldPhotoStudio.jpg",
            usageInstruction = "说「下周去成都玩 3 天」，小奥帮你列好行李清单。",
            quota = "无限次使用",
        ),
        AndroidLittleWorldFeature(
            id = "express_tracker",
            title = AndroidLifeSkillCapability.EXPRESS_TRACKER.label,
            subtitle = "绑定手机号或发单号，实时查物流",
            assetImageName = "OkiLittleWorldPhotoStudio.jpg",
            usageInstruction = "发送快递单号，或绑定手机号后说「我的快递到哪了」。",
            quota = "无限次使用",
        ),
        AndroidLittleWorldFeature(
            id = "item_finder",
            title = AndroidLifeSkillCapability.ITEM_FINDER.label,
            subtitle = "记下东西放在哪，找不着随时问",
            assetImageName = "OkiLittleWorldPhotoStudio.jpg",
            usageInstruction = "说「护照放在书房抽屉里」，下次问「护照在哪」。",
            quota = "无限次使用",
        ),
        AndroidLittleWorldFeature(
            id = "care_reminder",
            title = AndroidLifeSkillCapability.CARE_REMINDER.label,
            subtitle = "专注倒计时、喝水服药与纪念日",
            assetImageName = "OkiLittleWorldPhotoStudio.jpg",
            usageInstruction = "说「开个 25 分钟番茄钟」「我喝了两杯水」或「记住妈妈 5 月 20 日生日」。",
            quota = "无限次使用",
        ),
        AndroidLittleWorldFeature(
            id = "decision_helper",
            title = AndroidLifeSkillCapability.DECISION_HELPER.label,
            subtitle = "纠结的时候，帮你抽签拍板",
            assetImageName = "OkiLittleWorldPhotoStudio.jpg",
            usageInstruction = "说「晚饭吃火锅还是烤肉」，小奥帮你做决定。",
            quota = "无限次使用",
        ),
        AndroidLittleWorldFeature(
            id = "what_to_eat",
            title = AndroidLifeSkillCapability.WHAT_TO_EAT.label,
            subtitle = "按现有食材配菜谱",
            assetImageName = "OkiLittleWorldPhotoStudio.jpg",
            usageInstruction = "说「冰箱里有鸡蛋和番茄，今天吃什么」。",
            quota = "无限次使用",
        ),
        AndroidLittleWorldFeature(
            id = "gift_memo",
            title = AndroidLifeSkillCapability.GIFT_MEMO.label,
            subtitle = "亲友喜好、禁忌与尺码备忘",
            assetImageName = "OkiLittleWorldPhotoStudio.jpg",
            usageInstruction = "说「记一下我妈喜欢丝巾，对芒果过敏」。",
            quota = "无限次使用",
        ),
    )

    /** The last capability the check-in unlocked, until the screen showing it clears it. */
    var unlockNotice by mutableStateOf<AndroidLittleWorldCheckInUnlockNotice?>(null)

    /**
     * Aliases (package ids, older ids) become the id the stores use; unknown ids come back trimmed.
     */
    fun canonicalCapabilityId(raw: String): String {
        val key = AndroidLifeSkillCoordinator.shared.normalizeServerCapabilityAlias(raw, "")
        return when (key) {
            "mijia", "mijia_home", "iot_mijia" -> "iot_mijia_home"
            else -> AndroidLifeSkillCapability.fromRaw(key)?.rawValue ?: key
        }
    }

    /** Short chip label for the chat bar; the title is used when the id has no label of its own. */
    fun canonicalChatBarLabel(id: String, title: String): String {
        val canonical = canonicalCapabilityId(id)
        AndroidLifeSkillCapability.fromRaw(canonical)?.let { return it.shortBarLabel }
        AndroidCreationCapability.entries.firstOrNull { it.wireValue == canonical }?.let { return it.label }
        AndroidCloudCapabilityStore.shared.capability(canonical)?.shortLabel
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return title.trim().ifEmpty { canonical }
    }

    private fun enabledKey(account: String, profileId: String, capabilityId: String): String =
        "enabled.$account.${profileId.ifBlank { "default" }}.$capabilityId"

    private fun isEnabled(
        context: Context,
        capabilityId: String,
        profileId: String,
        accountId: String?,
        defaultValue: Boolean,
    ): Boolean {
        val account = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(enabledKey(account, profileId, capabilityId), defaultValue)
    }

    /** Core capability ids switched on for the profile. */
    fun enabledCapabilities(context: Context, profileId: String, accountId: String? = null): Set<String> =
        coreCapabilityIds.filter { id ->
            isEnabled(context, id, profileId, accountId, id in defaultEnabledCoreIds)
        }.toSet()

    /** Life skill ids switched on for the profile; every life skill starts switched on. */
    fun enabledLifeSkills(context: Context, profileId: String, accountId: String? = null): Set<String> =
        lifeSkillCapabilityIds.filter { id ->
            isEnabled(context, id, profileId, accountId, true)
        }.toSet()

    /**
     * Cloud storefront capabilities switched on for the profile, life skills and core capabilities
     * left out. A capability never toggled follows its storefront defaultEnabled.
     */
    fun enabledCloudCapabilityIds(context: Context, profileId: String, accountId: String? = null): Set<String> {
        val store = AndroidCloudCapabilityStore.shared.also { it.initFromContext(context, accountId) }
        return store.capabilities
            .filter { it.capabilityId !in lifeSkillCapabilityIds && it.capabilityId !in coreCapabilityIds }
            .filter { isEnabled(context, it.capabilityId, profileId, accountId, it.defaultEnabled) }
            .map { it.capabilityId }
            .toSet()
    }

    /**
     * Stores the flag. Cloud storefront capabilities are also toggled on the server; callers
     * announce the change themselves.
     */
    fun setCapabilityEnabled(
        context: Context,
        capabilityId: String,
        profileId: String,
        enabled: Boolean,
        accountId: String? = null,
    ) {
        val id = canonicalCapabilityId(capabilityId)
        if (id.isEmpty()) return
        val account = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(enabledKey(account, profileId, id), enabled)
            .apply()
        if (id !in lifeSkillCapabilityIds && id !in coreCapabilityIds &&
            AndroidCloudCapabilityStore.shared.capability(id) != null
        ) {
            AndroidCloudCapabilityStore.shared.syncToggleToServer(context, id, enabled, profileId)
        }
        // Screens listing capabilities key on the cloud store's revision.
        AndroidCloudCapabilityStore.shared.bumpRevision()
    }

    /**
     * A chat turn with no skill chosen: smart-home commands go to Mijia, otherwise the first
     * enabled life skill whose words appear in the text handles it, then the first whose parser
     * accepts it. Null when nothing matches.
     */
    fun evaluateChatTurnWithNaturalLanguage(
        context: Context?,
        text: String,
        explicitSkill: AndroidLifeSkillCapability?,
        explicitCapabilityId: String?,
        profileId: String,
    ): AndroidLifeSkillCoordinator.TurnEvaluationOutcome? {
        val coordinator = AndroidLifeSkillCoordinator.shared
        val trimmed = text.trim()
        if (explicitSkill != null) return coordinator.evaluateTurn(context, trimmed, explicitSkill, profileId)
        if (trimmed.isEmpty() || coordinator.isFalseTriggerChatUtterance(trimmed)) return null

        val mijia = AndroidMijiaSmartHomeStore.shared.also { it.initFromContext(context) }
        val mijiaRequested = explicitCapabilityId?.let { canonicalCapabilityId(it) } == "iot_mijia_home"
        val mijiaEnabled = context == null ||
            "iot_mijia_home" in enabledCloudCapabilityIds(context, profileId)
        if (mijiaRequested || (mijiaEnabled && mijia.isMijiaIntent(trimmed))) {
            val cloud = AndroidCloudCapabilityStore.shared.also { it.initFromContext(context) }
            val item = cloud.capability("iot_mijia_home") ?: return null
            val feedback = mijia.executeNaturalLanguageCommand(context, trimmed)
            val (payload, augmentation) = cloud.evaluateTurn(
                context = context,
                item = item,
                userText = trimmed,
                triggerKind = if (mijiaRequested) "manual" else "natural_language",
                matchedSignal = feedback ?: item.title,
                profileId = profileId,
            )
            val card = AndroidLifeSkillCardPayload.DynamicCloud(payload)
            coordinator.recordLatestCard(card, profileId)
            return AndroidLifeSkillCoordinator.TurnEvaluationOutcome(null, card, augmentation)
        }

        val enabled = context?.let { enabledLifeSkills(it, profileId) } ?: lifeSkillCapabilityIds
        // Every enabled skill's own words are tried before any skill's parser.
        val skill = listOf(false, true).firstNotNullOfOrNull { byParser ->
            AndroidLifeSkillCapability.entries.firstOrNull { candidate ->
                candidate.rawValue in enabled && matchesLifeSkill(candidate, trimmed, byParser)
            }
        } ?: return null
        return coordinator.evaluateTurn(context, trimmed, skill, profileId)
    }

    private fun matchesLifeSkill(skill: AndroidLifeSkillCapability, text: String, byParser: Boolean): Boolean {
        val words = when (skill) {
            AndroidLifeSkillCapability.EXPENSE_LEDGER -> listOf("记账", "记一笔", "账本", "花了", "预算", "查账")
            AndroidLifeSkillCapability.TRAVEL_PACKING -> listOf("行李", "打包", "出行清单", "旅行清单", "出差")
            AndroidLifeSkillCapability.EXPRESS_TRACKER -> listOf("快递", "包裹", "物流", "取件码", "运单")
            AndroidLifeSkillCapability.ITEM_FINDER -> listOf("放在哪", "放哪了", "在哪里找", "收纳", "找不到我的")
            AndroidLifeSkillCapability.CARE_REMINDER -> listOf("番茄钟", "倒计时", "纪念日", "喝水", "吃药", "服药", "还款", "续费")
            AndroidLifeSkillCapability.DECISION_HELPER -> listOf("拿主意", "帮我选", "纠结", "帮我决定")
            AndroidLifeSkillCapability.WHAT_TO_EAT -> listOf("吃什么", "菜谱", "冰箱里")
            AndroidLifeSkillCapability.GIFT_MEMO -> listOf("礼物", "送礼", "礼单", "人情")
        }
        if (!byParser) return words.any { text.contains(it) }
        // A reminder request is left to the chat's own reminder path.
        if (text.contains("提醒")) return false
        return when (skill) {
            // Only a turn that names an amount of money.
            AndroidLifeSkillCapability.EXPENSE_LEDGER -> Regex("[0-9]\\s*(?:块|元|rmb|RMB)").containsMatchIn(text) &&
                AndroidExpenseLedgerStore.parseExpense(text) != null
            AndroidLifeSkillCapability.EXPRESS_TRACKER -> AndroidExpressTrackerStore.extractExplicitTrackingNumber(text) != null
            else -> false
        }
    }

    private fun checkInDayKey(account: String, profileId: String) = "checkin.day.$account.${profileId.ifBlank { "default" }}"

    private fun checkInAtKey(account: String, profileId: String) = "checkin.at.$account.${profileId.ifBlank { "default" }}"

    /** Check-in days claimed so far, 0 to 3. */
    fun claimedDays(context: Context, profileId: String, accountId: String? = null): Int {
        val account = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(checkInDayKey(account, profileId), 0)
            .coerceIn(0, 3)
    }

    fun lastClaimedAtEpochMillis(context: Context, profileId: String, accountId: String? = null): Long {
        val account = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(checkInAtKey(account, profileId), 0L)
    }

    /** One claim per calendar day in the device's time zone. */
    fun canClaim(currentDay: Int, lastClaimedAtEpochMillis: Long, nowEpochMillis: Long = System.currentTimeMillis()): Boolean {
        if (currentDay <= 0 || lastClaimedAtEpochMillis <= 0L) return true
        val last = Calendar.getInstance().apply { timeInMillis = lastClaimedAtEpochMillis }
        val now = Calendar.getInstance().apply { timeInMillis = nowEpochMillis }
        return last.get(Calendar.YEAR) != now.get(Calendar.YEAR) ||
            last.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)
    }

    fun recordClaim(
        context: Context,
        profileId: String,
        day: Int,
        claimedAtEpochMillis: Long,
        accountId: String? = null,
    ) {
        val account = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(checkInDayKey(account, profileId), day.coerceIn(0, 3))
            .putLong(checkInAtKey(account, profileId), claimedAtEpochMillis)
            .apply()
        // Screens listing capabilities key on the cloud store's revision.
        AndroidCloudCapabilityStore.shared.bumpRevision()
    }

    /** Publishes the unlock notice; called on the main thread. */
    fun notifyCapabilityUnlocked(capabilityId: String) {
        val label = AndroidCreationCapability.entries.firstOrNull { it.wireValue == capabilityId }?.label
            ?: canonicalChatBarLabel(capabilityId, capabilityId)
        unlockNotice = AndroidLittleWorldCheckInUnlockNotice(
            capabilityId = capabilityId,
            message = "签到成功，已解锁「$label」能力，快去聊天里试试吧！",
        )
        // Screens listing capabilities key on the cloud store's revision.
        AndroidCloudCapabilityStore.shared.bumpRevision()
    }
}
