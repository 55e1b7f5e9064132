/*
 * Walks the memory tab of the settings screen in a full MainActivity, with a portrait and one role
 * story seeded straight into the ChatRoutes records. The test edits and saves the portrait, clears
 * it through a confirm dialog and forgets the story, checking both the screen and the server
 * records after each step. tapExact finds buttons by their exact whole label.
 */
package cn.fenroren.okichat.android

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.ChatRoutes
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The 记忆 tab of the settings screen opened from home: the portrait edited and cleared, a story forgotten. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidMemorySettingsContentTest {
    /**
     * The backend starts when the test instance is built, before StartAccount signs in.
     */
    private val backend = BackendStandIn.start()

    @Test
    fun thePortraitIsEditedAndClearedAndAStoryIsForgotten() {
        val oki = StartAccount.signedInWithOneOki()
        // records is the per-account object the app reads and writes, so seeding it before launch
        // puts this data on screen, and the later waits see the app's changes in it.
        val records = ChatRoutes.records(backend.state.accounts.getValue(oki.accountId))
        records.portraits[oki.profileId] = JSONObject().put("content", "喜欢爬山").put("updatedAt", Instant.now().toString())
        // getOrPut creates the profile's memory list the first time it is used.
        records.memories.getOrPut(oki.profileId) { CopyOnWriteArrayList() } += JSONObject()
            .put("id", "mem_1").put("kind", "role_story").put("summary", "那次你说想去海边")
            .put("topic", "海边").put("updatedAt", Instant.now().toString())
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val activity = controller.get()
        val screen = ComposeScreen(activity)
        // Waits up to 10 s for home before opening settings.
        assertTrue(screen.waitUntil(10_000) { screen.shows("aolinu 体验版") })
        assertTrue(screen.tapText("设置"))
        screen.advance(500)
        // tapExact is used so that the tab is matched by its whole label.
        assertTrue(screen.texts().toString(), tapExact(screen, "记忆"))
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("那次你说想去海边") && screen.shows("喜欢爬山") })

        assertTrue(screen.typeInto(0, "喜欢爬山，也喜欢游泳"))
        assertTrue(tapExact(screen, "保存"))
        assertTrue(screen.waitUntil { records.portraits[oki.profileId]?.optString("content") == "喜欢爬山，也喜欢游泳" })
        // The buttons stay disabled until the saved portrait is loaded again.
        assertTrue(screen.waitUntil { screen.shows("已保存修改。") })

        // The first tap opens the confirm dialog; the second hits the last node with the same
        // label, which is the dialog's button.
        assertTrue(tapExact(screen, "清空"))
        assertTrue(screen.waitUntil { screen.shows("清空长期记忆画像？") })
        assertTrue(tapExact(screen, "清空"))
        assertTrue(screen.waitUntil { records.portraits[oki.profileId] == null })

        assertTrue(screen.scrollToText("那次你说想去海边"))
        assertTrue(tapExact(screen, "忘记"))
        assertTrue(tapExact(screen, "确认忘记"))
        // First waits for the list to be empty or absent, then asserts that a list is still
        // present with size 0, so forgetting empties the list rather than removing it.
        assertTrue(screen.waitUntil { records.memories[oki.profileId].isNullOrEmpty() && !screen.shows("那次你说想去海边") })
        assertEquals(0, records.memories.getValue(oki.profileId).size)
        // Takes the activity through pause, stop and destroy so it does not outlive the test.
        controller.pause().stop().destroy()
    }

    /** Taps the last node whose whole text is [text]. */
    private fun tapExact(screen: ComposeScreen, text: String): Boolean {
        // Returns false when no node's text contains an exact match; with several matches, the
        // last in node order is tapped at its centre in root coordinates.
        val node = screen.nodes().lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } } ?: return false
        screen.tap(node.boundsInRoot.center.x, node.boundsInRoot.center.y)
        return true
    }
}
