package cn.fenroren.okichat.android

import android.Manifest
import android.content.Intent
import cn.fenroren.okichat.backend.AccountRoutes
import cn.fenroren.okichat.backend.AuthRoutes
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.ProfileRoutes
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    private val backend = BackendStandIn.start()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun withoutAnAccountTheSignInEntryShows() {
        val screen = launch(Intent(Intent.ACTION_MAIN))
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("和你的 Oki 一起生活") })
    }

    @Test
    fun aReminderTargetOpensItsChatAndOneOfAnotherAccountOpensNothing() {
        val oki = StartAccount.signedInWithOneOki()
        val chat = launch(reminder(oki.accountId, oki.profileId))
        assertTrue(chat.texts().toString(), chat.waitUntil { chat.shows("和${oki.displayName}说点什么") })
        chat.close()

        // A malformed account id gives no target at all; a well-formed one of another account is
        // dropped, and home shows instead of the chat.
        assertNull(AndroidAppLaunchTarget.fromIntent(reminder("not an id", oki.profileId)))
        val home = launch(reminder("ZZZZ2345", oki.profileId))
        assertTrue(home.texts().toString(), home.waitUntil { home.shows("aolinu 体验版") })
        assertTrue(home.texts().toString(), !home.shows("和${oki.displayName}说点什么"))
    }

    @Test
    fun homeShowsTheOkiWithItsServerMoodItsEmotionAndItsAvatarWhichRecoversAndUpdates() {
        val oki = StartAccount.signedInWithOneOki()
        val home = launch(Intent(Intent.ACTION_MAIN))
        // The life state the server computed (no words said yet: energy 60, calm) replaces the
        // daily engine's mood, and its energy becomes the Oki's emotion.
        assertTrue(home.texts().toString(), home.waitUntil { home.shows("小宁在等你，慢慢来。") && home.shows("3D 加载中") })
        assertTrue(home.texts().toString(), home.shows("安安静静待着"))
        home.tapText("${oki.displayName}的情绪")
        assertTrue(home.texts().toString(), home.waitUntil { home.shows("60%") })
        assertTrue(home.texts().toString(), home.shows("认真回应她"))
        home.tapText("60%")

        // The renderer reports an error: the status shows, and the policy's first backoff (2 s)
        // brings the avatar back to loading.
        val components = requireNotNull(AndroidActiveRoleResourceStore(Android3DAssetCacheRoot.resolve(context)).load(oki.roleId))
        val renderer = requireNotNull(RendererWarmSessionCache.acquire(launched.last().get(), RendererWarmSessionCache.key(components.model.modelFile, components.face.root), Any()))
        renderer.bridge.onEvent("""{"type":"error","message":"webgl context lost"}""")
        assertTrue(home.texts().toString(), home.waitUntil { home.shows("角色画面未就绪") })
        home.advance(2_100)
        assertTrue(home.texts().toString(), home.waitUntil { !home.shows("角色画面未就绪") && home.shows("3D 加载中") })
        home.close()

        // An older release installed: home offers the registry's and installs it.
        AndroidActiveRoleResourceStore(Android3DAssetCacheRoot.resolve(context)).commit(components.copy(resourceVersion = "20250101-${oki.roleId}"))
        val older = launch(Intent(Intent.ACTION_MAIN))
        assertTrue(older.texts().toString(), older.waitUntil { older.tapText("形象可更新") })
        assertTrue(older.texts().toString(), older.waitUntil { older.tapText("立即更新") })
        assertTrue(older.texts().toString(), older.waitUntil(10_000) { older.shows("已是最新形象") })
        assertEquals(components.resourceVersion, AndroidActiveRoleResourceStore(Android3DAssetCacheRoot.resolve(context)).load(oki.roleId)?.resourceVersion)
    }

    @Test
    fun aNewOkiLandsInItsChatAndEveryHomeEntryOpensItsScreen() {
        val oki = StartAccount.signedInWithOneOki()
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The creation flow leaves this record for home once the Oki is published.
        assertTrue(AndroidProductAppStores(context).birthLandingStore.stage(oki.accountId, oki.profileId))
        val home = launch(Intent(Intent.ACTION_MAIN))
        assertTrue(home.texts().toString(), home.waitUntil { home.shows("我叫${oki.displayName}，刚醒过来。你好啊。") })
        assertNull(AndroidProductAppStores(context).birthLandingStore.pendingProfileId(oki.accountId))
        home.advance(1_000)
        back(home)

        // The little world is a WebView hall page (walked in SkillsWalk): home gives way to
        // it. The others show their texts.
        val screens = listOf<Pair<String, () -> Boolean>>(
            "聊天" to { home.shows("和${oki.displayName}说点什么") },
            "通话" to { home.shows("挂断") },
            "记事本" to { home.shows("${oki.displayName}的小本本") },
            "角色" to { home.shows("切换角色") },
            "新建" to { home.shows("想要一个怎样的 OKI？") },
            "小世界" to { !home.shows("aolinu 体验版") },
            "实体" to { home.shows("绑定实体小奥") },
            "设置" to { home.shows("基本档案") },
        )
        for ((entry, shown) in screens) {
            assertTrue(entry, home.tapText(entry))
            assertTrue(entry + home.texts(), home.waitUntil(condition = shown))
            back(home)
        }
    }

    @Test
    fun aNewerReleaseIsOfferedAndASessionTakenOverReturnsToTheEntry() {
        val oki = StartAccount.signedInWithOneOki()
        val offered = AccountRoutes.release
        val restore = ProfileRoutes.record(backend.state.accounts.getValue(oki.accountId))
        val sealed = restore.manifestId
        AccountRoutes.release = AccountRoutes.release(offered.getInt("latestBuild") + 1, "1.0.1", "新版本来了", "修好了很多问题。")
        try {
            val home = launch(Intent(Intent.ACTION_MAIN))
            assertTrue(home.texts().toString(), home.waitUntil { home.shows("新版本来了") && home.shows("现在更新") })
            home.tapText("取消")
            assertTrue(home.texts().toString(), home.waitUntil { !home.shows("新版本来了") && home.shows("aolinu 体验版") })
            // Home keeps the server's copy of its Oki current; the takeover comes after that upload.
            assertTrue(home.waitUntil(30_000) { restore.manifestId != sealed })
            home.close()
        } finally {
            AccountRoutes.release = offered
        }

        // Another device took the account over: this one's token and renewal stop working, and the
        // next launch returns to the entry.
        val account = backend.state.accounts.getValue(oki.accountId)
        AuthRoutes.replaceOtherSessions(account, AuthRoutes.Session("another-device", "bind_other", "Other", Instant.now()))
        val entry = launch(Intent(Intent.ACTION_MAIN))
        assertTrue(entry.texts().toString(), entry.waitUntil(10_000) { entry.shows("和你的 Oki 一起生活") })
    }

    private fun back(screen: ComposeScreen) {
        @Suppress("DEPRECATION") launched.last().get().onBackPressed()
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("aolinu 体验版") })
    }

    private fun reminder(accountId: String, profileId: String) = Intent(AndroidAppLaunchTarget.ACTION_OPEN_REMINDER_CHAT)
        .putExtra(AndroidAppLaunchTarget.EXTRA_ACCOUNT_ID, accountId)
        .putExtra(AndroidAppLaunchTarget.EXTRA_PROFILE_ID, profileId)
        .putExtra(AndroidAppLaunchTarget.EXTRA_TASK_ID, "task-1")

    private val launched = ArrayList<ActivityController<MainActivity>>()

    /**
     * The warm renderer pages outlive an activity, as in the app, with the commands they were
     * sent; the next test starts without them.
     */
    @After
    fun leave() {
        launched.forEach { it.pause().stop().destroy() }
        RendererWarmSessionCache.reclaimAllNow("test")
    }

    private fun launch(intent: Intent): ComposeScreen {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        launched += controller
        return ComposeScreen(controller.get()).also { it.advance(500) }
    }

    private fun ComposeScreen.close() {
        launched.removeLast().pause().stop().destroy()
    }
}
