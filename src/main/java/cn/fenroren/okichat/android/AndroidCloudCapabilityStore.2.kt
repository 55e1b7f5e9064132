package cn.fenroren.okichat.android

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Trims first, so " #FF8A00 " still parses; any failure from parseColor, such as a malformed
 * string, yields the fallback instead of throwing.
 */
fun parseAccentHexColor(hex: String, fallback: Color = Color(0xFFFF8A00)): Color {
    return try {
        val parsed = AndroidColor.parseColor(hex.trim())
        Color(parsed)
    } catch (_: Throwable) {
        fallback
    }
}

/**
 * 宝贝成长卡片：展示累计小红花、互动习得次数、点亮科目与最近收获。
 */
@Composable
fun AndroidLittleWorldKidsGrowthSummaryCard(profileId: String, isDark: Boolean) {
    val context = LocalContext.current
    // This runs on every recomposition, so initFromContext is called each time the card
    // recomposes, not just once.
    val store = AndroidCloudCapabilityStore.shared.apply { initFromContext(context); }
    // Read the revision so store updates reach this composition.
    store.revision
    // This is resolved after the revision read above, so each store update recomputes the summary.
    val summary = store.resolvedKidsGrowthSummary(context, profileId)
    // Only the first highlight is shown. An empty list gives null, and the highlight row is then
    // left out.
    val highlight = summary.recentHighlights.firstOrNull()

    val gradientColors = if (isDark)
        listOf(Color(0xFF30261F), Color(0xFF261F1A))
    else
        listOf(Color(0xFFFFF5E6), Color(0xFFFCE8D0))
    val subtleBg = if (isDark) Color.Black.copy(alpha = 0.28f) else Color.White.copy(alpha = 0.86f)
    val inkStrong = if (isDark) Color(0xFFFAF2E6) else Color(0xFF3D210D)
    val inkMuted = if (isDark) Color.White.copy(alpha = 0.65f) else Color(0xFF7A593D)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.linearGradient(gradientColors),
                shape = RoundedCornerShape(16.dp),
            )
            .padding(12.dp)
            .semantics { contentDescription = "okiLittleWorldKidsGrowthSummaryCard" },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(Color(0xFFFF9500).copy(alpha = 0.16f), shape = CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("🌺", fontSize = 16.sp)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("宝贝成长小报", color = inkStrong, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Surface(color = Color(0xFFFF9500).copy(alpha = 0.14f), shape = CircleShape) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text("🌺", fontSize = 9.5.sp)
                        }
                    }
                }
                Text(
                    "语音或文字触发少儿启蒙，自动累计小红花与学习足迹",
                    color = inkMuted,
                    fontSize = 11.sp,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            KidsMetricPill("🌺 累计小红花", "${summary.totalFlowers} 朵", subtleBg, inkMuted, Modifier.weight(1f))
            KidsMetricPill("✨ 互动习得", "${summary.totalCompletedCount} 次", subtleBg, inkMuted, Modifier.weight(1f))
            // Shows at least one subject once anything is completed. With 0 active skills and 3
            // completions it shows 1; with 0 and 0 it shows 0; with 2 and 5 it shows 2.
            KidsMetricPill("🎓 点亮科目", "${maxOf(summary.activeSkillsCount, if (summary.totalCompletedCount > 0) 1 else 0)} 项", subtleBg, inkMuted, Modifier.weight(1f))
        }
        highlight?.let { item ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = subtleBg,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = Color(0xFFFF9500),
                    )
                    Text(
                        "最近收获：${item.title} · ${item.headline}",
                        color = inkStrong,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

@Composable
private fun KidsMetricPill(
    label: String,
    value: String,
    bgColor: Color,
    mutedInk: Color,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .background(bgColor, RoundedCornerShape(11.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, color = mutedInk, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(value, color = Color(0xFFD96410), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

@Composable
fun AndroidCloudCapabilityDetailDialog(
    item: AndroidCloudCapabilityItem,
    okiName: String,
    profileId: String,
    onDismiss: () -> Unit,
    onGoToChat: (String) -> Unit,
) {
    val context = LocalContext.current
    // This is re-resolved only when the capabilityId or title changes; changes to other item
    // fields reuse the cached launch item.
    val launchItem = remember(item.capabilityId, item.title) {
        AndroidWebSubPackageLaunchItem.resolved(
            capabilityId = item.capabilityId,
            title = item.title,
            assetCache = AndroidWebAssetCache.getInstance(context),
        )
    }
    // The handler is re-registered only when the capabilityId changes. It keeps the onDismiss and
    // onGoToChat from that composition until then.
    LaunchedEffect(item.capabilityId) {
        AndroidWorldEventBus.setOpenChatIntentHandler { request ->
            onDismiss()
            onGoToChat(request.initialText)
        }
    }
    AndroidWebAssetSlaveSheetDialog(
        item = launchItem,
        requestedId = "",
        profileId = profileId,
        onDismiss = onDismiss,
    )
}
