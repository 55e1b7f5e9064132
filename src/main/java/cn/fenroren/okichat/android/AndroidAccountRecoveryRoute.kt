/*
 * Drives the account entry screen after sign-in. It classifies the account from a seeded bootstrap
 * result or a server call, wipes leftover local state when an account has nothing to restore, and
 * then shows a status screen, the creation flow or the restore flow. The restore flow stages a
 * restore or fast-bootstraps one profile, prepares the primary role's 3D resources, waits for a
 * first frame from a hidden renderer, activates the restore on the server and finally publishes it
 * locally. Async callbacks are re-posted to a main-looper Handler and check an AtomicBoolean
 * before any Compose state is touched. Retry buttons bump integer counters that are keys of
 * LaunchedEffect blocks, so each bump re-runs the matching step.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.util.concurrent.atomic.AtomicBoolean
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.alpha
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrl
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Surface

/**
 * Activation failure codes after which the stored restore stage is discarded and the retry goes
 * back to staging instead of activating again. Any code outside this set keeps the stage. Matching
 * is exact set membership on the raw string, so case and spacing must agree.
 */
private val RESTORE_STAGE_RESET_CODES = setOf(
    "OKI_RESTORE_TICKET_INVALID",
    "OKI_RESTORE_TICKET_EXPIRED",
    "OKI_RESTORE_SNAPSHOT_CHANGED",
    "RESTORE_STAGE_MISMATCH",
    "RESTORE_NOT_ACTIVATION_READY",
)

/**
 * Top-level entry for one signed-in account. The outcome state decides what is drawn: null shows a
 * loading screen, Failure shows a status screen, and Success is routed by its entry value. State
 * remembered with accountId as key is rebuilt when the account changes, so flags, counters and
 * outcome do not carry over between accounts. System back, the top-left button and every
 * return-to-login button all go through recoveryBack.
 */
@Composable
internal fun AndroidAccountRecoveryRoute(
    context: Context,
    accountId: String,
    authRepository: DeviceAuthRepository,
    stageStore: AndroidRestoreStageStore,
    creationStore: AndroidCreationStageStore,
    publishedStore: AndroidPublishedAccountStore,
    birthLandingStore: AndroidBirthLandingStore,
    activeProfileStore: AndroidActiveProfileStore? = null,
    initialBootstrap: AndroidAccountBootstrapOutcome.Success? = null,
    onPublished: () -> Unit,
    onSessionInvalidated: () -> Unit,
) {
    // One Handler bound to the main looper, kept across recompositions; repository callbacks are
    // posted through it so Compose state is written on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Liveness flag for the classify callback: it is read before posting and again inside the
    // posted block. It is created true and is also handed to the disposable built by
    // beginForegroundPrefetch.
    val callbackActive = remember(accountId) { AtomicBoolean(true) }
    // Retry counter and a key of the bootstrap LaunchedEffect, so each increment restarts
    // classification. Only attempt 0 may use the seeded initialBootstrap, so the first retry
    // always asks the server.
    val bootstrapAttempt = remember(accountId) { mutableIntStateOf(0) }
    // null means classification is still running and renders the loading screen; the bootstrap
    // effect sets it back to null at the start of every run.
    val outcome = remember(accountId) { mutableStateOf<AndroidAccountBootstrapOutcome?>(null) }
    // Uses the injected profile store when one is given; otherwise it opens an encrypted file
    // store under a fixed alias and file name. The restore flow opens stores under the same two
    // names, so both read and write the same active-profile data.
    val activeStore = remember(context, activeProfileStore) {
        activeProfileStore ?: AndroidActiveProfileStore(
            AndroidEncryptedFileStore(
                context,
                "cn.fenroren.okichat.android.active-profile.aes-v1",
                "okichat_active_profiles_v1",
            ),
        )
    }
    // Rebuilt only when authRepository changes; its requests go through an executor that wraps
    // that same repository.
    val bootstrapRepository = remember(authRepository) {
        AndroidAccountBootstrapRepository(AuthenticatedHttpExecutor(authRepository))
    }
    // Used here only to reconcile a server session that may already be active for the account; the
    // restore flow builds its own instance for activation.
    val restoreCoordinator = remember(authRepository, stageStore) {
        AndroidRestoreActivationCoordinator(authRepository, stageStore)
    }
    // Publishes a local restore from the stage store into the published store; called after a
    // successful reconcile so the entry screen finds it already published.
    val restorePublisher = remember(publishedStore, stageStore) {
        AndroidRestorePublisher(publishedStore, stageStore)
    }
    // Shared exit path: drops the local restore stage unless it reached ACTIVATION_ACCEPTED, then
    // reports the session as invalidated. An accepted stage is kept because the restore flow
    // resumes it on the next entry and only publishes.
    val recoveryBack = remember(stageStore, accountId, onSessionInvalidated) {
        { removeStageUnlessAccepted(stageStore, accountId, onSessionInvalidated) }
    }

    AndroidAccountEntrySystemBars(LocalAndroidAccountIsDark.current)
    // Always enabled, so system back never leaves this route without running the same stage
    // cleanup as the return-to-login buttons.
    BackHandler(enabled = true, recoveryBack)

    // While this account is shown, a foreground activity is held on the shared prefetch scheduler
    // and callbackActive is set to true.
    DisposableEffect(accountId) {
        beginForegroundPrefetch(callbackActive, context, this)
    }

    // Runs once per account, repository, retry count and seeded result. A seeded Success for this
    // same account is normalised synchronously and shown without a network call; every other case
    // calls classify and handles the answer on the main thread.
    LaunchedEffect(accountId, bootstrapRepository, bootstrapAttempt.intValue, initialBootstrap) {
        // Clearing first makes a retry show the loading screen instead of the previous failure.
        outcome.value = null
        // Example: attempt 0 with a seed whose overview.accountId equals accountId takes this
        // path; attempt 1, a null seed or a seed for another account falls through to classify.
        if (bootstrapAttempt.intValue == 0 && initialBootstrap?.overview?.accountId == accountId) {
            val seeded = normalizeEmptyAccountBootstrap(
                publishedAccountStore = publishedStore,
                accountId = accountId,
                profileStore = activeStore,
                creationStageStore = creationStore,
                restoreStageStore = stageStore,
                birthLandingStore = birthLandingStore,
                success = initialBootstrap,
            )
            // Only non-creation entries are reconciled. When reconcileServerActiveSession returns
            // non-null the restore is published before the outcome is set, so the next screen
            // already finds it in the published store.
            if (
                seeded.entry != AndroidAccountEntry.CREATION &&
                restoreCoordinator.reconcileServerActiveSession(accountId, seeded.overview) != null
            ) {
                restorePublisher.publish(accountId)
            }
            outcome.value = seeded
            return@LaunchedEffect
        }
        // Tells the server whether this device holds published profile snapshots; a missing record
        // and a record with an empty snapshot list both count as none.
        val local = publishedStore.load(accountId)
        val hasPublishedRestore = !local?.snapshotBundle?.profileSnapshots.isNullOrEmpty()
        // The device name sent is the build model string; the result callback may run on any
        // thread, which is why it is posted below.
        bootstrapRepository.classify(
            deviceName = Build.MODEL,
            hasExistingLocalOki = hasPublishedRestore,
        ) { nextOutcome ->
            if (callbackActive.get()) mainHandler.post {
                if (callbackActive.get()) {
                    // A Success is normalised and possibly reconciled exactly as on the seeded
                    // path; a Failure is stored unchanged and handled by the Failure branch below.
                    if (nextOutcome is AndroidAccountBootstrapOutcome.Success) {
                        val normalized = normalizeEmptyAccountBootstrap(
                            publishedAccountStore = publishedStore,
                            accountId = accountId,
                            profileStore = activeStore,
                            creationStageStore = creationStore,
                            restoreStageStore = stageStore,
                            birthLandingStore = birthLandingStore,
                            success = nextOutcome,
                        )
                        if (
                            normalized.entry != AndroidAccountEntry.CREATION &&
                            restoreCoordinator.reconcileServerActiveSession(
                                accountId,
                                normalized.overview,
                            ) != null
                        ) {
                            restorePublisher.publish(accountId)
                        }
                        outcome.value = normalized
                    } else {
                        outcome.value = nextOutcome
                    }
                }
            }
        }
    }

    when (val current = outcome.value) {
        // Loading screen; progress = true hides the text return button, but the top-left back
        // button still calls recoveryBack.
        null -> RecoveryStatusScreen(
            title = "正在同步你的角色资料",
            message = "正在读取账号里的角色资料",
            footer = "资料完整后才会进入主页",
            progress = true,
            onReturnToLogin = recoveryBack,
        )

        is AndroidAccountBootstrapOutcome.Failure -> {
            // Terminal auth failures get no retry button because the device session itself is
            // gone; the user can only go back through recoveryBack.
            val terminalAuth = AndroidAccountEntryUiContract.isTerminalAuth(current.code)
            RecoveryStatusScreen(
                title = "恢复没有完成",
                message = if (terminalAuth) {
                    "当前设备登录状态已失效"
                } else {
                    "账号入口暂未确认"
                },
                onRetry = if (terminalAuth) {
                    null
                } else {
                    // Remembered against the counter state object, so the same lambda is reused
                    // across recompositions; pressing retry increments the counter and restarts
                    // the bootstrap effect.
                    remember(bootstrapAttempt) { { bootstrapAttempt.intValue += 1 } }
                },
                onReturnToLogin = recoveryBack,
            )
        }

        is AndroidAccountBootstrapOutcome.Success -> {
            when (current.entry) {
                AndroidAccountEntry.RESTORE -> {
                    // onNoProfile handler for the restore flow: wipes all local account state and
                    // flips the outcome to CREATION, so this branch is replaced by the creation
                    // flow on the next composition. It captures current, which is a Success here
                    // as purgeAndRouteToCreation's cast requires.
                    val exitRestore = remember(
                        accountId,
                        current,
                        publishedStore,
                        activeStore,
                        creationStore,
                        stageStore,
                        birthLandingStore,
                        outcome,
                    ) {
                        {
                            purgeAndRouteToCreation(
                                accountId = accountId,
                                outcome = current,
                                publishedAccountStore = publishedStore,
                                profileStore = activeStore,
                                creationStageStore = creationStore,
                                restoreStageStore = stageStore,
                                birthLandingStore = birthLandingStore,
                                state = outcome,
                            )
                        }
                    }
                    AndroidRestoreFlowScreen(
                        context = context,
                        accountId = accountId,
                        authRepository = authRepository,
                        stageStore = stageStore,
                        publishedStore = publishedStore,
                        onPublished = onPublished,
                        onNoProfile = exitRestore,
                        onReturnToLogin = recoveryBack,
                    )
                }

                // The creation flow runs its own steps; cancelling it leaves through the same
                // recoveryBack cleanup.
                AndroidAccountEntry.CREATION -> AndroidCreationFlowScreen(
                    context = context,
                    accountId = accountId,
                    authRepository = authRepository,
                    creationStore = creationStore,
                    publishedStore = publishedStore,
                    birthLandingStore = birthLandingStore,
                    onPublished = onPublished,
                    activeProfileStore = activeStore,
                    onCancelled = recoveryBack,
                )

                AndroidAccountEntry.HOME -> {
                    // HOME is followed only with some evidence: published profiles, an accepted
                    // restore stage or a server restore source. These store reads run during
                    // composition, on each recomposition of this branch.
                    val local = publishedStore.load(accountId)
                    val localHasProfiles = !local?.snapshotBundle?.profileSnapshots.isNullOrEmpty()
                    // The restore stage is only read when there are no published profiles.
                    val stage = if (localHasProfiles) null else stageStore.load(accountId)
                    // An accepted activation without published profiles means publication is still
                    // owed, so HOME stays on the restore flow to finish it.
                    val finalHomeWrite = stage?.state == AndroidRestoreStageState.ACTIVATION_ACCEPTED
                    // A null restoreSource counts as "none"; any other value means the server
                    // still expects a restore.
                    val serverRequiresRestore = (current.overview.restoreSource ?: "none") != "none"
                    // An empty account with nothing left to restore goes back to creation.
                    if (!localHasProfiles && !finalHomeWrite && !serverRequiresRestore) {
                        // Purge and switch run once per account inside an effect, while the
                        // creation screen is drawn directly in this frame so the restore flow is
                        // never composed for this case.
                        LaunchedEffect(accountId) {
                            purgeResidualEmptyAccountState(
                                publishedAccountStore = publishedStore,
                                profileStore = activeStore,
                                creationStageStore = creationStore,
                                restoreStageStore = stageStore,
                                birthLandingStore = birthLandingStore,
                                accountId = accountId,
                            )
                            // With the outcome set to CREATION, rendering moves to the CREATION
                            // branch, which draws the same creation screen with the same
                            // arguments.
                            outcome.value = current.copy(entry = AndroidAccountEntry.CREATION)
                        }
                        AndroidCreationFlowScreen(
                            context = context,
                            accountId = accountId,
                            authRepository = authRepository,
                            creationStore = creationStore,
                            publishedStore = publishedStore,
                            birthLandingStore = birthLandingStore,
                            onPublished = onPublished,
                            activeProfileStore = activeStore,
                            onCancelled = recoveryBack,
                        )
                    } else {
                        // Same exit as exitRestore: if the restore flow finds no profile, all
                        // local state is purged and the route switches to creation.
                        val admissionChild = remember(
                            accountId,
                            current,
                            publishedStore,
                            activeStore,
                            creationStore,
                            stageStore,
                            birthLandingStore,
                            outcome,
                        ) {
                            {
                                purgeAndRouteToCreation(
                                    accountId = accountId,
                                    outcome = current,
                                    publishedAccountStore = publishedStore,
                                    profileStore = activeStore,
                                    creationStageStore = creationStore,
                                    restoreStageStore = stageStore,
                                    birthLandingStore = birthLandingStore,
                                    state = outcome,
                                )
                            }
                        }
                        // With published profiles the restore flow fast-boots into the active
                        // role; with an accepted stage it resumes publishing.
                        AndroidRestoreFlowScreen(
                            context = context,
                            accountId = accountId,
                            authRepository = authRepository,
                            stageStore = stageStore,
                            publishedStore = publishedStore,
                            onPublished = onPublished,
                            onNoProfile = admissionChild,
                            onReturnToLogin = recoveryBack,
                        )
                    }
                }
            }
        }
    }
}

private fun currentOutcome(
    state: MutableState<AndroidAccountBootstrapOutcome?>,
): AndroidAccountBootstrapOutcome? = state.value

/**
 * Write helper for the outcome state; the write triggers recomposition of the route with the new
 * outcome.
 */
private fun setOutcome(
    state: MutableState<AndroidAccountBootstrapOutcome?>,
    value: AndroidAccountBootstrapOutcome?,
) {
    state.value = value
}

private fun currentCreationStep(state: MutableIntState): Int = state.intValue

private fun incrementCreationStep(state: MutableIntState) {
    state.intValue = currentCreationStep(state) + 1
}

/**
 * Sets started to true each time the effect starts, then opens a foreground activity labelled
 * account-recovery on the shared prefetch scheduler. The flag and the returned token are both
 * passed to the disposable result.
 */
internal fun beginForegroundPrefetch(
    started: AtomicBoolean,
    context: Context,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    started.set(true)
    val token = Android3DBackgroundPrefetchScheduler.shared(context)
        .beginForegroundActivity("account-recovery")
    return AndroidAccountRecoveryForegroundDisposable(started, context, token)
}

/**
 * Removes the stored restore stage for accountId unless it is ACTIVATION_ACCEPTED, then runs the
 * callback in every case, after the store work.
 */
internal fun removeStageUnlessAccepted(
    store: AndroidRestoreStageStore,
    accountId: String,
    remove: () -> Unit,
) {
    val loaded = store.load(accountId)
    // A missing stage gives a null state, which is not ACTIVATION_ACCEPTED, so the remove call
    // also runs when nothing is stored.
    if (loaded?.state != AndroidRestoreStageState.ACTIVATION_ACCEPTED) {
        store.remove(accountId)
    }
    remove()
}

// Routes to creation when the account has no restore source and no profile snapshots left.
private fun normalizeEmptyAccountBootstrap(
    publishedAccountStore: AndroidPublishedAccountStore,
    accountId: String,
    profileStore: AndroidActiveProfileStore,
    creationStageStore: AndroidCreationStageStore,
    restoreStageStore: AndroidRestoreStageStore,
    birthLandingStore: AndroidBirthLandingStore,
    success: AndroidAccountBootstrapOutcome.Success,
): AndroidAccountBootstrapOutcome.Success {
    // Local evidence is at least one published profile snapshot; a missing record or an empty list
    // is none.
    val activeAccount = publishedAccountStore.load(accountId)
    val hasResidualAccountIdentity =
        activeAccount?.snapshotBundle?.profileSnapshots?.isNotEmpty() == true
    // Server evidence is a restoreSource other than "none", with null treated as "none".
    val hasPositiveResidualEvidence =
        (success.overview.restoreSource ?: "none") != "none" || hasResidualAccountIdentity
    // Example: entry HOME with restoreSource null and no local snapshots fails this test and is
    // purged; entry RESTORE with local snapshots passes. An entry already set to CREATION never
    // passes, so creation always starts from wiped local state.
    if (success.entry != AndroidAccountEntry.CREATION && hasPositiveResidualEvidence) {
        return success
    }
    purgeResidualEmptyAccountState(
        publishedAccountStore = publishedAccountStore,
        profileStore = profileStore,
        creationStageStore = creationStageStore,
        restoreStageStore = restoreStageStore,
        birthLandingStore = birthLandingStore,
        accountId = accountId,
    )
    // Only the entry changes; the overview and other fields are kept by copy.
    return success.copy(entry = AndroidAccountEntry.CREATION)
}

private fun purgeResidualEmptyAccountState(
    publishedAccountStore: AndroidPublishedAccountStore,
    profileStore: AndroidActiveProfileStore,
    creationStageStore: AndroidCreationStageStore,
    restoreStageStore: AndroidRestoreStageStore,
    birthLandingStore: AndroidBirthLandingStore,
    accountId: String,
) {
    // Clears the five per-account stores one after another: published account, active profile
    // choice, creation stage, restore stage and birth landing. No return value is checked, so
    // every clear is attempted.
    publishedAccountStore.clearAccount(accountId)
    profileStore.clear(accountId)
    creationStageStore.remove(accountId)
    restoreStageStore.remove(accountId)
    birthLandingStore.clear(accountId)
}

/**
 * Purges local state, then flips the outcome to CREATION. outcome must be a Success, since the
 * cast throws ClassCastException otherwise; the shown callers pass the current Success.
 */
internal fun purgeAndRouteToCreation(
    accountId: String,
    outcome: AndroidAccountBootstrapOutcome,
    publishedAccountStore: AndroidPublishedAccountStore,
    profileStore: AndroidActiveProfileStore,
    creationStageStore: AndroidCreationStageStore,
    restoreStageStore: AndroidRestoreStageStore,
    birthLandingStore: AndroidBirthLandingStore,
    state: MutableState<AndroidAccountBootstrapOutcome?>,
) {
    purgeResidualEmptyAccountState(
        publishedAccountStore = publishedAccountStore,
        profileStore = profileStore,
        creationStageStore = creationStageStore,
        restoreStageStore = restoreStageStore,
        birthLandingStore = birthLandingStore,
        accountId = accountId,
    )
    setOutcome(
        state,
        (outcome as AndroidAccountBootstrapOutcome.Success).copy(entry = AndroidAccountEntry.CREATION),
    )
}

/**
 * Example: "RESTORE_STAGE_MISMATCH" returns true; a code outside the set returns false and keeps
 * the stage.
 */
public fun shouldResetRestoreStageOnActivationFailure(code: String): Boolean =
    code in RESTORE_STAGE_RESET_CODES

/**
 * Only an accepted activation is resumed from disk; the restore flow removes any other stored
 * stage and stages again.
 */
public fun shouldResumeDurableRestoreStage(stage: AndroidDurableRestoreStage): Boolean =
    stage.state == AndroidRestoreStageState.ACTIVATION_ACCEPTED

@Composable
private fun RecoveryStatusScreen(
    title: String,
    message: String,
    footer: String = "资料完整后才会进入主页",
    evidence: String? = null,
    progress: Boolean = false,
    onRetry: (() -> Unit)? = null,
    onReturnToLogin: () -> Unit,
) {
    // Short screens get a tighter layout.
    val compact = LocalConfiguration.current.screenHeightDp < 700
    val palette = androidRecoveryPalette()
    Box(Modifier.fillMaxSize().background(palette.background)) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.weight(1f))
            Column(
                modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(if (compact) 18.dp else 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(if (compact) 96.dp else 116.dp).background(palette.secondarySurface, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ArrowCircleDown,
                        contentDescription = null,
                        modifier = Modifier.size(if (compact) 48.dp else 54.dp),
                        tint = Color(0xFFFF9500),
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(title, color = palette.primaryText, fontSize = if (compact) 25.sp else 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(message, color = palette.secondaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                }
                // The evidence line is drawn in small monospace text only when a value is passed.
                if (evidence != null) {
                    Text(
                        evidence,
                        color = palette.secondaryText.copy(alpha = 0.82f),
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                    )
                }
                if (progress) CircularProgressIndicator(Modifier.size(22.dp), color = Color(0xFFFF9500), strokeWidth = 2.4.dp)
                // A retry button appears only for a non-null onRetry, which is how terminal auth
                // failures lose it.
                if (onRetry != null) {
                    Button(
                        onClick = onRetry,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9500), contentColor = Color.White),
                    ) { Text("刷新重试") }
                }
                // The text return button shows only while no spinner is shown.
                if (!progress) TextButton(onReturnToLogin) { androidRecoveryTextButtonTitle("返回登录", palette) }
                Text(
                    footer,
                    color = palette.secondaryText.copy(alpha = 0.90f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.weight(1f))
        }
        // Drawn after the column so it sits on top in the top start corner, inside the status bar
        // inset.
        RecoveryBackButton(
            onClick = onReturnToLogin,
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(start = 16.dp, top = 8.dp),
        )
    }
}

/**
 * Restore pipeline for one account in four effect-driven steps: a stage effect picks fast
 * bootstrap, a resumed stage or fresh staging; a resource effect prepares the primary role; a
 * first-frame effect waits for the hidden renderer; a publish effect runs once the stage is
 * ACTIVATION_ACCEPTED. Each step writes state that is a key of the next effect, which is what
 * starts it. Each state has both a holder, passed to top-level helpers, and a delegated var used
 * here; both read the same value.
 */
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
    // Per-account liveness flag for async callbacks; restoreDisposableEffect sets it and hands it
    // to its disposable, and every posted block checks it again before writing state.
    val active = remember(accountId) { AtomicBoolean(true) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val configuration = LocalConfiguration.current
    val isCompactHeight = configuration.screenHeightDp < 700
    val palette = androidRecoveryPalette()
    // Phase drives the copy text and gates work: resource progress is applied only in
    // PREPARING_RESOURCES and renderer events only in WAITING_FIRST_FRAME.
    val uiPhaseState = remember(accountId) { mutableStateOf(AndroidRecoveryUiPhase.READING_ACCOUNT) }
    var uiPhase by uiPhaseState
    val phaseDetailState = remember(accountId) { mutableStateOf<String?>(null) }
    var phaseDetail by phaseDetailState
    val resourceProgressState = remember(accountId) { mutableStateOf<Float?>(null) }
    var resourceProgress by resourceProgressState
    val failureState = remember(accountId) { mutableStateOf<AndroidRecoveryFailure?>(null) }
    var failure by failureState
    val retryTargetState = remember(accountId) { mutableStateOf<AndroidRestoreRetryTarget?>(null) }
    var retryTarget by retryTargetState
    val stageState = remember(accountId) { mutableStateOf<AndroidDurableRestoreStage?>(null) }
    var stage by stageState
    val resourcesState = remember(accountId) { mutableStateOf<AndroidPreparedRestoreResources?>(null) }
    var resources by resourcesState
    // Role id of a fast-bootstrapped or already published account. When non-null the resource
    // effect prepares this role, and the renderer handler receives this holder as its pending key,
    // so the staged activation path is not taken.
    val fastBootstrapRoleIdState = remember(accountId) { mutableStateOf<String?>(null) }
    var fastBootstrapRoleId by fastBootstrapRoleIdState
    // Role ids handed to the background hydrator after the first frame, with the primary role
    // first.
    val fastBootstrapRankedRoleIdsState = remember(accountId) { mutableStateOf(emptyList<String>()) }
    var fastBootstrapRankedRoleIds by fastBootstrapRankedRoleIdsState
    // Filled only from a Staged outcome in this composition; a stage resumed from disk leaves both
    // lists empty.
    var stagedDeferredSecondaryIds by remember(accountId) { mutableStateOf(emptyList<String>()) }
    var stagedRankedRoleIds by remember(accountId) { mutableStateOf(emptyList<String>()) }
    // Components of the prepared role and the first choice of renderer.
    var singleRoleComponents by remember(accountId) { mutableStateOf<AndroidPreparedRoleComponents?>(null) }
    // Set once the fast-bootstrap first frame has been handled, so hydration and the published
    // callback run only once.
    val fastBootstrapFirstFrameCompletedState = remember(accountId) { mutableStateOf(false) }
    var fastBootstrapFirstFrameCompleted by fastBootstrapFirstFrameCompletedState
    // Set once the first-frame gate accepts an event and the ready marker is saved. While
    // non-null, further renderer events start no second activation, and an ACTIVATION retry reuses
    // it.
    val activationReadyState = remember(accountId) { mutableStateOf<AndroidRestoreActivationReady?>(null) }
    var activationReady by activationReadyState
    // stageAttempt restarts the stage effect, resourceAttempt the resource effect and
    // publicationAttempt the publish effect; runRetryTarget picks which one to bump.
    val stageAttemptState = remember(accountId) { mutableIntStateOf(0) }
    var stageAttempt by stageAttemptState
    val resourceAttemptState = remember(accountId) { mutableIntStateOf(0) }
    var resourceAttempt by resourceAttemptState
    val publicationAttemptState = remember(accountId) { mutableIntStateOf(0) }
    var publicationAttempt by publicationAttemptState
    // Committed per-role components under the 3D asset cache root; a valid hit skips preparing the
    // role again.
    val activeResourceStore = remember(context) { AndroidActiveRoleResourceStore(Android3DAssetCacheRoot.resolve(context)) }
    val executor = remember(authRepository) { AuthenticatedHttpExecutor(authRepository) }
    // Staging coordinator whose poll scheduler posts delayed tasks on the main handler and drops
    // each task if the flow is no longer active when it fires.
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
    // Preparer built from the asset registry and an on-disk resource store under the same cache
    // root as activeResourceStore.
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
    DisposableEffect(accountId) {
        restoreDisposableEffect(active, context)
    }

    // Binds this screen's state holders into failRestore; terminal auth codes leave through
    // onReturnToLogin instead of showing a failure.
    fun fail(
        code: String,
        phase: String,
        message: String,
        target: AndroidRestoreRetryTarget,
    ) {
        failRestore(
            onTerminalAuth = onReturnToLogin,
            phase = uiPhaseState,
            failure = failureState,
            retryTarget = retryTargetState,
            statusMessage = phaseDetailState,
            progress = resourceProgressState,
            code = code,
            stage = phase,
            message = message,
            target = target,
        )
    }

    // Stage effect, re-run per account and per STAGE retry. It clears every transient result first
    // so a retry starts from a blank screen, then checks in order: published account, accepted
    // durable stage, fresh staging.
    LaunchedEffect(accountId, stageAttempt) {
        failure = null
        retryTarget = null
        phaseDetail = null
        resourceProgress = null
        activationReady = null
        resources = null
        val publishedAccount = publishedStore.load(accountId)
        if (publishedAccount != null) {
            // A new store over the same encrypted file names as the route's store, so it resolves
            // the same saved choice.
            val activeProfileStore = AndroidActiveProfileStore(
                AndroidEncryptedFileStore(
                    context,
                    "cn.fenroren.okichat.android.active-profile.aes-v1",
                    "okichat_active_profiles_v1",
                ),
            )
            val profileSnapshots = publishedAccount.snapshotBundle.profileSnapshots
            // Resolves the active profile among the published snapshot ids, with primaryProfileId
            // passed as the fallback candidate.
            val activeProfileId = activeProfileStore.resolve(
                accountId,
                profileSnapshots.map { profile -> profile.profileId }.toSet(),
                publishedAccount.primaryProfileId,
            )
            // Falls back to the first snapshot's role when the resolved profile is not among the
            // snapshots; an empty list gives null and continues to the stage check.
            val roleId = profileSnapshots.firstOrNull { profile -> profile.profileId == activeProfileId }?.roleId
                ?: profileSnapshots.firstOrNull()?.roleId
            if (roleId != null) {
                // Already published: boot straight into the active role.
                fastBootstrapFirstFrameCompleted = false
                // Example: active role b with snapshots for roles a and b gives [b, a, b]; the
                // active role leads and the list is not de-duplicated.
                fastBootstrapRankedRoleIds = buildList {
                    add(roleId)
                    addAll(profileSnapshots.map { profile -> profile.roleId })
                }
                fastBootstrapRoleId = roleId
                return@LaunchedEffect
            }
        }
        val existingStage = stageStore.load(accountId)
        if (existingStage != null) {
            // An accepted stage means the server already accepted activation, so only publishing
            // is left.
            if (shouldResumeDurableRestoreStage(existingStage)) {
                val profileSnapshots = existingStage.snapshotBundle.profileSnapshots
                // Primary role: the snapshot matching the account's primaryProfileId, else the
                // first snapshot's role, else null.
                val primaryRoleId = existingStage.snapshotBundle.accountSnapshot.primaryProfileId
                    ?.let { primaryId -> profileSnapshots.firstOrNull { profile -> profile.profileId == primaryId }?.roleId }
                    ?: profileSnapshots.firstOrNull()?.roleId
                // If the primary role has no cached components, the stage is published now and the
                // flow fast-boots into that role so its resources get prepared; with cached
                // components the stage is shown and the publish effect does the work.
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
            // Any other stored stage is discarded before staging again.
            stageStore.remove(accountId)
        }
        stage = null
        uiPhase = AndroidRecoveryUiPhase.READING_ACCOUNT
        // Fresh staging: progress and outcome callbacks arrive off the main thread and are posted
        // to the main handler.
        stagingCoordinator.stageFast(
            accountId,
            Build.MODEL,
            { progress ->
                if (active.get()) {
                    mainHandler.post {
                        if (active.get()) {
                            // READING_PROFILES and HYDRATING_HISTORY both show as the single
                            // READING_PROFILES phase.
                            uiPhase = when (progress) {
                                AndroidRestoreProgress.READING_ACCOUNT -> AndroidRecoveryUiPhase.READING_ACCOUNT
                                AndroidRestoreProgress.WAITING_CONSENT -> AndroidRecoveryUiPhase.WAITING_CONSENT
                                AndroidRestoreProgress.WAITING_SOURCE -> AndroidRecoveryUiPhase.WAITING_SOURCE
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
                            // All session fields must be present and non-blank; the && chain
                            // short-circuits, so applyFastBootstrapActivatedSession is only called
                            // when they are, and a false result from it also fails.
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
                            // Retry target STAGE re-runs the whole stage effect, which calls
                            // stageFast again.
                            if (!sessionSaved) {
                                fail(
                                    "FAST_BOOTSTRAP_SESSION_SAVE_FAILED",
                                    "fast_bootstrap_session",
                                    "\u8d26\u53f7\u6fc0\u6d3b\u672a\u5b8c\u6210",
                                    AndroidRestoreRetryTarget.STAGE,
                                )
                                return@post
                            }
                            // Ranked refs win when non-empty; otherwise the manifest's profile
                            // order is used, and a missing manifest gives an empty list. Role ids
                            // below follow the same rule.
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
                            // Example: ranked [p2, p1, p3] with most-used p1 gives deferred [p2,
                            // p3] and ordered [p1, p2, p3].
                            val deferredProfileIds = rankedProfileIds.filter { profileId -> profileId != mostUsedProfileId }
                            val orderedProfileIds = listOf(requireNotNull(mostUsedProfileId)) + deferredProfileIds
                            // The non-null assertions are backed by the sessionSaved check above;
                            // a null result from publishFastBootstrap means the write did not
                            // happen.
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
                            // Selects the most-used profile as active, with it as the only allowed
                            // id.
                            AndroidActiveProfileStore(
                                AndroidEncryptedFileStore(
                                    context,
                                    "cn.fenroren.okichat.android.active-profile.aes-v1",
                                    "okichat_active_profiles_v1",
                                ),
                            ).select(accountId, mostUsedProfileId, setOf(mostUsedProfileId))
                            // The fast path keeps no durable stage, so any stored one is removed;
                            // setting fastBootstrapRoleId last starts the resource effect.
                            stageStore.remove(accountId)
                            fastBootstrapFirstFrameCompleted = false
                            fastBootstrapRankedRoleIds = rankedRoleIds
                            fastBootstrapRoleId = mostUsedProfileSnapshot.roleId
                        }
                        is AndroidRestoreCoordinatorOutcome.Staged -> {
                            // A staged restore must name a primary profile that exists in its
                            // snapshots; otherwise it fails with a STAGE retry.
                            val stagedStage = outcome.stage
                            val primaryProfileId = stagedStage.snapshotBundle.accountSnapshot.primaryProfileId
                            val primaryRoleId = primaryProfileId?.let { primaryId ->
                                stagedStage.snapshotBundle.profileSnapshots
                                    .firstOrNull { profile -> profile.profileId == primaryId }?.roleId
                            }
                            if (primaryProfileId == null || primaryRoleId == null) {
                                fail(
                                    "RESTORE_SOURCE_INCOMPLETE",
                                    "prepare_resources",
                                    "\u89d2\u8272\u8d44\u6599\u4e0d\u5b8c\u6574",
                                    AndroidRestoreRetryTarget.STAGE,
                                )
                                return@post
                            }
                            stagedDeferredSecondaryIds = outcome.deferredSecondaryProfileIds
                            stagedRankedRoleIds = outcome.rankedRoleIds
                            // Setting stage gives a new restoreIntentId key, which starts the
                            // resource effect.
                            stage = stagedStage
                        }
                        // No profile to restore: the route's handler purges local state and
                        // switches to creation.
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
    val activeForegroundPrefetchTokenState = remember(accountId) { mutableStateOf<String?>(null) }
    var activeForegroundPrefetchToken by activeForegroundPrefetchTokenState
    DisposableEffect(accountId, context) {
        AndroidRestoreFlowTokenDisposable(context, activeForegroundPrefetchTokenState)
    }
    // Resource effect keyed on the fast role id, the stage's restore intent id and the RESOURCES
    // retry counter. It resolves one role and either reuses cached components or prepares them.
    LaunchedEffect(fastBootstrapRoleId, stage?.restoreIntentId, resourceAttempt) {
        val fastRoleId = fastBootstrapRoleId
        val currentStage = stage
        val roleId: String
        val primaryProfileId: String
        if (fastRoleId != null) {
            roleId = fastRoleId
            // The fast path has no staged primary profile; the empty id only ends up in prepared
            // resources if a stage is also present.
            primaryProfileId = ""
        } else {
            // Without a fast role, only a STAGED stage continues; missing or accepted stages
            // return here.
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
        // A cache hit counts only if the model file exists as a file and the face root as a
        // directory; a partial cache is prepared again.
        val cachedComponents = activeResourceStore.load(roleId)
            ?.takeIf { components -> components.model.modelFile.isFile && components.face.root.isDirectory }
        if (cachedComponents != null) {
            singleRoleComponents = cachedComponents
            // currentStage is the value captured when the effect started. Prepared resources, and
            // so the first-frame gate, exist only with a stage; the fast path renders from
            // singleRoleComponents alone.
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
        // Ends a token left from an earlier attempt before opening a new one, so this screen holds
        // at most one restore-primary activity.
        prefetchScheduler.endForegroundActivity(activeForegroundPrefetchToken)
        val prefetchToken = prefetchScheduler.beginForegroundActivity("restore-primary:$roleId")
        activeForegroundPrefetchToken = prefetchToken
        uiPhase = AndroidRecoveryUiPhase.PREPARING_RESOURCES
        // Starts the bar at 4 percent so it is visible before the first progress report.
        resourceProgress = 0.04f
        phaseDetail = "\u6b63\u5728\u51c6\u5907\u5e38\u7528\u89d2\u8272 3D \u5f62\u8c61"
        resourcePreparer.prepareSingleRole(
            roleId,
            { progress, detail ->
                if (active.get()) {
                    mainHandler.post {
                        // Progress that arrives after the phase has moved on is ignored. Values
                        // are clamped, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0.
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
                    // Clears the stored token only if no newer attempt has replaced it.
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
                            // Committing stores the components so a later run takes the cache
                            // path.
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
    // Publish effect: runs when the stage state changes or on a PUBLICATION retry, and acts only
    // on ACTIVATION_ACCEPTED.
    LaunchedEffect(stage?.state, publicationAttempt) {
        val currentStage = stage ?: return@LaunchedEffect
        if (currentStage.state != AndroidRestoreStageState.ACTIVATION_ACCEPTED) {
            return@LaunchedEffect
        }
        failure = null
        retryTarget = null
        uiPhase = AndroidRecoveryUiPhase.PUBLISHING
        // A full publish and one whose stage cleanup is still pending both count as published.
        when (val outcome = publisher.publish(accountId)) {
            is AndroidRestorePublicationOutcome.Published,
            is AndroidRestorePublicationOutcome.PublishedStageCleanupPending -> {
                val primaryProfileId = currentStage.snapshotBundle.accountSnapshot.primaryProfileId
                val primaryRoleId = primaryProfileId?.let { primaryId ->
                    currentStage.snapshotBundle.profileSnapshots
                        .firstOrNull { profile -> profile.profileId == primaryId }?.roleId
                }
                // Deferred secondary profiles are recorded as pending, and history for the primary
                // plus those profiles is queued; with no deferred ids neither list is written.
                if (stagedDeferredSecondaryIds.isNotEmpty()) {
                    publishedStore.setPendingSecondaryProfileIds(accountId, stagedDeferredSecondaryIds)
                    publishedStore.setPendingHistoryProfileIds(
                        accountId,
                        listOfNotNull(primaryProfileId) + stagedDeferredSecondaryIds,
                    )
                }
                // Staged ranking wins; otherwise the primary role comes first, then every snapshot
                // role, duplicates kept.
                val rankedRoleIds = stagedRankedRoleIds.takeIf { roleIds -> roleIds.isNotEmpty() }
                    ?: buildList {
                        if (primaryRoleId != null) {
                            add(primaryRoleId)
                        }
                        addAll(currentStage.snapshotBundle.profileSnapshots.map { profile -> profile.roleId })
                    }
                // The hydrator is resumed before onPublished hands control back to the caller.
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
    // Rebuilt only when the stage's update time or the resources' release version changes; it is
    // null until both stage and resources exist, which happens only on the staged path.
    val gate = remember(stageUpdatedAt, releaseVersion) {
        val currentStage = stage
        val currentResources = resources
        if (currentStage != null && currentResources != null) {
            AndroidRestoreFirstFrameGate(currentStage, currentResources)
        } else {
            null
        }
    }
    // Detail text wins; while there is none, the failure message is passed instead.
    val copy = AndroidAccountEntryUiContract.recoveryCopy(uiPhase, phaseDetail ?: failure?.message)
    // Prefers the single-role components, else the primary role's components from the prepared
    // resources.
    val renderer = singleRoleComponents
        ?: resources?.let { prepared -> prepared.componentsByRoleId[prepared.primaryRoleId] }

    // Arguments follow the parameter order of handleOffscreenRendererEvent: accountId sits at
    // restoreIntentId, onPublished at onFirstFrameRestored and fastBootstrapRoleIdState at
    // pendingKey.
    val rendererEventHandler = AndroidRestoreFlowRendererEventHandler(
        mainHandler,
        active,
        context,
        accountId,
        authRepository,
        publishedStore,
        onPublished,
        gate,
        stageStore,
        uiPhaseState,
        fastBootstrapRoleIdState,
        fastBootstrapFirstFrameCompletedState,
        fastBootstrapRankedRoleIdsState,
        activationReadyState,
        onReturnToLogin,
        phaseDetailState,
        resourceProgressState,
        failureState,
        retryTargetState,
        stageState,
        activationCoordinator,
        resourcesState,
    )

    // At this call publishAttempts receives resourceAttemptState, refreshAttempts
    // stageAttemptState and resumeAttempts publicationAttemptState; accountId is passed as the
    // restore intent id.
    fun retryFailedStep() {
        runRetryTarget(
            retryTarget = retryTargetState,
            publishAttempts = resourceAttemptState,
            refreshAttempts = stageAttemptState,
            activationReady = activationReadyState,
            coordinator = activationCoordinator,
            failure = failureState,
            statusMessage = phaseDetailState,
            progress = resourceProgressState,
            phase = uiPhaseState,
            active = active,
            handler = mainHandler,
            stageStore = stageStore,
            restoreIntentId = accountId,
            durableStage = stageState,
            preparedResources = resourcesState,
            onTerminalAuth = onReturnToLogin,
            resumeAttempts = publicationAttemptState,
        )
    }

    // First-frame effect keyed on phase and model path. A warm renderer frame completes at once;
    // otherwise a renderer session is prewarmed with the event handler and the effect then waits.
    LaunchedEffect(uiPhase, renderer?.model?.modelFile?.absolutePath) {
        if (uiPhase != AndroidRecoveryUiPhase.WAITING_FIRST_FRAME) {
            return@LaunchedEffect
        }
        val components = renderer
        if (components != null && components.model.modelFile.isFile) {
            if (hasWarmRendererFrame(components.model.modelFile, components.face.root)) {
                // Synthetic idle firstFrame event, the same shape as the later fallback.
                rendererEventHandler(RendererEvent("firstFrame", 1, "idle", null))
                return@LaunchedEffect
            }
            prewarmRendererSession(
                context,
                components.model.modelFile,
                components.face.root,
                rendererEventHandler,
            )
        }
        // Fall back to a synthetic first frame when the renderer stays silent.
        delay(2500L)
        // This also runs when components are null, so a missing renderer still ends in a synthetic
        // first frame after the delay; the second prewarm is given no event handler.
        if (active.get() && uiPhase == AndroidRecoveryUiPhase.WAITING_FIRST_FRAME) {
            if (components != null && components.model.modelFile.isFile) {
                prewarmRendererSession(context, components.model.modelFile, components.face.root)
            }
            rendererEventHandler(RendererEvent("firstFrame", 1, "idle", null))
        }
    }
    Box(modifier = Modifier.fillMaxSize().background(palette.background)) {
        // The hidden renderer exists only while waiting for the first frame; any other phase
        // removes it.
        if (renderer != null && uiPhase == AndroidRecoveryUiPhase.WAITING_FIRST_FRAME) {
            // Nearly invisible renderer that reports the first frame of the restored role.
            Box(modifier = Modifier.size(1.dp).alpha(0.01f)) {
                RendererWebView(renderer.model.modelFile, renderer.face.root, onEvent = rendererEventHandler)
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
                // Without a failure: a linear bar while preparing with a known value, a return
                // button above a spinner while waiting for consent or source, and a spinner in
                // every other phase.
                if (failure == null) {
                    val progress = resourceProgress
                    if (uiPhase == AndroidRecoveryUiPhase.PREPARING_RESOURCES && progress != null) {
                        LinearProgressIndicator(
                            progress = { restoreProgressFraction(progress) },
                            modifier = Modifier.widthIn(max = 270.dp).fillMaxWidth(),
                            color = Color(0xFFFF9500),
                            trackColor = palette.secondarySurface,
                            gapSize = 0.dp,
                            drawStopIndicator = { drawNoStopIndicator() },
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
                    // Failure view: message, code and phase in monospace, a retry that runs
                    // runRetryTarget, and a return button.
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
                // The note line is drawn in every state.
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

private fun readPhase(
    state: MutableState<AndroidRecoveryUiPhase>
): AndroidRecoveryUiPhase = state.value

private fun readStatusMessage(
    state: MutableState<String?>
): String? = state.value

private fun readProgress(
    state: MutableState<Float?>
): Float? = state.value

private fun readFailure(
    state: MutableState<AndroidRecoveryFailure?>
): AndroidRecoveryFailure? = state.value

private fun readRetryTarget(
    state: MutableState<AndroidRestoreRetryTarget?>
): AndroidRestoreRetryTarget? = state.value

private fun readDurableStage(
    state: MutableState<AndroidDurableRestoreStage?>
): AndroidDurableRestoreStage? = state.value

private fun readPreparedResources(
    state: MutableState<AndroidPreparedRestoreResources?>
): AndroidPreparedRestoreResources? = state.value

private fun readPendingKey(
    state: MutableState<String?>
): String? = state.value

private fun readRoleIds(
    state: MutableState<List<String>>
): List<String> = state.value

private fun readWarnings(
    state: MutableState<List<String>>
): List<String> = state.value

private fun readNotes(
    state: MutableState<List<String>>
): List<String> = state.value

private fun readRoleComponents(
    state: MutableState<AndroidPreparedRoleComponents>
): AndroidPreparedRoleComponents = state.value

private fun readFirstFrameSeen(
    state: MutableState<Boolean>
): Boolean = state.value

private fun writeFirstFrameSeen(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readActivationReady(
    state: MutableState<AndroidRestoreActivationReady?>
): AndroidRestoreActivationReady? = state.value

private fun readPublishAttempts(state: MutableIntState): Int = state.intValue

private fun readRefreshAttempts(state: MutableIntState): Int = state.intValue

private fun readResumeAttempts(state: MutableIntState): Int = state.intValue

/**
 * Checks the flag when the task runs, not when it is posted, so a task scheduled before the flow
 * stops is dropped; a delay of 0 still goes through the queue.
 */
private fun postIfActive(
    handler: Handler,
    active: AtomicBoolean,
    delayMillis: Long,
    action: () -> Unit
) {
    handler.postDelayed({ runIfActive(active, action) }, delayMillis)
}

private fun runIfActive(
    active: AtomicBoolean,
    action: () -> Unit
) {
    if (active.get()) action()
}

/**
 * Terminal auth codes call onTerminalAuth and leave all state untouched. Other codes clear detail
 * and progress, switch to FAILED and record the failure with its retry target; a null target makes
 * the retry button do nothing.
 */
private fun failRestore(
    onTerminalAuth: () -> Unit,
    phase: MutableState<AndroidRecoveryUiPhase>,
    failure: MutableState<AndroidRecoveryFailure?>,
    retryTarget: MutableState<AndroidRestoreRetryTarget?>,
    statusMessage: MutableState<String?>,
    progress: MutableState<Float?>,
    code: String,
    stage: String,
    message: String,
    target: AndroidRestoreRetryTarget?
) {
    if (AndroidAccountEntryUiContract.isTerminalAuth(code)) {
        onTerminalAuth()
        return
    }
    statusMessage.value = null
    progress.value = null
    phase.value = AndroidRecoveryUiPhase.FAILED
    failure.value = AndroidRecoveryFailure(code, stage, message)
    retryTarget.value = target
}

/**
 * Clears earlier results and switches to ACTIVATING before calling the coordinator with the device
 * model. Leaving WAITING_FIRST_FRAME makes the renderer handler drop further events. The outcome
 * is posted to the handler and dropped if the flow is inactive.
 */
private fun activateRestore(
    coordinator: AndroidRestoreActivationCoordinator,
    active: AtomicBoolean,
    handler: Handler,
    stageStore: AndroidRestoreStageStore,
    restoreIntentId: String,
    activationReady: MutableState<AndroidRestoreActivationReady?>,
    durableStage: MutableState<AndroidDurableRestoreStage?>,
    preparedResources: MutableState<AndroidPreparedRestoreResources?>,
    onTerminalAuth: () -> Unit
    ,
    phase: MutableState<AndroidRecoveryUiPhase>,
    failure: MutableState<AndroidRecoveryFailure?>,
    retryTarget: MutableState<AndroidRestoreRetryTarget?>,
    statusMessage: MutableState<String?>,
    progress: MutableState<Float?>,
    ready: AndroidRestoreActivationReady
) {
    failure.value = null
    retryTarget.value = null
    statusMessage.value = null
    progress.value = null
    phase.value = AndroidRecoveryUiPhase.ACTIVATING
    coordinator.activate(ready, Build.MODEL) { activationOutcome ->
        if (active.get()) {
            handler.post {
                if (!active.get()) return@post
                when (activationOutcome) {
                    is AndroidRestoreFinalizationOutcome.Failure -> {
                        // Example: OKI_RESTORE_TICKET_EXPIRED is in the reset set, so the stage
                        // and everything built on it are cleared and the retry re-stages; any
                        // other code keeps activationReady so an ACTIVATION retry calls activate
                        // again with it.
                        val resetStage = shouldResetRestoreStageOnActivationFailure(activationOutcome.code)
                        if (resetStage) {
                            stageStore.remove(restoreIntentId)
                            activationReady.value = null
                            durableStage.value = null
                            preparedResources.value = null
                        }
                        failRestore(
                            onTerminalAuth = onTerminalAuth,
                            phase = phase,
                            failure = failure,
                            retryTarget = retryTarget,
                            statusMessage = statusMessage,
                            progress = progress,
                            code = activationOutcome.code,
                            stage = "activate_restore",
                            message = "设备接管未完成",
                            target = if (resetStage) {
                                AndroidRestoreRetryTarget.STAGE
                            } else {
                                AndroidRestoreRetryTarget.ACTIVATION
                            }
                        )
                    }
                    // The server accepted but the local marker was not saved; an ACTIVATION retry
                    // repeats the call with the kept ready value.
                    AndroidRestoreFinalizationOutcome.ActivationAcceptedMarkerPending -> {
                        failRestore(
                            onTerminalAuth = onTerminalAuth,
                            phase = phase,
                            failure = failure,
                            retryTarget = retryTarget,
                            statusMessage = statusMessage,
                            progress = progress,
                            code = "RESTORE_ACTIVATION_MARKER_PENDING",
                            stage = "persist_activation",
                            message = "设备已接管，本地恢复标记尚未完成",
                            target = AndroidRestoreRetryTarget.ACTIVATION
                        )
                    }
                    is AndroidRestoreFinalizationOutcome.ActivationAccepted -> {
                        // Writing the accepted stage changes stage.state, which starts the publish
                        // effect.
                        durableStage.value = activationOutcome.stage
                        phase.value = AndroidRecoveryUiPhase.PUBLISHING
                    }
                }
            }
        }
    }
}

/**
 * Same pattern as beginForegroundPrefetch: set the flag, open an account-recovery foreground
 * activity, and pass both to a restore-flow disposable.
 */
private fun DisposableEffectScope.restoreDisposableEffect(
    active: AtomicBoolean,
    context: Context
): DisposableEffectResult {
    active.set(true)
    val prewarmLease = Android3DBackgroundPrefetchScheduler.shared(context)
        .beginForegroundActivity(
        "account-recovery"
    )
    return AndroidRestoreFlowForegroundDisposable(active, context, prewarmLease)
}

private fun readTicketLabel(state: MutableState<String>): String = state.value

/**
 * Every event is handled on the handler thread and ignored unless the flow is active and waiting
 * for the first frame. With a pending key the first qualifying event resumes hydration and reports
 * success once. Otherwise the first-frame gate decides; once it accepts, the ready marker is saved
 * and activation starts.
 */
internal fun handleOffscreenRendererEvent(
    handler: Handler,
    active: AtomicBoolean,
    context: Context,
    restoreIntentId: String,
    client: DeviceAuthRepository,
    accountStore: AndroidPublishedAccountStore,
    onFirstFrameRestored: () -> Unit,
    firstFrameGate: AndroidRestoreFirstFrameGate?,
    stageStore: AndroidRestoreStageStore,
    phase: MutableState<AndroidRecoveryUiPhase>,
    pendingKey: MutableState<String?>,
    firstFrameSeen: MutableState<Boolean>,
    roleIds: MutableState<List<String>>,
    activationReady: MutableState<AndroidRestoreActivationReady?>,
    onTerminalAuth: () -> Unit,
    statusMessage: MutableState<String?>,
    progress: MutableState<Float?>,
    failure: MutableState<AndroidRecoveryFailure?>,
    retryTarget: MutableState<AndroidRestoreRetryTarget?>,
    durableStage: MutableState<AndroidDurableRestoreStage?>,
    coordinator: AndroidRestoreActivationCoordinator,
    preparedResources: MutableState<AndroidPreparedRestoreResources?>,
    event: RendererEvent
) {
    handler.post {
        if (!active.get()) return@post
        if (phase.value != AndroidRecoveryUiPhase.WAITING_FIRST_FRAME) return@post
        // A renderer error is treated as an idle first frame so the restore can go on.
        val preflightEvent = when (event.type) {
            "error" -> RendererEvent("firstFrame", 1, "idle", null)
            else -> event
        }
        // Pending-key path: firstFrame, stabilized and motionTick qualify; other types, and any
        // event after firstFrameSeen, are ignored.
        if (pendingKey.value != null) {
            if (!firstFrameSeen.value &&
                (preflightEvent.type == "firstFrame" ||
                    preflightEvent.type == "stabilized" ||
                    preflightEvent.type == "motionTick")
            ) {
                // Set before the callbacks so a queued event that follows cannot run them a second
                // time.
                firstFrameSeen.value = true
                AndroidFastBootstrapBackgroundHydrator.resumeIfNeeded(
                    context = context,
                    accountId = restoreIntentId,
                    authRepository = client,
                    publishedStore = accountStore,
                    rankedRoleIdsOverride = roleIds.value
                )
                onFirstFrameRestored()
                return@post
            }
            return@post
        }
        // One activation per ready value: events after it is set are dropped.
        if (activationReady.value != null) return@post
        // A null gate, or a gate that rejects the event, ends here and waits for a later event.
        val readyForActivation = firstFrameGate?.accept(preflightEvent) ?: return@post
        // The marker must be stored before activation; if the store returns null the failure
        // retries RESOURCES, which re-runs the resource effect and the wait for a frame.
        val stage = stageStore.markActivationReady(
            readyForActivation.accountId,
            readyForActivation.restoreIntentId,
            readyForActivation.restoreTicket
        ) ?: run {
            failRestore(
                onTerminalAuth = onTerminalAuth,
                phase = phase,
                failure = failure,
                retryTarget = retryTarget,
                statusMessage = statusMessage,
                progress = progress,
                code = "RESTORE_ACTIVATION_READY_WRITE_FAILED",
                stage = "persist_activation_ready",
                message = "主角色已出现，但恢复标记无法安全保存",
                target = AndroidRestoreRetryTarget.RESOURCES
            )
            return@post
        }
        activationReady.value = readyForActivation
        durableStage.value = stage
        activateRestore(
            coordinator = coordinator,
            active = active,
            handler = handler,
            stageStore = stageStore,
            restoreIntentId = restoreIntentId,
            activationReady = activationReady,
            durableStage = durableStage,
            preparedResources = preparedResources,
            onTerminalAuth = onTerminalAuth,
            phase = phase,
            failure = failure,
            retryTarget = retryTarget,
            statusMessage = statusMessage,
            progress = progress,
            ready = readyForActivation
        )
    }
}

/**
 * Forwards every argument unchanged to handleOffscreenRendererEvent.
 */
private fun onOffscreenRendererEvent(
    handler: Handler,
    active: AtomicBoolean,
    context: Context,
    restoreIntentId: String,
    client: DeviceAuthRepository,
    accountStore: AndroidPublishedAccountStore,
    onFirstFrameRestored: () -> Unit,
    firstFrameGate: AndroidRestoreFirstFrameGate?,
    stageStore: AndroidRestoreStageStore,
    phase: MutableState<AndroidRecoveryUiPhase>,
    pendingKey: MutableState<String?>,
    firstFrameSeen: MutableState<Boolean>,
    roleIds: MutableState<List<String>>,
    activationReady: MutableState<AndroidRestoreActivationReady?>,
    onTerminalAuth: () -> Unit,
    statusMessage: MutableState<String?>,
    progress: MutableState<Float?>,
    failure: MutableState<AndroidRecoveryFailure?>,
    retryTarget: MutableState<AndroidRestoreRetryTarget?>,
    durableStage: MutableState<AndroidDurableRestoreStage?>,
    coordinator: AndroidRestoreActivationCoordinator,
    preparedResources: MutableState<AndroidPreparedRestoreResources?>,
    event: RendererEvent
) {
    handleOffscreenRendererEvent(
        handler, active, context, restoreIntentId, client, accountStore, onFirstFrameRestored,
        firstFrameGate, stageStore, phase, pendingKey, firstFrameSeen, roleIds, activationReady,
        onTerminalAuth, statusMessage, progress, failure, retryTarget, durableStage,
        coordinator, preparedResources, event
    )
}

/**
 * Identity mapping; the value is already clamped to 0..1 where it is written.
 */
private fun restoreProgressFraction(value: Float): Float = value

// Empty draw block for the linear progress indicator.
private fun DrawScope.drawNoStopIndicator() = Unit

/**
 * Logout label in the secondary text colour; as a RowScope extension it can only be called inside
 * a row scope such as a button's content lambda.
 */
@Composable
private fun RowScope.logoutLabel(
    palette: AndroidRecoveryPalette
) {
    Text(
        text = "退出登录",
        color = palette.secondaryText,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Maps the failure's retry target to an action. RESOURCES, STAGE and any other non-null target
 * bump a counter that re-runs an effect; ACTIVATION repeats activateRestore when a ready value is
 * kept and otherwise re-stages; null does nothing.
 */
private fun runRetryTarget(
    retryTarget: MutableState<AndroidRestoreRetryTarget?>,
    publishAttempts: MutableIntState
    ,
    refreshAttempts: MutableIntState,
    activationReady: MutableState<AndroidRestoreActivationReady?>,
    coordinator: AndroidRestoreActivationCoordinator,
    failure: MutableState<AndroidRecoveryFailure?>,
    statusMessage: MutableState<String?>,
    progress: MutableState<Float?>,
    phase: MutableState<AndroidRecoveryUiPhase>,
    active: AtomicBoolean,
    handler: Handler,
    stageStore: AndroidRestoreStageStore,
    restoreIntentId: String,
    durableStage: MutableState<AndroidDurableRestoreStage?>,
    preparedResources: MutableState<AndroidPreparedRestoreResources?>,
    onTerminalAuth: () -> Unit
    ,
    resumeAttempts: MutableIntState
) {
    when (retryTarget.value) {
        AndroidRestoreRetryTarget.RESOURCES -> publishAttempts.intValue += 1
        // Example: after a reset-set failure activationReady is null, so ACTIVATION behaves like
        // STAGE.
        AndroidRestoreRetryTarget.ACTIVATION -> activationReady.value?.let { ready ->
            activateRestore(
                coordinator = coordinator,
                active = active,
                handler = handler,
                stageStore = stageStore,
                restoreIntentId = restoreIntentId,
                activationReady = activationReady,
                durableStage = durableStage,
                preparedResources = preparedResources,
                onTerminalAuth = onTerminalAuth,
                phase = phase,
                failure = failure,
                retryTarget = retryTarget,
                statusMessage = statusMessage,
                progress = progress,
                ready = ready
            )
        } ?: run { refreshAttempts.intValue += 1 }
        AndroidRestoreRetryTarget.STAGE -> refreshAttempts.intValue += 1
        // Any remaining target, such as PUBLICATION set by the publish effect, bumps the counter
        // the shown caller ties to publicationAttempt.
        null -> Unit
        else -> resumeAttempts.intValue += 1
    }
}

/**
 * Circular 44 dp surface drawing a "<" glyph; the whole surface is the click target and uses the
 * recovery palette's back colours.
 */
@Composable
private fun RecoveryBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = androidRecoveryPalette()
    Surface(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = CircleShape,
        color = palette.backSurface,
        contentColor = palette.primaryText,
        border = BorderStroke(1.dp, palette.backBorder),
    ) { Text("<") }
}

// Label of the logout text button in the recovery status screen.
@Composable
private fun RowScope.recoveryStatusLogoutText(
    palette: AndroidRecoveryPalette,
) {
    Text(
        "退出登录",
        color = palette.secondaryText,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
