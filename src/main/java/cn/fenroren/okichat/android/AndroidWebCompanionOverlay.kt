/*
 * Shows a companion character over a web page and reports its load status back through a callback.
 * The role is resolved first. Prepared 3D components are then loaded from a store and refreshed by
 * a background preparer. The current mode or tap reaction becomes a numbered renderer command.
 * Placement math puts the avatar, a floating speech bubble, a dashed drag preview, a move handle
 * and a reset button on screen. If no components exist, a bitmap card or an initials badge is
 * drawn instead. resolveCompanionRoleOption picks the role through an ordered chain of catalog,
 * persona, name and stored-account lookups, ending at the first catalog role.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * All position math runs in pixels. Sizes handed to Compose modifiers stay in dp, so each value is
 * usually kept in both units.
 */
@Composable
internal fun AndroidWebCompanionOverlay(
    state: AndroidWebCompanionOverlayState,
    onNativeStatusChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val density = LocalDensity.current
    // No persona JSON is passed here, so the persona branch of the resolver is skipped. The role
    // is recomputed only when the context, profile id or display name changes.
    val role = remember(context, state.profileId, state.characterDisplayName) {
        resolveCompanionRoleOption(context, state.profileId, state.characterDisplayName)
    }
    // This flag is remembered without a key, so it survives role changes. It turns false only when
    // the overlay leaves composition, and the preparer callbacks then drop their outcomes.
    val preparerActive = remember { AtomicBoolean(true) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val cacheRoot = remember(context) { Android3DAssetCacheRoot.resolve(context) }
    val resourceStore = remember(cacheRoot) { AndroidActiveRoleResourceStore(cacheRoot) }
    // The state is seeded synchronously from the store, so cached components render on the first
    // frame. Keying by roleId makes a role switch load that role's cache.
    val preparedComponents = remember(role.roleId) { mutableStateOf(resourceStore.load(role.roleId)) }
    // This is a per-role counter whose values become renderer command ids. It restarts at zero
    // when the role changes.
    val tapSeq = remember(role.roleId) { mutableIntStateOf(0) }
    val rendererCommand = remember(role.roleId) { mutableStateOf<RendererCommand?>(null) }
    val preparer = remember(cacheRoot, resourceStore) {
        val assetRepository = AndroidAssetRegistryRepository()
        AndroidCreationResourcePreparer(
            assetRepository,
            AndroidAssetResourceStore(cacheRoot),
            resourceStore,
        )
    }
    // The effect restarts for each new roleId. The callback may fire more than once as the
    // preparer reports live outcomes.
    LaunchedEffect(role.roleId) {
        preparer.prepare(role.roleId) { liveOutcome ->
            if (!preparerActive.get()) return@prepare
            // Outcomes may arrive off the main thread; apply them there.
            mainHandler.post {
                // The flag is checked again because the overlay can be disposed between posting
                // and running.
                if (!preparerActive.get()) return@post
                // Only a Success whose components differ replaces the state. Writing an equal
                // value would still restart the command effect, which is keyed on this state, and
                // resend a command.
                if (liveOutcome is AndroidCreationResourceOutcome.Success &&
                    !AndroidHomeResourceUpdateContract.sameComponents(
                        preparedComponents.value,
                        liveOutcome.components,
                    )
                ) {
                    preparedComponents.value = liveOutcome.components
                }
            }
        }
    }
    // Unit as the key means onDispose runs once, when the whole overlay leaves composition, not on
    // role changes.
    DisposableEffect(Unit) {
        onDispose { preparerActive.set(false) }
    }

    // Body intent, face clip and lip-sync flag for the current mode.
    val (targetBodyIntent, targetFaceClip, targetSpeaking) = if (state.isTapReaction) {
        // Index 0 greets and 1 acknowledges. Any other index, negative ones included, dances.
        // Every tap reaction turns lip-sync on.
        when (state.tapReactionIndex) {
            0 -> Triple("greet", "wave_wink", true)
            1 -> Triple("ack", "ack_love", true)
            else -> Triple("dance_1", "react_laugh", true)
        }
    } else {
        // The mode is trimmed and lower-cased first, so " Thinking " maps to ("think",
        // "think_thinking", false). An unknown mode gives idle with a null face clip, which
        // becomes RendererFaceMode.DEFAULT below.
        when (state.okiMode.trim().lowercase(Locale.ROOT)) {
            "listening", "observing", "reacting", "curious" -> Triple("listen", "listen_happy", false)
            "thinking", "drawing" -> Triple("think", "think_thinking", false)
            "speaking", "talking", "teasing", "comforting", "encouraging" -> Triple("speak", "listen_happy", true)
            "waving", "greeting" -> Triple("greet", "wave_wink", true)
            "excited", "cheering", "happy", "celebrating" -> Triple("dance_1", "react_laugh", true)
            "surprised" -> Triple("ack", "ack_love", false)
            else -> Triple("idle", null, false)
        }
    }
    // commandTriggerSeq is a key so that the same mode can be sent again by bumping it. The
    // components are a key so that the first command goes out as soon as a model exists. Before
    // that, nothing is sent.
    LaunchedEffect(targetBodyIntent, targetFaceClip, targetSpeaking, state.commandTriggerSeq, preparedComponents.value) {
        if (preparedComponents.value != null) {
            // The counter rises before use, so the first command of a role has id 1 and ids only
            // grow within that role.
            tapSeq.intValue++
            rendererCommand.value = RendererCommand(
                tapSeq.intValue.toLong(),
                targetBodyIntent,
                if (targetFaceClip != null) RendererFaceMode.EXPLICIT else RendererFaceMode.DEFAULT,
                targetFaceClip,
                targetSpeaking,
            )
        }
    }

    // The id "xiaosen" is mapped to the "xiaoshen" avatar file name. Every other role id is used
    // as it is. The result may be null, which selects the initials badge.
    val avatarBitmap = remember(context, role.roleId) {
        val avatarRole = if (role.roleId == "xiaosen") "xiaoshen" else role.roleId
        AndroidAssetBitmapCache.load(context, "role_${avatarRole}_avatar.jpg", 256)
    }
    // With no 3D components, "ready" is reported after 80 ms so the page still gets a status. If
    // components arrive within that time, the effect restarts and the pending report is cancelled
    // with it.
    LaunchedEffect(preparedComponents.value, avatarBitmap) {
        if (preparedComponents.value == null) {
            delay(80)
            state.markStatus("ready", onNativeStatusChanged)
        }
    }

    // The bubble drifts between -2.2 and 2.2 px. Each sweep takes 1600 ms and then reverses. The
    // value is applied as a translation, so layout does not change.
    val bubbleBob by rememberInfiniteTransition(label = "companionBubbleFloat").animateFloat(
        initialValue = -2.2f,
        targetValue = 2.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "bubbleBob",
    )

    // When hidden, the overlay stays laid out at zero alpha. The clickable modifiers below are
    // added only while it is shown.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .alpha(if (state.shouldShowCompanion) 1f else 0f),
    ) {
        // These are the available size in pixels after the IME padding has been applied.
        val screenW = with(density) { maxWidth.toPx() }
        val screenH = with(density) { maxHeight.toPx() }
        // The drawing game ignores the anchor rectangle.
        val anchor = state.anchorRect?.takeIf { state.gameId != "you-draw-i-guess" }
        // The anchor holds screen fractions [x, y, width, height]. The scale fits a 128x186 dp
        // avatar into it. Example: at density 3 on a 1080 px wide screen, an anchor width of 0.3
        // gives 324 / 384 = 0.84. The smaller of the width and height ratios is taken, then
        // clamped to 0.68 through 1.15.
        val scale = if (anchor != null) {
            min(
                anchor[2] * screenW / with(density) { 128.dp.toPx() },
                anchor[3] * screenH / with(density) { 186.dp.toPx() },
            ).coerceIn(0.68f, 1.15f)
        } else {
            1f
        }
        // These are sizes in dp units held as floats, used both for modifiers and, once converted,
        // for pixel math.
        val avatarW = 128f * scale
        val avatarH = 186f * scale
        val avatarWPx = with(density) { avatarW.dp.toPx() }
        val avatarHPx = with(density) { avatarH.dp.toPx() }
        // The default center is the anchor's center, or the top middle for memory-match. Otherwise
        // it sits near the bottom right, so the avatar's right edge ends 0.08 of its width inside
        // the screen (W − 0.58w + 0.5w).
        val defaultX = when {
            anchor != null -> (anchor[0] + anchor[2] / 2f) * screenW
            state.gameId == "memory-match" -> screenW * 0.5f
            else -> screenW - 0.58f * avatarWPx
        }
        // Bottom default: the avatar's lower edge sits 0.18 of its height above the screen bottom
        // (H − 0.68h + 0.5h).
        val defaultY = when {
            anchor != null -> (anchor[1] + anchor[3] / 2f) * screenH
            state.gameId == "memory-match" -> screenH * 0.27f
            else -> screenH - avatarHPx * 0.68f
        }
        // Four safe insets of 52, 8, 24 and 8 dp are converted to pixels for the placement
        // metrics.
        val insets = AndroidGameCompanionInsets(
            with(density) { 52.dp.toPx() },
            with(density) { 8.dp.toPx() },
            with(density) { 24.dp.toPx() },
            with(density) { 8.dp.toPx() },
        )
        val metrics = AndroidGameCompanionLayoutMetrics(screenW, screenH, avatarWPx, avatarHPx, safeInsets = insets)
        // The saved normalized center, the default point and the metrics are combined by the
        // placement helper into the center actually used.
        val center = AndroidGameCompanionPlacement.resolvedCenter(state.savedNormalizedCenter, defaultX, defaultY, metrics)
        // The avatar and bubble offsets are added after placement, so they are not clamped by the
        // metrics.
        val avatarOffsetX = with(density) { state.companionAvatarOffsetDp.first.dp.toPx() }
        val avatarOffsetY = with(density) { state.companionAvatarOffsetDp.second.dp.toPx() }
        val bubbleOffsetX = with(density) { state.companionBubbleOffsetDp.first.dp.toPx() }
        val bubbleOffsetY = with(density) { state.companionBubbleOffsetDp.second.dp.toPx() }
        // An avatar on the left half gets its bubble on its right, and the reverse, so the bubble
        // faces into the screen.
        val onLeft = center.first < screenW * 0.5f
        val rawBubbleX = if (onLeft) {
            center.first + avatarWPx * 0.28f + bubbleOffsetX
        } else {
            // On the right side, the bubble's left edge is pulled back a further 126 dp, close to
            // the bubble's 128 dp maximum width.
            center.first - avatarWPx * 0.28f - with(density) { 126.dp.toPx() } + bubbleOffsetX
        }
        // coerceIn throws when the lower bound exceeds the upper. The max keeps the range valid on
        // screens narrower than 146 dp.
        val bubbleX = rawBubbleX.coerceIn(
            with(density) { 10.dp.toPx() },
            max(with(density) { 10.dp.toPx() }, screenW - with(density) { 136.dp.toPx() }),
        )
        // The bubble sits 0.42 of the avatar height above its center. It is kept at least 52 dp
        // from the top and 120 dp from the bottom, with the same max guard against an empty range.
        val bubbleY = (center.second - avatarHPx * 0.42f + bubbleOffsetY).coerceIn(
            with(density) { 52.dp.toPx() },
            max(with(density) { 52.dp.toPx() }, screenH - with(density) { 120.dp.toPx() }),
        )

        Box(
            modifier = Modifier
                .offset {
                    // The center is converted to a top-left offset, then the avatar offset is
                    // added and the result rounded to whole pixels.
                    IntOffset(
                        (center.first - avatarWPx / 2f + avatarOffsetX).roundToInt(),
                        (center.second - avatarHPx / 2f + avatarOffsetY).roundToInt(),
                    )
                }
                .width(avatarW.dp)
                .height(avatarH.dp)
                .let { base ->
                    if (state.shouldShowCompanion) {
                        // No ripple is shown. The tap only forwards to the state.
                        base.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { state.onSurfaceTapped() }
                    } else {
                        base
                    }
                }
                .semantics { contentDescription = "\u8f7b\u70b9\u548c" + state.characterDisplayName + "\u4e92\u52a8" },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The order of preference is the 3D renderer, then the bitmap card, then the initials
            // badge.
            val components = preparedComponents.value
            if (components != null) {
                // Load events report "ready" and "error" reports "fallback". The components are
                // left in place, so the renderer stays mounted after an error.
                RendererWebView(
                    components.model.modelFile,
                    components.face.root,
                    rendererCommand.value,
                    isCompanionOverlay = true,
                    modifier = Modifier.fillMaxSize(),
                    onEvent = { ev ->
                        when (ev.type) {
                            "loaded", "firstFrame", "stabilized" -> state.markStatus("ready", onNativeStatusChanged)
                            "error" -> state.markStatus("fallback", onNativeStatusChanged)
                        }
                    },
                )
            } else if (avatarBitmap != null) {
                // The card scales with the avatar, for example 96 dp at scale 1 and about 65 dp at
                // the 0.68 minimum.
                Surface(
                    modifier = Modifier
                        .padding(bottom = 8.dp)
                        .size((96f * scale).dp),
                    shape = RoundedCornerShape(24.dp),
                    color = Color(0xCCFFFFFF),
                    shadowElevation = 6.dp,
                    border = BorderStroke(1.5.dp, Color(0x55FF8B22)),
                ) {
                    Image(
                        bitmap = avatarBitmap,
                        contentDescription = state.characterDisplayName,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(24.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            } else {
                // The last fallback shows the first two characters of the display name in an
                // orange circle.
                Surface(
                    modifier = Modifier
                        .padding(bottom = 12.dp)
                        .size((68f * scale).dp),
                    shape = CircleShape,
                    color = Color(0xFFFF8B22),
                    shadowElevation = 6.dp,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = state.characterDisplayName.take(2),
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
            }
        }

        // The bubble appears only for a non-blank message. It shares the avatar's tap handler and
        // its visibility gate.
        if (state.okiMessage.isNotBlank()) {
            Surface(
                modifier = Modifier
                    .offset { IntOffset(bubbleX.roundToInt(), bubbleY.roundToInt()) }
                    .graphicsLayer { translationY = bubbleBob }
                    .widthIn(min = 84.dp, max = 128.dp)
                    .let { base ->
                        if (state.shouldShowCompanion) {
                            base.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { state.onSurfaceTapped() }
                        } else {
                            base
                        }
                    },
                shape = RoundedCornerShape(16.dp),
                color = Color(0xF7FFF7E8),
                shadowElevation = 6.dp,
                border = BorderStroke(1.dp, Color(0x261F1914)),
            ) {
                // Long messages are cut to three lines with an ellipsis inside the 84 to 128 dp
                // width.
                Text(
                    text = state.okiMessage,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                    color = Color(0xFF211E1A),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
        }

        // A dashed outline the size of the avatar marks the preview center whenever the state
        // supplies one.
        val dragPreviewCenter = state.dragPreviewCenter
        if (dragPreviewCenter != null) {
            Canvas(
                modifier = Modifier
                    .offset {
                        IntOffset(
                            (dragPreviewCenter.first - avatarWPx / 2f).roundToInt(),
                            (dragPreviewCenter.second - avatarHPx / 2f).roundToInt(),
                        )
                    }
                    .size(avatarW.dp, avatarH.dp),
            ) {
                drawRoundRect(
                    color = Color(0xB8FF8B22),
                    style = Stroke(
                        width = 2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f)),
                    ),
                )
            }
        }

        // The handle needs both flags. The preview center, when present, takes priority over the
        // resolved center, so the handle moves with a drag.
        if (state.isMoveHandleVisible && state.canMoveCompanion) {
            val handleSizePx = with(density) { 46.dp.toPx() }
            val handleAnchor = dragPreviewCenter ?: center
            // The handle sits on the side facing away from the screen center.
            val side = if (onLeft) -1f else 1f
            val halfHandle = handleSizePx / 2f
            // The handle sits 0.44 of the avatar width outward and 0.44 of its height upward. Its
            // center is kept 12 dp from the sides, 58 dp from the top and 28 dp from the bottom,
            // with max guarding against an empty range.
            val handleX = (handleAnchor.first + side * avatarWPx * 0.44f).coerceIn(
                with(density) { 12.dp.toPx() } + halfHandle,
                max(
                    with(density) { 12.dp.toPx() } + halfHandle,
                    screenW - with(density) { 12.dp.toPx() } - halfHandle,
                ),
            )
            val handleY = (handleAnchor.second - avatarHPx * 0.44f).coerceIn(
                with(density) { 58.dp.toPx() } + halfHandle,
                max(
                    with(density) { 58.dp.toPx() } + halfHandle,
                    screenH - with(density) { 28.dp.toPx() } - halfHandle,
                ),
            )
            // The drag coordinates are seeded from the anchor center and reset whenever the
            // handle's visibility toggles. They are shared with the drag handler.
            val dragX = remember(state.isMoveHandleVisible) { mutableFloatStateOf(handleAnchor.first) }
            val dragY = remember(state.isMoveHandleVisible) { mutableFloatStateOf(handleAnchor.second) }
            // pointerInput is keyed only on metrics, so the gesture block restarts only when the
            // screen or avatar metrics change, not when a new handler object is built on
            // recomposition.
            Surface(
                modifier = Modifier
                    .offset {
                        IntOffset(
                            (handleX - handleSizePx / 2f).roundToInt(),
                            (handleY - handleSizePx / 2f).roundToInt(),
                        )
                    }
                    .size(46.dp)
                    .pointerInput(metrics, AndroidWebCompanionOverlayDragHandler(center, view, dragX, dragY, state, metrics)),
                shape = CircleShape,
                color = Color(0xFFFF8B22),
                shadowElevation = 8.dp,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Filled.OpenWith,
                        contentDescription = "\u62d6\u52a8" + state.characterDisplayName,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White,
                    )
                }
            }
            // The reset button sits on the inward side of the handle. Example: on the left side,
            // side = -1, so its left edge is handleX + 46 dp − 18 dp and its 36 dp circle is
            // centered 46 dp right of the handle.
            Surface(
                modifier = Modifier
                    .offset {
                        IntOffset(
                            (handleX - side * with(density) { 46.dp.toPx() } - with(density) { 18.dp.toPx() }).roundToInt(),
                            (handleY - with(density) { 18.dp.toPx() }).roundToInt(),
                        )
                    }
                    .size(36.dp)
                    .clickable {
                        // Placement is reset before the haptic tick, so the feedback follows the
                        // state change.
                        state.resetPlacement()
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    },
                shape = CircleShape,
                color = Color(0xE6FFFFFF),
                shadowElevation = 5.dp,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = "\u6062\u590d" + state.characterDisplayName + "\u9ed8\u8ba4\u4f4d\u7f6e",
                        modifier = Modifier.size(17.dp),
                        tint = Color(0xFF2B241E),
                    )
                }
            }
        }
    }
}

/**
 * Returns the first match from an ordered chain and never null. The chain runs: a direct catalog
 * id, then persona ids, then the persona's appearance and gender, then the exact display name,
 * then the profile id and name used as appearance inputs, then the stored account data. It ends
 * with the first catalog role. first() throws if the catalog is empty.
 */
fun resolveCompanionRoleOption(
    context: Context?,
    profileId: String,
    characterDisplayName: String,
    personaContext: JSONObject? = null,
): AndroidRoleOption {
    // The trimmed id is kept for exact comparisons with stored profile ids. The lower-cased form
    // is used for catalog lookups.
    val trimmedProfileId = profileId.trim()
    val normalizedProfileId = trimmedProfileId.lowercase(Locale.ROOT)
    val characterName = characterDisplayName.trim()
    AndroidRoleCatalog.option(normalizedProfileId)?.let { return it }
    personaContext?.let {
        // The candidates are tried in order: okiId, roleId, role_id, characterId, then the profile
        // id. Each is trimmed and lower-cased the same way as the direct lookup.
        val roleCandidates = listOf(it.optString("okiId"), it.optString("roleId"), it.optString("role_id"), it.optString("characterId"), trimmedProfileId).map { k -> k.trim().lowercase(Locale.ROOT) }
        var resolved: AndroidRoleOption? = null
        for (key in roleCandidates) {
            resolved = AndroidRoleCatalog.option(key)
            if (resolved != null) break
        }
        if (resolved != null) return resolved
        // The appearance selection and gender are resolved to a role id, which must then also
        // exist as a catalog option.
        resolved = AndroidRoleCatalog.resolve(it.optString("appearanceSelection"), it.optString("gender"))?.let(AndroidRoleCatalog::option)
        if (resolved != null) return resolved
    }
    // This matches the trimmed display name exactly, with case preserved.
    AndroidRoleCatalog.roles.firstOrNull { it.displayName == characterName }?.let { return it }
    // The profile id and then the display name are tried as appearance inputs with an empty
    // gender.
    AndroidRoleCatalog.resolve(trimmedProfileId, "")?.let(AndroidRoleCatalog::option)?.let { return it }
    AndroidRoleCatalog.resolve(characterName, "")?.let(AndroidRoleCatalog::option)?.let { return it }
    // Stored data is consulted only with a context and a non-blank account id. Every step is
    // wrapped in runCatching, so read failures fall through to the next source.
    context?.let { ctx ->
        val accountId = runCatching { AndroidDeviceAuthPersistence(ctx).accountId()?.trim() }.getOrNull()
        if (!accountId.isNullOrBlank()) {
            runCatching {
                val store = AndroidPublishedAccountStore(AndroidEncryptedFileStore(ctx, "cn.fenroren.okichat.android.published-account.aes-v1", "okichat_published_accounts_v1"))
                val accountSnapshot = store.load(accountId) ?: return@runCatching null
                // The profile with the requested id is preferred. Otherwise the account's primary
                // profile is used, and if neither exists this source yields nothing.
                val profileSnapshot = accountSnapshot.snapshotBundle.profileSnapshots.firstOrNull { snap -> snap.profileId == trimmedProfileId }
                    ?: accountSnapshot.snapshotBundle.profileSnapshots.firstOrNull { snap -> snap.profileId == accountSnapshot.primaryProfileId }
                    ?: return@runCatching null
                // The snapshot's role id is tried first, then its appearance and type through the
                // resolver.
                AndroidRoleCatalog.option(profileSnapshot.roleId)
                    ?: AndroidRoleCatalog.resolve(profileSnapshot.appearanceSelection, profileSnapshot.genderOrType)?.let(AndroidRoleCatalog::option)
            }.getOrNull()?.let { return it }
            runCatching {
                val stageStore = AndroidCreationStageStore(AndroidEncryptedFileStore(ctx, "cn.fenroren.okichat.android.creation-stage.aes-v1", "okichat_creation_stages_v1"))
                // A creation stage is accepted when no profile id was given or when its compiled
                // profile id matches. Its compiled role is returned as it is.
                stageStore.load(accountId)?.takeIf { value -> trimmedProfileId.isEmpty() || value.compiled.profileId == trimmedProfileId }?.compiled?.role
            }.getOrNull()?.let { return it }
        }
    }
    // This is the final default when every lookup misses.
    return AndroidRoleCatalog.roles.first()
}
