package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.comparisons.minOf

// Draws the avatar renderer (or its fallback) and the name row inside the picker's BoxWithConstraints content.
@Composable
private fun BoxWithConstraintsScope.PickerBoxContent(
    option: AndroidPublishedProfileOption,
    context: Context,
    darkTheme: Boolean,
    componentsState: androidx.compose.runtime.MutableState<AndroidPreparedRoleComponents?>,
    statusState: androidx.compose.runtime.MutableState<String>,
    avatarVisibleState: androidx.compose.runtime.MutableState<Boolean>,
    commandState: androidx.compose.runtime.MutableState<RendererCommand>,
    rendererVisible: Boolean
) {

            val rendererSize = AndroidProfilePickerUiContract.rendererSize(maxWidth, maxHeight)
            // The height is capped at the smaller of 1.066 × the contract height and 1.15 × the
            // box height. For example, a 500dp contract height in a 400dp box gives min(533, 460)
            // = 460dp. requiredSize lets the result overflow the box constraints.
            val rendererHeight = minOf(
                (rendererSize.heightDp * 1.066f).dp,
                maxHeight * 1.15f
            )
            // Keeps the renderer's aspect ratio at the clamped height.
            val rendererWidth = rendererSize.widthDp / rendererSize.heightDp * rendererHeight
            val preparedComponents = componentsState.value
            if (preparedComponents != null) {
                // avatarVisibleState.value is a remember key, so the cached last frame is fetched
                // again each time visibility flips. A hide therefore picks up the newest frame. A
                // null result means no overlay is drawn.
                val oldAvatarSnapshot = remember(
                    preparedComponents,
                    avatarVisibleState.value
                ) {
                    cachedLastFrameSnapshot(
                        preparedComponents.model.modelFile,
                        preparedComponents.face.root
                    )
                }
                // The last rendered frame stays on screen until the renderer shows the avatar again.
                val oldAvatarAlpha by animateFloatAsState(
                    targetValue = if (!avatarVisibleState.value && oldAvatarSnapshot != null) 1f else 0f,
                    animationSpec = tween(
                        durationMillis = 150
                    ),
                    label = "pickerAvatarSnapshotFade"
                )
                // Once the 150 ms fade-out is effectively finished, the image leaves composition
                // instead of being drawn at near-zero alpha.
                if (oldAvatarAlpha > 0.01f &&
                    oldAvatarSnapshot != null
                ) {
                    // This uses the same alignment, offset and size as the renderer so the frozen
                    // frame covers it exactly while the renderer is hidden.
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
                // Changing the profile or model path disposes the old RendererWebView and builds a
                // new one, so renderer state never carries over between avatars.
                key(option.profile.profileId, preparedComponents.model.modelFile.absolutePath) {
                    RendererWebView(
                        modelFile = preparedComponents.model.modelFile,
                        actionCameraFile = preparedComponents.face.root,
                        command = commandState.value,
                        modelVisible = rendererVisible,
                        catchLight = false,
                        showDebugPanel = false,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .offset(y = (-14).dp)
                            .requiredSize(rendererWidth, rendererHeight)
                            .alpha(if (avatarVisibleState.value) 1f else 0f),
                        onEvent = remember(avatarVisibleState, statusState, option) {
                            { event ->
                                when (event) {
                                    // This is the only place that makes the avatar visible. Doing
                                    // so also drives the snapshot alpha back to 0.
                                    RendererEvent.Ready -> {
                                        avatarVisibleState.value = true
                                        statusState.value = AndroidProfilePickerUiContract.StatusReady
                                    }

                                    // Failure changes only the status text. Avatar visibility is
                                    // left as it was, so a hidden avatar keeps showing the last
                                    // snapshot.
                                    RendererEvent.Failed -> {
                                        statusState.value = AndroidProfilePickerUiContract.StatusFailed
                                    }

                                    is RendererEvent.Debug -> Unit
                                }
                            }
                        }
                    )
                }
            }
            val statusText = statusState.value
            // The fallback area appears when the status equals this exact literal or no components
            // are prepared yet. Any other status text together with null components shows the
            // loading indicator.
            if (statusText == "3D \u9884\u89c8\u6682\u672a\u52a0\u8f7d" || componentsState.value == null) {
                if (statusText == "3D \u9884\u89c8\u6682\u672a\u52a0\u8f7d") {
                    // The profile's own avatar asset wins. Otherwise the name is built from the
                    // role id, and the id "xiaosen" is written as "xiaoshen" in the file name.
                    val avatarName = remember(option.profile, option.role.roleId) {
                        AndroidChatUiContract.avatarAssetName(option.profile)
                            ?: (
                                "role_" + when (option.role.roleId) {
                                    "xiaosen" -> "xiaoshen"
                                    else -> option.role.roleId
                                } + "_avatar.jpg"
                                )
                    }
                    // Remembered per context and asset name, so the bitmap is not reloaded on
                    // every recomposition.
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
                            // A null bitmap falls back to the first character of the display name.
                            // An empty name shows an empty circle.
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
                        Text(
                            text = "3D \u9884\u89c8\u6682\u672a\u52a0\u8f7d",
                            color = ProfilePickerSecondary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    Android3DLoadingIndicator(
                        color = ProfilePickerSecondary,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
            }

            // This is declared last in the Box, so the name pill always draws above the renderer,
            // the snapshot and the fallback.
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
                // A single line with ellipsis keeps long names from growing the pill vertically.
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

private val ProfilePickerOrange = Color(0xFFFF832D)
