/*
 * Draws the chat with one profile and wires every part of it: it resolves the signed-in account,
 * builds the repositories and stores for that account, and keeps the conversation as many
 * remembered state holders that helper functions read and write. Messages flow from the store into
 * messagesState, are filtered and cut into a window, and are drawn by a LazyColumn. User actions
 * (send, delete, edit image, retry music, confirm lyrics, voice capture) update messagesState and
 * save it through the store. Effects register lifecycle observers, a broadcast receiver, event-bus
 * handlers, a sync listener and a session subscriber, and hand each to a dispose object. The
 * helpers at the end read picked files into pending attachments and grow the history window from
 * the device or the cloud.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardVoice
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.net.URLConnection
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The broadcast other parts of the app send to put text into the open chat (see ChatIntentReceiver). */
internal const val ACTION_CHAT_INTENT = "cn.fenroren.okichat.android.action.CHAT_INTENT"

/** How long the chat stays quiet after Oki's reply before Oki says something of its own. */
private const val PROACTIVE_NUDGE_DELAY_MILLIS = 3 * 60 * 1000L

/**
 * The chat with one Oki: the thread (newest at the bottom, older history paged in from the device
 * and the cloud as the person scrolls up), the composer with text, hold-to-talk and attachments,
 * and the sheets it opens (long message, gallery, camera, notebook).
 */
@Composable
internal fun AndroidChatScreen(
    profile: AndroidChatProfile,
    store: ChatMessageStore,
    server: AndroidChatServing,
    showAccountButton: Boolean,
    onAccountClick: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Long-lived objects below (repositories, stores, the broadcast receiver registration) get the
    // application context, so they do not keep the activity's context alive.
    val appContext = context.applicationContext
    val lifecycleOwner = LocalLifecycleOwner.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val isDark = LocalAndroidAccountIsDark.current
    // Callbacks that arrive from the event bus, the sync coordinator and the voice and recall
    // paths post through this main-looper handler, so every write to the Compose state here
    // happens on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // The device model name goes to the chat, upload, quota and sync calls as the device label.
    val deviceName = Build.MODEL
    // Read once for the life of this composition; a later sign-in or sign-out is not picked up
    // until the screen is composed anew.
    val accountId = remember { normalizeAccountId(AndroidDeviceAuthPersistence(appContext).accountId()) }
    // With no signed-in account only a centred prompt to log in is drawn, and the function returns
    // before any repository, effect or receiver is created; below this point accountId is non-null
    // by smart cast.
    if (accountId == null) {
        Box(Modifier.fillMaxSize().statusBarsPadding(), contentAlignment = Alignment.Center) {
            Text("请先登录后再和${profile.displayName}聊天。")
        }
        return
    }
    // All network repositories below share this single authenticated executor; since
    // authRepository is remembered without a key, the chain is built once and the later
    // remember(executor) keys never change.
    val authRepository = remember { DeviceAuthRepository(AndroidDeviceAuthPersistence(appContext)) }
    val executor = remember(authRepository) { AuthenticatedHttpExecutor(authRepository) }
    val mediaUploader = remember(executor) { AndroidMediaUploadRepository(executor) }
    val imageWorker = remember(executor) { AndroidImageWorkerRepository(executor) }
    val musicWorker = remember(executor) { AndroidMusicJobRepository(executor) }
    val documentExtractor = remember(executor) { AndroidDocumentExtractRepository(executor) }
    val documentWriter = remember(executor) { AndroidDocumentWriteRepository(executor) }
    // Attachment files are kept per account and per profile, so switching profile builds a new
    // store while accountId stays the one captured above.
    val attachmentFileStore = remember(profile.profileId) { AndroidChatAttachmentFileStore(appContext, accountId, profile.profileId) }
    val voiceFileStore = remember { AndroidVoiceMessageFileStore(appContext) }
    // Passed to the speech, voice and send paths as the reaction to an ended session: the screen
    // simply leaves through onBack.
    val onSessionInvalidated: () -> Unit = remember { { onBack() } }
    // Rebuilt when the profile id changes; the notebook store, reminder scheduler and remote
    // service all share the same attachment file store and executor.
    val notebookDependencies = remember(profile.profileId) {
        AndroidChatNotebookDependencies(
            accountId = accountId,
            store = AndroidEncryptedNotebookStore(appContext, accountId, profile.profileId),
            remoteService = AndroidNotebookRepository(executor),
            fileStore = attachmentFileStore,
            reminderScheduler = AndroidNotebookReminderScheduler(appContext),
            eventBuffer = AndroidNotebookEventBuffer(),
            deviceName = deviceName,
        )
    }
    // One encrypted patch store for all profiles; patches are looked up by account and profile id
    // on each apply.
    val patchStore = remember {
        AndroidChatProfilePatchStore(
            AndroidEncryptedFileStore(appContext, "cn.fenroren.okichat.android.chat-profile-patches.aes-v1", "okichat_chat_profile_patches_v1"),
        )
    }
    // The profile with its stored patches applied. Display name, placeholders and every send read
    // this value rather than the raw profile argument, and the callback below refreshes it when a
    // patch is saved.
    val runtimeProfileState = remember(profile) { mutableStateOf(patchStore.apply(accountId, profile)) }
    // Phrases the patch store says to avoid for this profile, passed into each send.
    val activeAvoidPhrasesState = remember(profile.profileId) { mutableStateOf(patchStore.avoidPhrases(accountId, profile.profileId)) }
    // After a patch changes, the callback re-applies all patches to the raw profile and replaces
    // runtimeProfileState, which recomposes the header and composer with the new values.
    val profilePatchDependencies = remember(profile) {
        AndroidChatProfilePatchDependencies(accountId, patchStore) {
            runtimeProfileState.value = patchStore.apply(accountId, profile)
        }
    }

    // ---- Thread state ----
    val messagesState = remember(store) { mutableStateOf(store.load()) }
    // The controller holds the authoritative draft; draftValue is the copy the TextField shows,
    // and every external change is followed by copying draftController.latestValue into it.
    val draftController = remember { AndroidChatDraftController(TextFieldValue()) }
    var draftValue by remember { mutableStateOf(TextFieldValue()) }
    // Kept in step with the draft text so send checks and helpers can read blankness without the
    // TextFieldValue.
    val hasNonBlankDraftState = remember { mutableStateOf(false) }
    // True while a reply is in flight: the header shows the typing label, the attachment menu is
    // disabled, and the foreground retry waits for it to clear.
    val pendingState = remember { mutableStateOf(false) }
    val noticeState = remember { mutableStateOf<AndroidChatNotice?>(null) }
    // The status line under the composer shows this value first and falls back to
    // attachmentStatusState only when this one is null.
    val composerStatusState = remember { mutableStateOf<String?>(null) }
    val attachmentStatusState = remember { mutableStateOf("") }
    val attachmentMenuPresentedState = remember { mutableStateOf(false) }
    val pendingAttachmentsState = remember { mutableStateOf<List<AndroidPendingChatAttachment>>(emptyList()) }
    val composerModeState = remember { mutableStateOf(AndroidChatComposerMode.TEXT) }
    val creationSelection = remember { AndroidCreationCapabilitySelection(appContext) }
    val creationFormState = remember { mutableStateOf<AndroidCreationFormState?>(null) }
    val activeCreationCapabilityState = remember { mutableStateOf<AndroidCreationCapability?>(null) }
    val activeLifeSkillIdState = remember { mutableStateOf<String?>(null) }
    val queuedCatchUpLifeSkillIdState = remember { mutableStateOf<String?>(null) }
    // A plain list, not Compose state: adding to it does not recompose; the send path and the
    // breathing-bubble dispose object read and drain it.
    val pendingBreathingBubbles = remember { mutableListOf<Pair<AndroidChatMessage, String>>() }
    val activeBreathingJobState = remember { mutableStateOf<Job?>(null) }
    // The activeStream* holders describe the one reply stream in flight: when it was sent, how to
    // cancel it, the user message it answers, and merge bookkeeping; they are only read and
    // written by the send helpers.
    val activeStreamSentAtMsState = remember { mutableLongStateOf(0L) }
    val activeStreamCancellableState = remember { mutableStateOf<AuthenticatedHttpCancellable?>(null) }
    val activeStreamUserMessageState = remember { mutableStateOf<AndroidChatMessage?>(null) }
    val activeStreamFirstBubblePresentedState = remember { mutableStateOf(false) }
    val activeStreamHasSideEffectsState = remember { mutableStateOf(false) }
    val activeStreamEffectiveTextState = remember { mutableStateOf("") }
    val activeStreamMergedIdsState = remember { mutableStateOf<List<String>>(emptyList()) }
    val activeStreamCancelledForMergeState = remember { mutableStateOf(false) }
    // The queuedCatchUp* holders keep a message, its merged text and merged ids waiting behind the
    // active stream.
    val queuedCatchUpState = remember { mutableStateOf<AndroidChatMessage?>(null) }
    val queuedCatchUpMergedTextState = remember { mutableStateOf("") }
    val queuedCatchUpMergedIdsState = remember { mutableStateOf<List<String>>(emptyList()) }
    // Bumped by the send path when the user sends; the recall loop compares it to the value stored
    // in its request to notice a newer user message.
    val userMessageRevisionState = remember { mutableLongStateOf(0L) }
    // Setting a request here starts the recall effect below, keyed on this value.
    val pendingRecallRequestState = remember { mutableStateOf<AndroidPendingRecallRequest?>(null) }
    val completedTextChatRoundsInSessionState = remember { mutableIntStateOf(0) }
    // Holds (user message id, text) of the last failed send; the retry button and the resume
    // handler pass first as retryUserMessageId and second as the text.
    val failedSendRetryState = remember { mutableStateOf<Pair<String, String>?>(null) }
    val failedSendRetryUserMessageIdState = remember { mutableStateOf<String?>(null) }
    val quotaDeferredAttachmentMessageIdState = remember { mutableStateOf<String?>(null) }
    // Checked on resume together with failedSendRetryState to retry one failed send automatically.
    val pendingForegroundAutoRetryState = remember { mutableStateOf(false) }
    // Set on stop when a send is still pending, so the send path can tell a reply crossed a trip
    // to the background.
    val activeSendExperiencedBackgroundState = remember { mutableStateOf(false) }
    // Plain sets of action ids already run; retryFailedMusic removes an id from the music set
    // before running that action again.
    val executedImageActionIds = remember { mutableSetOf<String>() }
    val executedMusicActionIds = remember { mutableSetOf<String>() }
    // Maps a message id to the music action and trigger text that failed; its keys decide which
    // rows show a retry button.
    val failedMusicRetryMapState = remember { mutableStateOf<Map<String, Pair<AndroidServerCapabilityAction, String>>>(emptyMap()) }
    val playbackState = remember { mutableStateOf(AndroidVoiceMessagePlaybackState()) }
    val quotaState = remember { mutableStateOf<AndroidEntitlementQuotaState?>(null) }
    val editingImageState = remember { mutableStateOf<AndroidEditableUserImage?>(null) }
    // Image entries for the gallery, rebuilt from all visible messages each time an image is
    // opened.
    val gallerySeedsState = remember { mutableStateOf<List<AndroidChatVisibleImageSeed>>(emptyList()) }
    val selectedMessageIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    // A plain list handed to the send lambda for uploads in progress; changes to it do not
    // recompose.
    val pendingUploads = remember { mutableListOf<AndroidPendingUpload>() }
    val longMessageState = remember { mutableStateOf<Pair<String, String>?>(null) }
    // The gallery overlay shows only while this is non-null and gallerySeedsState is non-empty;
    // closing sets it back to null.
    var galleryInitialAssetId by remember { mutableStateOf<String?>(null) }
    val cameraPresentedState = remember { mutableStateOf(false) }
    val notebookPresentedState = remember { mutableStateOf(false) }
    // A snapshot of what the person is doing (pending reply, draft, attachments, focus), refreshed
    // by an effect below and given to the nudge host.
    val proactiveActivityState = remember { mutableStateOf(AndroidProactiveChatActivity()) }
    // Null means no nudge is planned; keyed by profile id so a new profile starts with none.
    val nudgeScheduleState = remember(profile.profileId) { mutableStateOf<AndroidProactiveNudgeSchedule?>(null) }
    var composerFocused by remember { mutableStateOf(false) }

    // ---- Voice message state ----
    val voicePhase = remember { mutableStateOf(AndroidVoiceMessagePhase.IDLE) }
    val voicePressActive = remember { mutableStateOf(false) }
    val voiceCancelArmed = remember { mutableStateOf(false) }
    // Each voice turn gets the next number; the observer keeps the number it was made with along
    // with this state, so it can compare against the current turn.
    val voiceTurnGeneration = remember { mutableLongStateOf(0L) }
    val voiceController = remember { mutableStateOf<AndroidVoiceMessageControlling?>(null) }
    val voiceCaptureStartedAtMillis = remember { mutableStateOf(0L) }
    val voiceDurationSeconds = remember { mutableDoubleStateOf(0.0) }
    val voiceTranscript = remember { mutableStateOf<String?>(null) }
    val voiceReceivedTranscript = remember { mutableStateOf(false) }
    val outgoingVoiceMessageId = remember { mutableStateOf<String?>(null) }
    val outgoingVoiceAttachmentId = remember { mutableStateOf<String?>(null) }
    val outgoingVoiceLocalPath = remember { mutableStateOf<String?>(null) }
    // One permission launcher serves both dictation and voice messages, so this records which flow
    // asked; the result handler acts on it and resets it to NONE.
    val permissionAction = remember { mutableStateOf(AndroidChatAudioPermissionAction.NONE) }

    // ---- History window state ----
    val listState = rememberLazyListState()
    // How many of the newest visible messages the window may show; it grows through nextLimit when
    // older local rows are revealed and by the loaded count when a cloud page arrives.
    val renderedMessageLimitState = remember { mutableIntStateOf(AndroidChatHistoryPagingPolicy.INITIAL_MESSAGE_COUNT) }
    // True while the list should stay pinned to its newest row; user scrolling and loading earlier
    // history turn it off, and any sent or received message turns it back on.
    val followLatestState = remember { mutableStateOf(true) }
    // Records now and the delay; the nudge host below receives the schedule and can reschedule or
    // stop it through callbacks.
    val scheduleNudge: (Long) -> Unit = { delayMillis ->
        nudgeScheduleState.value = AndroidProactiveNudgeSchedule(scheduledAtEpochMillis = System.currentTimeMillis(), delayMillis = delayMillis)
    }
    // Each reply of Oki's starts the wait for the in-app nudge, unless proactive messages are off.
    val onOkiReplyCommitted: () -> Unit = {
        followLatestState.value = true
        if (AndroidComplianceSafetyCenter.isAllowProactiveMessages(appContext)) scheduleNudge(PROACTIVE_NUDGE_DELAY_MILLIS)
        else nudgeScheduleState.value = null
    }
    // Monotonic time of the last load of older history, read by the auto-load collector.
    val lastAutoLoadAtMsState = remember { mutableLongStateOf(0L) }
    // Becomes true after the anchor effect first runs; automatic loads (roundLoadEarlier) wait for
    // it so they do not fire before the list has laid out.
    val hasHydratedListState = remember { mutableStateOf(false) }
    // Once the person has revealed earlier rows, the render health tier no longer cuts the window.
    val hasExpandedEarlierInSessionState = remember { mutableStateOf(false) }
    // (message id, pixel offset) of the row that was on top before older rows went in above it.
    val pendingAnchorRestoreState = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val isLoadingOlderCloud = remember { mutableStateOf(false) }
    // Starts true so the load-earlier header shows until a cloud page reports that nothing older
    // remains.
    val cloudHasMoreOlder = remember { mutableStateOf(true) }

    // Dictation writes straight into the draft through the controller and mirrors it into
    // draftValue; an empty status string becomes null so the status line can fall back to the
    // attachment status.
    val speechController = remember {
        AndroidChatSpeechController(
            context = appContext,
            onDraft = { update ->
                draftController.setExternal(TextFieldValue(update.text, TextRange(update.cursorOffset)))
                draftValue = draftController.latestValue
                hasNonBlankDraftState.value = update.text.isNotBlank()
            },
            onStatus = { composerStatusState.value = it?.ifEmpty { null } },
            onActiveChanged = {},
            cloudAsrFactory = { partial, commit, status, active ->
                AndroidCloudAsrSpeechSession(
                    appContext, runtimeProfileState.value, AndroidChatUiContract.roleOption(runtimeProfileState.value), authRepository,
                    deviceName, partial, commit, { status(it.orEmpty()) }, active, onSessionInvalidated,
                )
            },
        )
    }
    // Plays voice attachments and reports its state into playbackState, which each row reads to
    // draw play progress.
    val voicePlayer = remember {
        AndroidVoiceMessagePlayer(
            context = appContext,
            fileStore = voiceFileStore,
            onState = { playbackState.value = it },
            onPlaybackCompleted = { assetId ->
                messagesState.value = messagesState.value.map { message ->
                    val done = AndroidVoiceMessageContract.shouldMarkListened(message.sender == AndroidChatSender.USER, true)
                    // Messages without the finished asset are returned unchanged, so only the one
                    // row holding it is copied; a message with two attachments changes just the
                    // matching one.
                    if (!done || message.attachments.none { it.assetId == assetId }) message
                    else message.copy(attachments = message.attachments.map { if (it.assetId == assetId) it.copy(hasBeenListened = true) else it })
                }
                store.save(messagesState.value)
            },
        )
    }
    // The factory is given a provider lambda, so every voice session it makes reads the patched
    // profile current at that time.
    val voiceFactory = remember(profile.profileId) {
        AndroidVoiceMessageSessionFactory(appContext, { runtimeProfileState.value }, accountId, authRepository, deviceName, onSessionInvalidated)
    }
    // When frames come slowly the thread draws fewer messages, as the tier allows.
    val renderHealthTierState = remember { mutableStateOf(AndroidRenderHealthTier.NORMAL) }
    val watchdog = remember { AndroidChatRenderHealthWatchdog { tier, _ -> renderHealthTierState.value = tier } }
    // The result of the notification permission request is ignored here.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Each picked URI is read in full; unreadable ones are dropped and reported with one notice,
    // and the readable ones are appended after any attachments already pending.
    val mediaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val picked = uris.mapNotNull { uri -> pendingAttachmentFrom(appContext, uri) }
        // For example three files picked and one unreadable: two chips appear and the notice shows
        // once.
        if (picked.size < uris.size) noticeState.value = AndroidChatNotice("有文件没能读取", "这个文件读不出来，换一个再试试。")
        pendingAttachmentsState.value = pendingAttachmentsState.value + picked
    }

    // Every send goes through this wrapper with the whole set of state holders; with no arguments
    // it sends the draft, while textOverride, retryUserMessageId and creationSubmission send given
    // text, retry a failed message or submit a creation form. Afterwards the controller's draft is
    // copied into draftValue so any change the send made to it shows in the TextField.
    fun send(textOverride: String? = null, retryUserMessageId: String? = null, creationSubmission: AndroidCreationFormSubmission? = null) = sendCurrentMessage(
        draftController, creationSelection,
        context = appContext, store = store, focusManager = focusManager, keyboardController = keyboardController,
        onUserInteractionCommitted = { _, _ -> followLatestState.value = true },
        profile = runtimeProfileState.value, speechController = speechController,
        notebookDependencies = notebookDependencies, uiLifecycleOwner = lifecycleOwner, mediaUploader = mediaUploader,
        pendingBreathingBubbles = pendingBreathingBubbles, activeBreathingJobState = activeBreathingJobState,
        messagesState = messagesState, creationFormState = creationFormState, composerStatusState = composerStatusState,
        activeLifeSkillIdState = activeLifeSkillIdState, pendingAttachmentsState = pendingAttachmentsState,
        pendingState = pendingState, activeCreationCapabilityState = activeCreationCapabilityState,
        queuedCatchUpLifeSkillIdState = queuedCatchUpLifeSkillIdState,
        activeStreamSentAtMsState = activeStreamSentAtMsState, activeStreamCancellableState = activeStreamCancellableState,
        activeStreamUserMessageState = activeStreamUserMessageState,
        activeStreamFirstBubblePresentedState = activeStreamFirstBubblePresentedState,
        activeStreamHasSideEffectsState = activeStreamHasSideEffectsState, noticeState = noticeState,
        userMessageRevisionState = userMessageRevisionState, pendingRecallRequestState = pendingRecallRequestState,
        notificationPermissionLauncher = notificationPermissionLauncher,
        profilePatchDependencies = profilePatchDependencies, runtimeProfileState = runtimeProfileState,
        mainHandler = mainHandler, onSessionInvalidated = onSessionInvalidated,
        activeAvoidPhrasesState = activeAvoidPhrasesState, queuedCatchUpMergedTextState = queuedCatchUpMergedTextState,
        activeStreamEffectiveTextState = activeStreamEffectiveTextState,
        queuedCatchUpMergedIdsState = queuedCatchUpMergedIdsState, activeStreamMergedIdsState = activeStreamMergedIdsState,
        activeStreamCancelledForMergeState = activeStreamCancelledForMergeState, queuedCatchUpState = queuedCatchUpState,
        hasNonBlankDraftState = hasNonBlankDraftState,
        completedTextChatRoundsInSessionState = completedTextChatRoundsInSessionState,
        attachmentStatusState = attachmentStatusState, attachmentMenuPresentedState = attachmentMenuPresentedState,
        failedSendRetryState = failedSendRetryState,
        quotaDeferredAttachmentMessageIdState = quotaDeferredAttachmentMessageIdState,
        failedSendRetryUserMessageIdState = failedSendRetryUserMessageIdState,
        pendingForegroundAutoRetryState = pendingForegroundAutoRetryState,
        activeSendExperiencedBackgroundState = activeSendExperiencedBackgroundState,
        documentExtractor = documentExtractor, service = server, onOkiReplyCommitted = onOkiReplyCommitted,
        documentWriter = documentWriter, breathingScope = scope, chatQuotaStore = AndroidCompanionQuotaStore,
        chatQuotaAccountId = accountId, chatQuotaDeviceName = deviceName, authRepository = authRepository,
        executedImageActionIds = executedImageActionIds, imageWorker = imageWorker,
        executedMusicActionIds = executedMusicActionIds, musicWorker = musicWorker, voicePlayer = voicePlayer,
        failedMusicRetryMapState = failedMusicRetryMapState, textOverride = textOverride,
        retryUserMessageId = retryUserMessageId, creationSubmission = creationSubmission,
    ).also { draftValue = draftController.latestValue }

    /** Edits the picture chosen in the gallery with the typed words as the instruction. */
    fun editImage(instruction: String, messageId: String) {
        // Uses the first image attachment of the chosen message; if the message or image is gone,
        // nothing happens and the draft is kept.
        val image = messagesState.value.firstOrNull { it.id == messageId }?.attachments?.firstOrNull { it.kind == AndroidAttachmentKind.IMAGE } ?: return
        // The instruction was taken from the draft, so the composer is cleared before the edit
        // runs.
        draftController.setExternal(TextFieldValue())
        draftValue = draftController.latestValue
        // The action id joins the asset id with a random UUID, so every edit of the same picture
        // has a distinct id in executedImageActionIds; the reference fields copy the source
        // image's asset id, URL, hash and type.
        executeImageAction(
            executedImageActionIds, appContext, runtimeProfileState.value, store, imageWorker, messagesState, noticeState,
            notebookDependencies, runtimeProfileState, mainHandler, AndroidCompanionQuotaStore, accountId, deviceName,
            authRepository, onSessionInvalidated,
            AndroidServerCapabilityAction(
                actionId = "edit-${image.assetId}-${UUID.randomUUID()}",
                type = "edit_image.edit",
                instruction = instruction,
                referenceAssetId = image.assetId,
                referenceRemoteUrl = image.remoteUrl,
                referenceSha256 = image.sha256,
                referenceMimeType = image.mimeType,
            ),
            messageId, instruction, messageId,
        )
    }

    // The turn number is bumped before the observer is made, so the observer holds the new turn
    // while older observers keep older numbers; the controller is created and started at once and
    // stored for the press-end and dispose paths.
    fun startVoiceMessage() {
        voiceTurnGeneration.longValue += 1
        val observer = VoiceMessageObserver(
            mainHandler, voiceTurnGeneration.longValue, voiceTurnGeneration, voicePressActive, voiceController,
            voiceCaptureStartedAtMillis, voiceDurationSeconds, voicePhase, composerStatusState, voiceTranscript,
            voiceReceivedTranscript, outgoingVoiceMessageId, store, messagesState, voiceFileStore, runtimeProfileState.value,
            mediaUploader, onOkiReplyCommitted, outgoingVoiceLocalPath, noticeState, notebookDependencies,
            notificationPermissionLauncher, runtimeProfileState, executedImageActionIds, appContext, imageWorker,
            AndroidCompanionQuotaStore, accountId, deviceName, authRepository, onSessionInvalidated, pendingState,
            voiceCancelArmed, outgoingVoiceAttachmentId,
        )
        voiceController.value = voiceFactory.create(observer).also { it.start() }
    }
    // A grant for a voice message does not start recording: the person is asked to press again. A
    // grant for dictation starts it at the draft's cursor; a denial for dictation shows the
    // microphone status text.
    val audioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && permissionAction.value == AndroidChatAudioPermissionAction.VOICE_MESSAGE) {
            composerStatusState.value = "已允许使用麦克风，请再按住说话。"
        }
        if (granted && permissionAction.value == AndroidChatAudioPermissionAction.SPEECH_INPUT) {
            speechController.start(draftValue.text, draftValue.selection.end)
        }
        if (!granted && permissionAction.value == AndroidChatAudioPermissionAction.SPEECH_INPUT) {
            composerStatusState.value = AndroidChatSpeechController.MICROPHONE_PERMISSION_STATUS
        }
        permissionAction.value = AndroidChatAudioPermissionAction.NONE
    }
    // Clears every piece of voice-turn state in one call; endVoiceMessagePress receives it as its
    // reset step.
    fun resetVoiceTurn() = resetVoiceTurnUi(
        pendingState, voicePhase, voicePressActive, voiceCancelArmed, voiceDurationSeconds, voiceCaptureStartedAtMillis,
        voiceController, voiceTranscript, voiceReceivedTranscript, outgoingVoiceMessageId, outgoingVoiceAttachmentId,
        outgoingVoiceLocalPath,
    )

    // ---- Effects ----
    DisposableEffect(lifecycleOwner) {
        // The watchdog starts with the effect and is passed to the dispose object together with
        // the lifecycle observer and voice objects.
        watchdog.start()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // On stop, a send in flight is marked as having gone to the background, and
                // pending encrypted chat writes are flushed synchronously before the app leaves
                // the foreground.
                Lifecycle.Event.ON_STOP -> {
                    if (pendingState.value) activeSendExperiencedBackgroundState.value = true
                    AndroidEncryptedChatStore.flushPendingWritesSync()
                }
                Lifecycle.Event.ON_RESUME -> {
                    // A send that failed while away is tried once more on return.
                    val retry = failedSendRetryState.value
                    // Retries only when the flag is set, a failed send is recorded and nothing is
                    // pending; the flag is cleared before sending so a second resume does not
                    // retry the same message again.
                    if (pendingForegroundAutoRetryState.value && retry != null && !pendingState.value) {
                        pendingForegroundAutoRetryState.value = false
                        send(textOverride = retry.second, retryUserMessageId = retry.first)
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        AndroidChatScreenMainDispose(
            watchdog, lifecycleOwner, observer, voicePlayer, { proactiveActivityState.value = it },
            voicePhase, voiceTurnGeneration, voiceController,
        )
    }
    // The speech controller gets its own dispose object, recreated only if the controller instance
    // changes.
    DisposableEffect(speechController) { SpeechControllerDisposable(speechController) }
    // Keyed on Unit, so the breathing-bubble cleanup is registered once and runs when the screen
    // leaves composition.
    DisposableEffect(Unit) {
        BreathingBubbleDisposable(pendingBreathingBubbles, store, activeBreathingJobState, messagesState, activeStreamCancellableState)
    }
    // The receiver gets the same state holders as send, so a broadcast can change the draft or
    // send exactly as the screen itself would; it is re-registered when the profile changes.
    DisposableEffect(profile.profileId) {
        val receiver = ChatIntentReceiver(
            store, draftController, messagesState, hasNonBlankDraftState, creationSelection, appContext, focusManager,
            keyboardController, { _, _ -> followLatestState.value = true }, runtimeProfileState.value, speechController,
            notebookDependencies, lifecycleOwner, mediaUploader, pendingBreathingBubbles, activeBreathingJobState,
            creationFormState, composerStatusState, activeLifeSkillIdState, pendingAttachmentsState, pendingState,
            activeCreationCapabilityState, queuedCatchUpLifeSkillIdState, activeStreamSentAtMsState,
            activeStreamCancellableState, activeStreamUserMessageState, activeStreamFirstBubblePresentedState,
            activeStreamHasSideEffectsState, noticeState, userMessageRevisionState, pendingRecallRequestState,
            notificationPermissionLauncher, profilePatchDependencies, runtimeProfileState, mainHandler, onSessionInvalidated,
            activeAvoidPhrasesState, queuedCatchUpMergedTextState, activeStreamEffectiveTextState, queuedCatchUpMergedIdsState,
            activeStreamMergedIdsState, activeStreamCancelledForMergeState, queuedCatchUpState,
            completedTextChatRoundsInSessionState, attachmentStatusState, attachmentMenuPresentedState, failedSendRetryState,
            quotaDeferredAttachmentMessageIdState, failedSendRetryUserMessageIdState, pendingForegroundAutoRetryState,
            activeSendExperiencedBackgroundState, documentExtractor, server, onOkiReplyCommitted,
            documentWriter, scope, AndroidCompanionQuotaStore, accountId, deviceName, authRepository,
            executedImageActionIds, imageWorker, executedMusicActionIds, musicWorker, voicePlayer, failedMusicRetryMapState,
        )
        // Registered not exported, so only broadcasts from this app with ACTION_CHAT_INTENT
        // arrive; API 33 and later take the flag directly, older versions go through
        // ContextCompat.
        if (Build.VERSION.SDK_INT >= 33) appContext.registerReceiver(receiver, IntentFilter(ACTION_CHAT_INTENT), Context.RECEIVER_NOT_EXPORTED)
        else ContextCompat.registerReceiver(appContext, receiver, IntentFilter(ACTION_CHAT_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED)
        AndroidChatScreenReceiverDispose(appContext, receiver)
    }
    // A draft the receiver sets shows in the composer, as the event bus handler's does.
    LaunchedEffect(draftController.externalSyncVersion) { draftValue = draftController.latestValue }
    DisposableEffect(profile.profileId) {
        // Open-chat requests from mini-apps arrive through the event bus while this chat is shown.
        val previousOpenChat = AndroidWorldEventBus.openChatIntentHandler
        val previousStartVoiceCall = AndroidWorldEventBus.startVoiceCallHandler
        AndroidWorldEventBus.openChatIntentHandler = { event ->
            mainHandler.post {
                val dispatch = AndroidOpenChatIntentPolicy.resolveDispatch(event.initialText, event.autoSend)
                activeLifeSkillIdState.value = event.capabilityId ?: activeLifeSkillIdState.value
                dispatch.autoSendText?.let { send(textOverride = it) }
                dispatch.prefillDraft?.let { text ->
                    draftController.setExternal(TextFieldValue(text, TextRange(text.length)), requestFocus = true)
                    draftValue = draftController.latestValue
                    hasNonBlankDraftState.value = true
                }
            }
        }
        RestoreChatAndVoiceCallHandlersEffect(previousOpenChat, previousStartVoiceCall)
    }
    DisposableEffect(lifecycleOwner, profile.profileId) {
        // Turns the physical Oki heard land in this thread: the sync follows the foreground.
        val syncOwner = "chat:${profile.profileId}"
        val syncObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> AndroidPhysicalRealtimeSyncCoordinator.attachForeground(
                    appContext, syncOwner, accountId, profile.profileId, authRepository, store, "chat_foreground",
                )
                Lifecycle.Event.ON_STOP -> AndroidPhysicalRealtimeSyncCoordinator.detachForeground(syncOwner, "chat_background")
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(syncObserver)
        // Any update for this profile reloads the whole thread from the store on the main thread;
        // updates for other profiles are ignored.
        val unsubscribe = AndroidPhysicalRealtimeSyncCoordinator.addUpdateListener { update ->
            if (update.profileId == profile.profileId) mainHandler.post { messagesState.value = store.load() }
        }
        AndroidChatScreenSyncDispose(lifecycleOwner, syncObserver, unsubscribe, syncOwner)
    }
    // One subscriber for the screen's lifetime; it is restarted for each conversation id and its
    // latest skill card is drawn above the capability bar.
    val chatSessionEventsSubscriber = remember { AndroidLittleWorldSessionEventsSubscriber() }
    DisposableEffect(profile.conversationId) {
        chatSessionEventsSubscriber.startSubscribing(appContext, profile.conversationId, null)
        ChatSessionEventsDisposable(chatSessionEventsSubscriber)
    }
    // Only an AndroidChatRepository is warmed up; any other server type skips both calls.
    DisposableEffect(server) {
        // Warming the chat endpoint holds nothing that needs releasing.
        (server as? AndroidChatRepository)?.prewarmEndpoint(profile.profileId, deviceName)
        (server as? AndroidChatRepository)?.prewarmSoul(runtimeProfileState.value, deviceName)
        AndroidChatScreenEmptyDispose()
    }
    // Asks for a held-back reply up to six times, two seconds apart, so about twelve seconds at
    // most.
    LaunchedEffect(pendingRecallRequestState.value) {
        val request = pendingRecallRequestState.value ?: return@LaunchedEffect
        val recallService = server as? AndroidPendingRecallServing ?: return@LaunchedEffect
        // The held-back reply is asked for a few times; a newer user message ends the wait.
        repeat(6) {
            delay(2_000L)
            // A new user message since the request started ends the wait without touching the
            // thread.
            if (userMessageRevisionState.longValue != request.userRevisionAtStart) return@LaunchedEffect
            when (val outcome = fetchPendingRecallOutcome(recallService, request, runtimeProfileState)) {
                is AndroidPendingRecallOutcome.Reply -> {
                    // A reply is appended as an OKI message, saved, and the request cleared so the
                    // effect does not restart for it.
                    messagesState.value = messagesState.value + AndroidChatMessage(text = outcome.text, sender = AndroidChatSender.OKI)
                    store.save(messagesState.value)
                    pendingRecallRequestState.value = null
                    return@LaunchedEffect
                }
                is AndroidPendingRecallOutcome.Failure -> if (outcome.terminal) return@LaunchedEffect
                AndroidPendingRecallOutcome.Empty -> Unit
            }
        }
    }
    // Read during composition, so the effect below reruns whenever the store reports a different
    // airbag.
    val chatAirbag = AndroidCompanionQuotaStore.activeAirbag
    LaunchedEffect(chatAirbag) {
        // A quota the server called spent stays above the composer until the airbag goes away.
        quotaState.value = chatAirbag?.let {
            // The first exhausted kind in the enum's declared order is shown; when no kind reports
            // exhausted, TEXT is used.
            val kind = AndroidCompanionExhaustedKind.entries.firstOrNull(AndroidCompanionQuotaStore::isChatQuotaExhausted)
                ?: AndroidCompanionExhaustedKind.TEXT
            AndroidEntitlementQuotaState(kind, AndroidChatSendDiagnosticStore.userFacingErrorMessage("QUOTA_EXCEEDED", null))
        }
    }
    // Rebuilds the activity snapshot whenever the draft text, pending flag, attachment count or
    // composer focus changes.
    LaunchedEffect(draftValue.text, pendingState.value, pendingAttachmentsState.value.size, composerFocused) {
        proactiveActivityState.value = AndroidProactiveChatActivity(
            replyPending = pendingState.value,
            draft = draftValue.text,
            attachmentCount = pendingAttachmentsState.value.size,
            composerFocused = composerFocused,
        )
    }
    (server as? AndroidInternalChatGenerating)?.let { generator ->
        AndroidProactiveNudgeHost(
            runtimeProfileState.value, store, generator, proactiveActivityState.value, nudgeScheduleState.value,
            onReschedule = scheduleNudge,
            onStop = { nudgeScheduleState.value = null },
            onCommitted = { message ->
                messagesState.value = messagesState.value + message
                followLatestState.value = true
            },
        )
    }

    // ---- The history window ----
    val visibleMessages = AndroidScheduledReminderMessageContract.visibleMessages(messagesState.value, System.currentTimeMillis())
    // The start index that keeps at most renderedMessageLimit of the newest visible messages.
    val pagedStart = AndroidChatHistoryPagingPolicy.startIndex(visibleMessages.size, renderedMessageLimitState.intValue)
    val tier = renderHealthTierState.value
    // A degraded tier can only start the window later, never earlier: with a paged start of 440
    // and a bounded start of 470, rows from 470 are drawn; once the person has loaded earlier rows
    // the tier is ignored.
    val windowStart = if (tier == AndroidRenderHealthTier.NORMAL || hasExpandedEarlierInSessionState.value) pagedStart
    else maxOf(pagedStart, AndroidChatLongSessionPolicy.boundedStartIndex(visibleMessages, tier.maxMessages, tier.maxChars))
    val windowedMessages = visibleMessages.subList(windowStart, visibleMessages.size)
    // Older rows exist when some local ones are cut off or the cloud may still have more.
    val hasMoreOlderLocalOrCloud = windowStart > 0 || cloudHasMoreOlder.value
    // 1 when the load-earlier row sits at index 0 of the LazyColumn; list indices and anchor
    // positions subtract it to reach message indices.
    val hasMoreHeader = if (hasMoreOlderLocalOrCloud) 1 else 0
    // Sets the loading flag before the coroutine starts, so the header shows the loading label and
    // the trigger refuses a second load at once.
    val onLoadOlderCloud: ((Int, Boolean) -> Unit) -> Unit = { onComplete ->
        isLoadingOlderCloud.value = true
        scope.launch {
            loadOlderCloudMessages(
                store, onComplete, appContext, accountId, profile, authRepository, messagesState, isLoadingOlderCloud, cloudHasMoreOlder,
            )
        }
    }
    // The collector is rebuilt with fresh values each time the window or loading state changes,
    // and watches the first visible index, scroll state and item count to start automatic loads.
    LaunchedEffect(hasMoreOlderLocalOrCloud, isLoadingOlderCloud.value, windowStart, windowedMessages.size) {
        snapshotFlow { Triple(listState.firstVisibleItemIndex, listState.isScrollInProgress, listState.layoutInfo.totalItemsCount) }
            .collect(
                AndroidChatMessageListLoadEarlierCollector<Unit>(
                    hasMoreOlderLocalOrCloud, isLoadingOlderCloud.value, followLatestState, lastAutoLoadAtMsState, listState,
                    windowStart, visibleMessages, cloudHasMoreOlder.value, onLoadOlderCloud, hasHydratedListState,
                    hasExpandedEarlierInSessionState, windowedMessages, hasMoreHeader, pendingAnchorRestoreState,
                    renderedMessageLimitState,
                ),
            )
    }
    // Runs after the window grows: the anchored row is found by id in the new window and scrolled
    // back to its old pixel offset, so the rows already on screen keep their place.
    LaunchedEffect(windowedMessages.size, pendingAnchorRestoreState.value) {
        val anchor = pendingAnchorRestoreState.value
        if (anchor != null) {
            // Older messages went in above: the row that was on top stays where it was.
            val index = windowedMessages.indexOfFirst { it.id == anchor.first }
            // If the anchored row left the window, no scroll happens, but the anchor is still
            // cleared below.
            if (index >= 0) {
                listState.scrollToItem(
                    AndroidChatHistoryPagingPolicy.computeAnchoredScrollPosition(hasMoreHeader == 1, index), anchor.second,
                )
            }
            pendingAnchorRestoreState.value = null
        }
        // Marks the list as laid out after the first run, which lets automatic loads begin.
        hasHydratedListState.value = true
    }
    // Re-checks whenever the item count, viewport height or ability to scroll forward changes.
    LaunchedEffect(listState) {
        // While following the newest message, the thread stays scrolled to its end as rows land
        // and as the composer's status lines take room from it.
        snapshotFlow { Triple(listState.layoutInfo.totalItemsCount, listState.layoutInfo.viewportSize.height, listState.canScrollForward) }.collect { (count, _, canScrollForward) ->
            if (followLatestState.value && pendingAnchorRestoreState.value == null && count > 0 && canScrollForward && !listState.isScrollInProgress) {
                // Scrolls only while following, with no anchor restore pending and no drag in
                // progress; the very large offset puts the end of a tall last row in view, and the
                // list stops at its end.
                listState.scrollToItem(count - 1, Int.MAX_VALUE / 2)
            }
        }
    }
    // While the person drags, following turns on exactly when the list has reached its end, and
    // off as soon as it can scroll further down.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }.collect { (scrolling, canScrollForward) ->
            if (scrolling) followLatestState.value = !canScrollForward
        }
    }

    // The deletion contract saves through the store; only when it reports Deleted does the screen
    // replace its list, record the id as deleted for this account and profile, and remove the
    // message's files.
    fun deleteMessage(messageId: String) {
        when (val outcome = AndroidChatMessageDeletionContract.commit(messageId, messagesState.value, store::save)) {
            is AndroidChatMessageDeletionOutcome.Deleted -> {
                messagesState.value = outcome.messages
                AndroidEncryptedChatStore.recordDeletedMessageIds(appContext, accountId, profile.profileId, listOf(messageId))
                // Audio files belong to the voice file store and everything else to the attachment
                // store, so each kind is deleted through its own owner.
                outcome.removed.attachments.forEach { attachment ->
                    if (attachment.kind == AndroidAttachmentKind.AUDIO) voiceFileStore.delete(attachment.localPath)
                    else attachmentFileStore.deleteOwned(attachment.localPath)
                }
            }
            // An id no longer in the thread is ignored; a failed save leaves the list as it was
            // and shows a notice.
            AndroidChatMessageDeletionOutcome.NotFound -> Unit
            AndroidChatMessageDeletionOutcome.PersistenceFailed ->
                noticeState.value = AndroidChatNotice("删除没有完成", "这条消息暂时没能删除，请稍后再试。")
        }
    }

    // Images open the gallery, long-text files open the reader, and audio toggles playback.
    fun previewAttachment(item: AndroidChatMessageAttachment) {
        when (item.attachment.kind) {
            AndroidAttachmentKind.IMAGE -> {
                // The gallery is seeded from every image in the visible messages, not just the
                // window, so the person can swipe past rows not yet drawn.
                gallerySeedsState.value = visibleMessages.flatMap { message ->
                    message.attachments.filter { it.kind == AndroidAttachmentKind.IMAGE }.map {
                        AndroidChatVisibleImageSeed(message.id, it, AndroidChatUiContract.senderLabel(message, profile.displayName))
                    }
                }
                selectedMessageIdsState.value = setOf(item.message.id)
                galleryInitialAssetId = item.attachment.assetId
            }
            AndroidAttachmentKind.LONG_TEXT -> {
                // Both resolving the owned path and reading the text can yield null; either case
                // shows a notice instead of the reader.
                val text = attachmentFileStore.resolveOwned(item.attachment.localPath)
                    ?.let { AndroidDocumentPreviewContract.readText(it, item.attachment.mimeType) }
                if (text == null) noticeState.value = AndroidChatNotice("暂时无法预览", "这个文件还不能在这里打开。")
                else longMessageState.value = text to (item.attachment.localDisplayName ?: "文档")
            }
            AndroidAttachmentKind.AUDIO -> voicePlayer.toggle(item.attachment)
        }
    }

    // Returns when no failed entry exists for the message; the entry itself stays in the map here.
    fun retryFailedMusic(messageId: String) {
        val (action, trigger) = failedMusicRetryMapState.value[messageId] ?: return
        // The trimmed action id is removed from the executed set before the same action runs
        // again.
        action.actionId?.trim()?.let(executedMusicActionIds::remove)
        executeMusicAction(
            executedMusicActionIds, musicWorker, runtimeProfileState.value, store, messagesState, mainHandler, voicePlayer,
            failedMusicRetryMapState, deviceName, action, trigger,
        )
    }

    // Only the message with this id and a non-null lyrics review changes; the whole list is saved
    // afterwards.
    fun updateLyrics(messageId: String, update: (AndroidLyricsReviewPayload) -> AndroidLyricsReviewPayload) {
        messagesState.value = messagesState.value.map { message ->
            message.lyricsReview?.takeIf { message.id == messageId }?.let { message.copy(lyricsReview = update(it)) } ?: message
        }
        store.save(messagesState.value)
    }

    // Runs only when the review exists and its state allows submitting. The action id is built
    // from the message id, so confirming the same message always gives the same id; the review is
    // marked confirmed with that id and time before the song is generated.
    val confirmLyrics: (String) -> Unit = { messageId ->
        val review = messagesState.value.firstOrNull { it.id == messageId }?.lyricsReview
        if (review != null && review.confirmationState.canSubmit) {
            val actionId = "lyrics-$messageId"
            updateLyrics(messageId) {
                it.copy(confirmationState = AndroidLyricsConfirmationState.CONFIRMED, acceptedActionId = actionId, confirmedAtEpochMillis = System.currentTimeMillis())
            }
            // The brief and the trigger text both use the draft lyrics taken before the update,
            // which the update does not change.
            executeMusicAction(
                executedMusicActionIds, musicWorker, runtimeProfileState.value, store, messagesState, mainHandler, voicePlayer,
                failedMusicRetryMapState, deviceName,
                AndroidServerCapabilityAction(
                    actionId = actionId, type = "music.generate", title = review.theme, pipeline = "vocal_song",
                    brief = review.draftText, okiGender = review.gender, requirementsConfirmed = true,
                ),
                review.draftText,
            )
        }
    }
    // A manual change replaces the draft lyrics and marks them as edited by the user.
    val modifyLyrics: (String, String) -> Unit = { messageId, lyrics ->
        updateLyrics(messageId) { it.copy(draftText = lyrics, userEdited = true) }
    }
    // Opens the report flow with the profile, conversation, message id and message text.
    val reportMessage: (AndroidChatMessage) -> Unit = { message ->
        AndroidComplianceFeedbackHost.open(profile.profileId, profile.conversationId, message.id, message.text)
    }
    val retryFailedMusicById: (String) -> Unit = { retryFailedMusic(it) }

    // ---- Layout ----
    val background = if (isDark) Color(0xFF111113) else Color(0xFFF6F3EE)
    val ink = if (isDark) Color(0xFFF5F5F7) else Color(0xFF1C1C1E)
    BackHandler(onBack = onBack)
    // imePadding at the end lifts the whole column, composer included, above the soft keyboard.
    Column(Modifier.fillMaxSize().background(background).statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = ink) }
            Column(Modifier.weight(1f)) {
                Text(runtimeProfileState.value.displayName, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The subtitle switches to the typing label while a reply is pending.
                Text(
                    if (pendingState.value) "正在输入…" else "在线",
                    color = ink.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                )
            }
            IconButton(onClick = { notebookPresentedState.value = true }) { Icon(Icons.Filled.EditNote, contentDescription = "小本本", tint = ink) }
            if (showAccountButton) {
                IconButton(onClick = onAccountClick) { Icon(Icons.Filled.Person, contentDescription = "账号", tint = ink) }
            }
        }
        // Row content is built from the window; playback lookups search the whole thread for the
        // asset id, and the pending spinner shows only while a voice clip is being transcribed.
        val rowContent = AndroidChatMessageItemContent(
            items = windowedMessages,
            windowedMessages = windowedMessages,
            profile = runtimeProfileState.value,
            playbackState = playbackState.value,
            onToggleVoicePlayback = { assetId ->
                messagesState.value.firstNotNullOfOrNull { m -> m.attachments.firstOrNull { it.assetId == assetId } }
                    ?.let(voicePlayer::toggle)
            },
            attachmentFileStore = attachmentFileStore,
            onPreviewAttachment = ::previewAttachment,
            onDeleteMessage = ::deleteMessage,
            onOpenLongMessage = { text, sender -> longMessageState.value = text to (sender ?: runtimeProfileState.value.displayName) },
            onOpenLifeSkillDetail = { capabilityId, _, _ -> activeLifeSkillIdState.value = capabilityId },
            pending = voicePhase.value == AndroidVoiceMessagePhase.TRANSCRIBING,
            failedSendRetryMessageId = failedSendRetryUserMessageIdState.value,
            failedMusicRetryMessageIds = failedMusicRetryMapState.value.keys,
            onRetryFailedSend = {
                failedSendRetryState.value?.let { (id, text) -> send(textOverride = text, retryUserMessageId = id) }
            },
            onRetryFailedMusic = { message -> AndroidChatMessageListRetryMusicAction(retryFailedMusicById, message)() },
            onReportMessage = { message -> AndroidChatMessageListReportMessageAction(reportMessage, message)() },
            onConfirmLyrics = { message -> AndroidChatMessageListConfirmLyricsAction(confirmLyrics, message)() },
            onModifyLyrics = { message, lyrics -> AndroidChatMessageListModifyLyricsAction(modifyLyrics, message)(lyrics) },
        )
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                // The header row is keyed so it keeps its identity as the window grows; a tap
                // loads without the hydration check and with a budget of zero, which still allows
                // a cloud page.
                if (hasMoreHeader == 1) {
                    item(key = "load-earlier") {
                        TextButton(
                            onClick = {
                                androidChatMessageListTriggerLoadEarlier(
                                    hasMoreOlderLocalOrCloud, listState, isLoadingOlderCloud.value, windowStart, visibleMessages,
                                    cloudHasMoreOlder.value, onLoadOlderCloud, lastAutoLoadAtMsState, hasHydratedListState,
                                    followLatestState, hasExpandedEarlierInSessionState, windowedMessages, hasMoreHeader,
                                    pendingAnchorRestoreState, renderedMessageLimitState, roundLoadEarlier = false, budgetMs = 0f,
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (isLoadingOlderCloud.value) "正在加载更早的消息…" else "加载更早的消息", fontSize = 12.sp) }
                    }
                } else if (AndroidChatHistoryPagingPolicy.shouldShowHistoryExhaustedHint(
                        visibleMessages.size, windowStart, cloudHasMoreOlder.value, hasExpandedEarlierInSessionState.value,
                    )
                ) {
                    item(key = "history-exhausted") {
                        Text("没有更早的消息了", color = ink.copy(alpha = 0.5f), fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(8.dp))
                    }
                }
                // Rows are keyed by message id, so their state stays with them when older rows are
                // inserted above, and the anchor restore can find a row by id.
                items(
                    count = windowedMessages.size,
                    key = AndroidChatMessageListIndexedKey({ _, message -> message.id }, windowedMessages),
                    contentType = AndroidChatMessageListContentType(windowedMessages),
                    itemContent = { index ->
                        rowContent(this, index)
                        val message = windowedMessages[index]
                        if (message.sender == AndroidChatSender.OKI) {
                            AndroidLifeSkillMessageCard(message.id, profile.profileId, accountId, Modifier.padding(horizontal = 14.dp)) { draft ->
                                if (draft.shouldAutoSend) send(textOverride = draft.draftText)
                                else {
                                    draftController.setExternal(TextFieldValue(draft.draftText, TextRange(draft.draftText.length)), requestFocus = draft.shouldFocusComposer)
                                    draftValue = draftController.latestValue
                                    hasNonBlankDraftState.value = draft.draftText.isNotBlank()
                                }
                            }
                        }
                    },
                )
            }
        }
        // The latest skill card from the session subscriber shows above the capability bar; a
        // quick reply makes the card's package the active life skill and sends the reply text.
        chatSessionEventsSubscriber.latestSkillCard?.let { card ->
            Surface(shape = RoundedCornerShape(16.dp), color = if (isDark) Color(0xFF1F1F23) else Color.White, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${card.badge} · ${card.title}", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    card.summaryLines.forEach { Text(it, color = ink.copy(alpha = 0.75f), fontSize = 12.sp) }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        card.quickReplies.forEach { reply ->
                            TextButton(onClick = { activeLifeSkillIdState.value = card.packageId; send(textOverride = reply.sendText) }) {
                                Text(reply.label, color = BrandOrange, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
        // A capability chosen in the bar shapes the next turns until it is turned off; its card
        // asks what it asks.
        val selectCapability: (AndroidCreationCapability?) -> Unit = { capability ->
            creationSelection.transition(capability)
            activeCreationCapabilityState.value = capability
            creationFormState.value = capability?.let { (creationFormState.value ?: AndroidCreationFormState()).activate(it) }
            composerStatusState.value = null
        }
        // Selecting a life skill in the bar only changes the active id that later sends read.
        AndroidCreationCapabilityBar(
            profileId = profile.profileId,
            accountId = accountId,
            activeCapability = activeCreationCapabilityState.value,
            activeLifeSkillId = activeLifeSkillIdState.value,
            onSelectCapability = selectCapability,
            onSelectLifeSkill = { activeLifeSkillIdState.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        )
        // Closing the card deselects the capability; a quick submit sends the form's display text
        // along with the submission itself.
        creationFormState.value?.let { form ->
            AndroidCreationComposerCard(
                profileId = profile.profileId,
                formState = form,
                onFormStateChange = { creationFormState.value = it },
                onDismiss = { selectCapability(null) },
                onQuickSubmit = { send(textOverride = it.displayText, creationSubmission = it) },
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
        // A tap asks the quota store to dismiss the airbag; the effect keyed on it then updates
        // the banner.
        quotaState.value?.let { quota ->
            TextButton(onClick = { AndroidCompanionQuotaStore.dismissAirbag() }, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                Text(quota.message, color = BrandOrange, fontSize = 12.sp)
            }
        }
        (composerStatusState.value ?: attachmentStatusState.value.takeIf { it.isNotEmpty() })?.let { status ->
            Text(status, color = ink.copy(alpha = 0.65f), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
        }
        // Shown while a gallery image waits for edit instructions; the close button drops the
        // pending edit.
        editingImageState.value?.let { editing ->
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("要${runtimeProfileState.value.displayName}改这张图：说说怎么改", color = BrandOrange, fontSize = 12.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = { editingImageState.value = null }) { Icon(Icons.Filled.Close, contentDescription = "取消改图 ${editing.attachment.assetId}", tint = ink) }
            }
        }
        // Removal compares by identity, so picking the same file twice gives two chips that are
        // removed one at a time.
        if (pendingAttachmentsState.value.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                pendingAttachmentsState.value.forEach { pending ->
                    PendingAttachmentChip(pending, ink) {
                        pendingAttachmentsState.value = pendingAttachmentsState.value.filterNot { it === pending }
                    }
                }
            }
        }
        // The send lambda routes by target: an empty target id sends the draft, any other id edits
        // that message's image with the typed text. When the window is empty, an empty SYSTEM
        // message stands in for the last message.
        val sendLambda = AndroidChatSendCurrentMessageLambda(
            mainHandler, windowedMessages.lastOrNull() ?: AndroidChatMessage(text = "", sender = AndroidChatSender.SYSTEM), store,
            { text, targetId -> if (targetId.isEmpty()) send() else editImage(text, targetId) },
            notebookDependencies, documentExtractor, draftValue.text, runtimeProfileState.value,
            AndroidCreationRequestContext(null, null), appContext, lifecycleOwner, speechController,
            creationSelection.sessionId ?: profile.conversationId, "chat", server, pendingState,
            voicePressActive, remember { mutableStateOf("") }, { attachmentMenuPresentedState.value = false },
            renderedMessageLimitState, attachmentMenuPresentedState, lastAutoLoadAtMsState, cameraPresentedState,
            isLoadingOlderCloud, followLatestState, composerStatusState, gallerySeedsState, editingImageState, "",
            pendingAttachmentsState.value.map { it.attachment }, draftController, {}, deviceName, selectedMessageIdsState,
            documentWriter, mediaLauncher, pendingState, pendingUploads, scope, quotaState, AndroidCompanionQuotaStore,
            null, null, authRepository, executedImageActionIds, imageWorker, executedMusicActionIds, musicWorker, voicePlayer,
            outgoingVoiceMessageId, activeStreamSentAtMsState, voiceCaptureStartedAtMillis, voiceCancelArmed,
            remember { mutableStateOf<android.graphics.Bitmap?>(null) }, hasNonBlankDraftState, notebookPresentedState,
            outgoingVoiceLocalPath, remember { mutableStateOf(0f) }, remember { mutableStateOf(0f) }, remember { mutableStateOf(0f) },
            creationSelection, focusManager, keyboardController, mediaUploader, voiceTranscript, voiceReceivedTranscript,
            activeStreamFirstBubblePresentedState, activeStreamHasSideEffectsState, profilePatchDependencies,
            activeStreamCancelledForMergeState, pendingForegroundAutoRetryState, activeSendExperiencedBackgroundState,
            voiceCaptureStartedAtMillis, outgoingVoiceAttachmentId,
        )
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Switching between typing and hold-to-talk goes through one action that also stops
            // dictation, hides the keyboard and menu, and checks the voice phase and pending
            // attachments.
            IconButton(
                onClick = ToggleComposerModeAction(
                    speechController, keyboardController, voicePhase, attachmentMenuPresentedState, composerModeState,
                    pendingAttachmentsState, noticeState, composerStatusState,
                ),
            ) {
                Icon(
                    if (composerModeState.value == AndroidChatComposerMode.TEXT) Icons.Filled.Mic else Icons.Filled.Keyboard,
                    contentDescription = if (composerModeState.value == AndroidChatComposerMode.TEXT) "按住说话" else "打字",
                    tint = ink,
                )
            }
            // Each edit is clamped by the long-session policy; when text is cut, the cursor moves
            // to the end of the kept text. The controller, the shown value and the blank flag are
            // updated together, and live dictation is told about the manual edit so it does not
            // overwrite it.
            if (composerModeState.value == AndroidChatComposerMode.TEXT) {
                TextField(
                    value = draftValue,
                    onValueChange = { value ->
                        val clamped = AndroidChatLongSessionPolicy.clampDraft(value.text)
                        val next = if (clamped.second) TextFieldValue(clamped.first, TextRange(clamped.first.length)) else value
                        draftController.onUserEdited(next)
                        draftValue = next
                        hasNonBlankDraftState.value = next.text.isNotBlank()
                        if (speechController.isActive()) speechController.preserveManualEdit(next.text, next.selection.end)
                    },
                    modifier = Modifier.weight(1f).onFocusChanged { composerFocused = it.isFocused },
                    placeholder = { Text(creationFormState.value?.composerPlaceholder ?: "和${runtimeProfileState.value.displayName}说点什么…") },
                    // Dictation into the draft, after what is typed; a second tap stops it.
                    trailingIcon = {
                        IconButton(onClick = {
                            when {
                                // Stops dictation if it runs, starts it at the cursor when the
                                // microphone is allowed, and otherwise asks for permission with
                                // the dictation flow recorded.
                                speechController.isActive() -> speechController.stop()
                                ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
                                    speechController.start(draftValue.text, draftValue.selection.end)
                                else -> {
                                    permissionAction.value = AndroidChatAudioPermissionAction.SPEECH_INPUT
                                    audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            }
                        }) { Icon(Icons.Filled.KeyboardVoice, contentDescription = "语音转文字", tint = ink) }
                    },
                    maxLines = 5,
                    shape = RoundedCornerShape(20.dp),
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
            } else {
                // The label follows a fixed order: transcribing first, then an armed cancel, then
                // a press in progress, then idle.
                HoldToTalkButton(
                    modifier = Modifier.weight(1f),
                    label = when {
                        voicePhase.value == AndroidVoiceMessagePhase.TRANSCRIBING -> "正在识别…"
                        voiceCancelArmed.value -> "松开取消"
                        voicePressActive.value -> "松开发送，上滑取消"
                        else -> "按住说话"
                    },
                    cancelThresholdPx = with(LocalDensity.current) { AndroidVoiceMessageContract.CANCEL_DRAG_THRESHOLD_DP.dp.toPx() },
                    onPressStart = BeginVoiceMessagePressAction(
                        runtimeProfileState.value, voiceFactory, keyboardController, composerModeState, voicePhase,
                        voicePressActive, pendingState, noticeState, voiceCancelArmed, composerStatusState,
                        ::startVoiceMessage, appContext, audioPermissionLauncher, permissionAction,
                    ),
                    onCancelChanged = UpdateVoiceMessageDragAction(voicePressActive, voiceCancelArmed),
                    onPressEnd = {
                        endVoiceMessagePress(
                            voiceController, voicePressActive, voiceCancelArmed, voicePhase, voiceCaptureStartedAtMillis,
                            voiceDurationSeconds, composerStatusState, pendingState, runtimeProfileState.value, voiceFileStore,
                            messagesState, store, outgoingVoiceMessageId, outgoingVoiceAttachmentId, outgoingVoiceLocalPath,
                            mediaUploader, mainHandler, ::resetVoiceTurn,
                        )
                    },
                )
            }
            // The plus button toggles the attachment menu.
            IconButton(onClick = { attachmentMenuPresentedState.value = !attachmentMenuPresentedState.value }) {
                Icon(Icons.Filled.Add, contentDescription = "更多", tint = ink)
            }
            if (composerModeState.value == AndroidChatComposerMode.TEXT) {
                // With a creation card up, sending checks its form, whose hints tell what is missing.
                val canSend = AndroidChatUiContract.canSend(draftValue.text, pendingAttachmentsState.value.size, pendingState.value) ||
                    creationFormState.value != null
                IconButton(enabled = canSend, onClick = { sendLambda(listOf(0.dp)) }) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送", tint = if (canSend) BrandOrange else ink.copy(alpha = 0.3f))
                }
            }
        }
        // The menu closes before the chosen action runs; the file picker accepts text, PDF, JSON
        // and Word documents, and is disabled while a reply is pending.
        if (attachmentMenuPresentedState.value) {
            AndroidChatAttachmentMenu(enabled = !pendingState.value) { action ->
                attachmentMenuPresentedState.value = false
                when (action) {
                    AndroidChatAttachmentAction.CAMERA -> cameraPresentedState.value = true
                    AndroidChatAttachmentAction.PHOTO -> mediaLauncher.launch(arrayOf("image/*"))
                    AndroidChatAttachmentAction.FILE -> mediaLauncher.launch(arrayOf("text/*", "application/pdf", "application/json", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                    AndroidChatAttachmentAction.NOTEBOOK -> notebookPresentedState.value = true
                }
            }
        }
    }

    // ---- Sheets ----
    AndroidExpressPhoneBindModalHost()
    longMessageState.value?.let { (text, sender) ->
        AndroidLongMessageReaderSheet(senderName = sender, text = text, onDismiss = { longMessageState.value = null })
    }
    // The gallery covers the screen on black. Choosing edit closes it, remembers the message
    // (empty id when its seed is missing) and the image, and puts the prompt into the composer
    // with focus.
    galleryInitialAssetId?.takeIf { gallerySeedsState.value.isNotEmpty() }?.let { initial ->
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AndroidImageGalleryScreen(
                items = gallerySeedsState.value.map { AndroidImageGalleryItem(it.attachment, it.senderLabel) },
                initialAssetId = initial,
                fileStore = attachmentFileStore,
                onClose = { galleryInitialAssetId = null },
                onEdit = { attachment, prompt ->
                    galleryInitialAssetId = null
                    val seed = gallerySeedsState.value.firstOrNull { it.attachment.assetId == attachment.assetId }
                    editingImageState.value = AndroidEditableUserImage(seed?.messageId ?: "", attachment)
                    draftController.setExternal(TextFieldValue(prompt, TextRange(prompt.length)), requestFocus = true)
                    draftValue = draftController.latestValue
                    hasNonBlankDraftState.value = prompt.isNotBlank()
                },
            )
        }
    }
    // A captured photo closes the camera and is added as a pending JPEG image with the photo label
    // as its name.
    if (cameraPresentedState.value) {
        AndroidChatCameraScreen(
            onCaptured = { bytes, width, height ->
                cameraPresentedState.value = false
                pendingAttachmentsState.value = pendingAttachmentsState.value + pendingImage(bytes, "image/jpeg", width, height, "拍照")
            },
            onClose = { cameraPresentedState.value = false },
        )
    }
    // The notebook covers the screen with the patched profile and the same notebook dependencies
    // that sends use.
    if (notebookPresentedState.value) {
        AndroidNotebookScreen(
            profile = runtimeProfileState.value,
            dependencies = notebookDependencies,
            onBack = { notebookPresentedState.value = false },
        )
    }
    // Confirm clears the notice before running its optional action, so an action that sets a new
    // notice is not wiped out.
    noticeState.value?.let { notice ->
        AlertDialog(
            onDismissRequest = { noticeState.value = null },
            title = { Text(notice.title) },
            text = { Text(notice.message) },
            confirmButton = {
                TextButton(onClick = { noticeState.value = null; notice.onConfirm?.invoke() }) { Text(notice.confirmLabel) }
            },
        )
    }
}

/**
 * A 64 dp tile for one pending attachment with a small remove badge in its corner.
 */
@Composable
private fun PendingAttachmentChip(pending: AndroidPendingChatAttachment, ink: Color, onRemove: () -> Unit) {
    // Decoded in the produceState coroutine and keyed on the attachment; non-images stay null and
    // show their name, or a file label when there is none.
    val preview by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, pending) {
        value = if (pending.attachment.kind == AndroidAttachmentKind.IMAGE) decodePendingAttachmentPreview(pending) else null
    }
    Box {
        Surface(shape = RoundedCornerShape(12.dp), color = ink.copy(alpha = 0.08f), modifier = Modifier.size(64.dp)) {
            val image = preview
            if (image != null) Image(image, contentDescription = pending.attachment.localDisplayName ?: "待发图片", modifier = Modifier.fillMaxSize())
            else Text(pending.attachment.localDisplayName ?: "文件", color = ink, fontSize = 10.sp, modifier = Modifier.padding(6.dp))
        }
        // The badge calls onRemove, which drops only this attachment from the pending list.
        Surface(onClick = onRemove, shape = CircleShape, color = Color.Black.copy(alpha = 0.55f), modifier = Modifier.size(20.dp).align(Alignment.TopEnd)) {
            Icon(Icons.Filled.Close, contentDescription = "移除", tint = Color.White, modifier = Modifier.padding(3.dp))
        }
    }
}

/**
 * A 48 dp bar that reports press start, cancel-arm changes and press end to the voice flow.
 */
@Composable
private fun HoldToTalkButton(
    modifier: Modifier,
    label: String,
    cancelThresholdPx: Float,
    onPressStart: () -> Unit,
    onCancelChanged: (Boolean) -> Unit,
    onPressEnd: () -> Unit,
) {
    // The gesture loop restarts only when the threshold changes, so these updated states let it
    // call the newest callbacks without restarting mid-press.
    val latestOnPressStart = rememberUpdatedState(onPressStart)
    val latestOnCancelChanged = rememberUpdatedState(onCancelChanged)
    val latestOnPressEnd = rememberUpdatedState(onPressEnd)
    Surface(
        modifier = modifier.height(48.dp).pointerInput(cancelThresholdPx) {
            // Each press is handled as one gesture from down to up by the shared hold-press
            // routine.
            awaitEachGesture {
                androidVoiceMessageHoldPress(cancelThresholdPx, latestOnPressStart, latestOnCancelChanged, latestOnPressEnd)
            }
        },
        shape = RoundedCornerShape(20.dp),
        color = BrandOrange.copy(alpha = 0.14f),
    ) {
        Box(contentAlignment = Alignment.Center) { Text(label, color = BrandOrange, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
    }
}

/** Reads a picked photo or file into a pending attachment; null when it cannot be read. */
private fun pendingAttachmentFrom(context: Context, uri: Uri): AndroidPendingChatAttachment? = runCatching {
    val resolver = context.contentResolver
    // A stream that cannot be opened, or a file with no bytes, gives no attachment.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    if (bytes.isEmpty()) return null
    // The name comes from the provider's display name column, falling back to the URI's last path
    // segment.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment
    // The type comes from the provider, then a guess from the name, then the generic binary type.
    val mimeType = resolver.getType(uri) ?: name?.let(URLConnection::guessContentTypeFromName) ?: "application/octet-stream"
    if (mimeType.startsWith("image/")) {
        // Only the bounds are decoded, so width and height are read without allocating pixels; a
        // failed decode leaves non-positive sizes, which become null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        pendingImage(bytes, mimeType, bounds.outWidth.takeIf { it > 0 }, bounds.outHeight.takeIf { it > 0 }, name)
    } else {
        pendingFile(bytes, mimeType, name)
    }
}.getOrNull()

/**
 * Same as a file attachment of kind IMAGE, with the measured width and height added.
 */
private fun pendingImage(bytes: ByteArray, mimeType: String, width: Int?, height: Int?, name: String?) =
    pendingFile(bytes, mimeType, name, AndroidAttachmentKind.IMAGE).let { it.copy(attachment = it.attachment.copy(width = width, height = height)) }

/**
 * Non-images default to LONG_TEXT. The asset id is "img-" or "doc-" followed by a random UUID, and
 * the bytes travel with the attachment together with their size and SHA-256.
 */
private fun pendingFile(bytes: ByteArray, mimeType: String, name: String?, kind: AndroidAttachmentKind = AndroidAttachmentKind.LONG_TEXT) =
    AndroidPendingChatAttachment(
        AndroidChatAttachment(
            assetId = (if (kind == AndroidAttachmentKind.IMAGE) "img-" else "doc-") + UUID.randomUUID(),
            kind = kind,
            mimeType = mimeType,
            byteSize = bytes.size,
            sha256 = sha256Hex(bytes),
            localDisplayName = name,
            source = "chat_user_upload",
        ),
        bytes,
    )

/**
 * Each digest byte is formatted as two lowercase hex digits, negative bytes included, so a 32-byte
 * digest gives 64 characters.
 */
private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Whether the thread sticks to its newest message. */
internal fun androidChatMessageListLambda708(followLatestState: MutableState<Boolean>): Boolean = followLatestState.value

/** When older history was last loaded automatically, on the monotonic clock. */
internal fun androidChatMessageListLambda696(lastAutoLoadAtMsState: MutableLongState): Long = lastAutoLoadAtMsState.longValue

/**
 * Shows older history: first the device's older messages already loaded (the window grows by one
 * page), then the cloud's. The row on top is remembered so the list does not jump.
 */
internal fun androidChatMessageListTriggerLoadEarlier(
    hasMoreOlderLocalOrCloud: Boolean,
    listState: LazyListState,
    isLoadingOlderCloud: Boolean,
    windowStart: Int,
    messages: List<AndroidChatMessage>,
    cloudHasMoreOlder: Boolean,
    onLoadOlderCloud: ((Int, Boolean) -> Unit) -> Unit,
    lastAutoLoadAtMsState: MutableLongState,
    hasHydratedListState: MutableState<Boolean>,
    followLatestState: MutableState<Boolean>,
    hasExpandedEarlierInSessionState: MutableState<Boolean>,
    windowedMessages: List<AndroidChatMessage>,
    hasMoreHeader: Int,
    pendingAnchorRestoreState: MutableState<Pair<String, Int>?>,
    renderedMessageLimitState: MutableIntState,
    roundLoadEarlier: Boolean,
    budgetMs: Float,
) {
    // Nothing to load, or a cloud load already running, ends the call at once.
    if (!hasMoreOlderLocalOrCloud || isLoadingOlderCloud) return
    // Automatic rounds wait until the list has been laid out once; a tap skips this check.
    if (roundLoadEarlier && !hasHydratedListState.value) return
    // Stamped on the monotonic clock, which wall-clock changes do not move.
    lastAutoLoadAtMsState.longValue = SystemClock.elapsedRealtime()
    // Following is switched off so the follow-latest effect does not pull the list back to the
    // bottom while older rows arrive.
    followLatestState.value = false
    // The header takes the first list index, so it is subtracted and clamped: a first visible
    // index of 0 with a header gives -1, clamped to 0, which anchors the first message.
    val topIndex = (listState.firstVisibleItemIndex - hasMoreHeader).coerceIn(0, (windowedMessages.size - 1).coerceAtLeast(0))
    // The anchor keeps the row's id and its pixel offset for the restore effect.
    windowedMessages.getOrNull(topIndex)?.let { pendingAnchorRestoreState.value = it.id to listState.firstVisibleItemScrollOffset }
    // Older local rows come first: the window grows to nextLimit's result and no cloud request is
    // made in this call.
    if (windowStart > 0) {
        hasExpandedEarlierInSessionState.value = true
        renderedMessageLimitState.intValue = AndroidChatHistoryPagingPolicy.nextLimit(renderedMessageLimitState.intValue, messages.size)
        return
    }
    // The cloud is asked only once every local row is shown, the cloud may have more, and the
    // budget is not negative.
    if (!cloudHasMoreOlder || budgetMs < 0f) return
    // The window limit grows by the loaded count so the new older rows fall inside it: a limit of
    // 60 with 20 loaded becomes 80.
    onLoadOlderCloud { loadedCount, _ ->
        if (loadedCount > 0) {
            hasExpandedEarlierInSessionState.value = true
            renderedMessageLimitState.intValue += loadedCount
        }
    }
}

/** One older page from the cloud into the store: how many arrived and whether more remain; null on failure. */
internal fun loadOlderCloudResult(
    context: Context,
    normalizedAcc: String,
    profile: AndroidChatProfile,
    store: ChatMessageStore,
    authRepository: DeviceAuthRepository,
): Pair<Int, Boolean>? = runCatching {
    // Any exception while fetching gives null instead of a count.
    fetchOlderPage(context, normalizedAcc, profile, store, authRepository)
}.getOrNull()
