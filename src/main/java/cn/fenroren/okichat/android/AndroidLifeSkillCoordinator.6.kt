package cn.fenroren.okichat.android

import android.content.Context
import org.json.JSONObject

class AndroidLifeSkillCoordinator {
    companion object {
        /**
         * One process-wide instance, so the staged, pending and cached maps are shared by every
         * caller that uses it.
         */
        val shared: AndroidLifeSkillCoordinator = AndroidLifeSkillCoordinator()

        private const val GAME_TURTLE_SOUP_SKILL_ID = "game_turtle_soup"
        private const val GAME_UNDERCOVER_SKILL_ID = "game_undercover"
        private const val GAME_SCRIPT_MYSTERY_SKILL_ID = "game_script_mystery"
        private const val GAME_TRIVIAL_PURSUIT_SKILL_ID = "game_trivial_pursuit"
        private const val GAME_FLYING_FLOWER_SKILL_ID = "game_flying_flower"

        private const val GAME_GOMOKU_SKILL_ID = "game_gomoku"
        private const val GOMOKU_ALIAS_SKILL_ID = "com.oki.game.gomoku"
        private const val GAME_DRAW_GUESS_SKILL_ID = "game_draw_guess"
        private const val GAME_DRAW_GUESS_ALIAS_SKILL_ID = "com.oki.game.draw-guess"
        private const val GAME_EXPRESSION_GUESS_SKILL_ID = "game_expression_guess"
        private const val GAME_EXPRESSION_GUESS_ALIAS_SKILL_ID = "com.oki.game.emoji-guess"
        private const val GAME_MEMORY_MATCH_SKILL_ID = "game_memory_match"
        private const val GAME_MEMORY_MATCH_ALIAS_SKILL_ID = "com.oki.game.memory-match"
    }

    @Volatile private var appContext: Context? = null

    // Card staged per user message id, attached to the next assistant reply.
    private val stagedCardByUserMessageId: MutableMap<String, AndroidLifeSkillCardPayload> =
        mutableMapOf()

    // Prompt augmentations recorded per user message id.
    private val pendingAugmentationByUserMessageId: MutableMap<String, String> = mutableMapOf()

    private val cardsByMessageId: MutableMap<String, AndroidLifeSkillCardPayload> = mutableMapOf()
    private val latestCardBySkillAndProfile: MutableMap<String, AndroidLifeSkillCardPayload> =
        mutableMapOf()

    /**
     * Persisted card keys have the form "<accountScope>::<messageId>". Changing this name leaves
     * cards already stored under the old file unreadable.
     */
    private val messageCardsPrefsName = "oki_android_life_skill_message_cards_v1"

    // Reads a JSON string array, dropping blank entries.
    private fun lifeSkillStrings(json: JSONObject, key: String): List<String> {
        // A missing or non-array key yields an empty list rather than failing.
        val array = json.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }.filter(String::isNotBlank)
    }

    fun bumpRevision() {
        revision += 1
    }

    // 弹出「绑定手机号」弹窗，并记下对应的 profileId。
    fun presentExpressPhoneBindModal(profileId: String) {
        // A blank profile id falls back to a fixed default, so the modal always records a
        // non-blank profile.
        expressPhoneBindModalProfileId = profileId.ifBlank { "xiaoning" }
        expressPhoneBindModalPresented = true
    }

    fun dismissExpressPhoneBindModal() {
        expressPhoneBindModalPresented = false
    }

    fun card(
        messageId: String,
        profileId: String,
        accountId: String? = null,
        context: Context? = null,
    ): AndroidLifeSkillCardPayload? {
        // Memory is checked before preferences, so a card set without a context can still be found
        // in this process.
        val ctx = context ?: appContext
        val accountScope = resolvedMessageCardAccountScope(ctx, accountId)
        val accountScopedKey = "$accountScope::$messageId"
        cardsByMessageId[accountScopedKey]?.let { return it }
        // Without any context only the in-memory cache can answer.
        val ctx0 = ctx ?: return null
        val json = ctx0.getSharedPreferences(messageCardsPrefsName, Context.MODE_PRIVATE).getString(
            "${accountScope}::$messageId",
            null,
        ) ?: return null
        // Stored JSON that fails to parse or deserialize reads as no card rather than throwing.
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return null
        return deserializeCardPayload(obj)?.also {
            cardsByMessageId[accountScopedKey] = it
            recordLatestCard(it, profileId)
        }
    }

    /**
     * The profile-specific entry wins, and "default_<capabilityId>" catches cards recorded under
     * any other profile.
     */
    fun latestCard(capabilityId: String, profileId: String): AndroidLifeSkillCardPayload? =
        latestCardBySkillAndProfile["${profileId}_$capabilityId"]
            ?: latestCardBySkillAndProfile["default_$capabilityId"]

    /**
     * Both keys are written, so the default slot always holds the last card recorded for that
     * capability by any profile. For profile "p" and capability "c", the keys are "p_c" and
     * "default_c".
     */
    fun recordLatestCard(card: AndroidLifeSkillCardPayload, profileId: String) {
        latestCardBySkillAndProfile["${profileId}_${card.capabilityId}"] = card
        latestCardBySkillAndProfile["default_${card.capabilityId}"] = card
    }

    fun setCard(
        card: AndroidLifeSkillCardPayload,
        messageId: String,
        profileId: String,
        accountId: String? = null,
        context: Context? = null,
    ) {
        val ctx = context ?: appContext
        val accountScope = resolvedMessageCardAccountScope(ctx, accountId)
        // The in-memory cache is always updated, even when nothing is persisted below.
        cardsByMessageId["$accountScope::$messageId"] = card
        recordLatestCard(card, profileId)
        // A card is persisted only with a context, a non-blank message id and a non-blank
        // serialized form. apply() writes asynchronously.
        if (ctx != null && messageId.isNotBlank()) {
            val json = runCatching { serializeCardPayload(card).toString() }.getOrNull()
            if (!json.isNullOrBlank()) {
                ctx.getSharedPreferences(messageCardsPrefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putString("$accountScope::$messageId", json)
                    .apply()
            }
        }
        // The revision is bumped on every call, persisted or not.
        bumpRevision()
    }

    fun stageCardForUserTurn(
        userMessageId: String,
        card: AndroidLifeSkillCardPayload?,
        promptAugmentation: String? = null,
    ) {
        // A null card leaves any card already staged for this message in place.
        card?.let {
            stagedCardByUserMessageId[userMessageId] = it
            recordLatestCard(it, "default")
        }
        val aug = promptAugmentation
        // A blank augmentation is ignored and does not overwrite an earlier one.
        if (aug != null && aug.isNotBlank()) {
            pendingAugmentationByUserMessageId[userMessageId] = aug
        }
    }

    fun hasStagedCard(userMessageId: String): Boolean =
        stagedCardByUserMessageId.containsKey(userMessageId)

    fun consumeStagedCard(userMessageId: String): AndroidLifeSkillCardPayload? {
        return stagedCardByUserMessageId.remove(userMessageId)
    }

    fun takePendingAugmentation(userMessageId: String): String? {
        return pendingAugmentationByUserMessageId.remove(userMessageId)
    }

    /**
     * Returns the non-blank prompt augmentation recorded for the given user turn, if any.
     */
    fun runtimeJustRecordedAugmentations(
        context: Context? = null,
        userText: String,
        userMessageId: String,
        profileId: String,
    ): List<String> {
        val out = mutableListOf<String>()

        // Taking removes the entry, so the augmentation is returned only once per user message.
        takePendingAugmentation(userMessageId)?.takeIf { it.isNotBlank() }?.let { out += it }

        return out
    }

    fun fallbackReplyText(card: AndroidLifeSkillCardPayload): String {
        // Used as an expression, this when needs a branch for every payload type the compiler
        // knows of. For DynamicCloud the reply is built from the payload's own title, headline and
        // primary text.
        return when (card) {
            is AndroidLifeSkillCardPayload.ExpenseLedger ->
                "已经帮你把这笔开销记在账本里啦，随时可以点卡片查账或编辑分类～"
            is AndroidLifeSkillCardPayload.ExpressTracker ->
                "已经为你整理好快递动态卡片啦，随时可以在卡片里查看物流轨迹或取件码～"
            is AndroidLifeSkillCardPayload.CareReminder ->
                "已为你安排好日程与贴心关怀记录，点击卡片可进入完整时间与健康面板～"
            is AndroidLifeSkillCardPayload.TravelPacking ->
                "为你整理好出行行囊与清单卡片啦，出发前对照打勾就可以放心出门～"
            is AndroidLifeSkillCardPayload.ItemFinder ->
                "收纳位置已经帮你记在小卡片里啦，下次找不着随时问我！"
            is AndroidLifeSkillCardPayload.DecisionHelper ->
                "帮你把纠结的事情做成小轮盘啦，拿不定主意就来转一下让命运拍板！"
            is AndroidLifeSkillCardPayload.WhatToEat ->
                "已为你配齐开胃菜谱方案，点击卡片可以查看更多搭配和三步极简做法～"
            is AndroidLifeSkillCardPayload.GiftMemo ->
                "亲友礼单与喜好备忘卡片已经存好啦，送礼灵感随时查阅～"
            is AndroidLifeSkillCardPayload.DynamicCloud -> {
                "${card.payload.title} · ${card.payload.headline}：${card.payload.primaryText}"
            }
        }
    }

    fun attachStagedOrDetectedCardIfNeeded(
        userMessageId: String?,
        userText: String?,
        replyMessage: AndroidChatMessage,
        profileId: String,
    ) {
        // Only assistant replies tied to a known user message receive a card.
        if (replyMessage.sender != AndroidChatSender.OKI || userMessageId == null) return

        // Removing the staged card means it attaches to the first qualifying reply only. No
        // context is passed here, so persistence depends on appContext.
        stagedCardByUserMessageId.remove(userMessageId)?.let { staged ->
            setCard(staged, replyMessage.id, profileId)
            activeVoiceCallCard = staged
            return
        }
    }

    private fun resolveGameDirectSpec(rawId: String, queryText: String): GameDirectCardSpec? {
        // All skill ids are lowercase, so trimming and lowercasing lets mixed-case or padded ids
        // match.
        val normalized = rawId.trim().lowercase()
        val query = queryText.trim().lowercase()
        // These games have no direct card.
        if (normalized in setOf(
                GAME_TURTLE_SOUP_SKILL_ID,
                GAME_UNDERCOVER_SKILL_ID,
                GAME_SCRIPT_MYSTERY_SKILL_ID,
                GAME_TRIVIAL_PURSUIT_SKILL_ID,
                GAME_FLYING_FLOWER_SKILL_ID,
            )
        ) {
            // This check comes first, so these ids never fall through to the keyword matching
            // below.
            return null
        }
        // A known id matches directly; any other "game" id falls back to keywords in the query.
        val isGame = normalized.startsWith("game")
        // Checks run in order, so a query naming several games resolves to the first one matched
        // here.
        if (normalized in setOf(GAME_GOMOKU_SKILL_ID, GOMOKU_ALIAS_SKILL_ID, "gomoku") ||
            (isGame && query.contains("五子棋"))
        ) {
            return GameDirectCardSpec(
                GAME_GOMOKU_SKILL_ID,
                GOMOKU_ALIAS_SKILL_ID,
                "五子棋对战",
                "15×15 经典棋盘 · 3D 角色实时伴玩对弈",
                "/games/gomoku",
                "#D97706",
            )
        }
        if (normalized in setOf(
                GAME_DRAW_GUESS_SKILL_ID,
                GAME_DRAW_GUESS_ALIAS_SKILL_ID,
                "draw_guess",
                "draw-guess",
            ) ||
            (isGame && (query.contains("你画我猜") || query.contains("画画猜")))
        ) {
            return GameDirectCardSpec(
                GAME_DRAW_GUESS_SKILL_ID,
                GAME_DRAW_GUESS_ALIAS_SKILL_ID,
                "你画我猜",
                "创意画板涂鸦 · 角色实时视觉竞猜",
                "/games/draw-guess",
                "#EC4899",
            )
        }
        if (normalized in setOf(
                GAME_EXPRESSION_GUESS_SKILL_ID,
                GAME_EXPRESSION_GUESS_ALIAS_SKILL_ID,
                "expression_guess",
                "emoji_guess",
                "emoji-guess",
            ) ||
            (isGame && (query.contains("看表情猜成语") || query.contains("表情猜")))
        ) {
            return GameDirectCardSpec(
                GAME_EXPRESSION_GUESS_SKILL_ID,
                GAME_EXPRESSION_GUESS_ALIAS_SKILL_ID,
                "看表情猜成语",
                "趣味表情脑洞解谜 · 语音提示闯关",
                "/games/emoji-guess",
                "#F59E0B",
            )
        }
        if (normalized in setOf(
                GAME_MEMORY_MATCH_SKILL_ID,
                GAME_MEMORY_MATCH_ALIAS_SKILL_ID,
                "memory_match",
                "memory-match",
            ) ||
            (isGame && (query.contains("记忆翻牌") || query.contains("翻牌")))
        ) {
            return GameDirectCardSpec(
                GAME_MEMORY_MATCH_SKILL_ID,
                GAME_MEMORY_MATCH_ALIAS_SKILL_ID,
                "记忆翻牌",
                "萌趣主题卡牌配对 · 眼力与记忆大考验",
                "/games/memory-match",
                "#3B82F6",
            )
        }
        return null
    }
}
