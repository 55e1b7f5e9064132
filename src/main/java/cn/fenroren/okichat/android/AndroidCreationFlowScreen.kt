/*
 * Drives the character-creation flow on Android and shows its progress. AndroidCreationFlowScreen
 * picks one of four views from the durable creation stage: the creation form, an early chat opened
 * by quick create, a status view that finishes registration for a profile the account already
 * lists, or the birth screen. The birth screen prepares role resources and waits for the hidden
 * renderer's first frame. It then saves the stage, publishes, and stores the profile selection and
 * first-meeting state before calling onPublished. Network and preparation callbacks are posted to
 * the main looper, and AtomicBoolean flags block overlapping attempts or drop late results. Status
 * strings also set the progress bar and retry button through substring matching, and the particle
 * field draws a rotating point cloud decoded from a bundled asset.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Dark-to-light vertical gradient shared by the birth screen and the status view, so the two look
 * the same when the flow switches between them.
 */
private val CREATION_BIRTH_BACKGROUND = Brush.verticalGradient(
    colorStops = arrayOf(
        0.00f to Color(0xFF080304),
        0.48f to Color(0xFF10090B),
        0.68f to Color(0xFF2E2A2D),
        0.84f to Color(0xFF6D6B70),
        1.00f to Color(0xFFD2D0D5)
    )
)

/**
 * Routing order: with no stored stage it shows the creation form, or the chat once quick create
 * has set birthProfile. With a stage whose profile already appears in existingAccount it only
 * finishes local registration. Any other stage goes to the birth screen.
 */
@Composable
internal fun AndroidCreationFlowScreen(
    context: Context,
    accountId: String,
    authRepository: DeviceAuthRepository,
    creationStore: AndroidCreationStageStore,
    publishedStore: AndroidPublishedAccountStore,
    birthLandingStore: AndroidBirthLandingStore,
    onPublished: () -> Unit,
    onQuickPublished: (() -> Unit)? = null,
    existingAccount: AndroidPublishedAccount? = null,
    activeProfileStore: AndroidActiveProfileStore? = null,
    onCancelled: (() -> Unit)? = null
) {
    // Null means no creation is in progress for this account. Keying on accountId reloads the
    // stage when the account changes, and onStageChanged from the birth screen is the only thing
    // that replaces it.
    var stage by remember(accountId) { mutableStateOf(creationStore.load(accountId)) }
    // Passed to the creation form as its restored status message, so setting it to null clears any
    // earlier error shown there.
    var creationMessage by remember(accountId) { mutableStateOf<String?>(null) }
    // A non-null value makes the quick-create chat replace the creation form. It is cleared when
    // quick publication fails for that profile or when the account button is tapped.
    var birthProfile by remember(accountId) { mutableStateOf<AndroidChatProfile?>(null) }
    // Read only by the status view used when the account already contains the staged profile.
    var status by remember(accountId) { mutableStateOf("创建已完成，正在打开主页…") }
    // Retry counter. It is a key of the finishing LaunchedEffect, so each increment reruns
    // selection and landing staging.
    var keepRendererAlive by remember(accountId) { mutableIntStateOf(0) }
    // Publication callbacks are posted through this handler so state writes and navigation happen
    // on the main looper.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Starts false. Create and quick create flip it with compareAndSet, so a second tap is ignored
    // until the posted publish callback resets it.
    val active = remember(accountId) { AtomicBoolean(false) }

    // Holds a foreground lease on the shared prefetch scheduler for as long as this screen is
    // composed and releases that same lease on dispose. A new context ends the old lease and
    // starts a new one.
    DisposableEffect(context) {
        val prefetchScheduler = Android3DBackgroundPrefetchScheduler.shared(context)
        val prefetchLease = prefetchScheduler.beginForegroundActivity("creation-flow")
        onDispose {
            prefetchScheduler.endForegroundActivity(prefetchLease)
        }
    }

    // profileSnapshot is non-null only when the stored stage's profile is already listed in the
    // existing account's snapshot bundle, meaning publication finished earlier.
    val profileId = stage?.compiled?.profileId
    val profileSnapshot = profileId?.let { targetProfileId ->
        existingAccount?.snapshotBundle?.profileSnapshots?.firstOrNull { it.profileId == targetProfileId }
    }

    // Finishing steps for an already published profile: select it as active, stage the
    // first-meeting state, drop the creation stage, then navigate. If either store write fails,
    // the stage is kept and a status containing "未安全保存" is shown, which makes the retry button
    // visible.
    LaunchedEffect(profileSnapshot?.profileId, existingAccount?.publishedAtEpochMillis, keepRendererAlive) {
        val targetProfile = profileSnapshot?.profileId ?: return@LaunchedEffect
        // An absent activeProfileStore counts as success through the ?: true fallback.
        val roleSelectionPersisted = activeProfileStore?.select(
            accountId = accountId,
            profileId = targetProfile,
            availableProfileIds = requireNotNull(existingAccount).snapshotBundle.profileSnapshots
                .map(AndroidRestoreProfileSnapshot::profileId).toSet()
        ) ?: true
        if (!roleSelectionPersisted) {
            status = "角色已登记，但本机当前角色选择未安全保存。"
            return@LaunchedEffect
        }
        if (!birthLandingStore.stage(accountId, targetProfile)) {
            status = "角色已登记，但首次见面状态未安全保存。"
            return@LaunchedEffect
        }
        // The stage is removed only after both writes succeed, so an interrupted run lands in this
        // branch again on the next composition.
        creationStore.remove(accountId)
        onPublished()
    }

    // Local copy so the non-null branch below can use the stage without repeated null checks.
    val currentStage = stage
    if (currentStage == null) {
        // Remembered per auth repository and published store, so recomposition does not build a
        // new HTTP executor each time.
        val repository = remember(authRepository, publishedStore) {
            AndroidCreationPublicationRepository(
                httpExecutor = AuthenticatedHttpExecutor(authRepository),
                publishedStore = publishedStore
            )
        }
        // The cache root is resolved once per context and shared by the rolePreparer and
        // activeResourceStore of this preparer.
        val resourcePreparer = remember(context) {
            val cacheRoot = Android3DAssetCacheRoot.resolve(context)
            AndroidCreationResourcePreparer(
                registryService = AndroidAssetRegistryRepository(),
                rolePreparer = AndroidAssetResourceStore(cacheRoot),
                activeResourceStore = AndroidActiveRoleResourceStore(cacheRoot)
            )
        }
        // Quick-create chat. While birthProfile is set, the chat replaces the form, and the return
        // skips the rest of this composable.
        birthProfile?.let { profile ->
            val chatStore = remember(profile.profileId, accountId) { AndroidEncryptedChatStore(context, accountId, profile.profileId) }
            val server = remember(authRepository) { AndroidChatRepository(AuthenticatedHttpExecutor(authRepository)) }
            AndroidChatScreen(
                profile = profile,
                store = chatStore,
                server = server,
                showAccountButton = false,
                onAccountClick = remember(onCancelled) {
                    {
                        birthProfile = null
                        onCancelled?.invoke()
                    }
                },
                onBack = {}
            )
            return
        }
        // The recommendation client has its own three-second call timeout, separate from the
        // executor built below on the default client.
        val recommendationRepository = remember(authRepository) {
            val client = AndroidHttpClientFactory.newApiClientBuilder()
                .callTimeout(Duration.ofSeconds(3))
                .build()
            AndroidCreationRecommendationRepository(AuthenticatedHttpExecutor(authRepository, client))
        }
        val executor = remember(authRepository) {
            AuthenticatedHttpExecutor(authRepository)
        }
        // Reads creatorProfile.displayName from the raw account snapshot JSON and falls back to an
        // empty string when the account, the object or the field is missing.
        val accountName = existingAccount?.snapshotBundle?.accountSnapshot?.raw
            ?.optJSONObject("creatorProfile")?.optString("displayName").orEmpty()
        AndroidCreationExperience(
            context = context,
            accountName = accountName,
            server = recommendationRepository,
            executor = executor,
            deviceName = Build.MODEL,
            restoredStatusMessage = creationMessage,
            onCancel = onCancelled,
            onCreate = create@{ draft ->
                val contract = AndroidBirthContractCompiler.compile(draft)
                // A draft that does not compile shows an error and starts neither resource
                // preparation nor publication.
                if (contract == null) {
                    creationMessage = "创建资料未通过安全校验，请检查后重试。"
                    return@create
                }
                // Only one publication may be in flight. A concurrent tap returns here without
                // touching the message.
                if (!active.compareAndSet(false, true)) return@create
                creationMessage = null
                // Resource preparation runs alongside publication, but its outcome does not gate
                // navigation. Components are committed only on Success.
                resourcePreparer.prepare(contract.role.roleId) { outcome ->
                    if (outcome is AndroidCreationResourceOutcome.Success) {
                        AndroidActiveRoleResourceStore(Android3DAssetCacheRoot.resolve(context)).commit(outcome.components)
                    }
                }
                repository.publish(
                    accountId = accountId,
                    compiled = contract,
                    creatorDisplayName = draft.creatorDisplayName,
                    deviceName = Build.MODEL
                ) { outcome ->
                    mainHandler.post {
                        // Reset first so the user can try again whichever outcome arrives.
                        active.set(false)
                        when (outcome) {
                            is AndroidCreationPublicationOutcome.Failure -> {
                                creationMessage = "角色创建未完成，请稍后重试。"
                            }
                            is AndroidCreationPublicationOutcome.Published -> {
                                // Profile ids from the freshly published account, passed so select
                                // can check the new profile against them.
                                val supportedProfileIds = outcome.account.snapshotBundle.profileSnapshots
                                    .map(AndroidRestoreProfileSnapshot::profileId).toSet()
                                // A false result blocks navigation. A null store makes the
                                // comparison false, so that case continues.
                                if (activeProfileStore?.select(accountId, contract.profileId, supportedProfileIds) == false) {
                                    creationMessage = "角色已登记，但本机当前角色选择未安全保存。"
                                    return@post
                                }
                                if (!birthLandingStore.stage(accountId, contract.profileId)) {
                                    creationMessage = "角色已登记，但首次见面状态未安全保存。"
                                    return@post
                                }
                                // Same order as the finishing effect: drop the stage only after
                                // both local writes succeed, then clear the message and navigate.
                                creationStore.remove(accountId)
                                creationMessage = null
                                onPublished()
                            }
                        }
                    }
                }
            },
            onQuickCreate = quick@{ draft ->
                val contract = AndroidBirthContractCompiler.compile(draft)
                if (contract == null) {
                    creationMessage = "创建资料未通过安全校验，请检查后重试。"
                    return@quick
                }
                if (!active.compareAndSet(false, true)) return@quick
                creationMessage = null
                // Builds a chat profile straight from the compiled contract, so the chat can open
                // before the server confirms.
                val profile = AndroidPublishedAccountStore.profileFromBirthContract(
                    contract.profileId,
                    contract.role.roleId,
                    contract.conversationId,
                    contract.contract
                )
                if (profile != null) {
                    // Open the chat immediately, seeding the greeting before publication completes.
                    val chatStore = AndroidEncryptedChatStore(context, accountId, contract.profileId)
                    val messages = chatStore.load()
                    // The greeting is saved only when injection changed the message list, so an
                    // existing history is not rewritten.
                    val greeted = AndroidBirthLandingContract.injectGreetingIfNeeded(profile, messages)
                    if (greeted != messages) {
                        chatStore.save(greeted)
                    }
                    // Setting this recomposes into the chat branch above while publication is
                    // still running.
                    birthProfile = profile
                }
                resourcePreparer.prepare(contract.role.roleId) { outcome ->
                    if (outcome is AndroidCreationResourceOutcome.Success) {
                        AndroidActiveRoleResourceStore(Android3DAssetCacheRoot.resolve(context)).commit(outcome.components)
                    }
                }
                repository.publish(
                    accountId = accountId,
                    compiled = contract,
                    creatorDisplayName = draft.creatorDisplayName,
                    deviceName = Build.MODEL
                ) { outcome ->
                    mainHandler.post {
                        active.set(false)
                        when (outcome) {
                            is AndroidCreationPublicationOutcome.Failure -> {
                                // The chat is closed and the error shown only if the chat still
                                // shows this contract's profile. If the user already left, the
                                // failure changes nothing visible.
                                if (birthProfile?.profileId == contract.profileId) {
                                    birthProfile = null
                                    creationMessage = "暂时没能开始聊天，请稍后重试。"
                                }
                            }
                            is AndroidCreationPublicationOutcome.Published -> {
                                // On success this path calls select and stage, removes the
                                // creation stage and clears the message.
                                val supportedProfileIds = outcome.account.snapshotBundle.profileSnapshots
                                    .map(AndroidRestoreProfileSnapshot::profileId).toSet()
                                activeProfileStore?.select(accountId, contract.profileId, supportedProfileIds)
                                birthLandingStore.stage(accountId, contract.profileId)
                                creationStore.remove(accountId)
                                creationMessage = null
                                // Navigation happens only while the chat for this profile is still
                                // open. onQuickPublished is used when given, otherwise
                                // onPublished.
                                if (birthProfile?.profileId == contract.profileId) {
                                    (onQuickPublished ?: onPublished)()
                                }
                            }
                        }
                    }
                }
            }
        )
        return
    }

    // Publication already happened, so only the finishing effect's progress is shown here, with no
    // renderer.
    if (profileSnapshot != null) {
        AndroidCreationBirthStatus(
            roleId = currentStage.compiled.role.roleId,
            displayName = currentStage.compiled.contract.getJSONObject("identity").getString("displayName"),
            status = status,
            retryVisible = status.contains("未安全保存"),
            onRetry = {
                status = "创建已完成，正在重新选择角色…"
                keepRendererAlive += 1
            }
        )
        return
    }

    // Default path for a stored stage that has not been published yet. Stage updates from the
    // first-frame step flow back through onStageChanged.
    AndroidCreationBirthScreen(
        context = context,
        accountId = accountId,
        stage = currentStage,
        authRepository = authRepository,
        creationStore = creationStore,
        publishedStore = publishedStore,
        activeProfileStore = activeProfileStore,
        birthLandingStore = birthLandingStore,
        onStageChanged = { stage = it },
        onPublished = onPublished
    )
}

/**
 * Birth screen. It verifies resources, mounts the renderer invisibly, and on its first frame
 * commits resources, saves the ready stage, publishes and registers the profile locally.
 */
@Composable
private fun AndroidCreationBirthScreen(
    context: Context,
    accountId: String,
    stage: AndroidDurableCreationStage,
    authRepository: DeviceAuthRepository,
    creationStore: AndroidCreationStageStore,
    publishedStore: AndroidPublishedAccountStore,
    activeProfileStore: AndroidActiveProfileStore?,
    birthLandingStore: AndroidBirthLandingStore,
    onStageChanged: (AndroidDurableCreationStage) -> Unit,
    onPublished: () -> Unit,
) {
    AndroidHomeSystemBars()
    // Starts true and turns false on dispose. Callbacks check it before and inside the main-thread
    // post, so results that arrive after the screen leaves are dropped.
    val active = remember { AtomicBoolean(true) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // The renderer is composed only while this is non-null. The effect below resets it on each
    // attempt.
    var components by remember(stage.compiled.profileId) {
        mutableStateOf<AndroidPreparedRoleComponents?>(null)
    }
    var status by remember(stage.compiled.profileId) { mutableStateOf("正在汇聚角色资源…") }
    var keepRendererAlive by remember(stage.compiled.profileId) { mutableIntStateOf(0) }
    // A new flag for each profile and each retry, so every attempt handles at most one first-frame
    // event. Failures reset it, which lets a later firstFrame or stabilized event try again.
    val firstFrameCommitted = remember(stage.compiled.profileId, keepRendererAlive) {
        AtomicBoolean(false)
    }
    // A separate store instance on the same cache root, used to commit the loaded components once
    // the first frame appears.
    val activeResources = remember(context) {
        AndroidActiveRoleResourceStore(Android3DAssetCacheRoot.resolve(context))
    }
    val resourcePreparer = remember(context) {
        val cacheRoot = Android3DAssetCacheRoot.resolve(context)
        AndroidCreationResourcePreparer(
            registryService = AndroidAssetRegistryRepository(),
            rolePreparer = AndroidAssetResourceStore(cacheRoot),
            activeResourceStore = AndroidActiveRoleResourceStore(cacheRoot)
        )
    }
    val publisher = remember(authRepository, publishedStore) {
        AndroidCreationPublicationRepository(
            httpExecutor = AuthenticatedHttpExecutor(authRepository),
            publishedStore = publishedStore
        )
    }

    DisposableEffect(Unit) {
        onDispose { active.set(false) }
    }

    // Runs per profile and per retry. Clearing components first removes any old renderer, then
    // preparation fills components on Success or puts the failure code in the status.
    LaunchedEffect(stage.compiled.profileId, keepRendererAlive) {
        components = null
        status = "正在校验 ${stage.compiled.role.displayName} 的角色资源…"
        resourcePreparer.prepare(stage.compiled.role.roleId) { outcome ->
            if (!active.get()) return@prepare
            mainHandler.post {
                if (!active.get()) return@post
                when (outcome) {
                    is AndroidCreationResourceOutcome.Success -> {
                        components = outcome.components
                        status = "资源已验证，正在等待真实角色首帧…"
                    }
                    is AndroidCreationResourceOutcome.Failure -> {
                        // This status contains "未就绪", so the retry button appears. It matches no
                        // progress keyword, so the bar falls back to 0.52.
                        status = "角色资源未就绪 · ${outcome.code}"
                    }
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CREATION_BIRTH_BACKGROUND),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first so the renderer and status card sit above the particles.
        AndroidCreationParticleField(stage.compiled.role.roleId)
        components?.let { loaded ->
            // The renderer is kept nearly invisible; only its first-frame events drive the flow.
            RendererWebView(
                modelFile = loaded.model.modelFile,
                faceRoot = loaded.face.root,
                modifier = Modifier.fillMaxSize().alpha(0.001f)
            ) { event ->
                if (event.type in setOf("firstFrame", "stabilized") && firstFrameCommitted.compareAndSet(false, true)) {
                    if (!activeResources.commit(loaded)) {
                        firstFrameCommitted.set(false)
                        status = "首帧已出，但当前角色资源版本未安全保存。"
                        return@RendererWebView
                    }
                    // Returns the updated stage, or null when it could not be saved. Publication
                    // uses this returned stage rather than the one passed in.
                    val readyStage = creationStore.markFirstFrameReady(accountId, stage.compiled.profileId)
                    if (readyStage == null) {
                        firstFrameCommitted.set(false)
                        status = "首帧已出，但创建现场无法安全落盘。"
                        return@RendererWebView
                    }
                    // Updates the parent's stage so a later recomposition routes with the
                    // first-frame-ready state.
                    onStageChanged(readyStage)
                    status = "角色已就绪，正在安全登记账号资料…"
                    publisher.publish(
                        accountId = accountId,
                        compiled = readyStage.compiled,
                        creatorDisplayName = readyStage.creatorDisplayName,
                        deviceName = Build.MODEL
                    ) { publication ->
                        if (!active.get()) return@publish
                        mainHandler.post {
                            if (!active.get()) return@post
                            when (publication) {
                                is AndroidCreationPublicationOutcome.Published -> {
                                    val supportedProfileIds = publication.account.snapshotBundle.profileSnapshots
                                        .map(AndroidRestoreProfileSnapshot::profileId).toSet()
                                    // As in the other paths, only an explicit false from select
                                    // stops navigation. A missing store continues.
                                    if (activeProfileStore?.select(accountId, readyStage.compiled.profileId, supportedProfileIds) == false) {
                                        firstFrameCommitted.set(false)
                                        status = "角色已登记，但本机当前角色选择未安全保存。"
                                        return@post
                                    }
                                    if (!birthLandingStore.stage(accountId, readyStage.compiled.profileId)) {
                                        firstFrameCommitted.set(false)
                                        status = "角色已登记，但首次见面状态未安全保存。"
                                        return@post
                                    }
                                    creationStore.remove(accountId)
                                    onPublished()
                                }
                                is AndroidCreationPublicationOutcome.Failure -> {
                                    firstFrameCommitted.set(false)
                                    // The text contains "未完成", so retry shows. Progress skips the
                                    // first branch because of "未完成" and matches "登记", giving 0.78.
                                    status = "账号资料登记未完成 · ${publication.phase} · ${publication.code}"
                                }
                            }
                        }
                    }
                }
            }
        }

        AndroidCreationBirthStatusCard(
            displayName = stage.compiled.contract.getJSONObject("identity").getString("displayName"),
            status = status,
            progress = creationProgressForStatus(status),
            retryVisible = status.contains("未就绪") || status.contains("未完成") || status.contains("无法") || status.contains("未安全保存"),
            onRetry = { keepRendererAlive += 1 },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * Static status view that reuses the birth background, particle field and card. The caller decides
 * whether retry is visible and what tapping it does.
 */
@Composable
fun AndroidCreationBirthStatus(
    roleId: String,
    displayName: String,
    status: String,
    retryVisible: Boolean,
    onRetry: () -> Unit
) {
    AndroidHomeSystemBars()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CREATION_BIRTH_BACKGROUND),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidCreationParticleField(roleId)
        AndroidCreationBirthStatusCard(
            displayName = displayName,
            status = status,
            progress = creationProgressForStatus(status),
            retryVisible = retryVisible,
            onRetry = onRetry,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * Progress card with a thin bar, the status text, a whole-number percentage and an optional retry
 * pill.
 */
@Composable
private fun AndroidCreationBirthStatusCard(
    displayName: String,
    status: String,
    progress: Float,
    retryVisible: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The card is inset from the navigation bar and the screen edges, and its width is capped at
    // 520dp on wide screens.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp)
            .padding(top = 18.dp, bottom = 37.dp)
            .widthIn(max = 520.dp),
        shape = RoundedCornerShape(22.dp),
        color = Color.Black.copy(alpha = 0.56f),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 21.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White.copy(alpha = 0.20f))
            ) {
                // The fill width is the progress fraction clamped to 0..1, so an out-of-range
                // value cannot overflow the track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress.coerceIn(0f, 1f))
                        .height(5.dp)
                        .background(Color.White)
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The status gets the remaining row width and at most two lines, so the percentage
                // always keeps its space.
                Text(
                    text = status,
                    modifier = Modifier.weight(1f),
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                    maxLines = 2
                )
                Text(
                    text = "${(progress.coerceIn(0f, 1f) * 100).toInt()}%",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            if (retryVisible) {
                // Clipping before clickable keeps the touch ripple inside the rounded pill.
                Surface(
                    modifier = Modifier
                        .align(Alignment.End)
                        .clip(RoundedCornerShape(18.dp))
                        .clickable(onClick = onRetry),
                    shape = RoundedCornerShape(18.dp),
                    color = Color.White
                ) {
                    Text(
                        text = "重试",
                        color = Color.Black,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 13.dp, vertical = 8.dp)
                    )
                }
            }
        }
    }
}

/**
 * Backdrop of fixed scattered dots plus, when the role's asset loads, a point cloud turning about
 * its vertical axis.
 */
@Composable
private fun AndroidCreationParticleField(roleId: String) {
    val assetContext = LocalContext.current
    // Decoded once per roleId. A null result leaves only the scattered dots.
    val carrier = remember(roleId) {
        loadCreationParticleCarrier(assetContext, roleId)
    }
    val motion = rememberInfiniteTransition(label = "creation-particle-turntable")
    // Yaw runs linearly from 0 to 2π every 16 seconds and then restarts, giving one full turn per
    // cycle.
    val yaw by motion.animateFloat(
        initialValue = 0f,
        targetValue = (PI * 2.0).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(16000, easing = LinearEasing)
        ),
        label = "creation-particle-yaw"
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        // The 54 dots have fixed positions from modular arithmetic. Index 1 lands at x 48/100 and
        // y 68/103 of the canvas with a 1.0dp radius and alpha 0.14. Index 0 gets the 2dp radius
        // and alpha 0.26.
        repeat(54) { index ->
            val x = size.width * (((index * 37 + 11) % 101) / 100f)
            val y = size.height * (((index * 61 + 7) % 103) / 103f)
            val radius = if (index % 9 == 0) 2.dp.toPx() else (0.65f + (index % 3) * 0.35f).dp.toPx()
            drawCircle(
                color = Color.White.copy(alpha = if (index % 5 == 0) 0.26f else 0.14f),
                radius = radius,
                center = Offset(x, y)
            )
        }
        val source = carrier ?: return@Canvas
        // The floor prevents division by zero when every point has the same height.
        val height = (source.maximumY - source.minimumY).coerceAtLeast(0.001f)
        val centerX = (source.minimumX + source.maximumX) * 0.5f
        val cosRotation = cos(yaw)
        val sinRotation = sin(yaw)
        // Fits the cloud's height to 72% of the canvas. For example, a 1000px canvas and a model 2
        // units tall give 360px per unit, before perspective.
        val scale = size.height * 0.72f / height
        val baseX = size.width * 0.5f
        // The cloud's lowest point sits at 89% of the canvas height, and the cloud grows upward
        // from there.
        val baseY = size.height * 0.89f
        source.points.forEachIndexed { index, point ->
            val x = point.x - centerX
            val z = point.z - source.centerZ
            // Rotation about the vertical axis through the cloud's X midpoint and Z centre. Depth
            // is the rotated coordinate toward the viewer.
            val rotatedX = x * cosRotation + z * sinRotation
            val depth = -x * sinRotation + z * cosRotation
            // Depth 0 gives a factor of 1. Depth -2.75 gives 0.5. For depth 1.35 and above, the
            // denominator stops at 1.4, capping magnification near 1.96.
            val perspective = 2.75f / (2.75f - depth).coerceAtLeast(1.4f)
            val projectedX = baseX + rotatedX * scale * perspective
            val projectedY = baseY - (point.y - source.minimumY) * scale * perspective
            // Points more than 8px outside the canvas are skipped before any drawing.
            if (
                !(projectedX >= -8f && projectedX <= size.width + 8f &&
                    projectedY >= -8f && projectedY <= size.height + 8f)
            ) {
                return@forEachIndexed
            }
            // Alpha ranges from 0.52 to 0.95 by index. Index 1 gives 29 mod 44 = 29, so 0.81.
            val alpha = 0.52f + (index * 29 % 44) / 100f
            // Three size tiers, with the 43-multiple tier checked first. Index 0 gets 1.0dp.
            val dotRadius = when {
                index % 43 == 0 -> 1.0f.dp.toPx()
                index % 11 == 0 -> 0.62f.dp.toPx()
                else -> 0.40f.dp.toPx()
            }
            // A faint halo at 2.2 times the dot radius, drawn under the solid dot.
            drawCircle(
                color = Color.White.copy(alpha = alpha * 0.18f),
                radius = dotRadius * 2.2f,
                center = Offset(projectedX, projectedY)
            )
            drawCircle(
                color = Color.White.copy(alpha = alpha.coerceAtMost(0.96f)),
                radius = dotRadius,
                center = Offset(projectedX, projectedY)
            )
            // Every 47th point, index 0 included, also gets an eight-vertex sparkle. Its four long
            // tips are tile away on each axis, with inner corners at 0.55 of the radius on the
            // diagonals.
            if (index % 47 == 0) {
                val tile = dotRadius * 2.7f
                val star = Path().apply {
                    moveTo(projectedX, projectedY - tile)
                    lineTo(projectedX + dotRadius * 0.55f, projectedY - dotRadius * 0.55f)
                    lineTo(projectedX + tile, projectedY)
                    lineTo(projectedX + dotRadius * 0.55f, projectedY + dotRadius * 0.55f)
                    lineTo(projectedX, projectedY + tile)
                    lineTo(projectedX - dotRadius * 0.55f, projectedY + dotRadius * 0.55f)
                    lineTo(projectedX - tile, projectedY)
                    lineTo(projectedX - dotRadius * 0.55f, projectedY - dotRadius * 0.55f)
                    close()
                }
                drawPath(star, color = Color.White.copy(alpha = 0.88f))
            }
        }
    }
}

// Asset layout: 8-byte magic, version 1, 96-byte header with point count and bounds,
// then three little-endian u16 coordinates per point quantized into those bounds.
private fun loadCreationParticleCarrier(
    context: Context,
    roleId: String
): AndroidCreationParticleCarrier? = runCatching {
    // One role id is remapped to a different asset file name, and every other id is used as given.
    val assetRoleId = if (roleId == "xiaoshen") "xiaosen" else roleId
    val bytes = context.assets.open("ParticleBirth/${assetRoleId}_particle_v13.bin").use { it.readBytes() }
    // The header must be complete before any fixed-offset read.
    require(bytes.size >= 96)
    require(bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(79, 75, 73, 80, 86, 49, 49, 0)))
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // The short at offset 8 must equal 1, and the short at offset 10 must equal the 96-byte header
    // size.
    require(buffer.getShort(8).toInt() == 1)
    require(buffer.getShort(10).toInt() == 96)
    val count = buffer.getInt(12)
    // The upper bound caps the payload at 60,000 bytes, so count * 6 in the next check cannot
    // overflow Int.
    require(count in 1..10000)
    require(bytes.size >= 96 + count * 6)
    val minimumX = buffer.getFloat(40)
    val minimumY = buffer.getFloat(44)
    val minimumZ = buffer.getFloat(48)
    val maximumX = buffer.getFloat(52)
    val maximumY = buffer.getFloat(56)
    val maximumZ = buffer.getFloat(60)

    // Maps 0 to minimum and 65535 to maximum. For example, raw 32768 with bounds -1 and 1 gives
    // about 0.00002.
    fun decode(raw: Int, minimum: Float, maximum: Float): Float =
        minimum + raw.toFloat() / 65535f * (maximum - minimum)

    val points = ArrayList<AndroidCreationParticlePoint>(count)
    repeat(count) { index ->
        val offset = 96 + index * 6
        points += AndroidCreationParticlePoint(
            x = decode(buffer.getShort(offset).toInt() and 0xffff, minimumX, maximumX),
            y = decode(buffer.getShort(offset + 2).toInt() and 0xffff, minimumY, maximumY),
            z = decode(buffer.getShort(offset + 4).toInt() and 0xffff, minimumZ, maximumZ)
        )
    }
    AndroidCreationParticleCarrier(
        points = points,
        minimumX = minimumX,
        maximumX = maximumX,
        minimumY = minimumY,
        maximumY = maximumY,
        centerZ = (minimumZ + maximumZ) * 0.5f
    )
}.getOrNull()

/**
 * Progress is inferred from the status text, and the first matching branch wins. For example, a
 * status containing both 登记 and 完成 (but not 未完成) maps to 0.94.
 */
private fun creationProgressForStatus(status: String): Float = when {
    (status.contains("完成") && !status.contains("未完成")) || status.contains("打开主页") -> 0.94f
    // For example, "账号资料登记未完成 · …" fails the first branch because it contains "未完成", then matches
    // "登记" here for 0.78.
    status.contains("登记") || status.contains("已就绪") -> 0.78f
    // The resource-verified status matches "首帧" and "等待" here, giving 0.52.
    status.contains("首帧") || status.contains("等待") || status.contains("解压") -> 0.52f
    // The two initial statuses match here for 0.28. A resource failure such as "角色资源未就绪 · code"
    // matches none of the branches and falls to 0.52.
    status.contains("校验") || status.contains("汇聚") -> 0.28f
    else -> 0.52f
}
