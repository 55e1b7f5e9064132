/*
 * Drives the games path: a gomoku game started from the store's games tab is played through bridge
 * messages and closed, and the game catalog is fetched from an overridden URL, with a bundled
 * fallback when that fetch fails. The gomoku test posts JSON bridge messages into the game's
 * WebView and waits on SkillRoutes' session records to see the server's view. The catalog test
 * sets AndroidGameCatalogStore.catalogUrlOverride, a global that clearCatalogOverride resets after
 * every test.
 */
package cn.fenroren.okichat.android

import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.SkillRoutes
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidGameBridgeCoordinatorTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun clearCatalogOverride() {
        // Resetting to null keeps a later test from reading the catalog from the overridden URL.
        AndroidGameCatalogStore.catalogUrlOverride = null
    }

    @Test
    fun aGomokuStartedFromTheGamesTabIsPlayedOnTheServerToItsClose() {
        val walk = SkillsWalk()
        walk.openStore(AndroidLittleWorldTab.GAMES)
        val screen = walk.screen
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("五子棋") })
        walk.tapInRowOf("五子棋", "开始游戏")
        // A second WebView shows that the game's page has been added next to the one already open.
        assertTrue(screen.texts().toString(), screen.waitUntil { walk.webViews().size == 2 })
        val game = walk.webViews().last()
        val sessions = SkillRoutes.gameSessions(walk.account)
        // Every message carries gameId gomoku; send posts it to the game page as a
        // game.bridgeMessage action.
        fun send(type: String, payload: JSONObject = JSONObject()) = walk.post(
            game, "game.bridgeMessage", JSONObject().put("type", type).put("gameId", "gomoku").put("payload", payload),
        )
        // Each move sends a command of the given type at the given expected revision; the stone's
        // x and y are fixed at 7, because the assertions only look at the type and the revision.
        fun move(requestId: String, revision: Int, type: String) = send(
            "session.commandRequested",
            JSONObject().put("requestId", requestId).put("commandId", "cmd-$requestId").put("expectedRevision", revision)
                .put("command", JSONObject().put("type", type).put("payload", JSONObject().put("x", 7).put("y", 7))),
        )

        send("session.ensureRequested", JSONObject().put("requestId", "r-ensure"))
        assertTrue(screen.waitUntil { sessions.values.any { it.status == "active" } })
        // single() also checks that the ensure request created exactly one session.
        val session = sessions.values.single()
        move("r-1", 1, "placeStone")
        assertTrue(screen.waitUntil { session.moves.size == 1 })
        // A move against a revision the server has passed is refused.
        move("r-stale", 1, "placeStone")
        // Revisions trace as follows: r-1 at revision 1 is accepted, r-stale again at 1 is not
        // recorded, and r-2 at 2 ends the game, so the moves list is exactly placeStone then
        // finishGame.
        move("r-2", 2, "finishGame")
        assertTrue(screen.waitUntil { session.phase == "gameResult" })
        assertEquals(listOf("placeStone", "finishGame"), session.moves.toList())

        // With preserveSession false, closing abandons the session on the server and removes the
        // game WebView, leaving one.
        send("game.closeRequested", JSONObject().put("preserveSession", false))
        assertTrue(screen.waitUntil { session.status == "abandoned" && walk.webViews().size == 1 })
        // After the game closes, an exit record starting with game: and the profile id is
        // expected.
        assertTrue(screen.waitUntil { SkillRoutes.exits(walk.account).any { it.startsWith("game:${walk.oki.profileId}") } })
    }

    @Test
    fun theCatalogComesFromTheServerAndFallsBackToTheBundledGames() {
        // This test needs no signed-in walk, only a started backend before the fetch.
        BackendStandIn.start()
        AndroidGameCatalogStore.catalogUrlOverride = "https://api.game-catalog.example/v1/games/catalog"
        val served = AndroidGameCatalogStore.fetchCatalogSync(context)!!
        assertEquals(listOf("you-draw-i-guess", "emoji-guess", "gomoku", "memory-match"), served.games.map { it.gameId })

        AndroidGameCatalogStore.catalogUrlOverride = "https://api.game-catalog.example/v1/games/missing"
        // fetchCatalogSync returns null for the missing path, yet refreshCatalogFromBackend still
        // calls back with a catalog holding four bundled entries.
        assertEquals(null, AndroidGameCatalogStore.fetchCatalogSync(context))
        var fallback: AndroidGameCatalog? = null
        AndroidGameCatalogStore.refreshCatalogFromBackend(context) { fallback = it }
        // The callback comes from work posted to the main looper, so idleUntil drives the looper
        // instead of asserting at once.
        assertTrue(idleUntil { fallback != null })
        assertEquals(4, fallback!!.games.count { it.entryType == AndroidGameCatalogEntry.EntryType.BUNDLED })
    }
}
