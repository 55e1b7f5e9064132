package cn.fenroren.okichat.android

import android.content.Intent
import cn.fenroren.okichat.backend.AccountRoutes
import cn.fenroren.okichat.backend.AuthRoutes
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.ChatRoutes
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Instant
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings screen of an Oki, opened from home's 设置 entry. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidOkiSettingsScreenTest {
    private lateinit var oki: StartAccount.Oki
    private lateinit var screen: ComposeScreen
    private lateinit var activity: MainActivity

    @Before
    fun openSettings() {
        BackendStandIn.start()
        oki = StartAccount.signedInWithOneOki()
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        screen = ComposeScreen(activity)
        // Waits up to ten seconds for home's title, then for 基本档案 after tapping 设置, so each test
        // begins on the settings page.
        assertTrue(screen.waitUntil(10_000) { screen.shows("aolinu 体验版") })
        screen.tapText("设置")
        assertTrue(screen.waitUntil { screen.shows("基本档案") })
    }

    @Test
    fun tabsShowTheirContentsAndTheAccountSectionClaimsTheTrialTurnsOnTeenModeAndChecksForUpdates() {
        // Each tab is tapped in turn and must show a text that belongs to it. The tab name is the
        // failure message, so a failing tab is named.
        for ((tab, content) in listOf("声音" to "当前音色", "记忆" to "写下你希望${oki.displayName}长期记住的你", "能力" to "实时通话", "设置" to "账号与陪伴权益")) {
            screen.tapText(tab)
            assertTrue(tab, screen.waitUntil { screen.shows(content) })
        }
        // The device list has to load before the account section is scrolled and used.
        assertTrue(screen.waitUntil { screen.shows("Pixel（本机）") })
        screen.scrollToText("免费领取 7 天陪伴体验卡")
        screen.tapText("免费领取 7 天陪伴体验卡")
        assertTrue(screen.waitUntil { screen.shows("7 天陪伴体验卡生效中") })
        // Turning the teen-mode switch on opens a dialog that asks for a four-digit PIN. After 确定,
        // the screen shows today's remaining usage time.
        screen.scrollToText("需设置 4 位守护密码")
        tapSwitchOf("青少年模式")
        assertTrue(screen.waitUntil { screen.shows("开启青少年模式") })
        screen.typeInto(0, "1234")
        screen.tapText("确定")
        assertTrue(screen.waitUntil { screen.shows("今日还可使用") })
        screen.scrollToText("检查更新")
        screen.tapText("检查更新")
        assertTrue(screen.waitUntil { screen.shows("当前已是最新版本") })
    }

    @Test
    fun aRenameShowsOnHomeAndInChatAndWithMemoryOffAChatTurnIsNotRemembered() {
        // Fields are addressed by index: 0 takes the new name and 2 and 3 are filled too, while
        // field 1 is left as it is.
        screen.typeInto(0, "梦梦")
        screen.typeInto(2, "喵呜")
        screen.typeInto(3, "下雨天")
        screen.tapText("保存档案")
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("档案已保存") })
        screen.tapText("能力")
        screen.tapText("设置")
        screen.scrollToText("使用情况分析")
        // Turns the memory switch off, so the chat turn below must leave no memory stored for this
        // profile.
        tapSwitchOf("记忆")
        screen.tapText("返回")
        assertTrue(screen.waitUntil { screen.shows("aolinu 体验版") && screen.shows("梦梦") })
        screen.tapText("聊天")
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("和梦梦说点什么") })
        screen.typeInto(0, "我喜欢下雨")
        screen.tapText("发送")
        // Spaces are stripped before matching the reply, and the reply has up to fifteen seconds
        // to arrive.
        assertTrue(screen.waitUntil(15_000) { screen.texts().any { it.replace(" ", "").contains("你说的是") } })
        val account = BackendStandIn.state.accounts.getValue(oki.accountId)
        assertTrue(ChatRoutes.records(account).memories[oki.profileId].isNullOrEmpty())
    }

    @Test
    fun aGiftCardIssuedToTheAccountWaitsInTheAccountSectionUntilActivated() {
        // The grant is issued on the backend after the page opened, so the account section must
        // fetch it when the 设置 tab is shown again.
        AccountRoutes.issueGrant(BackendStandIn.state.accounts.getValue(oki.accountId))
        screen.tapText("能力")
        screen.tapText("设置")
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("恭喜获得内测专属权益") })
        screen.scrollToText("恭喜获得内测专属权益")
        assertTrue(screen.tapText("激活"))
        // Activation must show the card's confirmation and also remove the gift banner.
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("已为你激活 VIP 轻享陪伴卡（30天）") && !screen.shows("恭喜获得内测专属权益") })
    }

    @Test
    fun accountDeletionCanBeWithdrawnInSettingsOrAtSignInAndOnceItsWindowRanOutTheAccountIsGone() {
        // The account's original passcode, kept for the final sign-in attempt after the deletion
        // window has run out.
        val invite = requireNotNull(AuthRoutes.record(BackendStandIn.state.accounts.getValue(oki.accountId)).passcode)
        // 档案 also names 设置 in its texts, so the tab is reached from its neighbour.
        screen.tapText("能力")
        screen.tapText("设置")
        // The passcode account binds a phone, with which it signs in again below.
        val phone = "13712345678"
        screen.scrollToText("绑定手机号或邮箱")
        screen.tapText("绑定手机号或邮箱")
        screen.typeInto(0, phone)
        screen.tapText("获取验证码")
        assertTrue(screen.waitUntil { AuthRoutes.lastCode(phone) != null })
        screen.typeInto(1, requireNotNull(AuthRoutes.lastCode(phone)))
        screen.tapText("绑定")
        // The bound phone is shown masked as its first three digits and four asterisks, here
        // 137****.
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("已绑定：" + phone.take(3) + "****") })
        screen.scrollToText("注销账号")
        screen.tapText("注销账号")
        screen.tapText("确认注销")
        assertTrue(screen.waitUntil { screen.shows("账号注销冷静期") })
        screen.tapText("撤回注销")
        assertTrue(screen.waitUntil { !screen.shows("账号注销冷静期") })
        // A tap right after a dialog closed may not reach the row, so it is tried twice.
        repeat(2) { if (!screen.shows("注销账号？")) screen.tapText("注销账号") }
        screen.tapText("确认注销")
        assertTrue(screen.waitUntil { screen.shows("账号注销冷静期") })
        screen.tapText("退出并等待注销")
        assertTrue(screen.waitUntil { screen.shows("和你的 Oki 一起生活") })
        // Withdrawn at sign-in, the account comes back on this same phone; a new code is sent a
        // minute after the binding's.
        AuthRoutes.clock = { Instant.now().plusSeconds(61) }
        // The try/finally puts the real clock back even when an assertion fails, so later tests do
        // not run on a shifted clock.
        try {
            repeat(2) { if (!screen.shows("获取验证码")) screen.tapText("验证码登录") }
            screen.typeInto(0, phone)
            screen.tapText("获取验证码")
            assertTrue(screen.texts().toString(), screen.waitUntil { AuthRoutes.lastCode(phone) != null })
            screen.typeInto(1, requireNotNull(AuthRoutes.lastCode(phone)))
            screen.tapText("我已阅读并同意")
            screen.tapText("登录")
            // Signing in to an account pending deletion shows the cooling-off notice, where the
            // deletion is withdrawn.
            assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("账号注销冷静期") })
            screen.tapText("撤回注销")
            assertTrue(screen.texts().toString(), screen.waitUntil(15_000) { screen.shows("aolinu 体验版") })
            screen.tapText("设置")
            assertTrue(screen.waitUntil { screen.shows("基本档案") })
            screen.tapText("能力")
            screen.tapText("设置")
            screen.scrollToText("注销账号")
            screen.tapText("注销账号")
            screen.tapText("确认注销")
            assertTrue(screen.waitUntil { screen.shows("账号注销冷静期") })
            screen.tapText("退出并等待注销")
            assertTrue(screen.waitUntil { screen.shows("和你的 Oki 一起生活") })
            // With the clock 362 seconds ahead, the passcode sign-in below must report the account
            // as disabled instead of offering to withdraw.
            AuthRoutes.clock = { Instant.now().plusSeconds(301 + 61) }
            // Switches to passcode login if the phone-or-email form is showing.
            repeat(2) { if (screen.shows("手机号码或电子邮箱")) screen.tapText("通行口令") }
            screen.typeInto(0, invite)
            screen.tapText("我已阅读并同意")
            screen.tapText("登录")
            assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("当前账号已停用") })
        } finally {
            AuthRoutes.clock = Instant::now
        }
    }

    @Test
    fun deletingTheOnlyOkiSaysFarewellThenLeadsToCreatingAFirstOne() {
        // With only one Oki, deletion ends on a farewell screen and then on the create-a-role
        // flow.
        screen.scrollToText("删除 ${oki.displayName}")
        screen.tapText("删除 ${oki.displayName}")
        screen.tapText("删除")
        assertTrue(screen.waitUntil(10_000) { screen.shows("和 ${oki.displayName} 好好说再见") })
        assertTrue(screen.waitUntil { screen.shows("创建新角色") })
        screen.tapText("创建新角色")
        assertTrue(screen.waitUntil(10_000) { screen.shows("想要一个怎样的 OKI") })
    }

    /** Taps the switch at the end of the row titled [title]. */
    private fun tapSwitchOf(title: String) {
        // Finds the last node whose text equals the title exactly. It taps 48 dp in from the right
        // edge at that row's vertical centre: at 411 dp wide and xxhdpi density 3, that is x =
        // 1233 − 144 = 1089 px.
        val row = screen.nodes().last { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == title } }
        screen.tap(activity.resources.displayMetrics.widthPixels - 48 * activity.resources.displayMetrics.density, row.boundsInRoot.center.y)
    }

    @Test
    fun aGuardianPinSetInSettingsIsKeptOnlyInTheEncryptedStore() {
        screen.tapText("能力")
        screen.tapText("设置")
        screen.scrollToText("需设置 4 位守护密码")
        tapSwitchOf("青少年模式")
        assertTrue(screen.waitUntil { screen.shows("开启青少年模式") })
        screen.typeInto(0, "2580")
        screen.tapText("确定")
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("今日还可使用") })
        // Every value in the plain teen-mode preferences file is checked for the PIN in clear
        // text, while verifyPin must still accept it.
        val plain = activity.getSharedPreferences("okichat_teen_mode_prefs", 0).all.values
        assertTrue(plain.toString(), plain.none { it == "2580" })
        assertTrue(AndroidTeenModeStore.verifyPin(activity, "2580"))
    }
}
