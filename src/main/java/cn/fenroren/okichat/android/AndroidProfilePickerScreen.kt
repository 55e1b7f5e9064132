/*
 * Compose screen for choosing one of the given profiles: a 3D preview of the locally highlighted
 * profile, a horizontal avatar strip and a confirm button. The highlight is local state. Avatar
 * taps only move it, the button passes it to onSelect, and a new selectedProfileId from the caller
 * resets it. Each highlight change loads the role's stored render components and asks the resource
 * preparer when the model file or face folder is missing; a prepared result is applied on the main
 * thread only while the page is active and its request generation is current. Renderer events
 * drive a ready flag that cross-fades between a cached last-frame snapshot and the live renderer,
 * and once a frame exists the next profile's renderer is prewarmed. Horizontal drags become
 * numbered orbit commands, and an empty profile list shows a plain empty state with an optional
 * create button instead.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.zIndex
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.role
import androidx.compose.foundation.Image
import androidx.compose.ui.layout.ContentScale
import android.app.Activity
import androidx.compose.runtime.State
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.key
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import kotlin.comparisons.minOf

// This part holds the picker's orange accent and its primary and secondary colours, which follow the dark or light account appearance.
private val ProfilePickerOrange = Color(0xFFFF832D)
/**
 * The getter is composable and reads LocalAndroidAccountIsDark on every access, so each
 * composition that uses the colour gets the current appearance rather than a value fixed once.
 */
private val ProfilePickerPrimary: Color
    @Composable get() = if (LocalAndroidAccountIsDark.current) Color(0xFFF8F5F2) else Color(0xFF171717)
private val ProfilePickerSecondary: Color
    @Composable get() = if (LocalAndroidAccountIsDark.current) Color(0xFF9D9896) else Color(0xFF716C68)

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
    // Read once per composition; used for the disabled button colours and passed down to the
    // preview content.
    val isDark = LocalAndroidAccountIsDark.current
    // Empty list: the function returns at the end of this branch, so none of the resource objects,
    // state or effects below exist until at least one profile is given.
    if (profiles.isEmpty()) {
        AndroidHomeSystemBars()
        // Hardware Back stays enabled and returns through onBack.
        BackHandler(onBack = onBack)
        // Same outer structure as the populated screen (backdrop, padded column, header), so the
        // back header keeps its place when profiles later arrive.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .roleSwitchSemantics(),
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
                            color = ProfilePickerSecondary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Creation is offered here only when the caller supplied onCreateNew;
                        // otherwise the empty message stands alone.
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
    // Each resource object is remembered on its inputs, so a new context gives a new cache root
    // and, through the keys below, a fresh store and preparer.
    val assetCacheRoot = remember(context) { Android3DAssetCacheRoot.resolve(context) }
    val resourceStore = remember(assetCacheRoot) {
        AndroidActiveRoleResourceStore(assetCacheRoot)
    }
    // Rebuilt only when the cache root or the store instance changes, so recompositions reuse the
    // same preparer.
    val resourcePreparer = remember(assetCacheRoot, resourceStore) {
        AndroidCreationResourcePreparer(
            registryService = AndroidAssetRegistryRepository(),
            rolePreparer = AndroidAssetResourceStore(assetCacheRoot),
            activeResourceStore = resourceStore
        )
    }
    // Atomic because it is read inside the preparer callback and again inside blocks posted to the
    // main looper; it starts true and observeLoadingLifecycle sets it again on each start.
    val loadingLifecycleActive = remember { AtomicBoolean(true) }
    // Main-looper handler used to apply preparer results on the main thread, whatever thread the
    // preparer calls back on.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // Local highlight; because profiles and selectedProfileId are remember keys, it resets to the
    // caller's selection whenever either changes.
    var highlightedProfileId by remember(profiles, selectedProfileId) {
        mutableStateOf(selectedProfileId)
    }
    // Falls back to the first profile when the highlighted id matches none in the list, for
    // example when selectedProfileId names an unlisted profile, so selected is never null past the
    // empty check.
    val selected = profiles.firstOrNull { it.profile.profileId == highlightedProfileId }
        ?: profiles.first()
    // These two keys drive the effects below; a highlight that moves between two profiles sharing
    // one role changes only highlightedProfileIdKey, and the role-keyed state is kept.
    val highlightedRoleId = selected.role.roleId
    val highlightedProfileIdKey = selected.profile.profileId

    // The preview reads local role files directly: each highlight switches to
    // the stored components at once and asks the preparer for them when the
    // role's render files are absent.
    var preparedRoleComponents by remember(highlightedRoleId) {
        mutableStateOf(resourceStore.load(selected.role.roleId))
    }
    // Status and first-frame flag are keyed on the role id, so they restart from their initial
    // values on each role switch before the highlight effect refines them.
    var rendererStatus by remember(highlightedRoleId) {
        mutableStateOf("3D 加载中")
    }
    var rendererHasFirstFrame by remember(highlightedRoleId) {
        // Starts true only when stored components exist and the renderer already holds a warm
        // frame for that model file and face folder, so a revisited role can show its live view at
        // once.
        mutableStateOf(preparedRoleComponents?.let {
            hasWarmRendererFrame(it.model.modelFile, it.face.root)
        } == true)
    }
    var rendererSlowMountVisible by remember(highlightedRoleId) {
        mutableStateOf(false)
    }
    LaunchedEffect(highlightedRoleId, preparedRoleComponents, rendererHasFirstFrame) {
        val components = preparedRoleComponents
        if (components == null || rendererHasFirstFrame) {
            rendererSlowMountVisible = false
            return@LaunchedEffect
        }
        delay(450L)
        if (!rendererHasFirstFrame) {
            rendererSlowMountVisible = true
        }
    }
    // Not keyed, so it keeps counting across role switches; each run of the highlight effect takes
    // the next value and preparer callbacks compare against it.
    var creationResourceGeneration by remember { mutableIntStateOf(0) }
    // Incremented for every command, from a highlight reset or a drag, so consecutive commands
    // carry distinct sequence numbers even when the yaw stays the same.
    var rendererCommandSequence by remember { mutableLongStateOf(0L) }
    var rendererCommand by remember { mutableStateOf<RendererCommand?>(null) }
    // The user may orbit the model locally; each highlighted role starts
    // again from the default yaw.
    var orbitYawDegrees by remember { mutableFloatStateOf(0f) }
    // Kept as a state object, not only a delegate, so updateWidth can write the measured width
    // from the onSizeChanged callback.
    val previewWidthState = remember { mutableFloatStateOf(1f) }
    var previewWidthPx by previewWidthState
    // Not keyed: once set by a tap on the create tile it stays true, and the hint stays visible,
    // for as long as this screen is composed.
    var createNewHintVisible by remember { mutableStateOf(false) }

    // Ties loadingLifecycleActive to the host context's lifecycle.
    DisposableEffect(context) {
        observeLoadingLifecycle(context, loadingLifecycleActive, this)
    }

    // Mirror external selection. Avatar taps stay local and only change the
    // highlighted preview.
    LaunchedEffect(selectedProfileId) {
        // Runs on every change of the caller's selection and copies it into the local highlight,
        // discarding any avatar the user tapped but did not confirm.
        highlightedProfileId = selectedProfileId
    }

    // Reset local orbit and initialize/recover only the highlighted role.
    // Inactive cache entries stay absent until their avatar is selected.
    LaunchedEffect(highlightedProfileIdKey, highlightedRoleId) {
        // Example: highlight role A (generation 1), then role B (generation 2); when A's preparer
        // result arrives the check 1 != 2 fails, so A's outcome is committed to the store but not
        // shown.
        val generation = creationResourceGeneration + 1
        creationResourceGeneration = generation
        val cachedComponents = resourceStore.load(selected.role.roleId)
        // Files on disk are not enough to report ready: the renderer must
        // also have a warm frame for them.
        val cachedReady = cachedComponents?.model?.modelFile?.isFile == true &&
            cachedComponents.face.root.isDirectory
        // cachedReady asks only for a regular model file and a face directory; cachedRendererReady
        // adds a warm frame, so files present without a warm frame give the loading status yet
        // still skip the preparer.
        val cachedRendererReady = cachedComponents != null &&
            cachedReady &&
            hasWarmRendererFrame(cachedComponents.model.modelFile, cachedComponents.face.root)
        // Set before the preparer is asked, so the preview switches to whatever the store holds
        // for the new role without waiting for the network or disk work.
        preparedRoleComponents = cachedComponents
        rendererHasFirstFrame = cachedRendererReady
        // Each highlight restarts at yaw 0, and the new command carries that reset to the renderer
        // together with a fresh sequence number.
        orbitYawDegrees = 0f
        rendererCommandSequence += 1L
        rendererCommand = RendererCommand(
            sequence = rendererCommandSequence,
            orbitYawRadians = orbitYawDegrees
        )
        // Only a warm renderer lets the status read as ready here; otherwise it stays at loading
        // until onRendererEvent reports a frame or an error.
        rendererStatus = if (cachedRendererReady) {
            "${selected.profile.displayName} 已就绪"
        } else {
            "3D 加载中"
        }
        // With files already on disk the preparer is not asked again; the renderer's own events
        // take over from here.
        if (cachedReady) return@LaunchedEffect

        // The result is applied only while the page is still active and the
        // generation that started the request is still current, so a late
        // response cannot change the model of a role the user has left.
        resourcePreparer.prepare(selected.role.roleId) { outcome ->
            if (outcome is AndroidCreationResourceOutcome.Success) {
                // Committed before the staleness checks, so even a dropped result reaches the
                // store and a later highlight of this role finds it through load.
                resourceStore.commit(outcome.components)
            }
            // Checked once before posting so nothing is queued after the page is gone, and again
            // on the main thread because disposal can happen between post and run.
            if (loadingLifecycleActive.get()) mainHandler.post {
                if (!loadingLifecycleActive.get() ||
                    creationResourceGeneration != generation
                ) return@post
                when (outcome) {
                    is AndroidCreationResourceOutcome.Success -> {
                        // Keep the existing object when the components are
                        // unchanged, so the renderer is not restarted.
                        if (!AndroidHomeResourceUpdateContract.sameComponents(
                                left = preparedRoleComponents,
                                right = outcome.components
                            )
                        ) {
                            preparedRoleComponents = outcome.components
                        }
                        // Status is put back to loading only while no frame exists; a renderer
                        // that has already painted keeps its ready status.
                        if (!rendererHasFirstFrame) {
                            rendererStatus = "3D 加载中"
                        }
                    }
                    is AndroidCreationResourceOutcome.Failure -> {
                        // A failure is shown only when there is nothing to display; previously
                        // stored components keep the preview and its status.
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
        // Needs a painted current frame and at least two profiles; the 450 ms delay lets a quick
        // run of highlight changes cancel this effect before any prewarm starts.
        if (!rendererHasFirstFrame || profiles.size <= 1) return@LaunchedEffect
        delay(450L)
        val currentIndex = profiles.indexOfFirst {
            it.profile.profileId == selected.profile.profileId
        }.coerceAtLeast(0)
        // Wraps around: with three profiles and the last one highlighted, index 2 gives next index
        // (2 + 1) % 3 = 0.
        val nextIndex = (currentIndex + 1) % profiles.size
        if (nextIndex == currentIndex) return@LaunchedEffect
        val nextProfile = profiles[nextIndex]
        val nextComponents = resourceStore.load(nextProfile.role.roleId)
        val nextReady = nextComponents?.model?.modelFile?.isFile == true &&
            nextComponents.face.root.isDirectory
        // Prewarms only when the next role's files are already on disk and its renderer has no
        // warm frame; this path never calls the preparer for the next role.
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
            .roleSwitchSemantics(),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidOkiPaperBackdrop()
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
        ) {
            AndroidProfilePickerHeader(onBack = onBack)
            // Clipped because the renderer below is given a requiredSize that can reach 1.15 times
            // this box's height, and without clipping it would draw over the header and the avatar
            // strip.
            BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .onSizeChanged { updateWidth(previewWidthState, it) }
                .pointerInput(highlightedProfileIdKey, previewWidthPx) {
                    // Both the highlight and the measured width are pointerInput keys, so the
                    // detector restarts when either changes and the handler always uses the
                    // current width.
                    detectHorizontalDragGestures { change, dragAmount ->
                        change.consume()
                        // Each drag step hands the pixel delta and viewport width to
                        // orbitYawAfterDrag, stores the new yaw and wraps it in a new numbered
                        // command for the renderer.
                        orbitYawDegrees = AndroidProfilePickerUiContract.orbitYawAfterDrag(
                            currentYaw = orbitYawDegrees,
                            dragPixels = dragAmount,
                            viewportWidthPixels = previewWidthPx
                        )
                        rendererCommandSequence += 1L
                        rendererCommand = RendererCommand(
                            sequence = rendererCommandSequence,
                            orbitYawRadians = orbitYawDegrees
                        )
                    }
                }
                .swipeSemantics(selected),
            propagateMinConstraints = false
            ) {
                // Readiness goes down as a getter and a setter, so the preview reads and writes
                // the screen's first-frame state directly instead of holding its own copy.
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

        // The strip gets the caller's selection for the current marker and the local highlight for
        // the ring, so the two differ until the button is pressed and the caller answers.
        AndroidProfileAvatarStrip(
            profiles = profiles,
            currentProfileId = selectedProfileId,
            highlightedProfileId = highlightedProfileIdKey,
            onHighlight = { profileId ->
                if (AndroidProfilePickerUiContract.isCreateNewTile(profileId)) {
                    // An id the contract treats as the create tile only shows the hint and leaves
                    // the highlight, and with it the preview, unchanged.
                    createNewHintVisible = true
                } else {
                    // The renderer effect above prepares this role once the
                    // local highlight moves.
                    highlightedProfileId = profileId
                }
            },
            onCreateNew = {
                if (onCreateNew == null) {
                    // This lambda reads the screen's nullable onCreateNew parameter, which it
                    // shadows by name; without a creation path the tap only shows the hint.
                    createNewHintVisible = true
                } else {
                    onCreateNew()
                }
            }
        )

        if (createNewHintVisible) {
            Text(
                "追加创建尚未开放",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                color = ProfilePickerSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }

            // Enabled state comes from canSwitch, comparing the highlighted profile with the
            // caller's current one.
            val canSwitch = AndroidProfilePickerUiContract.canSwitch(
                selectedProfileId = selected.profile.profileId,
                currentProfileId = selectedProfileId
            )
            // Hands the highlighted profile id to the caller; the highlight and the button's state
            // change only when the caller passes a new selectedProfileId back.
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
                // True while the highlighted profile differs from the caller's current one, that
                // is while pressing the button would switch.
                val startedEnabled = selected.profile.profileId != selectedProfileId
                // Example: current A, highlight B gives target (B, true, title for true); after
                // onSelect and the caller switching to B the target becomes (B, false, title for
                // false), and the outgoing content recomputes active as true and shows the book
                // icon while it fades.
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
                        // active can only be true in content whose captured state was switchable
                        // but whose profile is now the caller's current one, which is the content
                        // fading out after a switch.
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

private fun readSelectedName(state: MutableState<String>): String = state.value

private fun readPreparedComponents(
    state: MutableState<AndroidPreparedRoleComponents?>,
): AndroidPreparedRoleComponents? = state.value

private fun readTitle(state: MutableState<String>): String = state.value

private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntValue(state: MutableIntState): Int = state.intValue

private fun readLongValue(state: MutableLongState): Long = state.longValue

private fun readCommand(state: MutableState<RendererCommand?>): RendererCommand? = state.value

private fun readFloatFirst(state: MutableFloatState): Float = state.floatValue

private fun readFloatSecond(state: MutableFloatState): Float = state.floatValue

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Gives the whole screen one spoken label for role switching, in both the empty and the populated
 * layout.
 */
private fun Modifier.roleSwitchSemantics(): Modifier =
    semantics { contentDescription = "切换角色" }

/**
 * Rebuilt with the highlighted profile, so the spoken drag hint names whichever profile the
 * preview currently shows.
 */
private inline fun Modifier.swipeSemantics(
    option: AndroidPublishedProfileOption,
): Modifier = semantics {
    contentDescription = "左右拖动，360 度查看 ${option.profile.displayName}"
}

/**
 * Marks the picker as foreground activity on the prefetch scheduler while it is shown, and keeps
 * [active] true for exactly that time.
 */
private fun observeLoadingLifecycle(
    context: Context,
    active: AtomicBoolean,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Sets the flag back to true on each start, because the remembered AtomicBoolean outlives an
    // earlier disposal when the context key changes and the effect runs again.
    active.set(true)
    val scheduler = Android3DBackgroundPrefetchScheduler.shared(context)
    // The returned result is handed to Compose, so its dispose handling runs when the context
    // changes or the screen leaves composition, together with the handle from
    // beginForegroundActivity.
    return AndroidProfilePickerDisposeEffect(active, scheduler, scheduler.beginForegroundActivity("profile-picker"))
}

private fun updateWidth(state: MutableFloatState, size: IntSize) {
    // Stores the measured width, never less than 1 px.
    setFloatStateOne(state, size.width.coerceAtLeast(1).toFloat())
}

// Renderer event handling, the option and primary-button callbacks,
// and the header of the profile picker. Members declared elsewhere in this file and used here:
//   @Composable private fun ProfilePickerPrimary: Color
//   @Composable private fun ProfilePickerSecondary: Color
//   private fun headerSemantics(semantics: SemanticsPropertyReceiver)
//   private fun drawHeaderDot(color: Color, canvas: DrawScope)
internal fun onRendererEvent(
    option: AndroidPublishedProfileOption,
    onLoadedChange: (Boolean) -> Unit,
    onStatusChange: (String) -> Unit,
    event: RendererEvent,
) {
    // Three event types count as a painted frame and mark the role ready with its name in the
    // status; an error clears readiness; any other type is ignored and leaves both values as they
    // are.
    when (event.type) {
        "firstFrame",
        "motionTick",
        "stabilized" -> {
            onLoadedChange(true)
            onStatusChange("${option.profile.displayName} 已就绪")
        }

        "error" -> {
            onLoadedChange(false)
            onStatusChange("3D 预览暂未加载")
        }
    }
}

/**
 * Writes the chosen id and closes the menu in one call, so both state changes land in the same
 * snapshot.
 */
internal fun onProfileIdSelected(
    selectedProfileId: MutableState<String>,
    isMenuOpen: MutableState<Boolean>,
    profileId: String,
) {
    selectedProfileId.value = profileId
    isMenuOpen.value = false
}

/**
 * With a selection callback the primary action runs it; without one it opens the menu instead.
 */
internal fun onPrimaryClick(
    onSelect: (() -> Unit)?,
    isMenuOpen: MutableState<Boolean>,
) {
    if (onSelect != null) {
        onSelect()
    } else {
        isMenuOpen.value = true
    }
}

/**
 * Forwards only the tapped option's profile id to the caller.
 */
internal fun onOptionClick(
    onSelect: (String) -> Unit,
    option: AndroidPublishedProfileOption,
) {
    onSelect(option.profile.profileId)
}

/**
 * Label text comes from primaryActionLabel, comparing the option's profile id with the active one.
 */
@Composable
internal fun RowScope.primaryButtonLabel(
    option: AndroidPublishedProfileOption,
    activeProfileId: String,
) {
    Text(
        text = AndroidProfilePickerUiContract.primaryActionLabel(
            option.profile.profileId,
            activeProfileId,
        ),
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Back circle and two-line title; the circle calls the same onBack that the hardware Back handler
 * uses.
 */
@Composable
private fun AndroidProfilePickerHeader(onBack: () -> Unit) {
    val isDark = LocalAndroidAccountIsDark.current
    // Read into a local because the canvas lambda below is a draw scope, not a composable, and
    // cannot read the composable colour getter.
    val primary = ProfilePickerPrimary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .zIndex(10f)
            .padding(horizontal = 20.dp)
            .padding(top = 10.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(if (isDark) Color(0xFF262629) else Color.White)
                .border(
                    1.dp,
                    if (isDark) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.08f),
                    CircleShape,
                )
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { headerBackSemantics(this) },
            contentAlignment = Alignment.Center,
        ) {
            // On this 16 dp canvas the chevron stroke is 0.15 × 16 = 2.4 dp wide.
            Canvas(Modifier.size(16.dp)) {
                headerIconDraw(primary, this)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                "切换角色",
                color = ProfilePickerPrimary,
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                "每个角色都有自己的记忆和聊天",
                color = ProfilePickerSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

// Semantics of the header's back button.
private fun headerBackSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.role = Role.Button
    semantics.contentDescription = "返回主页"
}

// Back chevron: two rounded strokes meeting at the left middle of the canvas.
private fun headerIconDraw(color: Color, canvas: DrawScope) {
    // Both strokes share the point at 32 % width and 50 % height; on a 16 dp canvas the tips land
    // at about 10.6 dp across and 2.6 and 13.4 dp down.
    with(canvas) {
        drawLine(
            color,
            Offset(size.width * 0.66f, size.height * 0.16f),
            Offset(size.width * 0.32f, size.height * 0.5f),
            strokeWidth = size.width * 0.15f,
            cap = StrokeCap.Round
        )
        drawLine(
            color,
            Offset(size.width * 0.32f, size.height * 0.5f),
            Offset(size.width * 0.66f, size.height * 0.84f),
            strokeWidth = size.width * 0.15f,
            cap = StrokeCap.Round
        )
    }
}

@Composable
private fun AndroidProfileAvatarStrip(profiles: List<AndroidPublishedProfileOption>, currentProfileId: String, highlightedProfileId: String, onHighlight: (String) -> Unit, onCreateNew: () -> Unit) {
    // Profile items are keyed by profile id, so their state follows each profile if the list
    // reorders; the create tile is always the last item.
    LazyRow(
        modifier = Modifier.fillMaxWidth().height(88.dp),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each item gets the whole list and the index of its option, found by indexOf as the first
        // equal entry.
        items(profiles, key = { it.profile.profileId }) { option ->
            AndroidProfileAvatarStripItem(profiles, profiles.indexOf(option), currentProfileId, highlightedProfileId, onHighlight)
        }
        item(key = "create-new-oki") {
            // Tapping the tile calls onCreateNew, which on this screen either opens creation or
            // shows the hint.
            Column(
                modifier = Modifier.width(66.dp).offset(y = 7.dp).clickable(role = Role.Button, onClick = onCreateNew)
                    .semantics(mergeDescendants = false) { newRoleSemantics() },
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier.size(50.dp).border(1.5.dp, ProfilePickerOrange.copy(alpha = 0.50f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(modifier = Modifier.size(22.dp)) { drawNewRoleCross() }
                }
                Text("新建角色", color = ProfilePickerOrange, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}

// Accessibility setup of the "new role" avatar.
private fun SemanticsPropertyReceiver.newRoleSemantics() {
    role = Role.Button
    contentDescription = "新建角色"
}

// Plus sign drawn on the "new role" avatar.
private fun DrawScope.drawNewRoleCross() {
    // Both arms run from 10 % to 90 % of the canvas; on the 22 dp canvas each is 17.6 dp long with
    // a stroke of 0.14 × 22 = 3.08 dp.
    val stroke = size.width * 0.14f
    drawLine(
        color = ProfilePickerOrange,
        start = Offset(size.width * 0.5f, size.height * 0.10f),
        end = Offset(size.width * 0.5f, size.height * 0.90f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = ProfilePickerOrange,
        start = Offset(size.width * 0.10f, size.height * 0.5f),
        end = Offset(size.width * 0.90f, size.height * 0.5f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
}

@Composable
internal fun AndroidProfileAvatarButton(
    option: AndroidPublishedProfileOption,
    isCurrent: Boolean,
    isHighlighted: Boolean,
    onClick: () -> Unit,
) {
    val isDark = LocalAndroidAccountIsDark.current
    // The 62 dp outer box leaves room around the 58 dp avatar circle for the current-profile badge
    // at its bottom-right corner.
    Box(
        modifier = Modifier
            .size(62.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                role = Role.Button
                // Example: a profile that is both current and highlighted is read as its name
                // followed by both suffixes, the current one first.
                contentDescription = buildString {
                    append(option.profile.displayName)
                    if (isCurrent) append("，交流中")
                    if (isHighlighted) append("，已选中")
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        val context = LocalContext.current
        // Prefers the asset name from avatarAssetName; otherwise builds one from the role id,
        // replacing the id "xiaosen" with "xiaoshen", so role id "abc" gives
        // "role_abc_avatar.jpg".
        val avatarAssetName = remember(option.profile, option.role.roleId) {
            AndroidChatUiContract.avatarAssetName(option.profile)
                ?: "role_${option.role.roleId.let { if (it == "xiaosen") "xiaoshen" else it }}_avatar.jpg"
        }
        // Remembered per context and asset name; a null bitmap falls through to the name's first
        // character drawn in the circle.
        val avatarBitmap = remember(context, avatarAssetName) {
            avatarAssetName?.let {
                AndroidAssetBitmapCache.load(
                    context,
                    it,
                    256,
                )
            }
        }
        // Highlight takes precedence over the theme: a highlighted avatar gets a 3 dp orange ring,
        // others a 1 dp translucent ring matching the appearance.
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(CircleShape)
                .background(Color(0xFF252525))
                .border(
                    width = if (isHighlighted) 3.dp else 1.dp,
                    color = when {
                        isHighlighted -> ProfilePickerOrange
                        isDark -> Color.White.copy(alpha = 0.14f)
                        else -> Color.Black.copy(alpha = 0.14f)
                    },
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (avatarBitmap != null) {
                Image(
                    bitmap = avatarBitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    text = option.profile.displayName.take(1),
                    color = ProfilePickerPrimary,
                    fontWeight = FontWeight.Black,
                )
            }
        }
        // The green badge marks the caller's current profile and is independent of the local
        // highlight ring.
        if (isCurrent) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = (-1).dp, y = (-1).dp)
                    .size(15.dp)
                    .background(Color(0xFF2CC95B), CircleShape)
                    .border(
                        width = 2.dp,
                        color = if (isDark) Color(0xFF111313) else Color(0xFFFFF7EE),
                        shape = CircleShape,
                    ),
            )
        }
    }
}

/**
 * 创建 preview。
 *
 * 使用静态 profiles；选择只改变本地状态，不进入 runtime。
 */
@Composable
fun AndroidProfilePickerPreview(animateCharacter: Boolean = false) {
    val context = LocalContext.current
    val profiles = remember { AndroidProfilePickerUiContract.previewProfiles() }
    // Starts with the last preview profile; onSelect writes back into this state, so the screen
    // recomposes with the new selection as it would under a real caller.
    val selectedProfileId = remember { mutableStateOf(profiles.last().profile.profileId) }
    // onBack is remembered on the context and finishes it only when it is an Activity; any other
    // context makes back a no-op.
    AndroidProfilePickerScreen(
        profiles = profiles,
        selectedProfileId = selectedProfileId.value,
        captureStabilizedFrame = animateCharacter,
        onSelect = remember {
            { profileId: String ->
                selectedProfileId.value = profileId
            }
        },
        onBack = remember(context) {
            {
                // 预览中返回时直接结束所在的 Activity。
                (context as? Activity)?.finish()
            }
        },
    )
}

private fun setFirstText(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setComponentsState(state: MutableState<AndroidPreparedRoleComponents?>, value: AndroidPreparedRoleComponents?) {
    state.value = value
}
private fun setSecondText(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun setLongState(state: MutableLongState, value: Long) {
    state.longValue = value
}
private fun setCommandState(state: MutableState<RendererCommand?>, value: RendererCommand?) {
    state.value = value
}
/**
 * Called by updateWidth to store the measured preview width.
 */
private fun setFloatStateOne(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
private fun setFloatStateTwo(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
private fun readFloatState(state: State<Float>): Float = state.value

// Draws the avatar renderer (or its fallback) and the name row inside the picker's BoxWithConstraints content.
@Composable
private fun renderPickerContent(
    option: AndroidPublishedProfileOption,
    context: Context,
    darkTheme: Boolean,
    preparedComponents: AndroidPreparedRoleComponents?,
    captureStabilizedFrame: Boolean,
    rendererReadyState: () -> Boolean,
    onRendererReadyStateChange: (Boolean) -> Unit,
    onRendererStatusChange: (String) -> Unit,
    rendererCommand: RendererCommand?,
    previewScope: BoxWithConstraintsScope,
) = with(previewScope) {

            // Example: if rendererSize returned 300 × 600 dp in a box 500 dp high, the height is
            // min(639.6, 575) = 575 dp and the width 300 / 600 × 575 = 287.5 dp, keeping the 1:2
            // ratio.
            val rendererSize = AndroidProfilePickerUiContract.rendererSize(maxWidth.value, maxHeight.value)
            val rendererHeight = minOf(
                (rendererSize.heightDp * 1.066f).dp,
                maxHeight * 1.15f
            )
            // Keeps the renderer's aspect ratio at the clamped height.
            val rendererWidth = rendererSize.widthDp / rendererSize.heightDp * rendererHeight
            if (preparedComponents != null) {
                // The renderer's ready state is a remember key, so the cached last frame is fetched
                // again each time visibility flips. A hide therefore picks up the newest frame. A
                // null result means no overlay is drawn.
                val oldAvatarSnapshot = remember(
                    preparedComponents,
                    rendererReadyState()
                ) {
                    cachedLastFrameSnapshot(
                        preparedComponents.model.modelFile,
                        preparedComponents.face.root
                    )
                }
                // The last rendered frame stays on screen until the renderer shows the avatar again.
                val oldAvatarAlpha by animateFloatAsState(
                    targetValue = if (!rendererReadyState() && oldAvatarSnapshot != null) 1f else 0f,
                    animationSpec = tween(
                        durationMillis = 150
                    ),
                    label = "pickerAvatarSnapshotFade"
                )
                // Below 1 % opacity the snapshot leaves composition instead of being drawn
                // invisibly over the renderer.
                if (oldAvatarAlpha > 0.01f &&
                    oldAvatarSnapshot != null
                ) {
                    Image(
                        bitmap = oldAvatarSnapshot,
                        contentDescription = option.profile.displayName,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .offset(y = (-14).dp)
                            .requiredSize(rendererWidth, rendererHeight)
                            .alpha(oldAvatarAlpha),
                        contentScale = ContentScale.FillBounds
                    )
                }
                // Keyed on profile id and model path, so another profile or model gets a new
                // RendererWebView composition rather than reusing the previous one.
                key(option.profile.profileId, preparedComponents.model.modelFile.absolutePath) {
                    // Stays composed at alpha 0 until ready, so it can load and report its first
                    // frame while only the snapshot, if any, is visible; its event handler is
                    // remembered so recompositions keep the same object.
                    RendererWebView(
                        modelFile = preparedComponents.model.modelFile,
                        faceRoot = preparedComponents.face.root,
                        command = rendererCommand,
                        captureStabilizedFrame = captureStabilizedFrame,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .offset(y = (-14).dp)
                            .requiredSize(rendererWidth, rendererHeight)
                            .alpha(if (rendererReadyState()) 1f else 0f),
                        onEvent = remember(option, onRendererReadyStateChange, onRendererStatusChange) {
                            { event -> onRendererEvent(option, onRendererReadyStateChange, onRendererStatusChange, event) }
                        },
                    )
                }
            }
            // Until components are prepared, the static avatar (or the name's first character) stands
            // in for the renderer, with the loading indicator beneath it.
            if (preparedComponents == null) {
                    // Same naming rule as the avatar strip button, but the bitmap is loaded with
                    // 512 where the strip uses 256.
                    val avatarName = remember(option.profile, option.role.roleId) {
                        AndroidChatUiContract.avatarAssetName(option.profile)
                            ?: (
                                "role_" + when (option.role.roleId) {
                                    "xiaosen" -> "xiaoshen"
                                    else -> option.role.roleId
                                } + "_avatar.jpg"
                                )
                    }
                    // A null bitmap leaves the large circle showing the name's first character
                    // instead.
                    val fallbackAvatar = remember(context, avatarName) {
                        AndroidAssetBitmapCache.load(
                            context,
                            avatarName,
                            512
                        )
                    }
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.spacedBy(
                            12.dp
                        ),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(164.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF252525))
                                .border(
                                    2.dp,
                                    ProfilePickerOrange.copy(alpha = 0.65f),
                                    CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            if (fallbackAvatar != null) {
                                Image(
                                    bitmap = fallbackAvatar,
                                    contentDescription = option.profile.displayName,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                Text(
                                    text = option.profile.displayName.take(1),
                                    color = ProfilePickerPrimary,
                                    fontSize = 38.sp,
                                    fontWeight = FontWeight.Black
                                )
                            }
                        }
                        Android3DLoadingIndicator(textColor = ProfilePickerSecondary)
                    }
            }

            // Drawn after the renderer in the same box, so the name pill sits on top of the
            // model's lower part whether the renderer or the fallback is showing.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp)
                    .background(
                        color = Color(
                            if (darkTheme) {
                                0xE6383636
                            } else {
                                0xEBF0ECE6
                            }
                        ),
                        shape = CircleShape
                    )
                    .border(
                        1.dp,
                        (if (darkTheme) Color.White.copy(alpha = 0.08f) else Color.Black.copy(
                            alpha = 0.03f
                        )),
                        CircleShape
                    )
                    .padding(
                        horizontal = 16.dp,
                        vertical = 8.dp
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Kept to one line with an ellipsis, so a long name cannot widen the pill past the
                // box.
                Text(
                    text = option.profile.displayName,
                    color = ProfilePickerPrimary,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
}
