/*
 * Picks the color scheme from the saved appearance mode, then either shows the voice spike screen
 * or runs a small routing state machine. The machine holds three values: the signed-in account id,
 * a flag saying its profiles are published, and the bootstrap handed over by sign-in. Null account
 * gives the entry screen, unpublished gives recovery, and published gives home. Session
 * invalidation, purge and sign-out all reset these values through one main-thread callback.
 * Lifecycle and protocol-bus listeners trigger resyncs and profile reloads, and every screen
 * shares one bundle of encrypted stores.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The app's root. Without a stored session it shows the account entry; a signed-in account goes
 * through AndroidAccountRecoveryRoute (classify, then restore, first-Oki creation or home) and, once
 * its profiles are published on this device, home. An invalidated session, a purged account or a
 * sign-out returns to the entry.
 *
 * The launch targets are handed to home, which opens their chat and reports each handled by its
 * nonce; a target of another account is dropped as handled.
 */
@Composable
internal fun OKichatProductApp(
    credentialStore: Context,
    voiceAudioSpikeEnabled: Boolean,
    productLaunchTarget: AndroidAppLaunchTarget?,
    onProductLaunchTargetHandled: (String) -> Unit,
    proactivePushTarget: AndroidProactivePushLaunchTarget?,
    onProactivePushTargetHandled: (String) -> Unit,
) {
    val context = credentialStore
    // Reloaded on every resume, so a mode saved in settings applies when the app comes back.
    var appearanceMode by remember(context) { mutableStateOf(loadAndroidAppAppearanceMode(context)) }
    // With SYSTEM this reads the current configuration, so a night-mode change recomposes here and
    // flips the scheme.
    val isDark = androidAccountIsDark(appearanceMode)
    // The composition local and the Material scheme come from the same flag, so the account
    // screens' own drawing matches the Material components.
    CompositionLocalProvider(LocalAndroidAccountIsDark provides isDark) {
        MaterialTheme(colorScheme = if (isDark) darkColorScheme() else lightColorScheme()) {
            // The spike flag skips the whole account flow: no session is read and no stores are
            // opened.
            if (voiceAudioSpikeEnabled) {
                VoiceAudioSpikeScreen()
            } else {
                // On resume the mode is re-read from disk, while a change made inside home is
                // applied at once through onAppearanceChanged without a reload.
                AndroidProductAccountRoot(
                    context = context,
                    productLaunchTarget = productLaunchTarget,
                    onProductLaunchTargetHandled = onProductLaunchTargetHandled,
                    proactivePushTarget = proactivePushTarget,
                    onProactivePushTargetHandled = onProactivePushTargetHandled,
                    onResumed = { appearanceMode = loadAndroidAppAppearanceMode(context) },
                    onAppearanceChanged = { appearanceMode = it },
                )
            }
        }
    }
}

/**
 * Owns the routing state; each branch of the final when draws exactly one of entry, recovery or
 * home, and the compliance dialog is drawn beside whichever it is.
 */
@Composable
private fun AndroidProductAccountRoot(
    context: Context,
    productLaunchTarget: AndroidAppLaunchTarget?,
    onProductLaunchTargetHandled: (String) -> Unit,
    proactivePushTarget: AndroidProactivePushLaunchTarget?,
    onProactivePushTargetHandled: (String) -> Unit,
    onResumed: () -> Unit,
    onAppearanceChanged: (AndroidAppearanceMode) -> Unit,
) {
    // Each state change posted here runs as a main-thread message, whatever thread the posting
    // callback runs on.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val persistence = remember(context) { AndroidDeviceAuthPersistence(context) }
    // Keyed on persistence and seeded from the stored session, so a valid session opens straight
    // into recovery instead of the entry screen.
    var accountId by remember(persistence) { mutableStateOf(signedInAccountId(persistence)) }
    // Set once the recovery route has published the account's profiles on this device.
    var published by remember { mutableStateOf(false) }
    var initialBootstrap by remember { mutableStateOf<AndroidAccountBootstrapOutcome.Success?>(null) }
    // Bumped when another part of the app deletes a profile, so home reloads its profiles.
    var profileRevision by remember { mutableIntStateOf(0) }
    // Remembered once, so the repository and every listener hold the same reset callback.
    val returnToEntry = remember {
        {
            mainHandler.post {
                accountId = null
                published = false
                // Clearing the bootstrap means a later sign-in never reuses the previous account's
                // result.
                initialBootstrap = null
            }
            // post returns a Boolean; ending on Unit gives the lambda the () -> Unit type that its
            // consumers take.
            Unit
        }
    }
    val authRepository = remember(persistence) {
        // The repository calls returnToEntry when it finds the authenticated session invalid.
        DeviceAuthRepository(persistence, onAuthenticatedSessionInvalidated = returnToEntry)
    }
    val stores = remember(context) { AndroidProductAppStores(context) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on owner and repository, so a new repository gets fresh listeners bound to it.
    DisposableEffect(lifecycleOwner, authRepository) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                onResumed()
                // Runs on each ON_RESUME, after the appearance reload.
                authRepository.resetImmediateBiometricPromptSuppressionOnAppResume()
                AndroidProactivePushCoordinator.syncDeviceRegistrationIfReady(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A pending deletion re-runs the launch-time deletion sync, which is given returnToEntry
        // as its exit path.
        val unregisterPending = AndroidProtocolEventBus.addAccountPendingDeletionListener {
            mainHandler.post {
                AndroidAccountDeletionCoordinator.syncOnLaunchIfLoggedIn(context, authRepository, returnToEntry)
            }
        }
        // A purged account goes straight back to the entry screen.
        val unregisterPurged = AndroidProtocolEventBus.addAccountPurgedListener(returnToEntry)
        val unregisterProfileDeleted = AndroidProtocolEventBus.addProfileDeletedListener {
            mainHandler.post { profileRevision += 1 }
        }
        // This call's result is the effect's dispose result, run when the keys change or the root
        // leaves composition.
        ProductAppUnregisterEffect(
            lifecycleOwner,
            observer,
            unregisterPending,
            unregisterPurged,
            unregisterProfileDeleted,
        )
    }

    // A local copy lets the when branches below treat the id as non-null after the null check.
    val currentAccountId = accountId
    // A launch target for an account other than the signed-in one opens nothing.
    LaunchedEffect(productLaunchTarget, currentAccountId) {
        val target = productLaunchTarget ?: return@LaunchedEffect
        // For example, with account "a" signed in, a target for "b" is reported handled here and
        // dropped, and any target is dropped while signed out; targets for "a" are left for home
        // to report.
        if (currentAccountId == null || target.accountId != currentAccountId) {
            onProductLaunchTargetHandled(target.nonce)
        }
    }
    // Runs again each time the account changes; while signed out it does nothing.
    LaunchedEffect(currentAccountId) {
        if (currentAccountId != null) {
            AndroidAccountDeletionCoordinator.syncOnLaunchIfLoggedIn(context, authRepository, returnToEntry)
            AndroidProactivePushCoordinator.syncDeviceRegistrationIfReady(context, authRepository = authRepository)
            AndroidComplianceSafetyCenter.configureSessionSync(context, authRepository)
            // force = true makes the policy fetch run even if a copy is already held.
            AndroidComplianceSafetyCenter.syncCompliancePolicyFromServer(context, force = true)
        }
    }

    when {
        // hasLocalOkiForAccount is false for a null id, for an account with nothing published, and
        // for one whose snapshot lists no profiles.
        currentAccountId == null -> AndroidAccountEntryScreen(
            authRepository = authRepository,
            hasLocalOkiForAccount = { id ->
                id != null && !stores.publishedStore.load(id)?.snapshotBundle?.profileSnapshots.isNullOrEmpty()
            },
            onEntered = { bootstrap ->
                initialBootstrap = bootstrap
                published = false
                accountId = signedInAccountId(persistence)
            },
        )

        // onPublished moves the route to home; recovery always starts with published set to false.
        !published -> AndroidAccountRecoveryRoute(
            context = context,
            accountId = currentAccountId,
            authRepository = authRepository,
            stageStore = stores.stageStore,
            creationStore = stores.creationStore,
            publishedStore = stores.publishedStore,
            birthLandingStore = stores.birthLandingStore,
            activeProfileStore = stores.activeProfileStore,
            initialBootstrap = initialBootstrap,
            onPublished = { published = true },
            onSessionInvalidated = returnToEntry,
        )

        else -> AndroidAccountHomeScreen(
            context = context,
            accountId = currentAccountId,
            authRepository = authRepository,
            stores = stores,
            profileRevision = profileRevision,
            productLaunchTarget = productLaunchTarget?.takeIf { it.accountId == currentAccountId },
            onProductLaunchTargetHandled = onProductLaunchTargetHandled,
            proactivePushTarget = proactivePushTarget,
            onProactivePushTargetHandled = onProactivePushTargetHandled,
            onAppearanceChanged = onAppearanceChanged,
            onRecoveryNeeded = { published = false },
            onSignedOut = returnToEntry,
        )
    }
    // Outside the when, so the report dialog can appear over entry, recovery or home.
    AndroidComplianceReportDialog(authRepository)
}

/**
 * The encrypted stores the account screens share, each under the name its other users open it
 * with.
 */
internal class AndroidProductAppStores(context: Context) {
    /**
     * No names are passed here, so this store uses AndroidEncryptedFileStore's default names.
     */
    val stageStore = AndroidRestoreStageStore(AndroidEncryptedFileStore(context))
    val creationStore = AndroidCreationStageStore(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.creation-stage.aes-v1",
            "okichat_creation_stages_v1",
        ),
    )
    val publishedStore = AndroidPublishedAccountStore(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.published-account.aes-v1",
            "okichat_published_accounts_v1",
        ),
    )
    val birthLandingStore = AndroidBirthLandingStore(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.birth-landing.aes-v1",
            "okichat_birth_landings_v1",
        ),
    )
    val activeProfileStore = AndroidActiveProfileStore(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.active-profile.aes-v1",
            "okichat_active_profiles_v1",
        ),
    )
    val voiceSettingsStore = AndroidVoiceSettingsStore(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.voice-settings.aes-v1",
            "okichat_voice_settings_v1",
        ),
    )
    /**
     * Same names as loadAndroidAppAppearanceMode uses, so both open the same encrypted file.
     */
    val clientSettingsStore = AndroidClientSettingsStore(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.client-settings.aes-v1",
            "okichat_client_settings_v1",
        ),
    )
    val profileOverrideStore = AndroidProfileOverrideStore(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.profile-overrides.aes-v1",
            "okichat_profile_overrides_v1",
        ),
    )
    val chatProfilePatchStore = AndroidChatProfilePatchStore(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.chat-profile-patches.aes-v1",
            "okichat_chat_profile_patches_v1",
        ),
    )
    val handoverCursorStore = AndroidHandoverUploadCursorStore(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.handover-upload-cursors.aes-v1",
            "okichat_handover_upload_cursors_v1",
        ),
    )
    val emotionStore = AndroidOkiEmotionStore(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.oki-emotion.aes-v1",
            "okichat_oki_emotions_v1",
        ),
    )
    val profileDeletionJournalStore = AndroidProfileDeletionJournalStore(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.profile-deletion-journal.aes-v1",
            "okichat_profile_deletion_journals_v1",
        ),
    )
    val farewellMemoryStore = AndroidFarewellMemoryStore(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.farewell-memory.aes-v1",
            "okichat_farewell_memories_v1",
        ),
    )

    /**
     * The profile home shows and chats with: the published one with this device's saved profile
     * edit and client settings (memory consent) applied.
     */
    fun chatProfile(account: AndroidPublishedAccount, profileId: String): AndroidChatProfile? {
        // Null when the published store has no such profile for this account.
        val published = publishedStore.profile(account, profileId) ?: return null
        // The snapshot may be missing, and appliedTo then receives null.
        val snapshot = account.snapshotBundle.profileSnapshots.firstOrNull { it.profileId == profileId }
        // With no saved edit for this account and profile, the published profile passes through
        // unchanged.
        val edited = profileOverrideStore.load(account.accountId, profileId)?.appliedTo(published, snapshot) ?: published
        // With nothing saved, default client settings apply; memory counts as enabled when the
        // persona context has no memoryEnabled key.
        return clientSettingsStore.load(account.accountId, AndroidClientSettings())
            .appliedTo(edited, published.personaContext.optBoolean("memoryEnabled", true))
    }

    /**
     * Builds a new manager on each call, but it shares this bundle's store instances, so its local
     * cleanup touches the same stores the screens read.
     */
    fun profileDeletionManager(context: Context, authRepository: DeviceAuthRepository) = AndroidProfileDeletionManager(
        repository = AndroidProfileDeletionRepository(AuthenticatedHttpExecutor(authRepository)),
        journalStore = profileDeletionJournalStore,
        publishedStore = publishedStore,
        localCleaner = AndroidDeletedProfileLocalCleaner(
            context,
            clientSettingsStore,
            profileOverrideStore,
            voiceSettingsStore,
            emotionStore,
            activeProfileStore,
            chatProfilePatchStore,
        ),
    )
}

/**
 * The account of the stored session: a renewal credential that needs no explicit login, with a
 * verified account entry. Null sends the person to the entry.
 */
internal fun signedInAccountId(persistence: DeviceAuthPersistence): String? =
    persistence.accountId()
        ?.takeIf { persistence.hasPersistedSessionCredential() && persistence.accountEntryVerified() }
