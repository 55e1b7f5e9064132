/*
 * Connects an app release center to the screen in two ways: one composable passes host lifecycle
 * changes to the center, and the other draws a modal update prompt for a release policy. The
 * lifecycle effect keeps its observer registered only while it stays in composition. The prompt
 * has no state of its own. It is shown while the caller passes a non-null policy and hidden when
 * the caller passes null, and its buttons only call the callbacks they are given.
 */
@file:JvmName("AndroidAppReleaseCenterKt")

package cn.fenroren.okichat.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Only ON_RESUME and ON_STOP reach the release center, so an ON_PAUSE without a later ON_STOP is
 * never reported as entering the background.
 */
@Composable
fun AndroidAppReleaseLifecycleEffect(releaseCenter: AndroidAppReleaseCenter) {
    val owner = LocalLifecycleOwner.current
    // Both keys restart the effect, so a new owner or a new release center disposes the old
    // observer before a fresh one is registered. Events therefore never go to a replaced center.
    DisposableEffect(owner, releaseCenter) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> releaseCenter.onApplicationBecameActive()
                Lifecycle.Event.ON_STOP -> releaseCenter.onApplicationEnteredBackground()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // When the effect starts while the owner is already resumed, the center is also told right
        // away that the app is active.
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            releaseCenter.onApplicationBecameActive()
        }
        // Without this removal, the lifecycle would keep a reference to the observer, and through
        // it the release center, after the composable leaves.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}

@Composable
fun AndroidAppUpdatePromptOverlay(
    policy: OkiAppReleasePolicy?,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // A null policy ends composition here, so nothing is drawn. Clearing the policy is the only
    // way the prompt goes away.
    val activePolicy = policy ?: return
    val isDark = LocalAndroidAccountIsDark.current
    val surfaceColor = if (isDark) Color(0xFF2C2C2E) else Color.White
    val primaryText = if (isDark) Color(0xFFF2F2F7) else Color(0xFF1D1D1F)
    val secondaryText = if (isDark) Color(0xFFAEAEB2) else Color(0xFF6E6E73)
    // The source is remembered so it survives recomposition. It pairs with a null indication so
    // taps on the scrim show no ripple.
    val overlaySource = remember { MutableInteractionSource() }
    // The high zIndex draws the scrim above sibling layouts in the same parent, whatever their
    // order in the code.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(1_000f)
            .background(Color.Black.copy(alpha = 0.42f))
            // Swallows taps so the content behind the overlay can't be reached.
            .clickable(interactionSource = overlaySource, indication = null) {}
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The width is capped at 326dp and fills any narrower space. On a 400dp-wide screen, the
        // 24dp side padding leaves 352dp, which is capped to 326dp. On a 300dp screen, the card
        // gets 252dp.
        Surface(
            modifier = Modifier
                .widthIn(max = 326.dp)
                .fillMaxWidth()
                .semantics { contentDescription = "okiClientUpdatePrompt" },
            shape = RoundedCornerShape(24.dp),
            color = surfaceColor,
            shadowElevation = 22.dp,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.22f)),
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 22.dp)
                    .padding(top = 24.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Filled.DownloadForOffline,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = Color(0xFFFF832D),
                )
                Spacer(Modifier.height(13.dp))
                Text(
                    text = activePolicy.title,
                    modifier = Modifier.semantics { contentDescription = "okiClientUpdatePromptTitle" },
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = primaryText,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = activePolicy.message,
                    modifier = Modifier.semantics { contentDescription = "okiClientUpdatePromptMessage" },
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                    color = secondaryText,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
                // The equal weights split the row after the 12dp gap. In a 282dp row, each button
                // is (282 − 12) / 2 = 135dp.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Surface(
                        onClick = onCancel,
                        modifier = Modifier
                            .weight(1f)
                            .height(46.dp)
                            .semantics { contentDescription = "okiClientUpdatePromptCancel" },
                        shape = CircleShape,
                        color = if (isDark) Color.White.copy(alpha = 0.10f) else Color.Black.copy(alpha = 0.06f),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The labels are hard-coded here ("Cancel" and "Update now") rather
                            // than read from the policy.
                            Text("取消", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = primaryText)
                        }
                    }
                    Surface(
                        onClick = onConfirm,
                        modifier = Modifier
                            .weight(1f)
                            .height(46.dp)
                            .semantics { contentDescription = "okiClientUpdatePromptConfirm" },
                        shape = CircleShape,
                        color = Color.Transparent,
                        border = null,
                    ) {
                        Box(
                            modifier = Modifier.background(
                                Brush.horizontalGradient(
                                    listOf(Color(0xFFFF8A00), Color(0xFFFFC24D)),
                                ),
                            ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("现在更新", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
                        }
                    }
                }
            }
        }
    }
}
