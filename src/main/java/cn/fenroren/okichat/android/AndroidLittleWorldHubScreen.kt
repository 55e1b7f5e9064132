/*
 * Renders the Little World hall and the chat-side capability controls. While it is active, the hub
 * screen wraps the asset container hall and installs world event bus handlers. Those handlers turn
 * page requests into chat intents, voice calls or a storefront overlay, and they put back the
 * earlier handlers on dispose if their own are still installed. A package picked in the storefront
 * goes back into the hall as its initial package, ahead of the caller's package. The capability
 * bar builds chips from core capabilities, enabled life skills, the selected cloud-only capability
 * and `chat_bar` entries. The composer card adds quick inputs that submit a freshly built form for
 * the active capability.
 */
package cn.fenroren.okichat.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Brand orange marks selection everywhere below: selected chip fill and border, the composer card
 * border, music choice chips and every quick chip.
 */
private val LittleWorldBrandOrange = Color(0xFFFF9500)
private val LittleWorldActiveGreen = Color(0xFF24AD57)

/**
 * Shows a bundled asset image, loaded through AndroidAssetBitmapCache with maxDimensionPx set to
 * 640. If nothing loads, it draws a gradient placeholder instead, so the caller's modifier and
 * size always produce a visible box.
 */
@Composable
fun AndroidLittleWorldAssetImage(
    assetName: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val context = LocalContext.current
    // The load is remembered per assetName and context, so it runs again only when one of them
    // changes. A name starting with "OkiLittleWorldTheater" that fails to load is retried with the
    // shared roleplay image; for example, a missing "OkiLittleWorldTheaterStage.jpg" shows that
    // roleplay picture. Any other name that fails gives null.
    val bitmap = remember(assetName, context) {
        AndroidAssetBitmapCache.load(context, assetName, maxDimensionPx = 640)
            ?: if (assetName.startsWith("OkiLittleWorldTheater")) {
                AndroidAssetBitmapCache.load(context, "OkiLittleWorldTheaterRoleplay.jpg", maxDimensionPx = 640)
            } else {
                null
            }
    }
    // The image is decorative (null content description). A null bitmap falls through to the
    // gradient box, which reuses the same modifier so the layout does not shift.
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier,
            contentScale = contentScale,
        )
    } else {
        Box(
            modifier = modifier.background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFF5D9B8),
                        Color(0xFFEBA86E),
                    ),
                ),
            ),
        )
    }
}

/**
 * Maps a capability, life skill, cloud capability or chat_bar id to a chip icon. Branches are
 * tested in order, so an id listed in regionalDialectIds that also matches an earlier branch keeps
 * that earlier icon. Any id matched by no branch, including a blank one, gets AutoAwesome.
 */
fun littleWorldCapabilityIcon(capabilityId: String): ImageVector = when (capabilityId) {
    "photo_studio" -> Icons.Filled.CameraAlt
    "weather" -> Icons.Filled.WbSunny
    "drawing" -> Icons.Filled.Brush
    "web_search" -> Icons.Filled.Public
    "music" -> Icons.Filled.MusicNote
    "expense_ledger" -> Icons.Filled.Payments
    "travel_packing" -> Icons.Filled.Luggage
    "express_tracker" -> Icons.Filled.LocalShipping
    "item_finder" -> Icons.Filled.Inventory2
    "time_butler", "cycle_reminder", "care_reminder", "health_tracker" -> Icons.Filled.Timer
    "decision_helper" -> Icons.Filled.Casino
    "what_to_eat", "fridge_chef" -> Icons.Filled.Restaurant
    "gift_memo" -> Icons.Filled.CardGiftcard
    "iot_mijia_home" -> Icons.Filled.Home
    "kids_mandarin", "kids_english", "kids_brain_quest" -> Icons.Filled.Stars
    "theater_roleplay", "theater_stage", "theater_dialect", "theater_dubbing", "theater_bedtime", "com.oki.theater-stage" -> Icons.Filled.TheaterComedy
    "dialect_master", in AndroidCloudCapabilityStore.regionalDialectIds -> Icons.Filled.Forum
    else -> Icons.Filled.AutoAwesome
}

/**
 * 「小世界」页：内嵌资产容器大厅，并在激活期间接管世界事件总线的聊天 / 通话回调。
 */
@Composable
fun AndroidLittleWorldHubScreen(
    accountId: String,
    profile: AndroidChatProfile,
    @Suppress("UNUSED_PARAMETER") chatMessages: List<AndroidChatMessage> = emptyList(),
    isActive: Boolean = true,
    initialSubPackage: AndroidWebSubPackageLaunchItem? = null,
    onConsumeInitialSubPackage: () -> Unit = {},
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit = {},
    onOpenChatIntent: ((capabilityId: String?, initialText: String, autoSend: Boolean) -> Unit)? = null,
    onOpenCall: () -> Unit,
    onOpenCallWithScenario: (AndroidTheaterScenario) -> Unit = { onOpenCall() },
) {
    // Captured by the bus handlers below, which need it to stage intents and coach cards outside
    // composition.
    val context = LocalContext.current

    // Back presses are claimed only while active. When isActive is false, other registered back
    // handlers receive them.
    BackHandler(enabled = isActive, onBack = onBack)

    // 激活期间替换事件总线的处理器，离开时若仍是本页的处理器则恢复原处理器。
    DisposableEffect(isActive, accountId, profile.profileId, profile.displayName) {
        // When inactive, nothing is installed, and the no-op disposable restores nothing, so
        // whatever handlers the bus already holds stay in place.
        if (!isActive) return@DisposableEffect AndroidLittleWorldHubNoopDisposable()
        // Both previous handlers are read before ours are assigned, because the disposable needs
        // them to restore the bus.
        val previousOpenChatIntentHandler = AndroidWorldEventBus.openChatIntentHandler
        val previousStartVoiceCallHandler = AndroidWorldEventBus.startVoiceCallHandler
        // Records the event's source launch item on the bus before navigating. The capability id
        // is the first non-blank of capabilityId, itemId and packageId: capabilityId "" with
        // itemId "weather" yields "weather", and all three blank yields null. The intent is staged
        // before either navigation callback runs, so it already exists when chat opens. The
        // fallback onOpenChat receives only the text, so the capability id and autoSend are
        // dropped on that path.
        val openChatIntentEventHandler: (AndroidOpenChatIntentEvent) -> Unit = { event ->
            AndroidWorldEventBus.pendingLittleWorldReturnSubPackage = event.sourceLaunchItem
            val capabilityId = event.capabilityId?.takeIf { it.isNotBlank() }
                ?: event.itemId?.takeIf { it.isNotBlank() }
                ?: event.packageId.takeIf { it.isNotBlank() }
            AndroidCreationCapabilitySelection.stageExternalCreationIntent(
                context = context,
                capabilityId = capabilityId,
                initialText = event.initialText,
                profileId = profile.profileId,
            )
            if (onOpenChatIntent != null) {
                onOpenChatIntent(capabilityId, event.initialText, event.autoSend)
            } else {
                onOpenChat(event.initialText)
            }
        }
        // The scenario is resolved using the profile's display name, or "小奥" when that is blank.
        // The coach card staging call runs whether or not a scenario resolves. A null scenario
        // opens a plain call through onOpenCall.
        val startVoiceCallEventHandler: (AndroidStartVoiceCallWithStageEvent) -> Unit = { event ->
            val hubScenario = AndroidTheaterScenariosCatalog.resolveFromBridgeEvent(
                event,
                profile.displayName.ifBlank { "小奥" },
            )
            AndroidLifeSkillCoordinator.shared.stageCoachVoiceCallCardIfNeeded(
                context = context,
                event = event,
                resolvedScenario = hubScenario,
                profileId = profile.profileId,
            )
            if (hubScenario != null) {
                onOpenCallWithScenario(hubScenario)
            } else {
                onOpenCall()
            }
        }
        // From here until dispose, bus events reach these closures, which hold this composition's
        // context and profile.
        AndroidWorldEventBus.openChatIntentHandler = openChatIntentEventHandler
        AndroidWorldEventBus.startVoiceCallHandler = startVoiceCallEventHandler
        // The effect re-runs when isActive, accountId, profileId or displayName change, because
        // the handlers capture those values. Changing only the callbacks does not reinstall the
        // handlers.
        // Restores only when our own handler is still installed. If another screen replaced it
        // after us, its handler is left alone. The identity check uses ===, so an equal but
        // different lambda does not count.
        AndroidLittleWorldHubDisposable(
            openChatIntentEventHandler,
            previousOpenChatIntentHandler,
            startVoiceCallEventHandler,
            previousStartVoiceCallHandler,
        )
    }

    // A page's request for a native feature opens the storefront on the tab it names (the
    // capability tab for any other feature); a package the storefront launches opens in the hall's sheet.
    var storefrontTab by remember { mutableStateOf<AndroidLittleWorldTab?>(null) }
    // Holds a package chosen in the storefront. It is fed to the hall ahead of initialSubPackage
    // and cleared when the hall consumes it.
    var storefrontPackage by remember { mutableStateOf<AndroidWebSubPackageLaunchItem?>(null) }
    // Keyed only on isActive, because the handler only writes storefrontTab and needs no profile
    // data. When inactive, the handler is never assigned, so the identity check in onDispose fails
    // and the bus is left untouched.
    DisposableEffect(isActive) {
        val previousNativeFeatureHandler = AndroidWorldEventBus.nativeFeatureHandler
        // The second argument is ignored. A featureId equal to some tab's wireValue opens that
        // tab; any other id, such as an unknown one, falls back to CAPABILITY.
        val nativeFeatureHandler: (String, String) -> Unit = { featureId, _ ->
            storefrontTab = AndroidLittleWorldTab.entries.firstOrNull { it.wireValue == featureId } ?: AndroidLittleWorldTab.CAPABILITY
        }
        if (isActive) AndroidWorldEventBus.nativeFeatureHandler = nativeFeatureHandler
        onDispose {
            if (AndroidWorldEventBus.nativeFeatureHandler === nativeFeatureHandler) {
                AndroidWorldEventBus.nativeFeatureHandler = previousNativeFeatureHandler
            }
        }
    }

    // Boolean dark flag; it picks the near-black or cream page background below.
    val theme = LocalAndroidAccountIsDark.current
    // Refreshes the storefront, then hydrates life skills, in that order. This runs again whenever
    // the account or profile changes, and the coroutine is cancelled when the screen leaves
    // composition.
    LaunchedEffect(accountId, profile.profileId) {
        AndroidCloudCapabilityStore.shared.refreshStorefront(context, profile.profileId)
        AndroidLifeSkillCoordinator.shared.hydrateAllFromCloud(context, profile.profileId)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (theme) Color(0xFF0E0C0A) else Color(0xFFFAF5EE)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The conversation id falls back to profileId when blank. onConsumeInitialPackage clears
        // whichever package was actually supplied: the local storefront package if present,
        // otherwise it tells the caller to drop initialSubPackage. Package opens reported by the
        // hall are ignored here.
        AndroidWebAssetContainerHallScreen(
            accountId = accountId,
            profileId = profile.profileId,
            profileConversationId = profile.conversationId.ifBlank { profile.profileId },
            profileName = profile.displayName.ifBlank { "小奥" },
            isActive = isActive,
            initialPackage = storefrontPackage ?: initialSubPackage,
            onConsumeInitialPackage = {
                if (storefrontPackage != null) storefrontPackage = null else onConsumeInitialSubPackage()
            },
            onBack = onBack,
            onOpenPackage = { _ -> },
        )
        // Drawn after the hall inside the Box, so the storefront overlays it. Losing isActive
        // hides the overlay but keeps storefrontTab, so the same tab shows again when the hub is
        // reactivated. Choosing a package closes the storefront and hands the item to the hall
        // through storefrontPackage.
        storefrontTab?.takeIf { isActive }?.let { tab ->
            AndroidCapabilityStoreScreen(
                accountId = accountId,
                profileId = profile.profileId,
                okiName = profile.displayName.ifBlank { "小奥" },
                onBack = { storefrontTab = null },
                onGoToChat = onOpenChat,
                onOpenPackage = { item ->
                    storefrontTab = null
                    storefrontPackage = item
                },
                onStartTheater = onOpenCallWithScenario,
                initialTab = tab,
            )
        }
    }
}

/**
 * Horizontally scrolling chip bar above the chat composer. Capability selection and life skill
 * selection exclude each other: choosing a chip in one group first clears the other through its
 * callback.
 */
@Suppress("FunctionName")
@Composable
fun AndroidCreationCapabilityBar(
    profileId: String,
    accountId: String? = null,
    activeCapability: AndroidCreationCapability?,
    activeLifeSkillId: String? = null,
    onSelectCapability: (AndroidCreationCapability?) -> Unit,
    onSelectLifeSkill: (String?) -> Unit = {},
    /** 资产容器快照：提供 `chat_bar` 条目 */
    dynamicCache: AndroidWebAssetCache? = null,
    onOpenSheetPackage: (AndroidWebSubPackageLaunchItem) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // These revision numbers and dyn (0 with no cache) are used only as remember keys, so the chip
    // lists are rebuilt when a store or the asset cache reports a new revision.
    val lifeSkillRevision = AndroidLifeSkillCoordinator.shared.revision
    val cloudStoreRevision = AndroidCloudCapabilityStore.shared.revision
    val dyn = dynamicCache?.revision ?: 0
    // activeCapability is also a key, so a change of selection recomputes the visible cases.
    val visibleCapabilities = remember(profileId, accountId, activeCapability, lifeSkillRevision, cloudStoreRevision, dyn) {
        AndroidCreationCapability.visibleCases(context, profileId, accountId)
    }
    val enabledLifeSkillIds = remember(profileId, accountId, activeLifeSkillId, lifeSkillRevision, cloudStoreRevision, dyn) {
        AndroidLittleWorldCapabilityStore.enabledLifeSkills(context, profileId, accountId)
    }
    // 当前选中的云端能力（既非生活技能也非核心能力）单独渲染为胶囊。
    val cloudOnlyCapabilities = remember(profileId, accountId, activeLifeSkillId, lifeSkillRevision, cloudStoreRevision) {
        // With no life skill selected this is empty. Otherwise it keeps cloud entries whose id
        // equals the selection and is neither a life skill id nor a core id, so a selected cloud
        // capability that no other chip covers still appears.
        if (activeLifeSkillId.isNullOrBlank()) return@remember emptyList<AndroidCloudCapabilityItem>()
        AndroidCloudCapabilityStore.shared.capabilities.filter { item ->
            item.capabilityId == activeLifeSkillId
                && !AndroidLittleWorldCapabilityStore.lifeSkillCapabilityIds.contains(item.capabilityId)
                && !AndroidLittleWorldCapabilityStore.coreCapabilityIds.contains(item.capabilityId)
        }
    }
    // Ids already given a chip by the core, life skill or cloud-only groups are collected here. A
    // chat_bar item is dropped when either its itemId or its packageId is in that set, so the same
    // feature never gets two chips. Life skills that are not enabled are not in the set, so a
    // chat_bar entry for them can still show.
    val dynamicNav = remember(dyn, dynamicCache?.chatBarItems, enabledLifeSkillIds, cloudOnlyCapabilities) {
        val brewIds = buildSet {
            addAll(AndroidLittleWorldCapabilityStore.coreCapabilityIds)
            addAll(enabledLifeSkillIds)
            cloudOnlyCapabilities.forEach { add(it.capabilityId) }
        }
        (dynamicCache?.chatBarItems.orEmpty()).filter { item ->
            val id = item.itemId
            val pid = item.packageId
            id !in brewIds && pid !in brewIds
        }
    }
    val theme = LocalAndroidAccountIsDark.current
    // Chip colours switch with the account's dark flag; selected chips always use white text on
    // brand orange.
    val chipContent = if (theme) Color(0xFFF5F5F7) else Color(0xFF2C2C2E)
    val chipContainer = if (theme) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.05f)
    val chipBorder = if (theme) Color.White.copy(alpha = 0.16f) else Color.Black.copy(alpha = 0.12f)
    val chipSelectedText = Color.White
    val hasVisibleLifeSkills = enabledLifeSkillIds.isNotEmpty()
    // When all four sources are empty the bar draws nothing, not even an empty row, so it takes no
    // height.
    if (
        visibleCapabilities.isEmpty()
        && !hasVisibleLifeSkills
        && cloudOnlyCapabilities.isEmpty()
        && dynamicNav.isEmpty()
    ) {
        return
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping the selected chip passes null, which deselects it. Selecting a new capability
        // clears the life skill before reporting the capability.
        visibleCapabilities.forEach { capability ->
            val selected = activeCapability == capability
            Surface(
                onClick = {
                    val next = if (selected) null else capability
                    if (next != null) onSelectLifeSkill(null)
                    onSelectCapability(next)
                },
                shape = RoundedCornerShape(50),
                color = if (selected) LittleWorldBrandOrange else chipContainer,
                border = BorderStroke(1.dp, if (selected) LittleWorldBrandOrange else chipBorder),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        littleWorldCapabilityIcon(capability.wireValue),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = if (selected) chipSelectedText else chipContent,
                    )
                    Text(
                        capability.label,
                        color = if (selected) chipSelectedText else chipContent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
        // Life skill chips follow the order of lifeSkillFeatures, not of enabledLifeSkillIds. An
        // enabled id with no matching feature gets no chip.
        AndroidLittleWorldCapabilityStore.lifeSkillFeatures
            .filter { it.id in enabledLifeSkillIds }
            .forEach { item ->
                val selected = activeLifeSkillId == item.id
                Surface(
                    onClick = {
                        val next = if (selected) null else item.id
                        if (next != null) onSelectCapability(null)
                        onSelectLifeSkill(next)
                    },
                    shape = RoundedCornerShape(50),
                    color = if (selected) LittleWorldBrandOrange else chipContainer,
                    border = BorderStroke(1.dp, if (selected) LittleWorldBrandOrange else chipBorder),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            littleWorldCapabilityIcon(item.id),
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = if (selected) chipSelectedText else chipContent,
                        )
                        Text(
                            item.shortBarLabel,
                            color = if (selected) chipSelectedText else chipContent,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
            }
        // Cloud-only chips share the life skill slot: their selection is read from
        // activeLifeSkillId and reported through onSelectLifeSkill. Deselecting one empties
        // cloudOnlyCapabilities on the next recompute, so the chip disappears.
        cloudOnlyCapabilities.forEach { item ->
            val selected = activeLifeSkillId == item.capabilityId
            Surface(
                onClick = {
                    val next = if (selected) null else item.capabilityId
                    if (next != null) onSelectCapability(null)
                    onSelectLifeSkill(next)
                },
                shape = RoundedCornerShape(50),
                color = if (selected) LittleWorldBrandOrange else chipContainer,
                border = BorderStroke(1.dp, if (selected) LittleWorldBrandOrange else chipBorder),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        littleWorldCapabilityIcon(item.capabilityId),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = if (selected) chipSelectedText else chipContent,
                    )
                    Text(
                        item.shortLabel,
                        color = if (selected) chipSelectedText else chipContent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
        // Dynamic chips compare the life skill selection with packageId. An "open_sheet" action
        // clears both selections and opens a launch item resolved from itemId, or from packageId
        // when itemId is blank, using the given cache or else the shared instance. Any other
        // action toggles packageId in the life skill slot.
        dynamicNav.forEach { item ->
            val rowSelected = activeLifeSkillId == item.packageId
            Surface(
                onClick = {
                    val act = item.barAction
                    when {
                        act == "open_sheet" -> {
                            onSelectCapability(null)
                            onSelectLifeSkill(null)
                            onOpenSheetPackage(
                                AndroidWebSubPackageLaunchItem.resolved(
                                    itemIdOrPackageId = item.itemId.ifBlank { item.packageId },
                                    displayTitle = item.title,
                                    customRoute = item.route,
                                    cache = dynamicCache ?: AndroidWebAssetCache.getInstance(context),
                                ),
                            )
                        }
                        else -> {
                            val next = if (rowSelected) null else item.packageId
                            if (next != null) onSelectCapability(null)
                            onSelectLifeSkill(next)
                        }
                    }
                },
                shape = RoundedCornerShape(50),
                color = if (rowSelected) LittleWorldBrandOrange else chipContainer,
                border = BorderStroke(1.dp, if (rowSelected) LittleWorldBrandOrange else chipBorder),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Uses the same itemId-or-packageId key as the sheet launch. Ids that
                    // littleWorldCapabilityIcon does not know show the AutoAwesome icon.
                    Icon(
                        littleWorldCapabilityIcon(item.itemId.ifBlank { item.packageId }),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = if (rowSelected) chipSelectedText else chipContent,
                    )
                    Text(
                        item.shortLabel,
                        color = if (rowSelected) chipSelectedText else chipContent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
        // Adds end padding after the last chip inside the scroll area.
        Spacer(Modifier.width(4.dp))
    }
}

/**
 * Inline card for the active creation capability. If formState has no capability, it returns
 * without drawing anything. The card shows a header with a dismiss button, the capability's
 * activation prompt, and extra controls that depend on the capability.
 */
@Suppress("FunctionName")
@Composable
internal fun AndroidCreationComposerCard(
    profileId: String,
    formState: AndroidCreationFormState,
    onFormStateChange: (AndroidCreationFormState) -> Unit,
    onDismiss: () -> Unit,
    onQuickSubmit: (AndroidCreationFormSubmission) -> Unit,
    modifier: Modifier = Modifier,
) {
    val capability = formState.capability ?: return
    val context = LocalContext.current
    val theme = LocalAndroidAccountIsDark.current
    val cardBackground = if (theme) Color(0xFF1C1C1E) else Color(0xFFFFFCF8)
    val primaryText = if (theme) Color(0xFFF5F5F7) else Color(0xFF171717)
    val recentText = if (theme) Color(0xFF98989D) else Color(0xFF6E6B70)
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = cardBackground,
        border = BorderStroke(1.25.dp, LittleWorldBrandOrange.copy(alpha = 0.75f)),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    littleWorldCapabilityIcon(capability.wireValue),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = LittleWorldBrandOrange,
                )
                Text(capability.label, color = primaryText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Surface(
                    onClick = onDismiss,
                    shape = CircleShape,
                    color = primaryText.copy(alpha = 0.08f),
                    modifier = Modifier.size(28.dp),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Close, contentDescription = "收起", modifier = Modifier.size(14.dp), tint = recentText)
                    }
                }
            }
            Text(capability.activationPrompt, color = primaryText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            when (capability) {
                // Photo studio and drawing have only the prompt and no quick inputs.
                AndroidCreationCapability.PHOTO_STUDIO,
                AndroidCreationCapability.DRAWING,
                -> Unit
                AndroidCreationCapability.WEATHER -> {
                    // Recent locations are read once per profileId, and the row is hidden when
                    // there are none. Tapping a city builds a fresh WEATHER form, ignoring
                    // formState, and submits only when submission returns non-null.
                    val recent = remember(profileId) { AndroidWeatherHistoryStore.recentLocations(context, profileId) }
                    if (recent.isNotEmpty()) {
                        QuickOrangeChipRow(recent) { city ->
                            AndroidCreationFormState(AndroidCreationCapability.WEATHER).submission(city)?.let(onQuickSubmit)
                        }
                    }
                }
                AndroidCreationCapability.MUSIC -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A pipeline tap goes through formState.selectPipeline, while a gender tap
                        // below sets only selectedGender with copy. Each change is reported
                        // upward; nothing is held locally.
                        AndroidCreationMusicPipelineChoice.entries.forEach { choice ->
                            val selected = formState.selectedPipeline == choice
                            Surface(
                                onClick = { onFormStateChange(formState.selectPipeline(choice)) },
                                shape = RoundedCornerShape(50),
                                color = if (selected) LittleWorldBrandOrange else primaryText.copy(alpha = 0.06f),
                            ) {
                                Text(
                                    choice.label,
                                    modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
                                    color = if (selected) Color.White else primaryText,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    // The gender row appears only while the vocal song pipeline is selected.
                    if (formState.selectedPipeline == AndroidCreationMusicPipelineChoice.VOCAL_SONG) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            AndroidCreationMusicGenderChoice.entries.forEach { gender ->
                                val selected = formState.selectedGender == gender
                                Surface(
                                    onClick = { onFormStateChange(formState.copy(selectedGender = gender)) },
                                    shape = RoundedCornerShape(50),
                                    color = if (selected) LittleWorldBrandOrange else primaryText.copy(alpha = 0.06f),
                                ) {
                                    Text(
                                        gender.label,
                                        modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
                                        color = if (selected) Color.White else primaryText,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                        }
                    }
                }
                AndroidCreationCapability.WEB_SEARCH -> {
                    // Fixed search suggestions use the same fresh-form submission path as weather,
                    // so a null submission sends nothing.
                    val suggestions = listOf("科技前沿动态", "周末去处推荐", "健康养生指南", "大模型行业进展")
                    QuickOrangeChipRow(suggestions) { q ->
                        AndroidCreationFormState(AndroidCreationCapability.WEB_SEARCH).submission(q)?.let(onQuickSubmit)
                    }
                }
            }
        }
    }
}

/**
 * Scrolling row of orange chips, each passing its own string to onSelect. Duplicate strings give
 * duplicate chips, and an empty list leaves an empty row.
 */
@Composable
private fun QuickOrangeChipRow(items: List<String>, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        items.forEach { item ->
            Surface(
                onClick = { onSelect(item) },
                shape = RoundedCornerShape(50),
                color = LittleWorldBrandOrange,
            ) {
                Text(
                    item,
                    modifier = Modifier.padding(horizontal = 11.dp, vertical = 5.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
