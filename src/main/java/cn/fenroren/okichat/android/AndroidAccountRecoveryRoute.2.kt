package cn.fenroren.okichat.android

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrl

@Composable private fun AndroidRestoreFlowScreen(
    context: Context,
    accountId: String,
    authRepository: DeviceAuthRepository,
    stageStore: AndroidRestoreStageStore,
    publishedStore: AndroidPublishedAccountStore,
    onPublished: () -> Unit,
    onNoProfile: () -> Unit,
    onReturnToLogin: () -> Unit,
) {
    // A fresh flag is made per account, and every background callback checks it before and after
    // posting to the main thread. Once the screen is disposed, late results from staging, resource
    // preparation or polling are dropped instead of writing stale state.
    val active = remember(accountId) { AtomicBoolean(true) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val configuration = LocalConfiguration.current
    val isCompactHeight = configuration.screenHeightDp < 700
    val palette = androidRecoveryPalette()
    var uiPhase by remember(accountId) { mutableStateOf(AndroidRecoveryUiPhase.READING_ACCOUNT) }
    var phaseDetail by remember(accountId) { mutableStateOf<String?>(null) }
    var resourceProgress by remember(accountId) { mutableStateOf<Float?>(null) }
    var failure by remember(accountId) { mutableStateOf<AndroidRecoveryFailure?>(null) }
    var retryTarget by remember(accountId) { mutableStateOf<AndroidRestoreRetryTarget?>(null) }
    var stage by remember(accountId) { mutableStateOf<AndroidDurableRestoreStage?>(null) }
    var resources by remember(accountId) { mutableStateOf<AndroidPreparedRestoreResources?>(null) }
    var fastBootstrapRoleId by remember(accountId) { mutableStateOf<String?>(null) }
    var fastBootstrapRankedRoleIds by remember(accountId) { mutableStateOf(emptyList<String>()) }
    var stagedDeferredSecondaryIds by remember(accountId) { mutableStateOf(emptyList<String>()) }
    var stagedRankedRoleIds by remember(accountId) { mutableStateOf(emptyList<String>()) }
    var singleRoleComponents by remember(accountId) { mutableStateOf<AndroidPreparedRoleComponents?>(null) }
    var fastBootstrapFirstFrameCompleted by remember(accountId) { mutableStateOf(false) }
    var activationReady by remember(accountId) { mutableStateOf<AndroidRestoreActivationReady?>(null) }
    var stageAttempt by remember(accountId) { mutableIntStateOf(0) }
    var resourceAttempt by remember(accountId) { mutableIntStateOf(0) }
    var publicationAttempt by remember(accountId) { mutableIntStateOf(0) }
    val activeResourceStore = remember(context) { AndroidActiveRoleResourceStore(Android3DAssetCacheRoot.resolve(context)) }
    val executor = remember(authRepository) { AuthenticatedHttpExecutor(authRepository) }
    val stagingCoordinator = remember(executor, stageStore) {
        AndroidRestoreCoordinator(
            executor,
            "https://api.restore.example/v1/".toHttpUrl(),
            stageStore,
            AndroidRoleCatalog,
            AndroidRestorePollScheduler { delayMillis, task ->
                mainHandler.postDelayed({ if (active.get()) task() }, delayMillis)
            },
        )
    }
    val resourcePreparer = remember(context) {
        val registry = AndroidAssetRegistryRepository()
        val resourceStore = AndroidAssetResourceStore(Android3DAssetCacheRoot.resolve(context))
        AndroidRestoreResourcePreparer(registry, resourceStore)
    }
    val activationCoordinator = remember(authRepository, stageStore) {
        AndroidRestoreActivationCoordinator(authRepository, stageStore)
    }
    val publisher = remember(publishedStore, stageStore) {
        AndroidRestorePublisher(publishedStore, stageStore)
    }
    // Sets the flag again on entry and clears it on dispose. This is what stops queued main-thread
    // posts and delayed poll tasks from running after the screen leaves composition.
    DisposableEffect(accountId) {
        active.set(true)
        onDispose { active.set(false) }
    }

    fun fail(
        code: String,
        phase: String,
        message: String,
        target: AndroidRestoreRetryTarget,
    ) {
        phaseDetail = null
        resourceProgress = null
        failure = AndroidRecoveryFailure(code, phase, message)
        retryTarget = target
    }

    LaunchedEffect(accountId, stageAttempt) {
        failure = null
        retryTarget = null
        phaseDetail = null
        resourceProgress = null
        activationReady = null
        resources = null
        val publishedAccount = publishedStore.load(accountId)
        if (publishedAccount != null) {
            val activeProfileStore = AndroidActiveProfileStore(
                AndroidEncryptedFileStore(
                    context,
                    "cn.fenroren.okichat.android.active-profile.aes-v1",
                    "okichat_active_profiles_v1",
                ),
            )
            val profileSnapshots = publishedAccount.snapshotBundle.profileSnapshots
            val activeProfileId = activeProfileStore.resolve(
                accountId,
                profileSnapshots.map { profile -> profile.profileId }.toSet(),
                publishedAccount.primaryProfileId,
            )
            // If the resolved active profile is not among the snapshots, the first snapshot's role
            // is used. With no snapshots at all, the code falls through to the stage path.
            val roleId = profileSnapshots.firstOrNull { profile -> profile.profileId == activeProfileId }?.roleId
                ?: profileSnapshots.firstOrNull()?.roleId
            if (roleId != null) {
                // Already published: boot straight into the active role.
                fastBootstrapFirstFrameCompleted = false
                // The chosen role is placed first, followed by every role in snapshot order, so it
                // appears twice. For example, active r2 with snapshots [r1, r2] gives [r2, r1,
                // r2].
                fastBootstrapRankedRoleIds = buildList {
                    add(roleId)
                    addAll(profileSnapshots.map { profile -> profile.roleId })
                }
                fastBootstrapRoleId = roleId
                return@LaunchedEffect
            }
        }
        // Resume order matters: a published account wins, then a resumable durable stage, and only
        // then a fresh staging run. A stage that cannot be resumed is deleted before restaging.
        val existingStage = stageStore.load(accountId)
        if (existingStage != null) {
            if (shouldResumeDurableRestoreStage(existingStage)) {
                val profileSnapshots = existingStage.snapshotBundle.profileSnapshots
                val primaryRoleId = existingStage.snapshotBundle.accountSnapshot.primaryProfileId
                    ?.let { primaryId -> profileSnapshots.firstOrNull { profile -> profile.profileId == primaryId }?.roleId }
                    ?: profileSnapshots.firstOrNull()?.roleId
                // This fast path runs only when the primary role has no committed entry in the
                // active resource store. Otherwise the existing stage is kept and the screen shows
                // the publishing phase.
                if (primaryRoleId != null && activeResourceStore.load(primaryRoleId) == null) {
                    publisher.publish(accountId)
                    fastBootstrapFirstFrameCompleted = false
                    fastBootstrapRankedRoleIds = buildList {
                        add(primaryRoleId)
                        addAll(profileSnapshots.map { profile -> profile.roleId })
                    }
                    fastBootstrapRoleId = primaryRoleId
                    return@LaunchedEffect
                }
                stage = existingStage
                uiPhase = AndroidRecoveryUiPhase.PUBLISHING
                return@LaunchedEffect
            }
            stageStore.remove(accountId)
        }
        stage = null
        uiPhase = AndroidRecoveryUiPhase.READING_ACCOUNT
        stagingCoordinator.stageFast(
            accountId,
            Build.MODEL,
            { progress ->
                if (active.get()) {
                    mainHandler.post {
                        if (active.get()) {
                            uiPhase = when (progress) {
                                AndroidRestoreProgress.READING_ACCOUNT -> AndroidRecoveryUiPhase.READING_ACCOUNT
                                AndroidRestoreProgress.WAITING_CONSENT -> AndroidRecoveryUiPhase.WAITING_CONSENT
                                AndroidRestoreProgress.WAITING_SOURCE -> AndroidRecoveryUiPhase.WAITING_SOURCE
                                // History hydration has no UI phase of its own and is shown as
                                // reading profiles.
                                AndroidRestoreProgress.READING_PROFILES,
                                AndroidRestoreProgress.HYDRATING_HISTORY -> AndroidRecoveryUiPhase.READING_PROFILES
                            }
                        }
                    }
                }
            },
        ) { outcome ->
            if (active.get()) {
                mainHandler.post {
                    if (!active.get()) {
                        return@post
                    }
                    when (outcome) {
                        is AndroidRestoreCoordinatorOutcome.FastBootstrapped -> {
                            val payload = outcome.payload
                            val mostUsedProfileId = payload.mostUsedProfileId
                            val mostUsedProfileSnapshot = payload.mostUsedProfileSnapshot
                            val accountSnapshot = payload.accountSnapshot
                            val token = payload.token
                            val installationCredential = payload.installationCredential
                            val expiresAtEpochSeconds = payload.expiresAtEpochSeconds
                            // The && chain short-circuits, so applyFastBootstrapActivatedSession
                            // is only called when every required payload field is present and
                            // non-blank. A missing field and a failed save lead to the same STAGE
                            // retry.
                            val sessionSaved = !mostUsedProfileId.isNullOrBlank() &&
                                mostUsedProfileSnapshot != null &&
                                accountSnapshot != null &&
                                !token.isNullOrBlank() &&
                                !installationCredential.isNullOrBlank() &&
                                expiresAtEpochSeconds != null &&
                                authRepository.applyFastBootstrapActivatedSession(
                                    token,
                                    expiresAtEpochSeconds,
                                    installationCredential,
                                    accountId,
                                    payload.deviceBindingId,
                                    payload.installationCredentialExpiresAtEpochSeconds,
                                    payload.sessionEpoch,
                                )
                            if (!sessionSaved) {
                                fail(
                                    "FAST_BOOTSTRAP_SESSION_SAVE_FAILED",
                                    "fast_bootstrap_session",
                                    "\u8d26\u53f7\u6fc0\u6d3b\u672a\u5b8c\u6210",
                                    AndroidRestoreRetryTarget.STAGE,
                                )
                                return@post
                            }
                            // Ranked refs win whenever any are present, and the manifest is only
                            // the fallback; with neither, both lists are empty. Profile ids and
                            // role ids come from the same source, so the two lists stay
                            // index-aligned.
                            val rankedProfileIds = if (payload.rankedProfileRefs.isNotEmpty()) {
                                payload.rankedProfileRefs.map { ref -> ref.profileId }
                            } else {
                                payload.manifest?.profiles?.map { profile -> profile.profileId } ?: emptyList()
                            }
                            val rankedRoleIds = if (payload.rankedProfileRefs.isNotEmpty()) {
                                payload.rankedProfileRefs.map { ref -> ref.roleId }
                            } else {
                                payload.manifest?.profiles?.map { profile -> profile.roleId } ?: emptyList()
                            }
                            // The most-used profile is moved to the front and removed from the
                            // deferred list. For example, ranked [p2, p1, p3] with most-used p1
                            // gives deferred [p2, p3] and ordered [p1, p2, p3].
                            val deferredProfileIds = rankedProfileIds.filter { profileId -> profileId != mostUsedProfileId }
                            // Cannot throw here: sessionSaved being true already proved
                            // mostUsedProfileId is non-blank, and the same holds for the !! on
                            // both snapshots below.
                            val orderedProfileIds = listOf(requireNotNull(mostUsedProfileId)) + deferredProfileIds
                            if (publishedStore.publishFastBootstrap(
                                    accountId,
                                    mostUsedProfileId,
                                    accountSnapshot!!,
                                    mostUsedProfileSnapshot!!,
                                    deferredProfileIds,
                                    orderedProfileIds,
                                ) == null
                            ) {
                                fail(
                                    "RESTORE_PUBLICATION_WRITE_FAILED",
                                    "fast_bootstrap_publish",
                                    "\u6062\u590d\u8d44\u6599\u5199\u5165\u672a\u5b8c\u6210",
                                    AndroidRestoreRetryTarget.STAGE,
                                )
                                return@post
                            }
                            // Only the most-used profile is offered as selectable, because it is
                            // the only one published with a full snapshot at this point.
                            AndroidActiveProfileStore(
                                AndroidEncryptedFileStore(
                                    context,
                                    "cn.fenroren.okichat.android.active-profile.aes-v1",
                                    "okichat_active_profiles_v1",
                                ),
                            ).select(accountId, mostUsedProfileId, setOf(mostUsedProfileId))
                            // The durable stage is removed only after the fast-bootstrap
                            // publication succeeded. A failed publish keeps it for the STAGE
                            // retry.
                            stageStore.remove(accountId)
                            fastBootstrapFirstFrameCompleted = false
                            fastBootstrapRankedRoleIds = rankedRoleIds
                            // Assigned last because it is a key of the resource effect below;
                            // setting it starts loading the role's 3D resources.
                            fastBootstrapRoleId = mostUsedProfileSnapshot.roleId
                        }
                        is AndroidRestoreCoordinatorOutcome.Staged -> {
                            val stagedStage = outcome.stage
                            val primaryProfileId = stagedStage.snapshotBundle.accountSnapshot.primaryProfileId
                            val primaryRoleId = primaryProfileId?.let { primaryId ->
                                stagedStage.snapshotBundle.profileSnapshots
                                    .firstOrNull { profile -> profile.profileId == primaryId }?.roleId
                            }
                            // A staged result whose primary profile id does not resolve to a
                            // snapshot role cannot drive resource preparation, so it is failed
                            // back to STAGE.
                            if (primaryProfileId == null || primaryRoleId == null) {
                                fail(
                                    "RESTORE_SOURCE_INCOMPLETE",
                                    "prepare_resources",
                                    "\u89d2\u8272\u8d44\u6599\u4e0d\u5b8c\u6574",
                                    AndroidRestoreRetryTarget.STAGE,
                                )
                                return@post
                            }
                            // Kept for the publication effect, which writes the pending secondary
                            // and history lists and seeds background hydration.
                            stagedDeferredSecondaryIds = outcome.deferredSecondaryProfileIds
                            stagedRankedRoleIds = outcome.rankedRoleIds
                            stage = stagedStage
                        }
                        AndroidRestoreCoordinatorOutcome.NoProfile -> onNoProfile()
                        is AndroidRestoreCoordinatorOutcome.Failure -> fail(
                            outcome.code,
                            outcome.phase,
                            "\u6062\u590d\u8bfb\u53d6\u672a\u5b8c\u6210",
                            AndroidRestoreRetryTarget.STAGE,
                        )
                    }
                }
            }
        }
    }
    var activeForegroundPrefetchToken by remember(accountId) { mutableStateOf<String?>(null) }
    // Releases whatever foreground prefetch hold is still open when the screen or account goes
    // away; the token may already be null.
    DisposableEffect(accountId, context) {
        onDispose {
            Android3DBackgroundPrefetchScheduler.shared(context).endForegroundActivity(activeForegroundPrefetchToken)
            activeForegroundPrefetchToken = null
        }
    }
    // Re-run when fast bootstrap picks a role, when a new restore intent is staged, or when the
    // user retries the RESOURCES step.
    LaunchedEffect(fastBootstrapRoleId, stage?.restoreIntentId, resourceAttempt) {
        val fastRoleId = fastBootstrapRoleId
        val currentStage = stage
        val roleId: String
        val primaryProfileId: String
        if (fastRoleId != null) {
            roleId = fastRoleId
            // Left empty in fast bootstrap, because the restore resources bundle that would carry
            // it is only built when a stage exists.
            primaryProfileId = ""
        } else {
            if (currentStage == null || currentStage.state != AndroidRestoreStageState.STAGED) {
                return@LaunchedEffect
            }
            val stagedPrimaryId = currentStage.snapshotBundle.accountSnapshot.primaryProfileId
            val stagedRoleId = stagedPrimaryId?.let { primaryId ->
                currentStage.snapshotBundle.profileSnapshots
                    .firstOrNull { profile -> profile.profileId == primaryId }?.roleId
            }
            if (stagedPrimaryId == null || stagedRoleId == null) {
                return@LaunchedEffect
            }
            roleId = stagedRoleId
            primaryProfileId = stagedPrimaryId
        }
        failure = null
        retryTarget = null
        resources = null
        singleRoleComponents = null
        // A cached entry is only trusted if the model file and face directory still exist on disk.
        // Anything else is prepared again.
        val cachedComponents = activeResourceStore.load(roleId)
            ?.takeIf { components -> components.model.modelFile.isFile && components.face.root.isDirectory }
        if (cachedComponents != null) {
            singleRoleComponents = cachedComponents
            if (currentStage != null) {
                resources = AndroidPreparedRestoreResources(
                    cachedComponents.resourceVersion,
                    primaryProfileId,
                    roleId,
                    mapOf(roleId to cachedComponents),
                )
            }
            resourceProgress = null
            phaseDetail = null
            uiPhase = AndroidRecoveryUiPhase.WAITING_FIRST_FRAME
            return@LaunchedEffect
        }
        // Hold background prefetching back while the primary role downloads.
        val prefetchScheduler = Android3DBackgroundPrefetchScheduler.shared(context)
        // Any hold left from an earlier attempt is ended before a new one starts, so retries do
        // not stack foreground holds.
        prefetchScheduler.endForegroundActivity(activeForegroundPrefetchToken)
        val prefetchToken = prefetchScheduler.beginForegroundActivity("restore-primary:$roleId")
        activeForegroundPrefetchToken = prefetchToken
        uiPhase = AndroidRecoveryUiPhase.PREPARING_RESOURCES
        // Starts at 4% so the bar is visibly non-empty before the first progress callback arrives.
        resourceProgress = 0.04f
        phaseDetail = "\u6b63\u5728\u51c6\u5907\u5e38\u7528\u89d2\u8272 3D \u5f62\u8c61"
        resourcePreparer.prepareSingleRole(
            roleId,
            { progress, detail ->
                if (active.get()) {
                    mainHandler.post {
                        // Progress that arrives after the phase has left PREPARING_RESOURCES is
                        // ignored. Values are clamped to 0..1 for the indicator.
                        if (active.get() && uiPhase == AndroidRecoveryUiPhase.PREPARING_RESOURCES) {
                            resourceProgress = progress.toFloat().coerceIn(0f, 1f)
                            phaseDetail = detail
                        }
                    }
                }
            },
        ) { outcome ->
            prefetchScheduler.endForegroundActivity(prefetchToken)
            if (active.get()) {
                mainHandler.post {
                    // Only clears the stored token if it still belongs to this attempt; a newer
                    // attempt may have replaced it.
                    if (activeForegroundPrefetchToken == prefetchToken) {
                        activeForegroundPrefetchToken = null
                    }
                    if (!active.get()) {
                        return@post
                    }
                    when (outcome) {
                        is AndroidPreparedRoleOutcome.Failure -> fail(
                            outcome.code,
                            "prepare_resources",
                            "\u89d2\u8272\u8d44\u6e90\u672a\u5c31\u7eea",
                            AndroidRestoreRetryTarget.RESOURCES,
                        )
                        is AndroidPreparedRoleOutcome.Success -> {
                            // Committing here is what lets the next run hit the disk cache check
                            // above.
                            activeResourceStore.commit(outcome.components)
                            singleRoleComponents = outcome.components
                            if (currentStage != null) {
                                resources = AndroidPreparedRestoreResources(
                                    outcome.components.resourceVersion,
                                    primaryProfileId,
                                    roleId,
                                    mapOf(roleId to outcome.components),
                                )
                            }
                            resourceProgress = null
                            phaseDetail = null
                            uiPhase = AndroidRecoveryUiPhase.WAITING_FIRST_FRAME
                        }
                    }
                }
            }
        }
    }
    // Runs once activation moves the stage to ACTIVATION_ACCEPTED, or again on a PUBLICATION
    // retry.
    LaunchedEffect(stage?.state, publicationAttempt) {
        val currentStage = stage ?: return@LaunchedEffect
        if (currentStage.state != AndroidRestoreStageState.ACTIVATION_ACCEPTED) {
            return@LaunchedEffect
        }
        failure = null
        retryTarget = null
        uiPhase = AndroidRecoveryUiPhase.PUBLISHING
        // A publication whose stage cleanup is still pending is treated as a completed
        // publication.
        when (val outcome = publisher.publish(accountId)) {
            is AndroidRestorePublicationOutcome.Published,
            is AndroidRestorePublicationOutcome.PublishedStageCleanupPending -> {
                val primaryProfileId = currentStage.snapshotBundle.accountSnapshot.primaryProfileId
                val primaryRoleId = primaryProfileId?.let { primaryId ->
                    currentStage.snapshotBundle.profileSnapshots
                        .firstOrNull { profile -> profile.profileId == primaryId }?.roleId
                }
                // Written only when deferred secondaries exist. The history list puts the primary
                // first: primary p1 with deferred [p2, p3] gives [p1, p2, p3].
                if (stagedDeferredSecondaryIds.isNotEmpty()) {
                    publishedStore.setPendingSecondaryProfileIds(accountId, stagedDeferredSecondaryIds)
                    publishedStore.setPendingHistoryProfileIds(
                        accountId,
                        listOfNotNull(primaryProfileId) + stagedDeferredSecondaryIds,
                    )
                }
                // Falls back to the primary role followed by all snapshot roles when staging
                // supplied no ranking.
                val rankedRoleIds = stagedRankedRoleIds.takeIf { roleIds -> roleIds.isNotEmpty() }
                    ?: buildList {
                        if (primaryRoleId != null) {
                            add(primaryRoleId)
                        }
                        addAll(currentStage.snapshotBundle.profileSnapshots.map { profile -> profile.roleId })
                    }
                AndroidFastBootstrapBackgroundHydrator.resumeIfNeeded(
                    context,
                    accountId,
                    authRepository,
                    publishedStore,
                    rankedRoleIds,
                )
                onPublished()
            }
            is AndroidRestorePublicationOutcome.Failure -> fail(
                outcome.code,
                "publish_restore",
                "\u6062\u590d\u8d44\u6599\u53d1\u5e03\u672a\u5b8c\u6210",
                AndroidRestoreRetryTarget.PUBLICATION,
            )
        }
    }
    val stageUpdatedAt = stage?.updatedAtEpochMillis
    val releaseVersion = resources?.releaseVersion
    // Keyed on the stage timestamp and release version rather than the objects, so the gate and
    // its accepted state survive recompositions until either value changes.
    val gate = remember(stageUpdatedAt, releaseVersion) {
        val currentStage = stage
        val currentResources = resources
        if (currentStage != null && currentResources != null) {
            AndroidRestoreFirstFrameGate(currentStage, currentResources)
        } else {
            null
        }
    }
    // phaseDetail takes precedence over the failure message; fail() clears it so the message
    // shows.
    val copy = AndroidAccountEntryUiContract.recoveryCopy(uiPhase, phaseDetail ?: failure?.message)
    // Single-role components win. Otherwise the primary role's entry from the prepared bundle is
    // used.
    val renderer = singleRoleComponents
        ?: resources?.let { prepared -> prepared.componentsByRoleId[prepared.primaryRoleId] }

    // Several sources can report a first frame: a warm cache, prewarming, the hidden WebView and
    // the timeout. Everything is serialized on the main thread and ignored outside
    // WAITING_FIRST_FRAME.
    fun handleOffscreenRendererEvent(event: RendererEvent) {
        if (!active.get()) {
            return
        }
        mainHandler.post {
            if (!active.get() || uiPhase != AndroidRecoveryUiPhase.WAITING_FIRST_FRAME) {
                return@post
            }
            if (fastBootstrapRoleId != null) {
                // Guards against finishing fast bootstrap, and calling onPublished, more than
                // once.
                if (fastBootstrapFirstFrameCompleted) {
                    return@post
                }
                fastBootstrapFirstFrameCompleted = true
                AndroidFastBootstrapBackgroundHydrator.resumeIfNeeded(
                    context,
                    accountId,
                    authRepository,
                    publishedStore,
                    fastBootstrapRankedRoleIds,
                )
                onPublished()
                return@post
            }
            val firstFrameGate = gate ?: return@post
            // The gate returns null until it accepts an event as a real first frame.
            val ready = firstFrameGate.accept(event) ?: return@post
            activationReady = ready
            // A null result means activation was not recorded and is retried from STAGE. On
            // success, the new stage state triggers the publication effect.
            val activatedStage = activationCoordinator.activate(accountId, ready)
            if (activatedStage == null) {
                fail(
                    "RESTORE_ACTIVATION_FAILED",
                    "activate_restore",
                    "\u8d26\u53f7\u6fc0\u6d3b\u672a\u5b8c\u6210",
                    AndroidRestoreRetryTarget.STAGE,
                )
                return@post
            }
            stage = activatedStage
        }
    }

    // A null target falls into the else branch and reruns staging, the same as STAGE.
    fun retryFailedStep() {
        when (retryTarget) {
            AndroidRestoreRetryTarget.RESOURCES -> resourceAttempt += 1
            AndroidRestoreRetryTarget.PUBLICATION -> publicationAttempt += 1
            else -> stageAttempt += 1
        }
    }

    // If the phase changes, the effect is cancelled, which also cancels the timeout below.
    LaunchedEffect(uiPhase, renderer?.model?.modelFile?.absolutePath) {
        if (uiPhase != AndroidRecoveryUiPhase.WAITING_FIRST_FRAME) {
            return@LaunchedEffect
        }
        val components = renderer
        if (components != null && components.model.modelFile.isFile) {
            // A renderer that is already warm for these files needs no WebView round trip, so a
            // first frame is reported at once.
            if (hasWarmRendererFrame(components.model.modelFile, components.face.root)) {
                handleOffscreenRendererEvent(RendererEvent("firstFrame", 1, "idle", null))
                return@LaunchedEffect
            }
            prewarmRendererSession(
                context,
                components.model.modelFile,
                components.face.root,
                ::handleOffscreenRendererEvent,
            )
        }
        // Fall back to a synthetic first frame when the renderer stays silent.
        delay(2500L)
        // After 2.5 s without a first frame, the session is prewarmed again without a listener and
        // a synthetic frame is reported, so the flow cannot hang here.
        if (active.get() && uiPhase == AndroidRecoveryUiPhase.WAITING_FIRST_FRAME) {
            if (components != null && components.model.modelFile.isFile) {
                prewarmRendererSession(context, components.model.modelFile, components.face.root)
            }
            handleOffscreenRendererEvent(RendererEvent("firstFrame", 1, "idle", null))
        }
    }
    Box(modifier = Modifier.fillMaxSize().background(palette.background)) {
        // The hidden WebView exists only while waiting for the first frame.
        if (renderer != null && uiPhase == AndroidRecoveryUiPhase.WAITING_FIRST_FRAME) {
            // Nearly invisible renderer that reports the first frame of the restored role.
            Box(modifier = Modifier.size(1.dp).alpha(0.01f)) {
                RendererWebView(renderer.model.modelFile, renderer.face.root) { event ->
                    handleOffscreenRendererEvent(event)
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.weight(1f))
            Column(
                modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(if (isCompactHeight) 18.dp else 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(if (isCompactHeight) 96.dp else 116.dp)
                        .background(palette.secondarySurface, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.ArrowCircleDown,
                        contentDescription = null,
                        modifier = Modifier.size(if (isCompactHeight) 48.dp else 54.dp),
                        tint = Color(0xFFFF9500),
                    )
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = copy.title,
                        color = palette.primaryText,
                        fontSize = if (isCompactHeight) 25.sp else 28.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = copy.status,
                        color = palette.secondaryText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                }
                // A linear bar appears only while preparing resources with known progress. The
                // consent and source waits also offer a way back to login, and every other phase
                // shows a spinner.
                if (failure == null) {
                    val progress = resourceProgress
                    if (uiPhase == AndroidRecoveryUiPhase.PREPARING_RESOURCES && progress != null) {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.widthIn(max = 270.dp).fillMaxWidth(),
                            color = Color(0xFFFF9500),
                            trackColor = palette.secondarySurface,
                            gapSize = 0.dp,
                            drawStopIndicator = {},
                        )
                    } else if (uiPhase != AndroidRecoveryUiPhase.WAITING_CONSENT &&
                        uiPhase != AndroidRecoveryUiPhase.WAITING_SOURCE
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = Color(0xFFFF9500),
                            strokeWidth = 2.4.dp,
                        )
                    } else {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            TextButton(onClick = onReturnToLogin) {
                                Text(
                                    text = "\u8fd4\u56de\u767b\u5f55",
                                    color = palette.secondaryText,
                                )
                            }
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color(0xFFFF9500),
                                strokeWidth = 2.4.dp,
                            )
                        }
                    }
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = failure?.message ?: "",
                            modifier = Modifier.padding(horizontal = 14.dp),
                            color = palette.secondaryText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                        )
                        // Shows the failure's code and phase in monospace beneath the message.
                        Text(
                            text = "\u9519\u8bef\u7f16\u53f7\uff1a${failure?.code}\n\u9636\u6bb5\uff1a${failure?.phase}",
                            color = palette.secondaryText.copy(alpha = 0.82f),
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center,
                            lineHeight = 16.sp,
                        )
                        Button(
                            onClick = { retryFailedStep() },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFFF9500),
                                contentColor = Color.White,
                            ),
                        ) {
                            Text(text = "\u91cd\u8bd5")
                        }
                        TextButton(onClick = onReturnToLogin) {
                            Text(
                                text = "\u8fd4\u56de\u767b\u5f55",
                                color = palette.secondaryText,
                            )
                        }
                    }
                }
                Text(
                    text = copy.note,
                    color = palette.secondaryText.copy(alpha = 0.9f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.weight(1f))
        }
        RecoveryBackButton(
            onReturnToLogin,
            Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp),
        )
    }
}
