package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Home of a signed-in account whose profiles are published on this device: the active Oki's avatar
 * with its mood and emotion, and the entries to the screens of AndroidHomeDestination. A launch
 * target opens its profile's chat; a proactive-push target first reports the delivery opened and
 * pulls the pushed conversation's new messages into the local history.
 */
@Composable
internal fun AndroidAccountHomeScreen(
    context: Context,
    accountId: String,
    authRepository: DeviceAuthRepository,
    stores: AndroidProductAppStores,
    profileRevision: Int,
    productLaunchTarget: AndroidAppLaunchTarget?,
    onProductLaunchTargetHandled: (String) -> Unit,
    proactivePushTarget: AndroidProactivePushLaunchTarget?,
    onProactivePushTargetHandled: (String) -> Unit,
    onAppearanceChanged: (AndroidAppearanceMode) -> Unit,
    onRecoveryNeeded: () -> Unit,
    onSignedOut: () -> Unit,
) {
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Bumped by this screen when it changes the published profiles or the active choice.
    var localRevision by remember { mutableIntStateOf(0) }
    val account = remember(accountId, profileRevision, localRevision) { stores.publishedStore.load(accountId) }
    if (account == null || account.snapshotBundle.profileSnapshots.isEmpty()) {
        // Nothing published for this account any more: the recovery route classifies it again.
        LaunchedEffect(accountId) { onRecoveryNeeded() }
        return
    }
    val snapshots = account.snapshotBundle.profileSnapshots
    val profileIds = remember(account) { snapshots.map { it.profileId }.toSet() }
    val activeProfileId = remember(account, localRevision) {
        stores.activeProfileStore.resolve(accountId, profileIds, account.primaryProfileId) ?: account.primaryProfileId
    }
    val snapshot = snapshots.firstOrNull { it.profileId == activeProfileId } ?: snapshots.first()
    val profile = remember(account, snapshot.profileId) { stores.publishedStore.profile(account, snapshot.profileId) }
    var destination by rememberSaveable(accountId) { mutableStateOf(AndroidHomeDestination.HOME) }
    // Bumped when pulled messages were merged into the local history, so an open chat reloads it.
    var chatRevision by remember { mutableIntStateOf(0) }

    val selectProfile: (String) -> Boolean = { profileId ->
        val selected = profileId == activeProfileId ||
            stores.activeProfileStore.select(accountId, profileId, profileIds)
        if (selected && profileId != activeProfileId) localRevision += 1
        selected
    }

    LaunchedEffect(productLaunchTarget?.nonce) {
        val target = productLaunchTarget ?: return@LaunchedEffect
        // A reminder for a profile this device no longer has opens nothing.
        if (target.profileId in profileIds && selectProfile(target.profileId)) {
            destination = AndroidHomeDestination.CHAT
        }
        onProductLaunchTargetHandled(target.nonce)
    }
    LaunchedEffect(proactivePushTarget?.nonce) {
        val target = proactivePushTarget ?: return@LaunchedEffect
        val pushed = snapshots.firstOrNull { it.profileId == target.profileId }
        if (pushed != null && selectProfile(pushed.profileId)) {
            AndroidProactivePushCoordinator.markOpened(context, target.deliveryId, authRepository)
            AndroidProactivePushCoordinator.pullAndMergeConversationMessages(
                context = context,
                authRepository = authRepository,
                accountId = accountId,
                ownerUserId = pushed.ownerUserId,
                profileId = pushed.profileId,
                conversationId = target.conversationId,
                onMerged = { mainHandler.post { chatRevision += 1 } },
            )
            destination = AndroidHomeDestination.CHAT
        }
        onProactivePushTargetHandled(target.nonce)
    }

    BackHandler(enabled = destination != AndroidHomeDestination.HOME) {
        destination = AndroidHomeDestination.HOME
    }
    when (destination) {
        else -> AndroidHomeStage(
            context = context,
            accountId = accountId,
            snapshot = snapshot,
            profile = profile,
            stores = stores,
            onOpen = { destination = it },
        )
    }
}

/**
 * The home page itself: the paper, the active Oki on its stage, its mood line and emotion heart,
 * and the entries.
 */
@Composable
private fun AndroidHomeStage(
    context: Context,
    accountId: String,
    snapshot: AndroidRestoreProfileSnapshot,
    profile: AndroidChatProfile?,
    stores: AndroidProductAppStores,
    onOpen: (AndroidHomeDestination) -> Unit,
) {
    val isDark = LocalAndroidAccountIsDark.current
    val palette = androidHomePalette(isDark)
    val displayName = profile?.displayName ?: snapshot.roleId
    val emotion = remember(accountId, snapshot.profileId) {
        mutableStateOf(stores.emotionStore.loadAndDecay(accountId, snapshot.profileId).state.energy)
    }
    val mood = remember(snapshot.profileId, emotion.value) {
        AndroidOkiMoodEngine.mood(
            profileId = snapshot.profileId,
            heat = emotion.value,
            selfMatter = AndroidCreationProfileCatalog.profile(snapshot.roleId)?.selfMatter,
        )
    }
    var emotionDialogVisible by remember { mutableStateOf(false) }

    AndroidHomeSystemBars()
    Box(Modifier.fillMaxSize()) {
        AndroidOkiPaperBackdrop()
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(displayName, color = palette.primary, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    Text(mood.statusLine, color = palette.secondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(role = Role.Button) { emotionDialogVisible = true }
                        .semantics { contentDescription = "${displayName}的情绪" }
                        .padding(6.dp),
                ) {
                    AndroidOkiEmotionHeartGauge(progress = (emotion.value / 100.0).toFloat(), size = 30.dp)
                }
            }
            AndroidHomeAvatar(
                context = context,
                roleId = snapshot.roleId,
                displayName = displayName,
                mood = mood,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
            Text(
                mood.whyLine,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 10.dp),
                color = palette.tertiary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
    if (emotionDialogVisible) {
        AndroidOkiEmotionDetailDialog(
            displayName = displayName,
            subjectPronoun = androidSubjectPronoun(snapshot.genderOrType),
            energy = emotion.value,
            onDismiss = { emotionDialogVisible = false },
        )
    }
}

/**
 * The active Oki: its prepared 3D components in the renderer, with the loading mark until the
 * first frame, or the placeholder card while none are installed. Taps and long presses go through
 * AndroidAvatarInteractionController to renderer commands.
 */
@Composable
private fun AndroidHomeAvatar(
    context: Context,
    roleId: String,
    displayName: String,
    mood: AndroidOkiMoodState,
    modifier: Modifier,
) {
    val isDark = LocalAndroidAccountIsDark.current
    val cacheRoot = remember(context) { Android3DAssetCacheRoot.resolve(context) }
    val components = remember(cacheRoot, roleId) { AndroidActiveRoleResourceStore(cacheRoot).load(roleId) }
    var hasFirstFrame by remember(components) { mutableStateOf(false) }
    val interaction = remember(roleId) { AndroidAvatarInteractionController() }
    val commandSequence = remember(roleId) { mutableStateOf(0L) }
    val rendererCommand: MutableState<RendererCommand?> = remember(roleId) { mutableStateOf(null) }
    val debounceJob = remember { mutableStateOf<Job?>(null) }
    val actionReturnJob = remember { mutableStateOf<Job?>(null) }
    val faceReturnJob = remember { mutableStateOf<Job?>(null) }
    val shakeReturnJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val active = remember(roleId) { AtomicBoolean(true) }
    DisposableEffect(roleId) {
        active.set(true)
        AndroidInteractionDisposable(active, context, interaction, debounceJob, actionReturnJob, faceReturnJob, shakeReturnJob)
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        if (components == null) {
            AndroidAvatarPlaceholderView(roleId = roleId, displayName = displayName, isDark = isDark)
        } else {
            RendererWebView(
                modelFile = components.model.modelFile,
                faceRoot = components.face.root,
                command = rendererCommand.value,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(
                        roleId,
                        AndroidAvatarTapHandler(
                            interaction = interaction,
                            debounceJob = debounceJob,
                            haptics = haptics,
                            scope = scope,
                            shakeReturnJob = shakeReturnJob,
                            commandSequence = commandSequence,
                            rendererCommand = rendererCommand,
                            actionReturnJob = actionReturnJob,
                            mood = mood,
                            faceReturnJob = faceReturnJob,
                            avatarMood = mood.kind.avatarMood(),
                        ),
                    ),
                onEvent = { event ->
                    if (event.type == "firstFrame" || event.type == "stabilized") hasFirstFrame = true
                },
            )
            if (!hasFirstFrame) {
                Android3DLoadingIndicator(textColor = androidHomePalette(isDark).secondary)
            }
        }
    }
}

internal fun androidHomePalette(isDark: Boolean): AndroidHomePalette = if (isDark) {
    AndroidHomePalette(
        isDark = true,
        primary = Color(0xFFF5F5F7),
        secondary = Color(0xFFA1A1A6),
        tertiary = Color(0xFF8E8E93),
        card = Color(0xFF1C1C1E),
        cardBorder = Color.White.copy(alpha = 0.10f),
        cardSheen = listOf(Color.White.copy(alpha = 0.06f), Color.Transparent),
        divider = Color.White.copy(alpha = 0.08f),
        barcode = Color(0xFF48484A),
        wordmark = Color(0xFFF5F5F7),
        notebookPaper = Color(0xFF1A1714),
        notebookStroke = Color.White.copy(alpha = 0.10f),
    )
} else {
    AndroidHomePalette(
        isDark = false,
        primary = Color(0xFF171412),
        secondary = Color(0xFF716C68),
        tertiary = Color(0xFFA09890),
        card = Color(0xFFFFFCF8),
        cardBorder = Color(0xFF171412).copy(alpha = 0.08f),
        cardSheen = listOf(Color.White, Color(0xFFFFF8F2)),
        divider = Color(0xFF171412).copy(alpha = 0.06f),
        barcode = Color(0xFF171412),
        wordmark = Color(0xFF171412),
        notebookPaper = Color(0xFFFFF7EE),
        notebookStroke = Color(0xFF171412).copy(alpha = 0.10f),
    )
}

/**
 * The pronoun the emotion text uses for an Oki, from its gender or type; "ta" when it names
 * neither.
 */
internal fun androidSubjectPronoun(genderOrType: String): String = when {
    genderOrType.contains("女") -> "她"
    genderOrType.contains("男") -> "他"
    else -> "ta"
}

private fun AndroidOkiMoodKind.avatarMood(): AndroidAvatarMood = when (this) {
    AndroidOkiMoodKind.EXCITED -> AndroidAvatarMood.EXCITED
    AndroidOkiMoodKind.BRIGHT -> AndroidAvatarMood.BRIGHT
    AndroidOkiMoodKind.CALM -> AndroidAvatarMood.NEUTRAL
    AndroidOkiMoodKind.WISTFUL -> AndroidAvatarMood.WISTFUL
    AndroidOkiMoodKind.SLEEPY -> AndroidAvatarMood.SLEEPY
    AndroidOkiMoodKind.DOWN -> AndroidAvatarMood.DOWN
    AndroidOkiMoodKind.LONELY -> AndroidAvatarMood.LONELY
}
