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

private val RESTORE_STAGE_RESET_CODES = setOf(
    "OKI_RESTORE_TICKET_INVALID",
    "OKI_RESTORE_TICKET_EXPIRED",
    "OKI_RESTORE_SNAPSHOT_CHANGED",
    "RESTORE_STAGE_MISMATCH",
    "RESTORE_NOT_ACTIVATION_READY",
)

@Composable
fun AndroidAccountRecoveryRoute(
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
    // Classify results are posted to the main looper, so outcome writes and store updates run on
    // the main thread whichever thread the callback arrives on.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Keyed by accountId so a new account starts with a fresh flag; it gates every classify
    // callback for this account.
    val callbackActive = remember(accountId) { AtomicBoolean(true) }
    val bootstrapAttempt = remember(accountId) { mutableIntStateOf(0) }
    val outcome = remember(accountId) { mutableStateOf<AndroidAccountBootstrapOutcome?>(null) }
    // An injected store takes precedence; otherwise an encrypted file-backed store is built once
    // per context.
    val activeStore = remember(context, activeProfileStore) {
        activeProfileStore ?: AndroidActiveProfileStore(
            AndroidEncryptedFileStore(
                context,
                "cn.fenroren.okichat.android.active-profile.aes-v1",
                "okichat_active_profiles_v1",
            ),
        )
    }
    val bootstrapRepository = remember(authRepository) {
        AndroidAccountBootstrapRepository(AuthenticatedHttpExecutor(authRepository))
    }
    val restoreCoordinator = remember(authRepository, stageStore) {
        AndroidRestoreActivationCoordinator(authRepository, stageStore)
    }
    val restorePublisher = remember(publishedStore, stageStore) {
        AndroidRestorePublisher(publishedStore, stageStore)
    }
    // Remembered so the back handler and screens get the same lambda across recompositions.
    val recoveryBack = remember(stageStore, accountId, onSessionInvalidated) {
        { onRestoreBack(stageStore, accountId, onSessionInvalidated) }
    }

    AndroidAccountEntrySystemBars(localAndroidAccountIsDark.current)
    BackHandler(enabled = false, recoveryBack)

    // Re-arms the flag when the account key is entered again and clears it on dispose, so
    // callbacks from a left account are ignored.
    DisposableEffect(accountId) {
        callbackActive.set(true)
        onDispose {
            callbackActive.set(false)
        }
    }

    LaunchedEffect(accountId, bootstrapRepository, bootstrapAttempt.intValue, initialBootstrap) {
        // Clearing first shows the progress screen while a new classification or retry is in
        // flight.
        outcome.value = null
        // The seeded outcome is used only on the first attempt and only if it belongs to this
        // account; any retry (attempt > 0) always classifies again.
        if (bootstrapAttempt.intValue == 0 && initialBootstrap?.overview?.accountId == accountId) {
            val seeded = normalizeEmptyAccountBootstrap(
                publishedStore = publishedStore,
                accountId = accountId,
                activeProfileStore = activeStore,
                creationStore = creationStore,
                stageStore = stageStore,
                birthLandingStore = birthLandingStore,
                outcome = initialBootstrap,
            )
            // Reconciliation is skipped for creation entries; publishing happens only when
            // reconciliation returns a non-null result.
            if (
                seeded.entry != AndroidAccountEntry.CREATION &&
                restoreCoordinator.reconcileServerActiveSession(accountId, seeded.overview) != null
            ) {
                restorePublisher.publish(accountId)
            }
            outcome.value = seeded
            return@LaunchedEffect
        }
        val local = publishedStore.load(accountId)
        // False when there is no stored account, no bundle or an empty profile list; only a
        // non-empty list counts as a published restore.
        val hasPublishedRestore = !local?.snapshotBundle?.profileSnapshots.isNullOrEmpty()
        bootstrapRepository.classify(
            displayName = Build.MODEL,
            hasPublishedRestoreSnapshot = hasPublishedRestore,
        ) { nextOutcome ->
            if (callbackActive.get()) mainHandler.post {
                if (callbackActive.get()) {
                    if (nextOutcome is AndroidAccountBootstrapOutcome.Success) {
                        val normalized = normalizeEmptyAccountBootstrap(
                            publishedStore = publishedStore,
                            accountId = accountId,
                            activeProfileStore = activeStore,
                            creationStore = creationStore,
                            stageStore = stageStore,
                            birthLandingStore = birthLandingStore,
                            outcome = nextOutcome,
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
        null -> RecoveryStatusScreen(
            title = "正在同步你的角色资料",
            supporting = "正在读取账号里的角色资料",
            caption = "资料完整后才会进入主页",
            progress = true,
            onSecondary = recoveryBack,
        )

        is AndroidAccountBootstrapOutcome.Failure -> {
            val terminalAuth = AndroidAccountEntryUiContract.isTerminalAuth(current.code)
            RecoveryStatusScreen(
                title = "恢复没有完成",
                supporting = if (terminalAuth) {
                    "当前设备登录状态已失效"
                } else {
                    "账号入口暂未确认"
                },
                primaryLabel = null,
                onPrimary = if (terminalAuth) {
                    // Terminal auth failures get no retry action; only back is offered.
                    null
                } else {
                    // Bumping the attempt re-keys the bootstrap effect, which clears the outcome
                    // and classifies again.
                    remember(bootstrapAttempt) { { bootstrapAttempt.intValue += 1 } }
                },
                onSecondary = recoveryBack,
            )
        }

        is AndroidAccountBootstrapOutcome.Success -> {
            when (current.entry) {
                AndroidAccountEntry.RESTORE -> {
                    // Keyed on the current outcome so a new Success rebuilds the restart action
                    // with the latest overview.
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
                            restartRestore(
                                accountId = accountId,
                                outcome = current,
                                publishedStore = publishedStore,
                                activeStore = activeStore,
                                creationStore = creationStore,
                                stageStore = stageStore,
                                birthLandingStore = birthLandingStore,
                                outcomeState = outcome,
                            )
                        }
                    }
                    AndroidRestoreFlowScreen(
                        context = context,
                        accountId = accountId,
                        repository = authRepository,
                        stageStore = stageStore,
                        localStore = publishedStore,
                        onPublished = onPublished,
                        onRestart = exitRestore,
                        onBack = recoveryBack,
                    )
                }

                AndroidAccountEntry.CREATION -> AndroidCreationFlowScreen(
                    context = context,
                    accountId = accountId,
                    repository = authRepository,
                    creationStore = creationStore,
                    publishedStore = publishedStore,
                    birthLandingStore = birthLandingStore,
                    onPublished = onPublished,
                    activeProfileStore = activeStore,
                    onBack = recoveryBack,
                )

                AndroidAccountEntry.HOME -> {
                    val local = publishedStore.load(accountId)
                    val localHasProfiles = !local?.snapshotBundle?.profileSnapshots.isNullOrEmpty()
                    // The restore stage is read only when there are no local profiles; otherwise
                    // it cannot affect the decision.
                    val stage = if (localHasProfiles) null else stageStore.load(accountId)
                    // An accepted activation keeps this account on the restore flow even with no
                    // local profiles yet.
                    val finalHomeWrite = stage?.state == AndroidRestoreStageState.ACTIVATION_ACCEPTED
                    // A null restore source is treated the same as "none".
                    val serverRequiresRestore = (current.overview.restoreSource ?: "none") != "none"
                    // An empty account with nothing left to restore goes back to creation.
                    if (!localHasProfiles && !finalHomeWrite && !serverRequiresRestore) {
                        // Residual state is purged before the outcome flips to CREATION, so the
                        // creation entry never sees leftovers from earlier attempts. The creation
                        // screen is shown right away so there is no blank frame in between.
                        LaunchedEffect(accountId) {
                            purgeResidualEmptyAccountState(
                                publishedStore = publishedStore,
                                activeProfileStore = activeStore,
                                creationStore = creationStore,
                                stageStore = stageStore,
                                birthLandingStore = birthLandingStore,
                                accountId = accountId,
                            )
                            outcome.value = current.copy(entry = AndroidAccountEntry.CREATION)
                        }
                        AndroidCreationFlowScreen(
                            context = context,
                            accountId = accountId,
                            repository = authRepository,
                            creationStore = creationStore,
                            publishedStore = publishedStore,
                            birthLandingStore = birthLandingStore,
                            onPublished = onPublished,
                            activeProfileStore = activeStore,
                            onBack = recoveryBack,
                        )
                    } else {
                        // Same restart wiring as the RESTORE entry, but it goes through the
                        // home-specific restart path.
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
                                restartRestoreFromHome(
                                    accountId = accountId,
                                    outcome = current,
                                    publishedStore = publishedStore,
                                    activeStore = activeStore,
                                    creationStore = creationStore,
                                    stageStore = stageStore,
                                    birthLandingStore = birthLandingStore,
                                    outcomeState = outcome,
                                )
                            }
                        }
                        AndroidRestoreFlowScreen(
                            context = context,
                            accountId = accountId,
                            repository = authRepository,
                            stageStore = stageStore,
                            localStore = publishedStore,
                            onPublished = onPublished,
                            onRestart = admissionChild,
                            onBack = recoveryBack,
                        )
                    }
                }
            }
        }
    }
}
