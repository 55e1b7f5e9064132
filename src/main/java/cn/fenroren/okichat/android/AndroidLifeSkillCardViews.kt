/*
 * Draws the life-skill card that can sit under a chat bubble, the detail dialog it opens, and the
 * express phone-bind dialog. AndroidLifeSkillMessageCard asks the shared
 * AndroidLifeSkillCoordinator for the message's card and re-asks whenever the coordinator's
 * revision changes. A tap opens either the Mijia panel or AndroidLifeSkillDetailSheet, whose
 * presets and web panel both hand drafts back through onDraft. While the web panel is open it
 * replaces AndroidWorldEventBus.openChatIntentHandler. The express card's bind button only sets a
 * coordinator flag, and AndroidExpressPhoneBindModalHost reads that flag and draws
 * AndroidExpressPhoneBindModal.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * 聊天气泡下方的生活搭子卡片。没有卡片的消息什么也不画；点卡片打开详情页。
 * [onDraft] 把详情页里的快捷预设交给输入框。
 */
@Composable
fun AndroidLifeSkillMessageCard(
    messageId: String,
    profileId: String,
    accountId: String? = null,
    modifier: Modifier = Modifier,
    onDraft: (AndroidCapabilityPresetDraftAction) -> Unit = {},
) {
    val context = LocalContext.current
    // The coordinator is a single shared instance, and its revision below is read during
    // composition so that this card can depend on it.
    val coordinator = AndroidLifeSkillCoordinator.shared
    val revision = coordinator.revision
    // Keying on revision makes any coordinator change look the card up again; when the lookup
    // gives null the elusive return below draws nothing at all for this message.
    val card = remember(messageId, profileId, accountId, revision) {
        coordinator.card(messageId, profileId, accountId, context)
    } ?: return
    // Keyed on messageId so an open detail state does not carry over when this slot is reused for
    // another message.
    var detailOpen by remember(messageId) { mutableStateOf(false) }
    AndroidLifeSkillCardView(
        card = card,
        messageId = messageId,
        profileId = profileId,
        modifier = modifier,
        onOpen = { detailOpen = true },
    )
    // Only the capability id "iot_mijia_home" takes the Mijia panel; every other card opens the
    // detail sheet.
    if (detailOpen && card.capabilityId == "iot_mijia_home") {
        // The smart-home card opens the Mijia control panel rather than a web package.
        AndroidMijiaSmartHomePanel(onDismiss = { detailOpen = false })
    } else if (detailOpen) {
        // The draft callback closes the sheet before forwarding, so choosing a preset leaves the
        // chat with the composer filled.
        AndroidLifeSkillDetailSheet(
            card = card,
            profileId = profileId,
            onDismiss = { detailOpen = false },
            onDraft = { action ->
                detailOpen = false
                onDraft(action)
            },
        )
    }
}

/** The card itself, drawn from the skill's universal card model. */
@Composable
fun AndroidLifeSkillCardView(
    card: AndroidLifeSkillCardPayload,
    messageId: String,
    profileId: String,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
) {
    val context = LocalContext.current
    val isDark = LocalAndroidAccountIsDark.current
    // The card model is rebuilt only when the card object changes; title, badge, summary lines and
    // accent all come from it.
    val model = remember(card) { AndroidLifeSkillCoordinator.shared.toUniversalSkillCardModel(card) }
    val accent = parseAccentHexColor(model.accentHex)
    // The fill, ink and muted ink colours depend only on the scheme; the accent is the one colour
    // that varies per skill.
    val fill = if (isDark) Color(0xFF1F1B18) else Color.White
    val ink = if (isDark) Color(0xFFF5EFE8) else Color(0xFF2B1D12)
    val inkMuted = if (isDark) Color.White.copy(alpha = 0.62f) else Color(0xFF7A6A5C)

    // A running focus timer counts down on the card until its stored end time.
    val countdownSeconds = (card as? AndroidLifeSkillCardPayload.CareReminder)
        ?.takeIf { it.activeTab == "schedule" && it.remainingSeconds > 0 }
        ?.remainingSeconds
    // Recomputed only when the message or the reported seconds change; the registry call is given
    // the profile, the message and the title as well as the seconds.
    val endAtEpochMs = remember(messageId, countdownSeconds) {
        countdownSeconds?.let {
            // The cast holds because countdownSeconds is non-null only when the card is a
            // CareReminder on the "schedule" tab with seconds left.
            AndroidPomodoroDeadlineRegistry.resolveOrPersistEndAtEpochMs(
                context = context,
                profileId = profileId,
                messageId = messageId,
                title = (card as AndroidLifeSkillCardPayload.CareReminder).title,
                remainingSeconds = it,
            )
        }
    }
    // The remaining-time text reads this state, so the countdown only moves when it is written; it
    // is handed to awaitCardExpiry for that.
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    if (endAtEpochMs != null) {
        // Keyed on the end time, so a new end time restarts the wait and the effect is cancelled
        // when the card leaves composition or the countdown ends.
        LaunchedEffect(endAtEpochMs) { awaitCardExpiry(endAtEpochMs, nowMs) }
    }

    // The card fills narrower parents but never grows past 320dp; the semantics label carries the
    // capability id, e.g. "lifeSkillCard:iot_mijia_home".
    Surface(
        modifier = modifier
            .widthIn(max = 320.dp)
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .semantics { contentDescription = "lifeSkillCard:${card.capabilityId}" },
        shape = RoundedCornerShape(16.dp),
        color = fill,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.35f)),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 28dp circle tinted with the accent at 16% sits behind a 16dp accent icon.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .background(accent.copy(alpha = 0.16f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = accent,
                    )
                }
                // weight(1f) gives the title all leftover row width, so the badge stays at the end
                // and a long title is cut with an ellipsis.
                Text(
                    model.title,
                    modifier = Modifier.weight(1f),
                    color = ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Surface(color = accent.copy(alpha = 0.14f), shape = CircleShape) {
                    Text(
                        model.badge,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = accent,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
            // Each summary line is drawn separately and may wrap to at most two lines.
            model.summaryLines.forEach { line ->
                Text(line, color = inkMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (endAtEpochMs != null) {
                // Whole seconds left, floored and never negative. E.g. 95,400 ms to go gives 95,
                // shown as "剩余 01:35"; once the end passes it is 0 and "时间到啦" shows. Minutes are
                // not capped, so 6,000 s shows as "100:00".
                val left = ((endAtEpochMs - nowMs.value) / 1000L).coerceAtLeast(0L)
                Text(
                    if (left > 0L) "剩余 %02d:%02d".format(left / 60, left % 60) else "时间到啦",
                    color = accent,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            // Shown only on express tracker cards with no saved phone; savedPhoneNumber is not
            // remembered, so it is read again on each recomposition.
            if (card is AndroidLifeSkillCardPayload.ExpressTracker &&
                AndroidExpressTrackerStore.savedPhoneNumber(context, profileId) == null
            ) {
                Surface(
                    modifier = Modifier.clickable {
                        // The dialog is not drawn here; this only asks the coordinator to present
                        // it, and AndroidExpressPhoneBindModalHost draws it.
                        AndroidLifeSkillCoordinator.shared.presentExpressPhoneBindModal(profileId)
                    },
                    color = accent,
                    shape = CircleShape,
                ) {
                    Text(
                        "绑定手机号查快递",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Quick presets shown on a skill's welcome sheet; a cloud card offers its own sample prompts.
 */
private fun lifeSkillQuickPresets(card: AndroidLifeSkillCardPayload): List<AndroidLifeSkillQuickPreset> = when (card) {
    is AndroidLifeSkillCardPayload.ExpenseLedger -> listOf(
        AndroidLifeSkillQuickPreset("记一笔", "午饭花了 35 元"),
        AndroidLifeSkillQuickPreset("查账", "这个月花了多少钱"),
    )
    is AndroidLifeSkillCardPayload.ExpressTracker -> listOf(
        AndroidLifeSkillQuickPreset("查快递", "我的快递到哪了"),
        AndroidLifeSkillQuickPreset("换绑手机", "换绑查快递的手机号"),
    )
    is AndroidLifeSkillCardPayload.CareReminder -> listOf(
        AndroidLifeSkillQuickPreset("番茄钟", "开个 25 分钟番茄钟"),
        AndroidLifeSkillQuickPreset("喝水打卡", "我刚喝了一杯水"),
    )
    is AndroidLifeSkillCardPayload.TravelPacking -> listOf(
        AndroidLifeSkillQuickPreset("出行清单", "下周去成都玩 3 天"),
    )
    is AndroidLifeSkillCardPayload.ItemFinder -> listOf(
        AndroidLifeSkillQuickPreset("记位置", "护照放在书房抽屉里"),
        AndroidLifeSkillQuickPreset("找东西", "护照放哪了"),
    )
    is AndroidLifeSkillCardPayload.DecisionHelper -> listOf(
        AndroidLifeSkillQuickPreset("帮我选", "晚饭吃火锅还是烤肉"),
    )
    is AndroidLifeSkillCardPayload.WhatToEat -> listOf(
        AndroidLifeSkillQuickPreset("清冰箱", "冰箱里有鸡蛋和番茄，今天吃什么"),
    )
    is AndroidLifeSkillCardPayload.GiftMemo -> listOf(
        AndroidLifeSkillQuickPreset("记喜好", "记一下我妈喜欢丝巾"),
    )
    is AndroidLifeSkillCardPayload.DynamicCloud -> card.payload.samplePrompts.take(3).map {
        // At most three cloud sample prompts are used; the chip label is the first 8 characters.
        // E.g. "帮我查一下明天北京的天气" is labelled "帮我查一下明天北" and the full prompt becomes the draft.
        AndroidLifeSkillQuickPreset(it.take(8), it)
    }
}

/**
 * 生活搭子详情页：卡片摘要、快捷预设，以及打开完整面板（技能的网页包）。完整面板打开期间接管
 * 「去聊天」回调，关闭后还原。
 */
@Composable
fun AndroidLifeSkillDetailSheet(
    card: AndroidLifeSkillCardPayload,
    profileId: String,
    onDismiss: () -> Unit,
    onDraft: (AndroidCapabilityPresetDraftAction) -> Unit,
) {
    val context = LocalContext.current
    val isDark = LocalAndroidAccountIsDark.current
    val model = remember(card) { AndroidLifeSkillCoordinator.shared.toUniversalSkillCardModel(card) }
    val accent = parseAccentHexColor(model.accentHex)
    val page = if (isDark) Color(0xFF141210) else Color(0xFFFBF6EF)
    val ink = if (isDark) Color(0xFFF5EFE8) else Color(0xFF2B1D12)
    val inkMuted = if (isDark) Color.White.copy(alpha = 0.62f) else Color(0xFF7A6A5C)
    // Whether the web panel is shown; it is local to the sheet, so it starts closed each time the
    // sheet is opened again.
    var panelOpen by remember { mutableStateOf(false) }

    // Back or an outside tap calls onDismiss, and so does the close button; the sheet itself keeps
    // no open flag.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = page) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The heading uses the payload's displayTitle, while the card and the web panel
                // use the model's title.
                Text(card.displayTitle, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                model.summaryLines.forEach { line ->
                    Text(line, color = inkMuted, fontSize = 14.sp)
                }
                if (card is AndroidLifeSkillCardPayload.CareReminder) {
                    // Read once per profile while the sheet is shown; records added meanwhile
                    // appear only after the sheet is reopened.
                    val cycles = remember(profileId) { cycleReminderState(context, profileId) }
                    if (cycles.items.isNotEmpty()) {
                        // The heading and the list are only drawn when at least one record has a
                        // title.
                        Text("三天内到期 ${cycles.urgentCount} 项", color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        cycles.items.forEach { item ->
                            Text("${item.title} · ${item.cycleType} · 还有 ${item.remainingDays} 天", color = ink, fontSize = 13.sp)
                        }
                    }
                }
                // Presets scroll sideways, so a long list never wraps or pushes the buttons.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    lifeSkillQuickPresets(card).forEach { preset ->
                        Surface(
                            modifier = Modifier.clickable {
                                // Only draftText is set for a preset, so no shouldAutoSend value
                                // is passed from here.
                                onDraft(AndroidCapabilityPresetDraftAction(draftText = preset.text))
                            },
                            shape = CircleShape,
                            color = accent.copy(alpha = 0.14f),
                        ) {
                            Text(
                                preset.label,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                color = accent,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Opening the panel keeps this dialog in composition; the panel is drawn by
                    // the block after the Dialog.
                    Surface(
                        modifier = Modifier.clickable { panelOpen = true },
                        shape = CircleShape,
                        color = accent,
                    ) {
                        Text(
                            "打开完整面板",
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Surface(
                        modifier = Modifier.clickable(onClick = onDismiss),
                        shape = CircleShape,
                        color = Color.Transparent,
                        border = BorderStroke(1.dp, inkMuted.copy(alpha = 0.4f)),
                    ) {
                        Text(
                            "关闭",
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                            color = ink,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }

    // Composed next to the Dialog, not inside it, so closing the panel returns to the still-open
    // detail sheet.
    if (panelOpen) {
        // The launch item is resolved again only when the package id or entry route changes.
        val launchItem = remember(model.packageId, model.entryRoute) {
            AndroidWebSubPackageLaunchItem.resolved(
                itemIdOrPackageId = model.packageId,
                displayTitle = model.title,
                customRoute = model.entryRoute,
                cache = AndroidWebAssetCache.getInstance(context),
            )
        }
        // The panel may ask to continue in chat; that request fills the composer here.
        DisposableEffect(card.capabilityId) {
            // The handler in place before is kept so that it can be put back when this effect is
            // disposed.
            val previous = AndroidWorldEventBus.openChatIntentHandler
            // A continue-in-chat request closes the panel and forwards its text and auto-send
            // flag; through the message card's onDraft it closes the sheet as well.
            AndroidWorldEventBus.openChatIntentHandler = { event ->
                panelOpen = false
                onDraft(
                    AndroidCapabilityPresetDraftAction(
                        draftText = event.initialText,
                        shouldAutoSend = event.autoSend,
                    ),
                )
            }
            // The effect's dispose result comes from this helper, given the saved handler; the
            // effect runs again if the capability id changes.
            AndroidLifeSkillDetailSheetDisposable(previous)
        }
        // The panel is opened with the card's capability id as the requested id, and dismissing it
        // clears only panelOpen.
        AndroidWebAssetSlaveSheetDialog(
            item = launchItem,
            requestedId = card.capabilityId,
            profileId = profileId,
            onDismiss = { panelOpen = false },
        )
    }
}

/**
 * The anniversaries and bill days the care reminder keeps, soonest first, read from the local
 * collection.
 */
private fun cycleReminderState(context: android.content.Context, profileId: String): AndroidCycleReminderCardState {
    // Reads the care_reminder_anniversaries collection for this profile; the result is used as a
    // JSON array.
    val records = AndroidWebLocalCollectionStore.queryRecords(context, "care_reminder_anniversaries", profileId, 20)
    // Locale.US keeps the fixed digit pattern independent of the device language.
    val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
    // Entries that are not JSON objects, or that have a blank title, are dropped instead of
    // failing the whole list.
    val items = (0 until records.length()).mapNotNull { index ->
        val record = records.optJSONObject(index) ?: return@mapNotNull null
        // Fields are read from a nested "payload" object when there is one, otherwise from the
        // record itself.
        val payload = record.optJSONObject("payload") ?: record
        val title = payload.optString("title").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // targetDate wins; date is used only when targetDate is blank.
        val date = payload.optString("targetDate").ifBlank { payload.optString("date") }
        // Each field has a fallback. E.g. {"title":"房租","category":"还款","remainingDays":2} with no
        // date gets id from recordId, target time 0, and 2 days left; a missing category becomes
        // "纪念日".
        AndroidCycleReminderItem(
            id = payload.optString("id").ifBlank { record.optString("recordId") },
            title = title,
            cycleType = payload.optString("category").ifBlank { "纪念日" },
            targetDateEpochMillis = runCatching { dateFormat.parse(date)?.time }.getOrNull() ?: 0L,
            remainingDays = payload.optInt("daysRemaining", payload.optInt("remainingDays", 0)),
        )
    }.sortedBy { it.remainingDays }
    // Items are sorted by remainingDays ascending; the sort is stable, so ties keep query order.
    return AndroidCycleReminderCardState(items)
}

/** Hosts the express phone-bind modal whenever the coordinator presents it. */
@Composable
fun AndroidExpressPhoneBindModalHost() {
    val coordinator = AndroidLifeSkillCoordinator.shared
    // Nothing is drawn unless the coordinator has the modal presented; every dismissal goes back
    // through the coordinator so that its flag is cleared.
    if (!coordinator.isExpressPhoneBindModalPresented) return
    AndroidExpressPhoneBindModal(
        profileId = coordinator.expressPhoneBindModalProfileId,
        onDismiss = { coordinator.dismissExpressPhoneBindModal() },
    )
}

/**
 * 「绑定手机号」弹窗：输入 11 位手机号或 4 位尾号一键绑定，已绑定时可解除绑定。
 */
@Composable
fun AndroidExpressPhoneBindModal(profileId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val isDark = LocalAndroidAccountIsDark.current
    val revision = AndroidLifeSkillCoordinator.shared.revision
    // The bound number is read again whenever the coordinator revision changes.
    val bound = remember(profileId, revision) { AndroidExpressTrackerStore.savedPhoneNumber(context, profileId) }
    // Input, busy flag and error text live only while the dialog is composed and start empty each
    // time it is shown.
    var input by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val page = if (isDark) Color(0xFF141210) else Color(0xFFFBF6EF)
    val ink = if (isDark) Color(0xFFF5EFE8) else Color(0xFF2B1D12)
    val inkMuted = if (isDark) Color.White.copy(alpha = 0.62f) else Color(0xFF7A6A5C)
    // The accent is a fixed orange in both schemes, unlike the cards, which take theirs from the
    // skill.
    val accent = Color(0xFFFF8A00)

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = page) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("绑定手机号查快递", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (bound != null) "当前已绑定：$bound" else "输入 11 位手机号或 4 位手机尾号即可一键绑定",
                    color = inkMuted,
                    fontSize = 13.sp,
                )
                // Only digits are kept, up to 11: a pasted "12 34-5" becomes "12345". No 4-or-11
                // length check is made here; the text goes to bindPhoneDirectAsync as typed.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it.filter(Char::isDigit).take(11) },
                    singleLine = true,
                    label = { Text("手机号或尾号") },
                )
                // The last bind or unbind error, drawn in the accent colour.
                message?.let { Text(it, color = accent, fontSize = 13.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Surface(
                        modifier = Modifier.clickable(enabled = !busy) {
                            busy = true
                            // A fresh attempt clears the previous error first.
                            message = null
                            AndroidExpressTrackerStore.bindPhoneDirectAsync(context, profileId, input) { result ->
                                busy = false
                                result.onSuccess { onDismiss() }
                                    .onFailure { message = it.message ?: "绑定失败，请稍后重试" }
                            }
                        },
                        shape = CircleShape,
                        color = accent,
                    ) {
                        // The label shows progress while the request is running.
                        Text(
                            if (busy) "绑定中…" else "一键绑定",
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Unbinding is offered only when a number is already bound.
                    if (bound != null) {
                        Surface(
                            modifier = Modifier.clickable(enabled = !busy) {
                                // Unlike binding, an earlier error is not cleared here and stays
                                // shown while unbinding runs.
                                busy = true
                                AndroidExpressTrackerStore.unbindPhoneAsync(context, profileId) { result ->
                                    busy = false
                                    result.onSuccess { onDismiss() }
                                        .onFailure { message = it.message ?: "解绑失败，请稍后重试" }
                                }
                            },
                            shape = CircleShape,
                            color = Color.Transparent,
                            border = BorderStroke(1.dp, accent),
                        ) {
                            Text(
                                "解除绑定",
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                                color = accent,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    // Cancel is not disabled while busy, so the dialog can be closed before a bind
                    // or unbind callback arrives.
                    Surface(
                        modifier = Modifier.clickable(onClick = onDismiss),
                        shape = CircleShape,
                        color = Color.Transparent,
                    ) {
                        Text(
                            "取消",
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                            color = inkMuted,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}
