package cn.fenroren.okichat.android

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The 陪伴权益 card of the settings screen: the tier, today's voice, chat and picture quota, the
 * 7-day trial card, gift cards waiting to be activated, and the VIP plans. There is no payment
 * path in this build; a plan's button only explains that.
 */
@Composable
internal fun AndroidCompanionMembershipCard(
    accountId: String,
    authRepository: DeviceAuthRepository,
    palette: AndroidSettingsPalette,
) {
    val store = AndroidCompanionQuotaStore
    LaunchedEffect(accountId) {
        store.refreshFromServerIfAuthenticated(accountId, Build.MODEL, authRepository)
    }
    SettingsSectionContainer(title = "陪伴权益", icon = Icons.Filled.WorkspacePremium, palette = palette) {
        val tierTitle = when (store.tier) {
            AndroidCompanionQuotaTier.FREE -> store.planCatalog.freeDaily.title
            AndroidCompanionQuotaTier.HONEYMOON_7DAY -> store.planCatalog.honeymoon7Day.title
            AndroidCompanionQuotaTier.HARDWARE_HEAVY_PASS -> store.planCatalog.hardwareHeavyPass.title
            AndroidCompanionQuotaTier.VIP -> store.planCatalog.vip.title
            AndroidCompanionQuotaTier.SVIP -> store.planCatalog.svip.title
        }
        Text("当前权益：$tierTitle", color = palette.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (store.syncState is AndroidCompanionQuotaSyncState.Live) {
            Text(
                "今日语音 ${store.voiceUsedMinutes}/${store.voiceLimitMinutes} 分钟" +
                    (store.imageLimitCount?.let { " · 图片 ${store.imageUsedCount ?: 0}/$it 张" } ?: ""),
                color = palette.secondary,
                fontSize = 13.sp,
            )
        }
        when (val honeymoon = store.honeymoonState) {
            is AndroidCompanionHoneymoonState.Active ->
                Text("7 天陪伴体验卡生效中，还剩 ${honeymoon.daysRemaining} 天", color = palette.secondary, fontSize = 13.sp)
            AndroidCompanionHoneymoonState.Unclaimed -> if (store.tier == AndroidCompanionQuotaTier.FREE) {
                Button(
                    onClick = { store.claimHoneymoon7Day(accountId, Build.MODEL, authRepository) },
                    enabled = !store.claimingHoneymoon,
                    colors = ButtonDefaults.buttonColors(containerColor = settingsOrange, contentColor = Color.White),
                ) { Text("免费领取 7 天陪伴体验卡") }
            }
            AndroidCompanionHoneymoonState.Expired -> Unit
        }
        store.pendingGrants.forEach { grant ->
            Column(
                modifier = Modifier.fillMaxWidth().background(palette.inset, RoundedCornerShape(12.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(grant.title, color = palette.primary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // A lone gift card gets the roomier badge; several share the compact one.
                    Row(Modifier.background(settingsRed, RoundedCornerShape(8.dp))) {
                        if (store.pendingGrants.size == 1) {
                            ComposableSingletonsAndroidCompanionMembershipUiKt.grantedBadge()
                        } else {
                            ComposableSingletonsAndroidCompanionMembershipUiKt.grantedBadgeCompact()
                        }
                    }
                }
                grant.note?.let { Text(it, color = palette.secondary, fontSize = 12.sp) }
                Button(
                    onClick = { store.activatePendingGrant(grant, accountId, Build.MODEL, authRepository) },
                    enabled = store.activatingGrantId == null,
                    colors = ButtonDefaults.buttonColors(containerColor = settingsOrange, contentColor = Color.White),
                ) { Text("激活") }
            }
        }
        listOf(AndroidCompanionUpgradePlan.VIP to store.planCatalog.vip, AndroidCompanionUpgradePlan.SVIP to store.planCatalog.svip)
            .forEach { (plan, config) ->
                OutlinedButton(
                    onClick = { store.openUpgradeSheet(plan) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("${config.title} · ${config.priceAmountText}${config.priceUnitText}", color = palette.primary)
                }
            }
        store.transientBanner?.let { Text(it, color = settingsOrange, fontSize = 13.sp) }
    }
}

/**
 * The membership prompts any screen can raise through AndroidCompanionQuotaStore: the quota
 * airbag, the upgrade sheet, the notice that payment is not open, and the passing banner.
 */
@Composable
internal fun AndroidCompanionMembershipOverlays(
    accountId: String,
    authRepository: DeviceAuthRepository,
) {
    val store = AndroidCompanionQuotaStore
    store.activeAirbag?.let { airbag ->
        AlertDialog(
            onDismissRequest = { store.dismissAirbag() },
            title = { Text("今日额度已用完") },
            text = {
                Text(
                    when (airbag) {
                        is AndroidCompanionAirbagKind.ActivatePendingGrant -> "你有 ${airbag.count} 张陪伴卡等待激活，激活后可以继续聊。"
                        is AndroidCompanionAirbagKind.ClaimHoneymoon7Day -> "领取 7 天陪伴体验卡，我们就能接着聊。"
                        is AndroidCompanionAirbagKind.VoiceQuotaExhausted -> "今日语音 ${airbag.used}/${airbag.total} 分钟已用完。"
                        is AndroidCompanionAirbagKind.ImageQuotaExhausted -> "今日图片 ${airbag.used}/${airbag.total} 张已用完。"
                        AndroidCompanionAirbagKind.TextQuotaExhausted -> "今日聊天额度已用完，今晚 00:00 刷新。"
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        when (airbag) {
                            is AndroidCompanionAirbagKind.ActivatePendingGrant ->
                                store.pendingGrants.firstOrNull()?.let { store.activatePendingGrant(it, accountId, Build.MODEL, authRepository, airbag.context) }
                            is AndroidCompanionAirbagKind.ClaimHoneymoon7Day ->
                                store.claimHoneymoon7Day(accountId, Build.MODEL, authRepository, airbag.context)
                            else -> store.openUpgradeSheet()
                        }
                    },
                ) {
                    Text(
                        when (airbag) {
                            is AndroidCompanionAirbagKind.ActivatePendingGrant -> "免费激活"
                            is AndroidCompanionAirbagKind.ClaimHoneymoon7Day -> "免费领取"
                            else -> "看看升级"
                        },
                    )
                }
            },
            dismissButton = { TextButton(onClick = { store.dismissAirbag() }) { Text("稍后再说") } },
        )
    }
    if (store.showUpgradeSheet) {
        val plan = if (store.selectedPlan == AndroidCompanionUpgradePlan.VIP) store.planCatalog.vip else store.planCatalog.svip
        AlertDialog(
            onDismissRequest = { store.dismissUpgradeSheet() },
            title = { Text(plan.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${plan.priceAmountText}${plan.priceUnitText}", fontWeight = FontWeight.Bold)
                    Text(plan.subPriceNote)
                    Text("每日语音 ${plan.voiceMinutes} 分钟 · 图片 ${plan.imageCount} 张")
                }
            },
            confirmButton = { TextButton(onClick = { store.attemptSubscribe() }) { Text(plan.ctaButtonText) } },
            dismissButton = { TextButton(onClick = { store.dismissUpgradeSheet() }) { Text("取消") } },
        )
    }
    if (store.showBetaPaymentNotice) {
        AlertDialog(
            onDismissRequest = { store.showBetaPaymentNotice = false },
            title = ComposableSingletonsAndroidCompanionMembershipUiKt.unavailableText,
            text = ComposableSingletonsAndroidCompanionMembershipUiKt.descriptionText,
            confirmButton = {
                Button(
                    onClick = { store.showBetaPaymentNotice = false },
                    colors = ButtonDefaults.buttonColors(containerColor = settingsOrange, contentColor = Color.White),
                    content = ComposableSingletonsAndroidCompanionMembershipUiKt.dismissLabel,
                )
            },
        )
    }
    store.transientBanner?.let { banner ->
        LaunchedEffect(banner) {
            delay(2_500L)
            store.clearTransientBanner()
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) {
            Row(Modifier.background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 8.dp)) {
                Text(banner, color = Color.White, fontSize = 13.sp)
            }
        }
    }
}
