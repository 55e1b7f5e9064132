/*
 * Drives MainActivity under Robolectric through the creation flows against the backend from
 * BackendStandIn.start(). Each test signs in through StartAccount, launches, and walks the UI by
 * tapping visible text, typing into fields by their index on the current page, or tapping raw
 * pixel positions. It then checks what the app persisted: names in the published store, an OKI
 * greeting in the encrypted chat store, an emptied creation store and the active role resources.
 * renderer() reaches into the on-screen WebView to play the renderer page's side, so it works only
 * after launch has set the activity.
 */
package cn.fenroren.okichat.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.ChatRoutes
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidCreationFlowScreenTest {
    private val backend = BackendStandIn.start()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These stores use the same Robolectric application as the activity, so they read what the app
     * wrote.
     */
    private val stores = AndroidProductAppStores(context)
    /**
     * Set by launch; calling renderer() before launch throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    private fun launch(): ComposeScreen {
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        return ComposeScreen(activity).also { it.advance(500) }
    }

    /** The AndroidRenderer interface of the renderer page on screen, as the page calls it. */
    private fun renderer(): RendererEventBridge? {
        // This is a depth-first search over the view tree that returns the first WebView in child
        // order, or null when there is none.
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val page = find(activity.window.decorView) ?: return null
        // It returns null when no object is registered under that name or when the object is not a
        // RendererEventBridge.
        return shadowOf(page).getJavascriptInterface("AndroidRenderer") as? RendererEventBridge
    }

    /**
     * Each name is read from birthContract.identity.displayName in the raw snapshot JSON. The
     * result is an empty list when nothing is published, and org.json throws if a key is missing.
     */
    private fun publishedNames(accountId: String) = stores.publishedStore.load(accountId)?.snapshotBundle?.profileSnapshots
        ?.map { it.raw.getJSONObject("birthContract").getJSONObject("identity").getString("displayName") }.orEmpty()

    /**
     * A fresh store is opened on each call, and it counts as greeted if any stored message has the
     * OKI sender.
     */
    private fun greeted(accountId: String, profileId: String) =
        AndroidEncryptedChatStore(context, accountId, profileId).load().any { it.sender == AndroidChatSender.OKI }

    @Test
    fun aFirstOkiFromTheCustomWizardIsPublishedWithItsResourcesAndLandsInItsChat() {
        val accountId = StartAccount.signedInWithoutOki()
        val screen = launch()
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("自己从头捏一个") })
        screen.tapText("自己从头捏一个")
        screen.tapText("下一步")
        assertTrue(screen.shows("先选一种你们的关系"))
        screen.tapText("好友")
        screen.tapText("下一步")
        // The indices 0 to 2 are the text fields of this page in order; they restart at 0 on the
        // next page.
        screen.typeInto(0, "阿青")
        screen.tapText("女生")
        screen.typeInto(1, "24 岁")
        screen.typeInto(2, "杭州")
        screen.tapText("下一步")
        screen.typeInto(0, "在书店工作")
        screen.typeInto(1, "安静温柔")
        screen.typeInto(2, "太慢热")
        // The coach sketches from what was typed and says what is still missing.
        screen.tapText("一键补全")
        // The sketch must combine the name, gender, age, city and job typed on the earlier pages.
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("阿青是女生，24 岁，在杭州长大，在书店工作") && screen.shows("还可以补充") })
        screen.tapText("下一步")
        screen.tapText("下一步")
        screen.tapText("让 TA 诞生")

        // Published, selected and staged for its first meeting: home opens its chat, greeting first.
        assertTrue(screen.texts().toString(), screen.waitUntil(20_000) { screen.shows("和阿青说点什么") })
        assertEquals(listOf("阿青"), publishedNames(accountId))
        val account = stores.publishedStore.load(accountId)!!
        assertTrue(greeted(accountId, account.primaryProfileId))
        // A successful birth consumes the staged creation, so nothing is left in the creation
        // store.
        assertNull(stores.creationStore.load(accountId))
        // The role's components came from the registry alongside, and are the active ones.
        val roleId = account.snapshotBundle.profileSnapshots.single().roleId
        val active = AndroidActiveRoleResourceStore(Android3DAssetCacheRoot.resolve(context))
        // This waits for the model file to exist on disk, not just for a record of it.
        assertTrue(screen.waitUntil(20_000) { active.load(roleId)?.model?.modelFile?.isFile == true })
    }

    @Test
    fun quickCreateOfARecommendedRoleOpensItsChatAndWithoutTheServerTheLocalMatcherRecommends() {
        val accountId = StartAccount.signedInWithoutOki()
        val screen = launch()
        fun describe(intent: String) {
            assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("想要一个怎样的 OKI") })
            // Coordinates are pixels: at xxhdpi the screen is 411dp × 3 = 1233 px wide and 891dp ×
            // 3 = 2673 px tall, so y = 2480 is the bottom bar.
            screen.tap(341f, 2480f) // the keyboard button: typing instead of holding to talk
            assertTrue(screen.typeInto(0, intent))
            // x = 893 of 1233 px places the check button on the right of the same bar.
            screen.tap(893f, 2480f) // the check button
            assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("就选") })
        }
        // The server's answer: male roles only, with the server's own signal label.
        describe("想要一个男生陪我")
        assertTrue(screen.texts().toString(), screen.shows("男生形象") && screen.shows("就选 小树"))
        // With the service down the local matcher answers, naming the trait it matched.
        ChatRoutes.failNext("/v1/oki/creation-recommendation", 1)
        screen.tapText("重新描述")
        describe("想要一个温柔的女生")
        assertTrue(screen.texts().toString(), screen.shows("温柔接住情绪") && screen.shows("就选 小宁"))

        // An edited review asks before its changes are dropped.
        screen.tapText("就选 小宁")
        assertTrue(screen.typeInto(0, "小宁不一样了"))
        // Back is sent through the deprecated activity call, which is what raises the discard
        // prompt for the edited review.
        @Suppress("DEPRECATION") activity.onBackPressed()
        screen.advance()
        assertTrue(screen.texts().toString(), screen.shows("放弃未保存的修改？"))
        screen.tapText("放弃并离开")
        assertTrue(screen.waitUntil { !screen.shows("放弃未保存的修改？") && screen.shows("就选 小宁") })

        // The screen advances after the dialog closes so that the next tap reaches a settled
        // screen.
        screen.advance(500)
        screen.tapText("就选 小宁")
        assertTrue(screen.texts().toString(), screen.tapText("先直接聊聊"))
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("和小宁说点什么") })
        assertTrue(screen.waitUntil(20_000) { publishedNames(accountId) == listOf("小宁") })
        assertTrue(greeted(accountId, stores.publishedStore.load(accountId)!!.primaryProfileId))
    }

    @Test
    fun aStagedBirthFromHomesNewEntryWaitsForTheRenderersFirstFrame() {
        val oki = StartAccount.signedInWithOneOki()
        val draft = AndroidCreationProfileCatalog.reviewDraft("xiaoshu")!!.toCreationDraft("你", "你", "friend")
        // A creation is staged before launch so that home has a pending birth; a non-null result
        // means it was stored.
        assertTrue(stores.creationStore.persist(oki.accountId, "你", AndroidBirthContractCompiler.compile(draft)!!) != null)
        val screen = launch()
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("aolinu 体验版") })
        screen.tapText("新建")
        assertTrue(screen.texts().toString(), screen.waitUntil(20_000) { screen.shows("正在等待真实角色首帧") })
        // Until the renderer's first frame, only the existing Oki is published.
        assertEquals(listOf(oki.displayName), publishedNames(oki.accountId))

        // The renderer page reports its first frame through the AndroidRenderer interface.
        renderer()!!.onEvent("""{"type":"firstFrame","animationCount":2,"activeAnimation":"idle"}""")
        assertTrue(screen.texts().toString(), screen.waitUntil(20_000) { screen.shows("和小树说点什么") })
        assertEquals(listOf(oki.displayName, "小树"), publishedNames(oki.accountId))
        assertNull(stores.creationStore.load(oki.accountId))
    }

    @Test
    fun theHomeAvatarLoadsIntoTheRendererAndATapBecomesARendererCommand() {
        StartAccount.signedInWithOneOki()
        val screen = launch()
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("aolinu 体验版") })
        // The role's components, prepared from the registry, load into the renderer under the
        // loading mark until its first frame.
        assertTrue(screen.texts().toString(), screen.waitUntil(20_000) { screen.shows("3D 加载中") })
        val page = renderer()!!
        page.onEvent("""{"type":"firstFrame","animationCount":2,"activeAnimation":"idle"}""")
        assertTrue(screen.waitUntil { !screen.shows("3D 加载中") })

        // x = 616 is about half of the 1233 px width, and y = 1300 is near the middle of the 2673
        // px height, where the avatar sits.
        screen.tap(616f, 1300f)
        assertTrue(screen.waitUntil(2_000) { page.takePendingCommand().isNotEmpty() })
        // The Oki's mood weighs which home action answers: a sleepy one may answer lowbat.
        assertTrue(page.takePendingCommand(), Regex("\"bodyIntent\":\"(greet|ack|dance_2|lowbat)\"").containsMatchIn(page.takePendingCommand()))
    }

    @Test
    fun aFillAnsweredAfterAnEditKeepsTheEdit() {
        StartAccount.signedInWithoutOki()
        val screen = launch()
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("自己从头捏一个") })
        listOf("自己从头捏一个", "好友", "下一步").forEach(screen::tapText)
        listOf("阿青", "24 岁", "杭州").forEachIndexed { index, text -> screen.typeInto(index, text) }
        screen.tapText("女生")
        screen.tapText("下一步")
        listOf("在书店工作", "安静温柔", "太慢热").forEachIndexed { index, text -> screen.typeInto(index, text) }
        screen.tapText("下一步")
        assertTrue(screen.texts().toString(), screen.shows("确认 TA 的设定"))
        // The fill starts as a tap starts it, and the personality is changed before its reply is let in.
        val label = screen.nodes().last { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains("一键补全") } }
        // Invoking the click action directly starts the fill the way a tap does, so the edit can
        // follow before the reply is handled.
        generateSequence(label) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Field 5 on the review page holds the personality typed earlier.
        screen.typeInto(5, "开朗直接")
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("阿青是女生") })
        // The reply fills in the rest of the profile but must not overwrite the newer personality.
        assertTrue(screen.texts().toString(), screen.shows("开朗直接"))
    }
}
