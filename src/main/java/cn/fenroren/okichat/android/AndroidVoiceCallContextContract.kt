/*
 * Builds the context for a realtime voice call: which capability ids to advertise, and a persona
 * text made from the profile's compact prompt, express-delivery instructions and theater or
 * kids-coach scene instructions. freeze is the entry point. It stores a capability snapshot in a
 * volatile field, which advertisedCapabilities reads until the next freeze, and it returns a
 * VoiceSessionContext. Theater prompts come from helpers that choose a dialect code from an
 * explicit override, then the scenario's own code, then a mapping from the scenario id.
 * isInternalVoiceDirective recognises the headers these prompts open with, and
 * resolvedTheaterRoleplayPrompt rewrites a per-turn prompt once the session is back on Mandarin.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal object AndroidVoiceCallContextContract {
    /**
     * Daily tools a user can be granted. grantedToolCapabilities intersects the stored toggles
     * with this set, so an enabled id outside it never reaches a call.
     */
    val dailyToolCapabilities: Set<String> = setOf(
        "drawing",
        "music",
        "photo_studio",
        "weather",
        "web_search",
        "express_tracker",
    )
    /**
     * Expression protocol ids. advertisedCapabilitiesForCall adds these unconditionally, so they
     * are advertised even in theater scenes where no tools are granted.
     */
    val expressionCapabilities: Set<String> = setOf(
        "life_force_xiaozhi_v1",
        "life_force_xiaozhi_sentence_v1",
        "life_force_direct_v1",
        "oki.expression_intent.v2",
    )
    /**
     * Plain set union, so an id present in both sets would appear only once.
     */
    val supportedToolCapabilities: Set<String> = dailyToolCapabilities + expressionCapabilities
    /**
     * Fallback set used when no per-call snapshot is stored: the compatibility-policy base plus
     * every supported tool, whatever the user has enabled.
     */
    val defaultAdvertisedCapabilities: Set<String> =
        AndroidWorldCompatibilityPolicy.advertisedCapabilities + supportedToolCapabilities

    // Per-call capability snapshot captured by [freeze]; null falls back to [defaultAdvertisedCapabilities].
    @Volatile
    private var activeCallAdvertisedCapabilitiesOverride: Set<String>? = null

    /**
     * The volatile field is read on each access, so callers on any thread see the snapshot from
     * the most recent freeze.
     */
    val advertisedCapabilities: Set<String>
        get() = activeCallAdvertisedCapabilitiesOverride ?: defaultAdvertisedCapabilities

    /**
     * Daily-life tool capabilities granted to this user. Inside a theater scene no tools are
     * granted at all; without a Context the full daily tool set is returned. Otherwise the
     * enabled capabilities and life skills from [AndroidLittleWorldCapabilityStore] are
     * intersected with the daily tools, and web_search is always added.
     */
    fun grantedToolCapabilities(
        context: Context? = null,
        profileId: String = "default",
        accountId: String? = null,
        scenario: AndroidTheaterScenario? = null,
    ): Set<String> {
        if (scenario != null) return emptySet()
        if (context == null) return dailyToolCapabilities
        // Capabilities and life skills are looked up separately and merged before the
        // intersection, so a daily tool counts if it is stored under either store lookup.
        val enabled = AndroidLittleWorldCapabilityStore.enabledCapabilities(context, profileId, accountId) +
            AndroidLittleWorldCapabilityStore.enabledLifeSkills(context, profileId, accountId)
        // web_search is granted regardless of the stored toggles.
        return enabled.intersect(dailyToolCapabilities) + "web_search"
    }

    /**
     * Capability set advertised for a realtime call: the normal-chat capability base, the
     * expression protocol ids and the tool capabilities currently granted to this user.
     */
    fun advertisedCapabilitiesForCall(
        context: Context? = null,
        profileId: String = "default",
        accountId: String? = null,
        scenario: AndroidTheaterScenario? = null,
    ): Set<String> {
        // Example: with a scenario, grantedToolCapabilities returns empty, so the result is only
        // the policy base plus the expression ids.
        return AndroidWorldCompatibilityPolicy.advertisedCapabilities + expressionCapabilities +
            grantedToolCapabilities(context, profileId, accountId, scenario)
    }

    /**
     * Has a side effect on shared state: with neither context nor scenario the snapshot is
     * cleared, so advertisedCapabilities falls back to the full default set. Otherwise the
     * snapshot is computed from the profile's profileId, and no accountId is passed.
     */
    fun freeze(
        profile: AndroidChatProfile,
        role: AndroidRoleOption,
        callSessionId: String,
        scenario: AndroidTheaterScenario? = null,
        context: Context? = null,
        /**
         * 用户协商定下的方言；优先于场景默认方言，并被注入系统提示词。
         */
        activeDialectOverride: String? = null,
    ): VoiceSessionContext {
        // Capture (or clear) the per-call capability snapshot.
        activeCallAdvertisedCapabilitiesOverride =
            if (context == null && scenario == null) null
            else advertisedCapabilitiesForCall(
                context = context,
                profileId = profile.profileId,
                scenario = scenario,
            )
        // Every persona field below is read from this object by key. memoryEnabled is given an
        // explicit default of true.
        val personaContext = profile.personaContext
        val compactPrompt = personaContext.optString("compactPrompt").trim()
        // Fallback chain for the spoken name: the profile display name, then the role display
        // name, then the literal "角色".
        val profileName = profile.displayName.trim().ifBlank { role.displayName.trim().ifBlank { "角色" } }
        // Only outside theater scenes, and only when express_tracker is granted. With a null
        // context the full daily set is returned, so the instruction is still built, with a null
        // context.
        val expressVoiceInstruction =
            if (scenario == null && "express_tracker" in grantedToolCapabilities(context, profile.profileId)) expressVoicePersonaInstruction(context, profile.profileId) else ""
        
        // 提取小剧场的方言偏好
        val dialectCode = activeDialectOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: scenario?.let(::resolvedDialectCode)
        // 小剧场角色沉浸提示词：注入系统提示词。
        val theaterVoiceInstruction = scenario?.let {
            // The dialect override is passed as given. The resolved dialect code above only feeds
            // initialDialectCode.
            theaterVoicePersonaInstruction(
                scenario = it,
                characterName = profileName,
                activeDialectOverride = activeDialectOverride,
            )
        }
        // Sections keep this order and blank ones are dropped. Example: only a compact prompt and
        // a theater instruction give two paragraphs separated by one blank line.
        val voicePersonaContext = listOfNotNull(
            compactPrompt.takeIf { it.isNotBlank() },
            expressVoiceInstruction.takeIf { it.isNotBlank() },
            theaterVoiceInstruction?.takeIf { it.isNotBlank() },
        )
            .joinToString(separator = "\n\n")
        // The profile field carries role.roleId, not the profile id. initialDialectCode is null
        // outside theaters unless an override is given.
        return VoiceSessionContext(
            profile = role.roleId,
            conversation = profile.conversationId,
            callSessionId = callSessionId,
            persona = voicePersonaContext,
            profileDisplayName = profile.displayName.trim(),
            relationTemplate = personaContext.optString("relationTemplate").trim(),
            creatorDisplayName = personaContext.optString("creatorDisplayName").trim(),
            addressUserAs = personaContext.optString("addressUserAs").trim(),
            memoryEnabled = personaContext.optBoolean("memoryEnabled", true),
            initialDialectCode = dialectCode,
        )
    }

    /**
     * The branch depends on the number saved for this profile. A null or blank number selects the
     * unbound text, which tells the model to send the user to on-screen verification. Both
     * branches get the same capability header prepended.
     */
    fun expressVoicePersonaInstruction(context: Context?, profileId: String): String {
        val shipmentNumber = AndroidExpressTrackerStore.savedPhoneNumber(context, profileId)
        
        return if (!shipmentNumber.isNullOrBlank()) {
            // Only the masked form of the number is written into the prompt.
            val maskedNumber = AndroidExpressTrackerStore.maskedPhoneNumber(shipmentNumber)
            val shipments = AndroidExpressTrackerStore.packages(context, profileId)
            // Three cases by package count: more than one gives an ordinal list joined by "；",
            // exactly one gives a single description, and none gives a no-packages line.
            val locatorsText = if (shipments.size > 1) {
                // 多个包裹：为每个包裹生成带序号的播报描述
                val shipmentDescriptions = shipments.mapIndexed { index, pkg ->
                    val prefix = when (index) {
                        // The first two ordinals are words. From the third on, the number is index
                        // + 1, so index 2 gives "第3个是".
                        0 -> "第一个是"
                        1 -> "第二个是"
                        else -> "第${index + 1}个是"
                    }
                    // The pickup-code clause is added only when the code is non-blank, so the
                    // parentheses never hold an empty code.
                    val codeClause = if (!pkg.pickupCode.isNullOrBlank()) {
                        "，取件码是【${pkg.pickupCode}】"
                    } else {
                        ""
                    }
                    "$prefix【${pkg.courierName}】（单号${pkg.trackingNumber}，${pkg.statusBadge}$codeClause）"
                }.joinToString("；")
                
                "该手机号名下一共有 ${shipments.size} 个包裹：$shipmentDescriptions；并提醒用户点击屏幕卡片可查看全部包裹和完整物流轨迹（不要提示滑动）"
            } else if (shipments.isNotEmpty()) {
                // 单个包裹
                val pkg = shipments.first()
                // Same pickup-code rule as the multi-package branch.
                val codeClause = if (!pkg.pickupCode.isNullOrBlank()) {
                    "，取件码是【${pkg.pickupCode}】"
                } else {
                    ""
                }
                "该手机号下的【${pkg.courierName}】包裹（单号${pkg.trackingNumber}，${pkg.statusBadge}$codeClause）；并提醒用户点击屏幕卡片可查看完整物流轨迹（不要提示滑动）"
            } else {
                // 暂无包裹，但已绑定手机号
                "该已验证手机号（$maskedNumber）下暂未同步到待取包裹"
            }
            
            """
            【用户已亲自完成手机号绑定（方案A）】
            已绑定手机号为：$maskedNumber。用户只要提起查快递、拿快递、取件码或快递到哪了，你必须直接基于下方真实包裹数据为用户播报：
            - $locatorsText
            - 绝对不要再次让用户提供或确认手机号！
            """.trimIndent()
        } else {
            """
            【用户尚未绑定手机号（方案A）】
            如果用户询问快递（如“帮我查快递”、“我有快递吗”），请温柔提示用户：“我还没存你的手机号呢，请先在屏幕弹出的安全验证窗口里输入手机号并完成短信验证码绑定，绑定好就能立刻帮你查件啦～”（严禁让用户口述手机号代绑，也不得编造快递信息）
            """.trimIndent()
        }.let { instruction ->
            "【你具备实时快递查询与取件码提醒能力】\n$instruction"
        }
    }

    /**
     * Used to tell whether text is one of this object's own prompts. Empty or whitespace-only text
     * is false. A single leading "【用户原话】" marker is stripped first, so "【用户原话】【每轮导演锚定指令…" is still
     * recognised.
     */
    internal fun isInternalVoiceDirective(text: String): Boolean {
        var normalized = text.trim()
        if (normalized.isEmpty()) return false
        if (normalized.startsWith("【用户原话】")) {
            normalized = normalized.removePrefix("【用户原话】").trim()
        }
        return INTERNAL_VOICE_DIRECTIVE_PREFIXES.any { normalized.startsWith(it) }
    }

    /**
     * These prefixes match the headers produced by theaterOpeningScript, theaterRoleplayPrompt and
     * theaterVoicePersonaInstruction, plus variants opened with a fullwidth parenthesis. Renaming
     * a prompt header needs a matching change here.
     */
    private val INTERNAL_VOICE_DIRECTIVE_PREFIXES = listOf(
        // 内部导演/伴学控制指令的前缀
        "（启蒙伴学实时开场指引",
        "（启蒙伴学每轮伴学指引",
        "（小剧场开幕导演指令",
        "（小剧场飙戏导演指令",
        "【启蒙伴学实时开场指引",
        "【启蒙伴学每轮伴学指引",
        "【小剧场开演首轮主动宣告指令",
        "【小剧场沉浸开演指令",
        "【每轮导演锚定指令",
        "【当前处于启蒙伴学实时语音互动模式",
        "【当前处于小剧场沉浸对戏状态",
    )

    /**
     * A scenario id ending in _coach, or one of three fixed ids, switches every theater prompt
     * below to the coaching wording.
     */
    private fun isKidsCoachScenario(scenario: AndroidTheaterScenario): Boolean =
        scenario.id.endsWith("_coach") ||
            scenario.id in setOf("warm_sunshine_classroom", "sunny_english_garden", "brain_quest_castle")

    /**
     * A non-blank dialectCode on the scenario wins. Otherwise the id is mapped, for example
     * "improv_sichuan" gives "sichuan", and any other id gives null.
     */
    internal fun resolvedDialectCode(scenario: AndroidTheaterScenario): String? =
        scenario.dialectCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: when (scenario.id.trim()) {
                "improv_cantonese" -> "yue"
                "improv_dongbei" -> "dongbei"
                "improv_sichuan" -> "sichuan"
                else -> null
            }

    /**
     * The override beats the scenario code, and blank strings count as absent. An unknown code
     * falls into the same default Mandarin hint as null.
     */
    internal fun dialectOpeningHint(dialectCode: String?, activeDialectOverride: String? = null): String {
        val code = activeDialectOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: dialectCode?.trim()?.takeIf { it.isNotEmpty() }
        return when (code) {
            "yue" -> "（开场默认偏好 initialDialectCode=yue：默认用自然地道的粤语开场对戏；若对方中途提出改换其他语种或口音，立即顺从切换并保持）"
            "dongbei" -> "（开场默认偏好 initialDialectCode=dongbei：默认用自然地道的东北话开场对戏；若对方中途提出改换其他语种或口音，立即顺从切换并保持）"
            "sichuan" -> "（开场默认偏好 initialDialectCode=sichuan：默认用自然地道的川渝话开场对戏；若对方中途提出改换其他语种或口音，立即顺从切换并保持）"
            "zh", "mandarin" -> "（当前会话语言已切为标准普通话 activeDialect=zh：请使用清晰自然的标准普通话演绎）"
            else -> "（默认使用清晰自然的标准普通话演绎；若用户主动要求讲某种方言，则按用户要求自然切换）"
        }
    }

    /**
     * Returns item 4 of the three-item per-turn prompt, with a leading newline so it starts a new
     * line. Unlike the opening hint, an unknown code gets a generic clause that names the code.
     */
    internal fun dialectPerTurnRule(dialectCode: String?, roleName: String, activeDialectOverride: String? = null): String {
        val code = activeDialectOverride?.trim()?.takeIf { it.isNotEmpty() }
            ?: dialectCode?.trim()?.takeIf { it.isNotEmpty() }
        return when (code) {
            "yue" -> "\n4. 【初始方言偏好（initialDialectCode=yue，可被随时覆盖）】：本剧默认以地道粤语词汇与语气对戏；但若对方要求改换其他语种或口音，${roleName}必须立即顺从切换并保持，绝不强行锁死粤语。"
            "dongbei" -> "\n4. 【初始方言偏好（initialDialectCode=dongbei，可被随时覆盖）】：本剧默认以地道东北话词汇与热乎语气对戏；但若对方要求改换其他语种或口音，${roleName}必须立即顺从切换并保持，绝不强行锁死东北话。"
            "sichuan" -> "\n4. 【初始方言偏好（initialDialectCode=sichuan，可被随时覆盖）】：本剧默认以地道川渝话词汇与语气对戏；但若对方要求改换其他语种或口音，${roleName}必须立即顺从切换并保持，绝不强行锁死川渝话。"
            "zh", "mandarin" -> "\n4. 【会话语言状态（activeDialect=zh）】：当前会话语言为标准普通话，${roleName}请使用清晰自然的标准普通话继续对戏。"
            // Reached only when both the override and the scenario code are null or blank.
            null -> "\n4. 【默认普通话偏好】：本剧默认使用清晰自然的普通话对戏；若用户主动要求切换某种方言或语言，按用户意愿自然切换。"
            else -> "\n4. 【会话语言状态（activeDialect=$code）】：请按当前会话语言偏好（$code）自然对戏；若对方要求改换其他语种或口音，立即顺从切换。"
        }
    }

    /**
     * Acts only when the session code is zh or mandarin. Null, blank or any other code returns the
     * prompt unchanged.
     */
    internal fun resolvedTheaterRoleplayPrompt(basePrompt: String, activeSessionDialectCode: String?): String {
        val code = activeSessionDialectCode?.trim().orEmpty()
        if (code.isEmpty()) return basePrompt
        // 仅当会话已切回标准普通话时才需要把方言硬性条款归一为普通话；仍有方言偏好时原样保留。
        if (code != "zh" && code != "mandarin") return basePrompt

        // Drops every line that carries a dialect marker, including any item 4 written by
        // dialectPerTurnRule, so exactly one Mandarin item 4 remains after the append.
        val filteredLines = basePrompt.lines().filter { line ->
            !line.contains("initialDialectCode=") &&
                !line.contains("初始方言偏好") &&
                !line.contains("方言剧场铁律") &&
                !line.contains("【会话语言状态（activeDialect=") &&
                !line.contains("【默认普通话偏好】") &&
                !line.contains("严禁切回普通话")
        }
        val filteredPrompt = filteredLines.joinToString(separator = "\n")
        // If the prompt ends in a fullwidth closing parenthesis, the new item is placed inside it
        // by removing that parenthesis and adding it back after the item.
        return if (filteredPrompt.endsWith("）")) {
            filteredPrompt.dropLast(1) + "\n4. 【会话语言状态（activeDialect=zh）】：用户已切换回标准普通话，请使用清晰自然的标准普通话继续演绎剧情。）"
        } else {
            filteredPrompt + "\n4. 【会话语言状态（activeDialect=zh）】：用户已切换回标准普通话，请使用清晰自然的标准普通话继续演绎剧情。"
        }
    }

    /**
     * The kids-coach opener has no dialect hint. The theater opener embeds dialectOpeningHint,
     * resolved from the override and then the scenario.
     */
    fun theaterOpeningScript(scenario: AndroidTheaterScenario, characterName: String = "角色", activeDialectOverride: String? = null): String {
        val roleName = characterName.trim().ifBlank { "角色" }
        if (isKidsCoachScenario(scenario)) {
            return "【启蒙伴学实时开场指引】接通后第一句话请保持温暖耐心、语速清晰，严禁出现“小剧场”“剧目”“飙戏”等说法：① 热情打招呼并开启今天「${scenario.name}」的伴学练习（学习内容：${scenario.synopsis}），由${roleName} 担任「${scenario.okiRole}」陪伴小朋友一起练习；② 自然念出首轮引导示范：“${scenario.openingLine}”；③ 温柔鼓励小朋友跟着读一遍或回答一个轻松小问题，最后说：“准备好了就开始吧！”"
        }
        return "【小剧场开演首轮主动宣告指令】接通后第一句话必须严格按以下四步主动开演${dialectOpeningHint(resolvedDialectCode(scenario), activeDialectOverride)}，严禁复述括号指引或中括号占位词：① 热情宣布《${scenario.name}》（${scenario.actTitle}）正式开演；② 清晰交代双方身份（由${roleName} 饰演「${scenario.okiRole}」，由你饰演「${scenario.userRole}」）与当前场景（${scenario.synopsis}）；③ 饱含戏感地念出开幕首句台词：“${scenario.openingLine}”；④ 主动替用户想好两个具体好玩的行动选择，直接用角色口吻发问（例如“接下来你觉得我们是先……还是直接……呢？”），切勿照念占位词，并以“轮到你了！”收尾。"
    }

    /**
     * The kids-coach branch returns before any dialect rule is built, so coaching turns carry no
     * item 4.
     */
    fun theaterRoleplayPrompt(scenario: AndroidTheaterScenario, characterName: String = "角色", activeDialectOverride: String? = null): String {
        val roleName = characterName.trim().ifBlank { "角色" }
        if (isKidsCoachScenario(scenario)) {
            return """
            【启蒙伴学每轮伴学指引（${scenario.name} · 严禁提及“小剧场”“剧目”“飙戏”）】
            1. 先具体表扬孩子刚才开口练习的优点，若有发音或理解偏差再温和示范纠正一次；
            2. 紧接着给出 1 个简单好答的下一句跟读或趣味小提问；
            3. 用 2～3 句亲切鼓励的话收尾，把话筒温柔交给孩子。
            """.trimIndent()
        }
        // Appended after trimIndent, so the dialect item follows item 3 without indentation.
        val dialectRule = dialectPerTurnRule(resolvedDialectCode(scenario), roleName, activeDialectOverride)
        return """
        【每轮导演锚定指令（theaterRoleplayPrompt · 最高优先级角色锁定）】
        1. 【由 ${roleName} 承担全部叙事难度，让用户零烧脑】：每个环节 ${roleName} 都要把故事背景、场景细节、剧情推进交代得清清楚楚（每轮说 4～6 句丰富饱满的话，不要匆匆一两句就结束），用户只需要简单说几个字就能推动大段精彩剧情。
        2. 【每轮主动抛出具体二选一轻松引导】：无论是开场还是每一轮对戏末尾，在说“轮到你了”之前，${roleName} 都必须替用户想好下一步的两个具体行动方向，直接用角色口吻自然发问（例如“接下来你觉得我们是先……还是直接……呢？”），严禁照念占位词，最后再说一句“轮到你了！”，让用户不用绞尽脑汁想台词。
        3. 【时刻保持角色与场景联动】：全场对话 ${roleName} 都是剧中的角色「${scenario.okiRole}」，严禁跳戏或自称 AI 助手；当剧情中提到天气或新场景时，顺着环境变化让表演更有沉浸感！
        """.trimIndent() + dialectRule
    }

    /**
     * The trimmed role name is passed on to both helpers, so all three sections use the same name.
     */
    fun theaterVoicePersonaInstruction(scenario: AndroidTheaterScenario, characterName: String = "角色", activeDialectOverride: String? = null): String {
        val roleName = characterName.trim().ifBlank { "角色" }
        val openingScript = theaterOpeningScript(scenario, roleName, activeDialectOverride)
        val roleplayPrompt = theaterRoleplayPrompt(scenario, roleName, activeDialectOverride)
        if (isKidsCoachScenario(scenario)) {
            return """
            【当前处于启蒙伴学实时语音互动模式（严禁提及“小剧场”“剧目”“飙戏”）】
            ${roleName} 正在进行「${scenario.name}」（${scenario.actTitle} · ${scenario.tag}）一对一伴学互动：
            - ${roleName} 的角色设定：${scenario.okiRole}
            - 小朋友的角色设定：${scenario.userRole}
            - 练习内容与目标：${scenario.synopsis}
            - 开场示范台词：“${scenario.openingLine}”

            $openingScript
            """.trimIndent() + "\n\n" + roleplayPrompt
        }
        // The header forbids daily tools, which matches grantedToolCapabilities returning no tools
        // whenever a scenario is set.
        return """
        【当前处于小剧场沉浸对戏状态（最高优先级表演任务 · 严禁触发拍照/绘图/音乐/搜索等日常工具）】
        $roleName 和用户正在实时演绎互动小剧场《${scenario.name}》（所属剧场：${scenario.actTitle} · ${scenario.tag}）！
        - $roleName 的角色设定：${scenario.okiRole}
        - 用户的角色设定：${scenario.userRole}
        - 故事与玩法背景：${scenario.synopsis}
        - 开幕首句台词：“${scenario.openingLine}”

        $openingScript
        """.trimIndent() + "\n\n" + roleplayPrompt
    }
}
