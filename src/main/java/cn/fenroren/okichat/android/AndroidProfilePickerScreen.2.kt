package cn.fenroren.okichat.android

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

private val ProfilePickerOrange = Color(0xFFFF832D)

/**
 * Role picker: header, one role preview, circular avatar strip and a
 * full-width rounded button. When [onCreateNew] is null the create tile
 * only shows a hint.
 */
@Composable
fun AndroidProfilePickerScreen(
    profiles: List<AndroidPublishedProfileOption>,
    selectedProfileId: String,
    emotionValues: Map<String, Double> = emptyMap(),
    captureStabilizedFrame: Boolean = false,
    onSelect: (String) -> Unit,
    onBack: () -> Unit,
    onCreateNew: (() -> Unit)? = null
) {
    val isDark = LocalAndroidAccountIsDark.current
    // Everything below the early return assumes at least one profile.
    if (profiles.isEmpty()) {
        AndroidHomeSystemBars()
        // Hardware Back stays enabled and returns through onBack.
        BackHandler(onBack = onBack)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics(mergeDescendants = false) { describeEmptyPicker(this) },
            contentAlignment = Alignment.TopStart
        ) {
            AndroidOkiPaperBackdrop()
            Column(
                modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            ) {
                AndroidProfilePickerHeader(onBack = onBack)
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "暂无可选角色",
                            color = profilePickerSecondary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        if (onCreateNew != null) {
                            Button(
                                onClick = onCreateNew,
                                shape = CircleShape,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = ProfilePickerOrange,
                                    contentColor = Color.White
                                )
                            ) {
                                Icon(
                                    imageVector = OkiAstralSymbols.PencilLine,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("再创建一个角色")
                            }
                        }
                    }
                }
            }
        }
        return
    }

    val context = LocalContext.current
    val assetCacheRoot = remember(context) { Android3DAssetCacheRoot.resolve(context) }
    val resourceStore = remember(assetCacheRoot) {
        AndroidActiveRoleResourceStore(assetCacheRoot)
    }
    val resourcePreparer = remember(assetCacheRoot, resourceStore) {
        AndroidCreationResourcePreparer(
            manifestRepository = AndroidAssetRegistryRepository(),
            resourceStore = AndroidAssetResourceStore(assetCacheRoot),
            activeResourceStore = resourceStore
        )
    }
    // Atomic so the preparer callback can read it from whatever thread it runs on, as well as from
    // the main thread.
    val loadingLifecycleActive = remember { AtomicBoolean(true) }
    // Preparer results are posted here so that Compose state is only written on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // Keyed on the list and the external selection, so either change drops a local highlight back
    // to the selected profile.
    var highlightedProfileId by remember(profiles, selectedProfileId) {
        mutableStateOf(selectedProfileId)
    }
    // Falls back to the first profile when the highlighted id is not in the list. first() cannot
    // throw here, because an empty list returned earlier.
    val selected = profiles.firstOrNull { it.profile.profileId == highlightedProfileId }
        ?: profiles.first()
    val highlightedRoleId = selected.role.roleId
    val highlightedProfileIdKey = selected.profile.profileId

    // The preview reads local role files directly: each highlight switches to
    // the stored components at once and asks the preparer for them when the
    // role's render files are absent.
    var preparedRoleComponents by remember(highlightedRoleId) {
        // Loaded synchronously during composition, so a cached role appears in the first frame
        // after the highlight moves.
        mutableStateOf(resourceStore.load(selected.role.roleId))
    }
    var rendererStatus by remember(highlightedRoleId) {
        mutableStateOf("3D 加载中")
    }
    var rendererHasFirstFrame by remember(highlightedRoleId) {
        // Starts true only when stored components exist and the renderer already holds a warm
        // frame for them.
        mutableStateOf(preparedRoleComponents?.let {
            hasWarmRendererFrame(it.model.modelFile, it.face.root)
        } == true)
    }
    var rendererSlowMountVisible by remember(highlightedRoleId) {
        mutableStateOf(false)
    }
    // Shows the slow-mount state only if no first frame has arrived 450 ms after components are
    // present. A first frame relaunches this effect and clears it.
    LaunchedEffect(highlightedRoleId, preparedRoleComponents, rendererHasFirstFrame) {
        val components = preparedRoleComponents
        if (components == null || rendererHasFirstFrame) {
            rendererSlowMountVisible = false
            return@LaunchedEffect
        }
        delay(450L)
        // The flag is read again after the delay, in case the frame arrived during the wait.
        if (!rendererHasFirstFrame) {
            rendererSlowMountVisible = true
        }
    }
    // Not keyed on the role, so the counter only grows across highlights and an older generation
    // can never match again.
    var creationResourceGeneration by remember { mutableIntStateOf(0) }
    // Every command gets a new sequence number, so two commands with the same yaw (for example two
    // resets to 0) are still distinct.
    var rendererCommandSequence by remember { mutableLongStateOf(0L) }
    var rendererCommand by remember { mutableStateOf<RendererCommand?>(null) }
    // The user may orbit the model locally; each highlighted role starts
    // again from the default yaw.
    var orbitYawDegrees by remember { mutableFloatStateOf(0f) }
    // Stays at 1 until the first size report arrives.
    var previewWidthPx by remember { mutableFloatStateOf(1f) }
    var createNewHintVisible by remember { mutableStateOf(false) }

    // Ties loadingLifecycleActive to the host context's lifecycle.
    DisposableEffect(context) {
        observeLoadingLifecycle(context, loadingLifecycleActive, this)
    }

    // Mirror external selection. Avatar taps stay local and only change the
    // highlighted preview.
    LaunchedEffect(selectedProfileId) {
        highlightedProfileId = selectedProfileId
    }

    // Reset local orbit and initialize/recover only the highlighted role.
    // Inactive cache entries stay absent until their avatar is selected.
    LaunchedEffect(highlightedProfileIdKey, highlightedRoleId) {
        // The generation is captured by this request's callback. Any later highlight bumps the
        // counter, which makes this request's result stale.
        val generation = creationResourceGeneration + 1
        creationResourceGeneration = generation
        val cachedComponents = resourceStore.load(selected.role.roleId)
        // Files on disk are not enough to report ready: the renderer must
        // also have a warm frame for them.
        val cachedReady = cachedComponents?.model?.modelFile?.isFile == true &&
            cachedComponents.face.root.isDirectory
        val cachedRendererReady = cachedComponents != null &&
            cachedReady &&
            hasWarmRendererFrame(cachedComponents.model.modelFile, cachedComponents.face.root)
        preparedRoleComponents = cachedComponents
        // The ready flag comes from the warm-frame check, not from the files alone.
        rendererHasFirstFrame = cachedRendererReady
        orbitYawDegrees = 0f
        rendererCommandSequence += 1L
        rendererCommand = RendererCommand(
            sequence = rendererCommandSequence,
            cameraYawDegrees = orbitYawDegrees
        )
        rendererStatus = if (cachedRendererReady) {
            "${selected.profile.displayName} 已就绪"
        } else {
            "3D 加载中"
        }
        // Files already on disk need no preparer request, even when the renderer has no warm frame
        // for them yet.
        if (cachedReady) return@LaunchedEffect

        // The result is applied only while the page is still active and the
        // generation that started the request is still current, so a late
        // response cannot change the model of a role the user has left.
        resourcePreparer.prepare(selected.role.roleId) { outcome ->
            if (outcome is AndroidCreationResourceOutcome.Success) {
                // The store is committed before the lifecycle and generation checks. A result the
                // page no longer applies is still kept for the next load of this role.
                resourceStore.commit(outcome.components)
            }
            // Checked again after posting, because the page or the generation may change between
            // the post and the run.
            if (loadingLifecycleActive.get()) mainHandler.post {
                if (!loadingLifecycleActive.get() ||
                    creationResourceGeneration != generation
                ) return@post
                when (outcome) {
                    is AndroidCreationResourceOutcome.Success -> {
                        // Keep the existing object when the components are
                        // unchanged, so the renderer is not restarted.
                        if (!AndroidHomeResourceUpdateContract.sameComponents(
                                currentValue = preparedRoleComponents,
                                newValue = outcome.components
                            )
                        ) {
                            preparedRoleComponents = outcome.components
                        }
                        // Success never sets rendererHasFirstFrame; only the renderer reports its
                        // first frame, through onRendererReadyStateChange.
                        if (!rendererHasFirstFrame) {
                            rendererStatus = "3D 加载中"
                        }
                    }
                    is AndroidCreationResourceOutcome.Failure -> {
                        // A failure leaves already loaded components on screen and only changes
                        // the status when there is nothing to show.
                        if (preparedRoleComponents == null) {
                            rendererStatus = "3D 预览暂未加载"
                        }
                    }
                }
            }
        }
    }

    // Prewarm only the next role's renderer, and only after the current
    // renderer has painted its first frame.
    LaunchedEffect(highlightedProfileIdKey, rendererHasFirstFrame) {
        // Runs only after the current role has painted, and never for a single profile.
        if (!rendererHasFirstFrame || profiles.size <= 1) return@LaunchedEffect
        delay(450L)
        val currentIndex = profiles.indexOfFirst {
            it.profile.profileId == selected.profile.profileId
        }.coerceAtLeast(0)
        // Wraps to the start. With 3 profiles and current index 2, the next index is 0.
        val nextIndex = (currentIndex + 1) % profiles.size
        if (nextIndex == currentIndex) return@LaunchedEffect
        val nextProfile = profiles[nextIndex]
        // Prewarming only uses files already on disk. The next role is never prepared or
        // downloaded from here.
        val nextComponents = resourceStore.load(nextProfile.role.roleId)
        val nextReady = nextComponents?.model?.modelFile?.isFile == true &&
            nextComponents.face.root.isDirectory
        if (nextComponents != null &&
            nextReady &&
            !hasWarmRendererFrame(nextComponents.model.modelFile, nextComponents.face.root)
        ) {
            prewarmRendererSession(
                context = context,
                modelFile = nextComponents.model.modelFile,
                faceRoot = nextComponents.face.root
            )
        }
    }

    AndroidHomeSystemBars()
    BackHandler(onBack = onBack)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .semantics(mergeDescendants = false) { describeProfilePicker(this) },
        contentAlignment = Alignment.TopStart
    ) {
        AndroidOkiPaperBackdrop()
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
        ) {
            AndroidProfilePickerHeader(onBack = onBack)
            BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .onSizeChanged { recordPreviewWidth(it, { previewWidthPx }, { previewWidthPx = it }) }
                .pointerInput(highlightedProfileIdKey, previewWidthPx) {
                    // Consuming each change keeps horizontal drags from reaching the parent.
                    detectHorizontalDragGestures { change, dragAmount ->
                        change.consume()
                        orbitYawDegrees = AndroidProfilePickerUiContract.orbitYawAfterDrag(
                            currentDegrees = orbitYawDegrees,
                            dragAmountPx = dragAmount,
                            previewWidthPx = previewWidthPx
                        )
                        // Each drag step sends its own command carrying the updated yaw.
                        rendererCommandSequence += 1L
                        rendererCommand = RendererCommand(
                            sequence = rendererCommandSequence,
                            cameraYawDegrees = orbitYawDegrees
                        )
                    }
                }
                .semantics { describeProfileOption(selected, this) },
            propagateMinConstraints = false
            ) {
                renderPickerContent(
                    selected, context, isDark,
                    preparedRoleComponents, captureStabilizedFrame,
                    rendererReadyState = { rendererHasFirstFrame },
                    onRendererReadyStateChange = { rendererHasFirstFrame = it },
                    onRendererStatusChange = { rendererStatus = it },
                    rendererCommand = rendererCommand,
                    previewScope = this@BoxWithConstraints
                )
            }

        AndroidProfileAvatarStrip(
            profiles = profiles,
            selectedProfileId = selectedProfileId,
            highlightedProfileId = highlightedProfileIdKey,
            onHighlight = { profileId ->
                if (AndroidProfilePickerUiContract.isCreateNewTile(profileId)) {
                    // The create tile in the strip only shows the hint; onCreateNew is reached
                    // only through the strip's onCreateNew callback.
                    createNewHintVisible = true
                } else {
                    // The renderer effect above prepares this role once the
                    // local highlight moves.
                    highlightedProfileId = profileId
                }
            },
            onCreateNew = {
                if (onCreateNew == null) {
                    createNewHintVisible = true
                } else {
                    onCreateNew()
                }
            }
        )

        // Nothing in this screen sets the flag back to false, so once shown the hint stays while
        // this composition lives.
        if (createNewHintVisible) {
            Text(
                "追加创建尚未开放",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                color = profilePickerSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }

            // Enabled only when the highlighted profile differs from the externally active one.
            val canSwitch = AndroidProfilePickerUiContract.canSwitch(
                selectedProfileId = selected.profile.profileId,
                activeProfileId = selectedProfileId
            )
            Button(
                onClick = {
                    onSelect(selected.profile.profileId)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 10.dp, bottom = 12.dp)
                    .height(54.dp),
                enabled = canSwitch,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = ProfilePickerOrange,
                    contentColor = Color.White,
                    disabledContainerColor = Color(if (isDark) 0xFF2C2C2E else 0xFFE8DFD5),
                    disabledContentColor = Color(if (isDark) 0xFF8E8E93 else 0xFF9E958B)
                )
            ) {
                // Part of the crossfade state, so switching between the enabled and disabled
                // titles animates.
                val startedEnabled = selected.profile.profileId != selectedProfileId
                Crossfade(
                    targetState = Triple(
                        selected.profile.profileId,
                        startedEnabled,
                        AndroidProfilePickerUiContract.buttonTitle(startedEnabled)
                    ),
                    label = "profile-picker-button"
                ) { (currentProfileId, currentStartedEnabled, title) ->
                    val active = currentStartedEnabled &&
                        selected.profile.profileId == selectedProfileId &&
                        currentProfileId == selected.profile.profileId
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // `active` is true only for the outgoing crossfade content that started
                        // enabled for this same profile, once the external selection has caught up
                        // with it. That content shows the open book while the disabled state fades
                        // in.
                        Icon(
                            imageVector = if (active) {
                                OkiAstralSymbols.BookOpen
                            } else {
                                OkiAstralSymbols.ChatCircleText
                            },
                            contentDescription = null,
                            modifier = Modifier.size(17.dp)
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(
                            title,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
