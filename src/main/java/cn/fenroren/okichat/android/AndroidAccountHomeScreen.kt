/*
 * Shows a signed-in account's home and routes between its screens, keeping the chosen screen in a
 * saveable destination state that only this composable and its callbacks change. The published
 * account, the farewell and the active profile are read again from the stores whenever
 * profileRevision or the local revision counter changes, so any screen that edits profiles just
 * bumps that counter. Launch targets, proactive pushes, the new-Oki landing and mini-app bus
 * requests all end by setting the destination, while merged messages bump a chat revision that
 * rebuilds the chat. The handover host, teen-mode notice, permission dialog and update overlay sit
 * above the screens. The home stage draws the active Oki through AndroidHomeRoleResources, whose
 * prepare, check and update callbacks post every state change to the main looper.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.key
import androidx.core.content.ContextCompat
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.runtime.snapshotFlow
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Home of a signed-in account whose profiles are published on this device: the active Oki's avatar
 * with its mood and emotion, and the entries to the screens of AndroidHomeDestination. A launch
 * target opens its profile's chat; a proactive-push target first reports the delivery opened and
 * pulls the pushed conversation's new messages into the local history. A new Oki's first landing
 * opens its chat with its greeting.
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
    // Main-looper handler for callbacks from pushes, the world event bus and the realtime sync
    // listener, so each of them writes Compose state on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Bumped by this screen when it changes the published profiles or the active choice.
    var localRevision by remember { mutableIntStateOf(0) }
    // Reloaded whenever accountId, the caller's profileRevision or localRevision changes; bumping
    // either revision is the only way edits made here reach the account read below.
    val account = remember(accountId, profileRevision, localRevision) { stores.publishedStore.load(accountId) }
    // A deleted Oki's farewell comes first, whether or not another Oki is left.
    val farewell = remember(accountId, profileRevision, localRevision) { stores.farewellMemoryStore.loadReady(accountId) }
    // The farewell replaces home entirely and returns before any of the state below is remembered;
    // dismissing it clears the stored farewell and bumps localRevision, so the farewell remember
    // reads the store again and finds nothing.
    if (farewell != null) {
        AndroidFarewellMemoryScreen(farewell) {
            stores.farewellMemoryStore.clear(accountId)
            localRevision += 1
        }
        return
    }
    // A missing account and an account with zero snapshots are treated alike; the effect is keyed
    // on accountId, so onRecoveryNeeded runs once per account while this branch stays composed.
    if (account == null || account.snapshotBundle.profileSnapshots.isEmpty()) {
        // Nothing published for this account any more: the recovery route classifies it again.
        LaunchedEffect(accountId) { onRecoveryNeeded() }
        return
    }
    val snapshots = account.snapshotBundle.profileSnapshots
    // Set of the published profile ids, used to check launch targets and passed to the
    // active-profile store when resolving or selecting.
    val profileIds = remember(account) { snapshots.map { it.profileId }.toSet() }
    // The store is given the valid ids and the primary id; a null answer falls back to the primary
    // id. Keyed on localRevision so a selection made through selectProfile is resolved again on
    // the next composition.
    val activeProfileId = remember(account, localRevision) {
        stores.activeProfileStore.resolve(accountId, profileIds, account.primaryProfileId) ?: account.primaryProfileId
    }
    // The snapshot list is known to be non-empty here, so first() cannot throw; an id that matches
    // no snapshot falls back to it. Example: snapshots [a, b] and a resolved id c give snapshot a.
    val snapshot = snapshots.firstOrNull { it.profileId == activeProfileId } ?: snapshots.first()
    // May be null; the destination switch below then shows only HOME, and the little world hub and
    // birth landing are skipped.
    val profile = remember(account, snapshot.profileId) { stores.chatProfile(account, snapshot.profileId) }
    // Saveable and keyed on accountId: the destination survives activity recreation and starts
    // again at HOME for another account. The state object itself is handed to the warm-mount task,
    // while destination delegates to it.
    val destinationState = rememberSaveable(accountId) { mutableStateOf(AndroidHomeDestination.HOME) }
    var destination by destinationState
    // Bumped when messages were merged into the local history from outside the chat, so an open
    // chat reloads it.
    var chatRevision by remember { mutableIntStateOf(0) }
    // An open-chat request from a mini-app, handed to the chat once it is shown.
    var pendingChatIntent by remember { mutableStateOf<AndroidOpenChatIntentEvent?>(null) }
    // Scenario for the next voice call; null means a plain call, and it is cleared when the call
    // sheet closes or the hub opens a plain call.
    var callScenario by remember { mutableStateOf<AndroidTheaterScenario?>(null) }
    var micPermissionDialogVisible by remember { mutableStateOf(false) }
    // Handed with destinationState to LittleWorldWarmMountTask; while it is true the hub stays
    // composed under the other screens.
    val littleWorldWarmMounted = remember(accountId) { mutableStateOf(false) }
    // One encrypted chat store per account and profile, shared by the chat, the call transcript,
    // the birth landing and the foreground realtime sync; a profile switch creates a new one.
    val chatStore = remember(accountId, snapshot.profileId) {
        AndroidEncryptedChatStore(context = context, accountId = accountId, profileId = snapshot.profileId)
    }
    // One authenticated executor per auth repository, shared by the chat repository, the notebook
    // repository and the notebook dependencies below.
    val executor = remember(authRepository) { AuthenticatedHttpExecutor(authRepository) }
    // Notebook dependencies are rebuilt when the account, the profile or the executor changes; the
    // notebook screen and the voice call sheet get the same instance.
    val notebookDependencies = remember(accountId, snapshot.profileId, executor) {
        AndroidChatNotebookDependencies(
            accountId = accountId,
            store = AndroidEncryptedNotebookStore(context, accountId, snapshot.profileId),
            remoteService = AndroidNotebookRepository(executor),
            fileStore = AndroidChatAttachmentFileStore(context, accountId, snapshot.profileId),
            reminderScheduler = AndroidNotebookReminderScheduler(context),
            eventBuffer = AndroidNotebookEventBuffer(),
            deviceName = Build.MODEL,
        )
    }

    // Answers true at once when the profile is already active; otherwise the store decides, and
    // only an accepted change bumps localRevision so activeProfileId is resolved again. Example:
    // active a, select b accepted, localRevision goes up and true is returned; select a returns
    // true with no bump.
    val selectProfile: (String) -> Boolean = { profileId ->
        val selected = profileId == activeProfileId ||
            stores.activeProfileStore.select(accountId, profileId, profileIds)
        if (selected && profileId != activeProfileId) localRevision += 1
        selected
    }
    // Result of the system permission prompt: granted opens the call, denied shows the dialog that
    // points to the app's settings.
    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) destination = AndroidHomeDestination.CALL else micPermissionDialogVisible = true
    }
    // Single entry for opening destinations from the home tiles, the hub and the bus. Only CALL is
    // gated: without RECORD_AUDIO the destination is left unchanged and the launcher's result
    // decides.
    val open: (AndroidHomeDestination) -> Unit = { next ->
        if (next == AndroidHomeDestination.CALL &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            destination = next
        }
    }

    // Keyed on the target's nonce, so each new target runs once; a null target returns without
    // reporting anything.
    LaunchedEffect(productLaunchTarget?.nonce) {
        val target = productLaunchTarget ?: return@LaunchedEffect
        // A reminder for a profile this device no longer has opens nothing.
        if (target.profileId in profileIds && selectProfile(target.profileId)) {
            destination = AndroidHomeDestination.CHAT
        }
        // The nonce is reported in every non-null case, so the caller can clear the target whether
        // or not the chat opened.
        onProductLaunchTargetHandled(target.nonce)
    }
    // Keyed on the nonce like the launch target; the pushed snapshot is looked up because its
    // ownerUserId is needed for the pull.
    LaunchedEffect(proactivePushTarget?.nonce) {
        val target = proactivePushTarget ?: return@LaunchedEffect
        val pushed = snapshots.firstOrNull { it.profileId == target.profileId }
        if (pushed != null && selectProfile(pushed.profileId)) {
            // The delivery is marked opened before the conversation is pulled; a merge reported
            // through onMerged posts a chatRevision bump, which rebuilds the chat so it loads the
            // merged history.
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
            // The chat opens right after the pull is started, without waiting for onMerged.
            destination = AndroidHomeDestination.CHAT
        }
        // Reported handled even when the pushed profile is absent or the selection is refused.
        onProactivePushTargetHandled(target.nonce)
    }
    // A new Oki lands in its chat, greeting first.
    LaunchedEffect(accountId, snapshot.profileId) {
        // Runs only with a profile and when the birth-landing store's pending id is this
        // snapshot's profile; keyed on account and profile, so switching to the new profile runs
        // it again.
        if (profile == null || stores.birthLandingStore.pendingProfileId(accountId) != snapshot.profileId) {
            return@LaunchedEffect
        }
        val history = chatStore.load()
        // An unchanged history needs no save; otherwise the save must return true. consume runs
        // only after that, so a failed save leaves the landing pending for the next run.
        val greeted = AndroidBirthLandingContract.injectGreetingIfNeeded(profile, history)
        if ((greeted == history || chatStore.save(greeted)) &&
            stores.birthLandingStore.consume(accountId, snapshot.profileId)
        ) {
            // The bump rebuilds a chat that is already open so the greeting shows, then the chat
            // is opened.
            chatRevision += 1
            destination = AndroidHomeDestination.CHAT
        }
    }
    // Keyed on destination, so the warm-mount task starts again on every destination change and
    // the previous run is cancelled.
    LaunchedEffect(accountId, destination) { LittleWorldWarmMountTask(destinationState, littleWorldWarmMounted).invoke(this) }
    // While home itself is shown, mini-app requests to chat or call open those screens here.
    DisposableEffect(accountId, destination == AndroidHomeDestination.HOME) {
        if (destination != AndroidHomeDestination.HOME) return@DisposableEffect EmptyOnDispose()
        // The handlers in place before this one are captured and handed to
        // WorldEventHandlersEffect, which is this effect's dispose result.
        val previousOpenChat = AndroidWorldEventBus.openChatIntentHandler
        val previousStartVoiceCall = AndroidWorldEventBus.startVoiceCallHandler
        // Both handlers post to the main looper before writing Compose state; an open-chat request
        // is parked in pendingChatIntent until the chat can take it.
        AndroidWorldEventBus.openChatIntentHandler = { event ->
            mainHandler.post {
                pendingChatIntent = event
                destination = AndroidHomeDestination.CHAT
            }
        }
        AndroidWorldEventBus.startVoiceCallHandler = { event ->
            mainHandler.post {
                // The scenario is resolved from the bridge event, with a fallback display name
                // when there is no profile; opening goes through open() so the microphone gate
                // applies.
                callScenario = AndroidTheaterScenariosCatalog.resolveFromBridgeEvent(event, profile?.displayName ?: "小奥")
                open(AndroidHomeDestination.CALL)
            }
        }
        WorldEventHandlersEffect(previousOpenChat, previousStartVoiceCall)
    }
    // The chat installs its own open-chat handler; a request that opened it is handed on to it.
    LaunchedEffect(destination, pendingChatIntent) {
        val event = pendingChatIntent ?: return@LaunchedEffect
        if (destination != AndroidHomeDestination.CHAT) return@LaunchedEffect
        delay(CHAT_HANDOFF_MILLIS)
        // Cleared before the hand-off; whatever handler the bus holds after the delay receives the
        // event, and with none installed nothing receives it.
        pendingChatIntent = null
        AndroidWorldEventBus.openChatIntentHandler?.invoke(event)
    }
    // Turns the physical Oki heard reach the local history while home is in front.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The owner string ties attach and detach to this profile on home; the effect is keyed on the
    // profile, so a switch disposes the old owner and attaches a new one.
    DisposableEffect(lifecycleOwner, accountId, snapshot.profileId) {
        val homeOwner = "home:${snapshot.profileId}"
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // A newly added lifecycle observer is brought up to the current state, so ON_START
                // is delivered here at once if home is already started; ON_STOP detaches under the
                // same owner name.
                Lifecycle.Event.ON_START -> AndroidPhysicalRealtimeSyncCoordinator.attachForeground(
                    context, homeOwner, accountId, snapshot.profileId, authRepository, chatStore, "home_foreground",
                )
                Lifecycle.Event.ON_STOP -> AndroidPhysicalRealtimeSyncCoordinator.detachForeground(homeOwner, "home_background")
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Updates for other profiles are ignored; a matching one posts a chatRevision bump so an
        // open chat reloads its history.
        val unsubscribe = AndroidPhysicalRealtimeSyncCoordinator.addUpdateListener { update ->
            if (update.profileId == snapshot.profileId) mainHandler.post { chatRevision += 1 }
        }
        // The lifecycle owner, observer, unsubscribe callback and owner name are handed to
        // ObserverUnsubscribeOnDispose as the dispose result.
        ObserverUnsubscribeOnDispose(lifecycleOwner, observer, unsubscribe, homeOwner)
    }
    DisposableEffect(accountId) {
        // An account purge signs out; the listener's unsubscribe handle is the dispose result, so
        // it is removed when the account changes.
        UnsubscribePurgeOnDispose(AndroidProtocolEventBus.addAccountPurgedListener { onSignedOut() })
    }

    // Back is intercepted only away from home, returning to HOME; on home itself back is left to
    // handlers outside this screen.
    BackHandler(enabled = destination != AndroidHomeDestination.HOME) {
        destination = AndroidHomeDestination.HOME
    }
    // Shared back action for every destination's onBack.
    val backHome = { destination = AndroidHomeDestination.HOME }
    // Children drawn later in this Box lie above earlier ones, so each destination below covers
    // the warm hub.
    Box(Modifier.fillMaxSize()) {
        // Kept mounted once warmed up, so returning to the little world is instant.
        if (profile != null && (littleWorldWarmMounted.value || destination == AndroidHomeDestination.LITTLE_WORLD)) {
            AndroidLittleWorldHubScreen(
                accountId = accountId,
                profile = profile,
                isActive = destination == AndroidHomeDestination.LITTLE_WORLD,
                onBack = backHome,
                onOpenChat = { text ->
                    pendingChatIntent = AndroidOpenChatIntentEvent(packageId = "", initialText = text)
                    destination = AndroidHomeDestination.CHAT
                },
                onOpenChatIntent = { capabilityId, initialText, autoSend ->
                    pendingChatIntent = AndroidOpenChatIntentEvent(
                        packageId = "",
                        initialText = initialText,
                        capabilityId = capabilityId,
                        autoSend = autoSend,
                    )
                    destination = AndroidHomeDestination.CHAT
                },
                onOpenCall = {
                    callScenario = null
                    open(AndroidHomeDestination.CALL)
                },
                onOpenCallWithScenario = { scenario ->
                    callScenario = scenario
                    open(AndroidHomeDestination.CALL)
                },
            )
        }
        // With no profile only HOME is shown, whatever destination holds; this is why the other
        // branches can call requireNotNull(profile).
        when (if (profile == null) AndroidHomeDestination.HOME else destination) {
            // key on the profile id and chatRevision: each bump disposes the whole chat subtree
            // and creates it again, so it reloads from chatStore and loses its remembered state.
            AndroidHomeDestination.CHAT -> key(snapshot.profileId, chatRevision) {
                // Remembered inside the key, so a new repository is made on each profile switch or
                // chatRevision bump.
                val server = remember(executor) { AndroidChatRepository(executor) }
                AndroidChatScreen(
                    profile = requireNotNull(profile),
                    store = chatStore,
                    server = server,
                    showAccountButton = true,
                    onAccountClick = { destination = AndroidHomeDestination.SETTINGS },
                    onBack = backHome,
                )
            }
            // Shares notebookDependencies with the call sheet, so both work on the same stores.
            AndroidHomeDestination.NOTEBOOK -> AndroidNotebookScreen(
                profile = requireNotNull(profile),
                dependencies = notebookDependencies,
                onBack = backHome,
            )
            AndroidHomeDestination.CALL -> {
                // The role comes from the catalog by roleId, or is derived from the profile when
                // the catalog has none.
                val role = remember(snapshot.roleId) {
                    AndroidRoleCatalog.option(snapshot.roleId) ?: AndroidChatUiContract.roleOption(requireNotNull(profile))
                }
                // Loaded with defaults built from the role and snapshot; remembered per account
                // and profile only, so it is read again each time the call opens.
                val voiceSettings = remember(accountId, snapshot.profileId) {
                    stores.voiceSettingsStore.load(accountId, snapshot.profileId, AndroidVoiceSettingsContract.defaults(role, snapshot))
                }
                AndroidVoiceCallSheet(
                    accountId = accountId,
                    profile = requireNotNull(profile),
                    role = role,
                    voiceSettings = voiceSettings,
                    authRepository = authRepository,
                    deviceName = Build.MODEL,
                    transcriptStore = chatStore,
                    notebook = notebookDependencies,
                    preparedComponents = AndroidActiveRoleResourceStore(Android3DAssetCacheRoot.resolve(context)).load(snapshot.roleId),
                    scenario = callScenario,
                    onSessionInvalidated = onSignedOut,
                    onBack = {
                        callScenario = null
                        backHome()
                    },
                )
            }
            AndroidHomeDestination.PROFILES -> {
                // Profiles without a chat profile or without a catalog role are left out of the
                // picker; computed once per loaded account.
                val options = remember(account) {
                    snapshots.mapNotNull { item ->
                        val option = stores.chatProfile(account, item.profileId) ?: return@mapNotNull null
                        val role = AndroidRoleCatalog.option(item.roleId) ?: return@mapNotNull null
                        AndroidPublishedProfileOption(option, role)
                    }
                }
                AndroidProfilePickerScreen(
                    profiles = options,
                    selectedProfileId = snapshot.profileId,
                    emotionValues = remember(account) {
                        // Stored energy is read for every snapshot, including ones left out of the
                        // options.
                        snapshots.associate { it.profileId to stores.emotionStore.storedEnergy(accountId, it.profileId) }
                    },
                    onSelect = { profileId -> if (selectProfile(profileId)) backHome() },
                    onBack = backHome,
                    onCreateNew = { destination = AndroidHomeDestination.CREATE },
                )
            }
            // A published creation bumps localRevision so the new account and active profile are
            // loaded again.
            AndroidHomeDestination.CREATE -> AndroidCreationFlowScreen(
                context = context,
                accountId = accountId,
                authRepository = authRepository,
                creationStore = stores.creationStore,
                publishedStore = stores.publishedStore,
                birthLandingStore = stores.birthLandingStore,
                onPublished = {
                    localRevision += 1
                    backHome()
                },
                existingAccount = account,
                activeProfileStore = stores.activeProfileStore,
                onCancelled = backHome,
            )
            // Settings edits apply only through the localRevision bump on back, which rebuilds
            // account, profile and snapshot here.
            AndroidHomeDestination.SETTINGS -> AndroidOkiSettingsScreen(
                context = context,
                accountId = accountId,
                authRepository = authRepository,
                stores = stores,
                snapshot = snapshot,
                profile = requireNotNull(profile),
                onBack = {
                    // Edits and settings saved there apply to the profile built again here.
                    localRevision += 1
                    backHome()
                },
                onAppearanceChanged = onAppearanceChanged,
                onProfileDeleted = {
                    localRevision += 1
                    backHome()
                    true
                },
                onSignedOut = onSignedOut,
            )
            AndroidHomeDestination.PHYSICAL -> AndroidPhysicalOkiManager(
                accountId = accountId,
                profile = requireNotNull(profile),
                tokenProvider = authRepository,
                onDismiss = backHome,
            )
            // Nothing is drawn here because the hub above is composed whenever this is the
            // destination.
            AndroidHomeDestination.LITTLE_WORLD -> Unit
            // Every enum entry is passed; AndroidHomeEntries decides which become tiles, and tiles
            // open through open() so CALL keeps its permission gate.
            AndroidHomeDestination.HOME -> AndroidHomeStage(
                context = context,
                accountId = accountId,
                snapshot = snapshot,
                profile = profile,
                stores = stores,
                authRepository = authRepository,
                entries = AndroidHomeDestination.entries,
                onOpen = open,
            )
        }
    }
    // Composed after the Box so its dialogs appear over any screen; a changed published account
    // bumps localRevision.
    AndroidHomeHandoverHost(context, accountId, account, authRepository, stores, onSignedOut) { localRevision += 1 }
    AndroidHomeTeenModeNotice(context, accountId)
    // Shown only after a denied permission prompt; the settings button opens this app's details
    // page.
    if (micPermissionDialogVisible) {
        AlertDialog(
            onDismissRequest = { micPermissionDialogVisible = false },
            title = micPermissionTitle,
            text = micPermissionMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        micPermissionDialogVisible = false
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    },
                    content = micPermissionSettingsLabel,
                )
            },
            dismissButton = { TextButton(onClick = { micPermissionDialogVisible = false }, content = micPermissionLaterLabel) },
        )
    }
    // One release center per context; ReleaseCenterDisposable is its dispose result and the
    // overlay shows its presented policy with confirm and cancel bound to it.
    val releaseCenter = remember(context) { AndroidAppReleaseCenter(context) }
    DisposableEffect(releaseCenter) { ReleaseCenterDisposable(releaseCenter) }
    AndroidAppReleaseLifecycleEffect(releaseCenter)
    AndroidAppUpdatePromptOverlay(
        policy = releaseCenter.presentedPolicy,
        onConfirm = ConfirmPresentedUpdateRef(releaseCenter),
        onCancel = CancelPresentedUpdateRef(releaseCenter),
    )
}

/** How long the chat gets to install its open-chat handler before a waiting request goes to it. */
private const val CHAT_HANDOFF_MILLIS = 120L

/** How often home asks whether a new device waits for this one to hand the account over. */
private const val HANDOVER_POLL_MILLIS = 20_000L

/**
 * The old device's side of a handover, while home is shown: it polls the account for a new device
 * waiting on this one, asks whether that is the person (是/否) and for consent to upload, shows the
 * upload and its result with a retry, and keeps the uploaded copy in step with later edits once
 * this device is the account's verified source.
 */
@Composable
private fun AndroidHomeHandoverHost(
    context: Context,
    accountId: String,
    account: AndroidPublishedAccount,
    authRepository: DeviceAuthRepository,
    stores: AndroidProductAppStores,
    onSessionInvalidated: () -> Unit,
    onPublishedAccountChanged: () -> Unit,
) {
    // Coroutines launched from network callbacks run in this composition-bound scope and are
    // cancelled when the host leaves composition.
    val accountScope = rememberCoroutineScope()
    val deviceName = Build.MODEL
    val executor = remember(authRepository) { AuthenticatedHttpExecutor(authRepository) }
    val accountManagement = remember(executor) { AndroidAccountManagementRepository(executor) }
    val handoverUploader = remember(executor) { AndroidHandoverSourceUploader(executor, stores.handoverCursorStore) }
    // Client settings fall back to the stored appearance mode; reloaded when the account changes.
    val clientSettings = remember(accountId, account) {
        stores.clientSettingsStore.load(
            accountId,
            AndroidClientSettings(appearanceMode = loadAndroidAppAppearanceMode(context)),
        )
    }
    // Only profiles with a stored override enter this map, keyed by profile id.
    val profileOverrides = remember(accountId, account) {
        account.snapshotBundle.profileSnapshots.mapNotNull { snapshot ->
            stores.profileOverrideStore.load(accountId, snapshot.profileId)?.let { snapshot.profileId to it }
        }.toMap()
    }
    // compareAndSet in the poll loop lets only one overview request be outstanding while this
    // stays true; it is also handed to pollPendingHandover and the retry handler.
    val handoverPollInFlight = remember { AtomicBoolean(false) }
    val pendingHandover = remember { mutableStateOf<AndroidPendingHandover?>(null) }
    // Starts at the literal "incomplete" and is passed to the poll and retry code.
    val pendingHandoverRestoreSource = remember { mutableStateOf("incomplete") }
    val handoverSourceVerified = remember { mutableStateOf(false) }
    val showHandoverIdentity = remember { mutableStateOf(false) }
    val showHandoverUploadConsent = remember { mutableStateOf(false) }
    val handoverBusy = remember { mutableStateOf(false) }
    val handoverRetryAction = remember { mutableStateOf<AndroidHandoverRetryAction?>(null) }
    val handoverPhase = remember { mutableStateOf<AndroidHandoverUiPhase>(AndroidHandoverUiPhase.Idle) }
    val continuitySyncedDigest = remember { mutableStateOf<String?>(null) }
    val continuitySyncBusy = remember { mutableStateOf(false) }
    val deletionRecoveryPending = remember { mutableStateOf(false) }
    val deletionRecoveryInFlight = remember { mutableStateOf(false) }
    val deletionRecoveryMessage = remember { mutableStateOf<String?>(null) }

    // A deletion of an Oki left unfinished (the app closed, the request failed) is resumed at launch.
    LaunchedEffect(accountId) {
        // Without a deletion journal there is nothing to resume; otherwise both flags are raised
        // before the resume starts.
        if (stores.profileDeletionJournalStore.load(accountId) == null) return@LaunchedEffect
        deletionRecoveryPending.value = true
        deletionRecoveryInFlight.value = true
        // suspendCoroutine turns the manager's callback into a suspension, so the effect waits
        // here until resume reports an outcome.
        val outcome = suspendCoroutine { done ->
            stores.profileDeletionManager(context, authRepository).resume(accountId, deviceName) { done.resume(it) }
        }
        resumePendingDeletion(
            outcome, stores.farewellMemoryStore, accountId, onPublishedAccountChanged,
            deletionRecoveryInFlight, deletionRecoveryPending, deletionRecoveryMessage,
        )
        // A message set by resumePendingDeletion is shown as a long toast.
        deletionRecoveryMessage.value?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
    }

    // Polls for as long as the account stays the same; the first check runs at once. A round is
    // skipped while busy or while a request is in flight, and the delay runs either way: busy at 0
    // s means the next check is at 20 s.
    LaunchedEffect(accountId) {
        while (true) {
            if (!handoverBusy.value && handoverPollInFlight.compareAndSet(false, true)) {
                // The outcome callback launches into accountScope, so all the handover state
                // handed to pollPendingHandover is written from that scope.
                accountManagement.loadOverview(deviceName) { outcome ->
                    accountScope.launch {
                        pollPendingHandover(
                            handoverPollInFlight, outcome, onSessionInvalidated, accountId, handoverSourceVerified,
                            pendingHandover, pendingHandoverRestoreSource, showHandoverIdentity, stores.publishedStore,
                            handoverUploader, deviceName, handoverBusy, handoverRetryAction, handoverPhase, account,
                            clientSettings, profileOverrides, stores.voiceSettingsStore, context,
                            stores.chatProfilePatchStore, stores.emotionStore, showHandoverUploadConsent, accountScope,
                            accountManagement, stores.handoverCursorStore,
                        )
                    }
                }
            }
            delay(HANDOVER_POLL_MILLIS)
        }
    }
    // A verified source keeps the server's copy of its Okis current.
    LaunchedEffect(accountId, account, handoverSourceVerified.value) {
        if (!handoverSourceVerified.value || handoverBusy.value) return@LaunchedEffect
        // Raised around the sync so the retry handler can see a sync in progress.
        continuitySyncBusy.value = true
        ContinuitySyncTask(
            account, clientSettings, stores.publishedStore, profileOverrides, stores.voiceSettingsStore, accountId,
            context, stores.chatProfilePatchStore, stores.emotionStore, continuitySyncedDigest, handoverUploader,
            deviceName, accountScope,
        ).invoke()
        continuitySyncBusy.value = false
    }
    // upload(true) comes from the consent dialog, upload(false) from the re-upload button after a
    // success.
    val upload = { shouldApprove: Boolean ->
        uploadHandoverSource(
            stores.publishedStore, accountId, handoverUploader, deviceName, handoverBusy, handoverSourceVerified,
            handoverRetryAction, handoverPhase, account, clientSettings, profileOverrides, stores.voiceSettingsStore,
            context, stores.chatProfilePatchStore, stores.emotionStore, pendingHandover, showHandoverUploadConsent,
            accountScope, accountManagement, onSessionInvalidated, stores.handoverCursorStore, showHandoverIdentity,
            shouldApprove,
        )
    }
    // Built on each composition with the current state holders; bound to the retry button of a
    // failed upload.
    val retry = AndroidPublishedAccountRetryHandover(
        handoverPhase, handoverRetryAction, stores.publishedStore, accountId, handoverUploader, deviceName, handoverBusy,
        handoverSourceVerified, account, clientSettings, profileOverrides, stores.voiceSettingsStore, context,
        stores.chatProfilePatchStore, stores.emotionStore, pendingHandover, showHandoverUploadConsent, accountScope,
        accountManagement, onSessionInvalidated, stores.handoverCursorStore, showHandoverIdentity, handoverPollInFlight,
        deletionRecoveryPending, continuitySyncBusy, pendingHandoverRestoreSource,
    )
    // Returning to Idle hides the result dialogs below.
    val closeResult = { handoverPhase.value = AndroidHandoverUiPhase.Idle }

    val pending = pendingHandover.value
    // One dialog at a time: identity first, then consent, then the upload phase; both questions
    // need a pending handover.
    when {
        // onDismissRequest does nothing, so the identity question stays until one of its buttons
        // is pressed.
        showHandoverIdentity.value && pending != null -> AlertDialog(
            onDismissRequest = {},
            title = newDeviceLoginTitle,
            text = { Text("「${pending.deviceLabel}」正在登录你的帐号，是你本人吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showHandoverIdentity.value = false
                        showHandoverUploadConsent.value = true
                    },
                    content = newDeviceConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showHandoverIdentity.value = false
                        handoverBusy.value = true
                        accountManagement.declineHandover(pending.deviceBindingId, deviceName) { outcome ->
                            accountScope.launch {
                                // busy was raised before the decline request so polling skips
                                // meanwhile; declineHandoverOutcome handles the result in
                                // accountScope.
                                declineHandoverOutcome(
                                    outcome, onSessionInvalidated, handoverBusy, pendingHandover, handoverPhase, handoverRetryAction,
                                )
                            }
                        }
                    },
                    content = newDeviceDenyLabel,
                )
            },
        )
        // Cancelling consent only hides the dialog; the pending handover itself is left as it is.
        showHandoverUploadConsent.value && pending != null -> AlertDialog(
            onDismissRequest = { showHandoverUploadConsent.value = false },
            title = uploadConsentTitle,
            text = uploadConsentMessage,
            confirmButton = { TextButton(onClick = { upload(true) }, content = uploadConsentConfirmLabel) },
            dismissButton = { TextButton(onClick = { showHandoverUploadConsent.value = false }, content = uploadConsentCancelLabel) },
        )
        else -> when (val phase = handoverPhase.value) {
            // Idle shows nothing, leaving home uncovered.
            AndroidHandoverUiPhase.Idle -> Unit
            is AndroidHandoverUiPhase.Uploading -> AlertDialog(
                onDismissRequest = {},
                title = { Text("正在上传本机角色资料") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(phase.progress.status)
                        // The fraction is converted to Float for the indicator; the uploading
                        // dialog has no buttons and cannot be dismissed.
                        LinearProgressIndicator(progress = { phase.progress.fraction.toFloat() }, color = BrandOrange)
                    }
                },
                confirmButton = {},
            )
            // Re-upload is offered only while a pending handover is still set.
            AndroidHandoverUiPhase.Succeeded -> AlertDialog(
                onDismissRequest = closeResult,
                title = { Text("新设备已可以恢复角色") },
                confirmButton = { TextButton(onClick = closeResult, content = uploadResultCloseLabel) },
                dismissButton = {
                    if (pending != null) TextButton(onClick = { upload(false) }, content = reuploadButtonLabel)
                },
            )
            is AndroidHandoverUiPhase.Failed -> AlertDialog(
                onDismissRequest = closeResult,
                title = { Text(phase.message) },
                text = { Text(phase.detail, fontSize = 12.sp) },
                confirmButton = { TextButton(onClick = retry, content = retryButtonLabel) },
                dismissButton = { TextButton(onClick = closeResult, content = uploadResultCloseLabel) },
            )
        }
    }
}

/**
 * In teen mode, home says once per visit how much of today's time is left, or why chatting rests.
 */
@Composable
private fun AndroidHomeTeenModeNotice(context: Context, accountId: String) {
    // Computed once per account and composition, so the notice shows again each time home is
    // composed afresh; dismissing sets it to null.
    var message by remember(accountId) {
        mutableStateOf(
            if (AndroidTeenModeStore.isEnabled(context)) {
                // A non-null reason from checkSendAllowed is shown as is; otherwise today's
                // remaining minutes and the curfew hours are shown.
                AndroidTeenModeStore.checkSendAllowed(context)
                    ?: "今天还可以陪伴 ${AndroidTeenModeStore.remainingMinutesToday(context)} 分钟，夜间 ${AndroidTeenModeStore.curfewStartHourState} 点到 ${AndroidTeenModeStore.curfewEndHourState} 点休息。"
            } else {
                null
            },
        )
    }
    // With teen mode off, or after dismissal, nothing is drawn.
    val text = message ?: return
    AlertDialog(
        onDismissRequest = { message = null },
        title = teenModeTitle,
        text = { Text(text) },
        confirmButton = { TextButton(onClick = { message = null }, content = teenModeDismissLabel) },
    )
}

/**
 * The home page itself: the paper, the active Oki on its stage, its mood line and emotion heart,
 * the badge of a newer 3D release, and the entries of the destinations in [entries].
 */
@Composable
private fun AndroidHomeStage(
    context: Context,
    accountId: String,
    snapshot: AndroidRestoreProfileSnapshot,
    profile: AndroidChatProfile?,
    stores: AndroidProductAppStores,
    authRepository: DeviceAuthRepository,
    entries: List<AndroidHomeDestination>,
    onOpen: (AndroidHomeDestination) -> Unit,
) {
    val isDark = LocalAndroidAccountIsDark.current
    val palette = androidHomePalette(isDark)
    // Falls back to the role id when there is no profile.
    val displayName = profile?.displayName ?: snapshot.roleId
    // Energy is loaded with decay applied, once per account and profile; the server's energy may
    // replace it below.
    var emotion by remember(accountId, snapshot.profileId) {
        mutableStateOf(stores.emotionStore.loadAndDecay(accountId, snapshot.profileId).state.energy)
    }
    val selfMatter = AndroidCreationProfileCatalog.profile(snapshot.roleId)?.selfMatter.orEmpty()
    // The server's life state gives the mood and greeting while fresh; the daily engine stands in
    // until it answers, and its energy is adopted as the Oki's emotion.
    val lifeBootstrap = remember(authRepository) { AndroidLifeBootstrapRepository.create(context, authRepository) }
    // A cached server mood is used when lifeBootstrap has one; otherwise the local mood engine
    // computes one from the profile id, energy and self matter.
    var mood by remember(snapshot.profileId) {
        mutableStateOf(
            lifeBootstrap.cachedMood(snapshot.profileId, emotion, selfMatter)
                ?: AndroidOkiMoodEngine.mood(profileId = snapshot.profileId, heat = emotion, selfMatter = selfMatter),
        )
    }
    // Refreshes once per profile with the energy known at launch; the synced energy is applied
    // through the emotion store, and both callbacks post to the main looper before writing state.
    LaunchedEffect(snapshot.profileId) {
        val mainHandler = Handler(Looper.getMainLooper())
        lifeBootstrap.refreshMood(
            snapshot.profileId, emotion, selfMatter, Build.MODEL,
            onEmotionEnergySynced = { energy ->
                mainHandler.post { emotion = stores.emotionStore.applyServerEnergy(accountId, snapshot.profileId, energy).state.energy }
            },
        ) { refreshed -> mainHandler.post { mood = refreshed } }
    }
    var emotionDialogVisible by remember { mutableStateOf(false) }
    val resources = rememberAndroidHomeRoleResources(context, snapshot.roleId)
    var updateDialogVisible by remember { mutableStateOf(false) }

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
                    // Energy is scaled to a 0 to 1 gauge: an energy of 65 gives 0.65.
                    AndroidOkiEmotionHeartGauge(progress = (emotion / 100.0).toFloat(), size = 30.dp)
                }
            }
            Box(Modifier.fillMaxWidth().weight(1f)) {
                AndroidHomeAvatar(
                    context = context,
                    roleId = snapshot.roleId,
                    displayName = displayName,
                    mood = mood,
                    resources = resources,
                    modifier = Modifier.fillMaxSize(),
                )
                // The badge appears only while the update state is Available and opens the update
                // dialog.
                if (resources.updateState.value is AndroidHomeResourceUpdateState.Available) {
                    Surface(
                        onClick = { updateDialogVisible = true },
                        modifier = Modifier.align(Alignment.TopEnd).padding(end = 16.dp),
                        shape = RoundedCornerShape(50),
                        color = palette.card,
                        contentColor = BrandOrange,
                        border = BorderStroke(1.dp, palette.cardBorder),
                        content = avatarUpdateBadge,
                    )
                }
            }
            Text(
                mood.whyLine,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 8.dp),
                color = palette.tertiary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            // Entry tiles sit under the why line, below the avatar, which takes the remaining
            // height.
            AndroidHomeEntries(entries, palette, onOpen)
        }
    }
    if (emotionDialogVisible) {
        AndroidOkiEmotionDetailDialog(
            displayName = displayName,
            subjectPronoun = androidSubjectPronoun(snapshot.genderOrType),
            energy = emotion,
            onDismiss = { emotionDialogVisible = false },
        )
    }
    if (updateDialogVisible) {
        // The dialog reads the live update state, so it follows a running update's progress.
        AndroidHomeAvatarUpdateDialog(
            state = resources.updateState.value,
            onUpdate = resources::update,
            onRecheck = resources::check,
            onDismiss = { updateDialogVisible = false },
        )
    }
}

/**
 * One tile per destination in the build; settings takes the dark row at the bottom.
 */
@Composable
private fun AndroidHomeEntries(
    entries: List<AndroidHomeDestination>,
    palette: AndroidHomePalette,
    onOpen: (AndroidHomeDestination) -> Unit,
) {
    // HOME and SETTINGS never become tiles; settings gets its own row when present.
    val tiles = entries.filter { it != AndroidHomeDestination.SETTINGS && it != AndroidHomeDestination.HOME }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The when in androidHomeEntryLook lists nine destinations, so seven tiles remain: rows of
        // four and three, and the short row is padded with one spacer so every tile keeps the same
        // width.
        tiles.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { destination ->
                    val (icon, label) = androidHomeEntryLook(destination)
                    Surface(
                        onClick = { onOpen(destination) },
                        modifier = Modifier.weight(1f).height(76.dp),
                        shape = RoundedCornerShape(18.dp),
                        color = palette.card,
                        border = BorderStroke(1.dp, palette.cardBorder),
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            AndroidOkiVectorIcon(kind = icon, tint = BrandOrange, modifier = Modifier.size(24.dp))
                            Text(label, color = palette.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // 4 - row.size is zero for full rows, so only a short last row gets spacers.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        if (AndroidHomeDestination.SETTINGS in entries) {
            Surface(
                onClick = { onOpen(AndroidHomeDestination.SETTINGS) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                color = Color(0xFF171412),
                content = settingsEntryRow,
            )
        }
    }
}

/**
 * Exhaustive with no else, so a new destination must be given an icon and label here; PEOPLE and
 * PROFILE each serve two destinations.
 */
private fun androidHomeEntryLook(destination: AndroidHomeDestination): Pair<AndroidOkiHomeIcon, String> =
    when (destination) {
        AndroidHomeDestination.CHAT -> AndroidOkiHomeIcon.MESSAGE to "聊天"
        AndroidHomeDestination.CALL -> AndroidOkiHomeIcon.PHONE to "通话"
        AndroidHomeDestination.NOTEBOOK -> AndroidOkiHomeIcon.MEMORY to "记事本"
        AndroidHomeDestination.PROFILES -> AndroidOkiHomeIcon.PEOPLE to "角色"
        AndroidHomeDestination.CREATE -> AndroidOkiHomeIcon.PROFILE to "新建"
        AndroidHomeDestination.LITTLE_WORLD -> AndroidOkiHomeIcon.VOICE to "小世界"
        AndroidHomeDestination.PHYSICAL -> AndroidOkiHomeIcon.PEOPLE to "实体"
        AndroidHomeDestination.SETTINGS -> AndroidOkiHomeIcon.SETTINGS to "设置"
        AndroidHomeDestination.HOME -> AndroidOkiHomeIcon.PROFILE to "主页"
    }

/**
 * The active role's installed 3D components, their preparation and the check for a newer
 * release. Missing components are prepared from the asset registry; an update is installed from
 * the registry the last check read.
 */
private class AndroidHomeRoleResources(
    private val roleId: String,
    private val cacheRoot: File,
    private val mainHandler: Handler,
) {
    /**
     * The installed components start from the store and may be null when the role has nothing
     * installed.
     */
    private val activeStore = AndroidActiveRoleResourceStore(cacheRoot)
    val components = mutableStateOf(activeStore.load(roleId))
    val updateState = mutableStateOf<AndroidHomeResourceUpdateState>(AndroidHomeResourceUpdateState.Checking)
    /**
     * Set by the last successful check; update() needs it and does nothing without it.
     */
    private var registry: AndroidAssetRegistry? = null
    // Counts the preparations that finished with installed components.
    val preparedCount = mutableIntStateOf(0)

    /** Prepares the role; onFailure gets the failure code on the main thread. */
    fun prepare(onFailure: (String) -> Unit) {
        // A new preparer per call; on success the components are committed, published and
        // preparedCount is incremented, which AndroidHomeAvatar waits on; a failure passes only
        // its code on.
        AndroidCreationResourcePreparer(
            registryService = AndroidAssetRegistryRepository(),
            rolePreparer = AndroidAssetResourceStore(cacheRoot),
            activeResourceStore = activeStore,
        ).prepare(roleId) { outcome ->
            mainHandler.post {
                when (outcome) {
                    is AndroidCreationResourceOutcome.Success -> {
                        activeStore.commit(outcome.components)
                        components.value = outcome.components
                        preparedCount.intValue += 1
                    }
                    is AndroidCreationResourceOutcome.Failure -> onFailure(outcome.code)
                }
            }
        }
    }

    /**
     * Sets Checking first; a failed fetch becomes Unavailable with its code, and a success keeps
     * the registry for update().
     */
    fun check() {
        updateState.value = AndroidHomeResourceUpdateState.Checking
        AndroidAssetRegistryRepository().fetch { outcome ->
            mainHandler.post {
                updateState.value = when (outcome) {
                    is AndroidAssetRegistryOutcome.Failure ->
                        AndroidHomeResourceUpdateState.Unavailable("暂时无法检查形象更新（${outcome.code}）")
                    is AndroidAssetRegistryOutcome.Success -> {
                        registry = outcome.registry
                        val info = AndroidHomeResourceUpdateContract.info(roleId, outcome.registry)
                        when {
                            // No info for the role means Unavailable; otherwise Available when the
                            // registry has a newer release than the installed components, else
                            // Current.
                            info == null -> AndroidHomeResourceUpdateState.Unavailable("资源服务暂未提供该角色")
                            AndroidHomeResourceUpdateContract.updateAvailable(components.value, roleId, outcome.registry) ->
                                AndroidHomeResourceUpdateState.Available(info)
                            else -> AndroidHomeResourceUpdateState.Current(info)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only from Available and with a registry from a check; any other state or no registry
     * returns without change.
     */
    fun update() {
        val current = updateState.value as? AndroidHomeResourceUpdateState.Available ?: return
        val release = registry ?: return
        updateState.value = AndroidHomeResourceUpdateState.Updating(0f, "正在准备更新")
        AndroidAssetResourceStore(cacheRoot).prepareRole(
            roleId,
            release,
            { progress, status ->
                mainHandler.post {
                    // Progress is posted to the main looper and shown as an Updating state.
                    updateState.value = AndroidHomeResourceUpdateState.Updating(progress.toFloat(), status)
                }
            },
        ) { outcome ->
            mainHandler.post {
                updateState.value = when (outcome) {
                    is AndroidPreparedRoleOutcome.Success -> {
                        // The renderer switches only when the new pointer was written.
                        val committed = activeStore.commit(outcome.components)
                        if (committed &&
                            !AndroidHomeResourceUpdateContract.sameComponents(components.value, outcome.components)
                        ) {
                            components.value = outcome.components
                        }
                        // An uncommitted success returns to the same Available state, so the
                        // update can be started again; a committed one becomes Current with the
                        // same info.
                        if (committed) AndroidHomeResourceUpdateState.Current(current.info) else current
                    }
                    is AndroidPreparedRoleOutcome.Failure ->
                        AndroidHomeResourceUpdateState.Unavailable("形象更新没有完成（${outcome.code}）")
                }
            }
        }
    }
}

@Composable
private fun rememberAndroidHomeRoleResources(context: Context, roleId: String): AndroidHomeRoleResources {
    // One instance per context and role; a role switch creates a new one starting from that role's
    // installed components.
    val resources = remember(context, roleId) {
        AndroidHomeRoleResources(roleId, Android3DAssetCacheRoot.resolve(context), Handler(Looper.getMainLooper()))
    }
    // Checked again whenever other components were installed.
    LaunchedEffect(resources, resources.components.value?.resourceVersion) {
        if (resources.components.value != null) resources.check()
    }
    return resources
}

/**
 * The 3D release dialog: what a newer release brings and its size, the progress of an update, or
 * why nothing can be checked now.
 */
@Composable
private fun AndroidHomeAvatarUpdateDialog(
    state: AndroidHomeResourceUpdateState,
    onUpdate: () -> Unit,
    onRecheck: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = avatarUpdateIcon,
        title = avatarUpdateTitle,
        text = {
            when (state) {
                AndroidHomeResourceUpdateState.Checking -> Text("正在检查形象资源…")
                is AndroidHomeResourceUpdateState.Available -> Text(
                    "${state.info.summary}\n版本 ${state.info.version} · ${androidMegabytes(state.info.sizeBytes)} · ${state.info.network}",
                )
                is AndroidHomeResourceUpdateState.Current -> Text("已是最新形象（版本 ${state.info.version}）")
                is AndroidHomeResourceUpdateState.Updating -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(state.status)
                    LinearProgressIndicator(progress = { state.progress }, color = BrandOrange)
                }
                is AndroidHomeResourceUpdateState.Unavailable -> Text(state.message)
            }
        },
        confirmButton = {
            when (state) {
                is AndroidHomeResourceUpdateState.Available -> TextButton(onClick = onUpdate, content = avatarUpdateNowLabel)
                is AndroidHomeResourceUpdateState.Unavailable -> TextButton(onClick = onRecheck, content = avatarRecheckLabel)
                is AndroidHomeResourceUpdateState.Current -> TextButton(onClick = onDismiss, content = avatarUpdateOkLabel)
                else -> Unit
            }
        },
        dismissButton = {
            when (state) {
                is AndroidHomeResourceUpdateState.Available -> TextButton(onClick = onDismiss, content = avatarUpdateLaterLabel)
                is AndroidHomeResourceUpdateState.Unavailable, is AndroidHomeResourceUpdateState.Updating ->
                    TextButton(onClick = onDismiss, content = avatarUpdateCloseLabel)
                else -> Unit
            }
        },
    )
}

/**
 * Bytes over 1,048,576 with one decimal, using a dot under Locale.US: 5,242,880 bytes give "5.0
 * MB".
 */
private fun androidMegabytes(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)

/**
 * The active Oki: its prepared 3D components in the renderer, with the loading mark until the
 * first frame, or the placeholder card while none are installed. Missing components are prepared;
 * a failure is retried with AndroidHomeAvatarRecoveryPolicy's backoff, when the network comes back
 * and on return from the background. Taps and long presses go through
 * AndroidAvatarInteractionController to renderer commands, and shaking the phone makes Oki dizzy.
 */
@Composable
private fun AndroidHomeAvatar(
    context: Context,
    roleId: String,
    displayName: String,
    mood: AndroidOkiMoodState,
    resources: AndroidHomeRoleResources,
    modifier: Modifier,
) {
    val isDark = LocalAndroidAccountIsDark.current
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val components = resources.components
    // First-frame, status and failure state reset on each role switch.
    val hasFirstFrame = remember(roleId) { mutableStateOf(false) }
    var rendererStatus by remember(roleId) { mutableStateOf("") }
    val isAvatarFailure = remember(roleId) { mutableStateOf(false) }
    var recoveryGeneration by remember(roleId) { mutableIntStateOf(0) }
    var autoRetryAttempt by remember(roleId) { mutableIntStateOf(0) }
    val interaction = remember(roleId) { AndroidAvatarInteractionController() }
    // Increased before every command so each renderer command carries a new sequence.
    val commandSequence = remember(roleId) { mutableStateOf(0L) }
    val rendererCommand: MutableState<RendererCommand?> = remember(roleId) { mutableStateOf(null) }
    val debounceJob = remember { mutableStateOf<Job?>(null) }
    val actionReturnJob = remember { mutableStateOf<Job?>(null) }
    val faceReturnJob = remember { mutableStateOf<Job?>(null) }
    val shakeReturnJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // Read by callbacks that can arrive after disposal; set true again when the effect starts and
    // handed to AndroidInteractionDisposable.
    val active = remember(roleId) { AtomicBoolean(true) }
    val recoveryTracker = remember(roleId) { AndroidHomeAvatarRecoveryTracker() }
    // Clears the failure and status, hides the first frame so the loading mark shows again, and
    // bumps recoveryGeneration, which restarts the preparation effect.
    val triggerRecovery = remember(roleId) {
        {
            isAvatarFailure.value = false
            rendererStatus = ""
            hasFirstFrame.value = false
            recoveryGeneration += 1
        }
    }

    DisposableEffect(roleId) {
        active.set(true)
        AndroidInteractionDisposable(active, context, interaction, debounceJob, actionReturnJob, faceReturnJob, shakeReturnJob)
    }
    // Prepares the role when nothing is installed, and again after each triggered recovery.
    LaunchedEffect(roleId, recoveryGeneration) {
        // The first run skips preparation when components are installed; after any recovery it
        // always prepares, even with components present.
        if (components.value != null && recoveryGeneration == 0) return@LaunchedEffect
        val prefetch = Android3DBackgroundPrefetchScheduler.shared(context)
        // The prefetch scheduler is told the foreground role is loading until preparation succeeds
        // or fails.
        prefetch.setForegroundRoleLoading(true)
        val preparedBefore = resources.preparedCount.intValue
        resources.prepare { code ->
            if (active.get()) {
                rendererStatus = "角色资源未就绪（$code）"
                // The failure callback writes state only while this avatar is still active.
                isAvatarFailure.value = AndroidHomeAvatarRecoveryPolicy.isFailureStatus(rendererStatus)
            }
        }
        // Waits until preparedCount moves from its value before the call or a failure is flagged:
        // 2 before and a success make it 3 and the wait ends.
        snapshotFlow { resources.preparedCount.intValue != preparedBefore || isAvatarFailure.value }.first { it }
        prefetch.setForegroundRoleLoading(false)
        // Then waits for a first frame or a failure; only a first frame resets the retry counter.
        snapshotFlow { hasFirstFrame.value || isAvatarFailure.value }.first { it }
        if (hasFirstFrame.value) autoRetryAttempt = 0
    }
    // A failure is retried on its own a few times, each after a longer wait.
    LaunchedEffect(roleId, isAvatarFailure.value) {
        // Runs when the failure flag becomes true; a null delay from the policy means no attempts
        // are left and retrying stops.
        if (!isAvatarFailure.value) return@LaunchedEffect
        val wait = AndroidHomeAvatarRecoveryPolicy.nextBackoffDelayMs(autoRetryAttempt) ?: return@LaunchedEffect
        delay(wait)
        autoRetryAttempt += 1
        // triggerRecovery clears the failure flag, which restarts this effect and returns at once
        // until the next failure.
        triggerRecovery()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(roleId, lifecycleOwner) {
        // The connectivity manager may be null; registration is wrapped in runCatching, so a
        // refused registration leaves only lifecycle and backoff recovery.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val networkCallback = AndroidHomeNetworkCallback(
            mainHandler = mainHandler,
            recoveryTracker = recoveryTracker,
            active = active,
            latestComponents = components,
            latestIsAvatarFailure = isAvatarFailure,
            latestHasFirstFrame = hasFirstFrame,
            cm = cm,
            triggerRecovery = triggerRecovery,
        )
        runCatching { cm?.registerDefaultNetworkCallback(networkCallback) }
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                // The tracker notes the pause; on resume it decides from the active flag,
                // installed components, failure and first frame whether to trigger a recovery.
                Lifecycle.Event.ON_PAUSE -> recoveryTracker.onPause()
                Lifecycle.Event.ON_RESUME -> if (
                    recoveryTracker.onResume(
                        active.get(),
                        components.value != null,
                        isAvatarFailure.value,
                        hasFirstFrame.value,
                    )
                ) {
                    triggerRecovery()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // The network callback and lifecycle observer are handed to
        // AndroidNetworkCallbackDisposable as the dispose result.
        AndroidNetworkCallbackDisposable(this, lifecycleOwner, lifecycleObserver, cm, networkCallback)
    }
    // A shake is ignored while nothing is installed; an earlier shake's return job is cancelled
    // before the new awkward-face command.
    AndroidDeviceShakeEffect { event ->
        if (components.value == null) return@AndroidDeviceShakeEffect
        shakeReturnJob.value?.cancel()
        commandSequence.value += 1L
        rendererCommand.value = RendererCommand(
            sequence = commandSequence.value,
            faceMode = RendererFaceMode.EXPLICIT,
            faceClip = "react_awkward",
        )
        // The pulse runs in the composition scope and is kept so the next shake or disposal can
        // cancel it.
        shakeReturnJob.value = scope.launch { androidCommandPulse(event, mood, commandSequence, rendererCommand) }
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        val current = components.value
        // The placeholder shows while no components are installed, including during preparation.
        if (current == null) {
            AndroidAvatarPlaceholderView(roleId = roleId, displayName = displayName, isDark = isDark)
        } else {
            RendererWebView(
                modelFile = current.model.modelFile,
                faceRoot = current.face.root,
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
                    when (event.type) {
                        "firstFrame", "stabilized" -> hasFirstFrame.value = true
                        "error" -> {
                            rendererStatus = "角色画面未就绪"
                            isAvatarFailure.value = true
                        }
                    }
                },
            )
            // The loading mark shows only while the renderer has neither drawn nor failed.
            if (!hasFirstFrame.value && !isAvatarFailure.value) {
                Android3DLoadingIndicator(textColor = androidHomePalette(isDark).secondary)
            }
        }
        // The status line covers both preparation failures and renderer errors; triggerRecovery
        // clears it.
        if (rendererStatus.isNotEmpty()) {
            Text(
                rendererStatus,
                modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
                color = androidHomePalette(isDark).secondary,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Dark and light palettes share the same fields; the dark one uses translucent white for borders
 * and dividers, the light one a translucent near-black.
 */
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
    // Female is tested first, so a value containing both characters gives 她.
    genderOrType.contains("女") || genderOrType == "female" -> "她"
    genderOrType.contains("男") || genderOrType == "male" -> "他"
    else -> "ta"
}

/**
 * Exhaustive over the mood kinds with no else; CALM maps to NEUTRAL and every other kind to the
 * avatar mood of the same name.
 */
private fun AndroidOkiMoodKind.avatarMood(): AndroidAvatarMood = when (this) {
    AndroidOkiMoodKind.EXCITED -> AndroidAvatarMood.EXCITED
    AndroidOkiMoodKind.BRIGHT -> AndroidAvatarMood.BRIGHT
    AndroidOkiMoodKind.CALM -> AndroidAvatarMood.NEUTRAL
    AndroidOkiMoodKind.WISTFUL -> AndroidAvatarMood.WISTFUL
    AndroidOkiMoodKind.SLEEPY -> AndroidAvatarMood.SLEEPY
    AndroidOkiMoodKind.DOWN -> AndroidAvatarMood.DOWN
    AndroidOkiMoodKind.LONELY -> AndroidAvatarMood.LONELY
}
