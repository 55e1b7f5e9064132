package cn.fenroren.okichat.android

import android.webkit.WebView
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.SkillRoutes
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidGameBridgeCoordinatorTest {
    private val backend = BackendStandIn.start()
    private val account = backend.state.newAccount()
    private val context = RuntimeEnvironment.getApplication()
    private val profileId = "p-" + account.accountId
    private val bridge = AndroidGameBridgeCoordinator.shared
    private val scripts = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val webView = object : WebView(context) {
        override fun evaluateJavascript(script: String, resultCallback: android.webkit.ValueCallback<String>?) {
            scripts += script
        }
    }
    private val instanceKey = "com.oki.game.gomoku:" + account.accountId

    @Before
    fun signIn() = signInForSkills(context, backend, account)

    @After
    fun clearCatalogOverride() {
        AndroidGameCatalogStore.catalogUrlOverride = null
    }

    private fun send(type: String, payload: JSONObject = JSONObject(), onClose: () -> Unit = {}) =
        bridge.handleBridgeMessage(
            context, webView, instanceKey, "com.oki.game.gomoku", profileId,
            JSONObject().put("type", type).put("gameId", "gomoku").put("payload", payload),
            onCloseContainer = onClose,
        )

    private fun move(requestId: String, revision: Int, type: String) = send(
        "session.commandRequested",
        JSONObject().put("requestId", requestId).put("commandId", "cmd-$requestId").put("expectedRevision", revision)
            .put("command", JSONObject().put("type", type).put("payload", JSONObject().put("x", 7).put("y", 7))),
    )

    private fun session() = SkillRoutes.gameSessions(account).values.single()

    private fun answered(requestId: String) = scripts.any { it.contains("session.operationResult") && it.contains("\"requestId\":\"$requestId\"") }

    @Test
    fun aGomokuSessionIsPlayedOnTheServerToItsClose() {
        send("session.ensureRequested", JSONObject().put("requestId", "r-ensure"))
        assertTrue(idleUntil { SkillRoutes.gameSessions(account).values.any { it.status == "active" } })

        move("r-1", 1, "placeStone")
        assertTrue(idleUntil { answered("r-1") })
        assertTrue(scripts.last { it.contains("\"requestId\":\"r-1\"") }.contains("\"success\":true"))
        // A move against a revision the server has passed is refused and reported as failed.
        move("r-stale", 1, "placeStone")
        assertTrue(idleUntil { answered("r-stale") })
        assertTrue(scripts.last { it.contains("\"requestId\":\"r-stale\"") }.contains("game.session.commandFailed"))
        move("r-2", 2, "finishGame")
        assertTrue(idleUntil { session().phase == "gameResult" })
        assertEquals(listOf("placeStone", "finishGame"), session().moves.toList())

        var closed = false
        send("game.closeRequested", JSONObject().put("preserveSession", false)) { closed = true }
        assertTrue(idleUntil { closed && session().status == "abandoned" })
        assertTrue(idleUntil { SkillRoutes.exits(account).any { it.startsWith("game:$profileId") } })
    }

    @Test
    fun theCatalogComesFromTheServerAndFallsBackToTheBundledGames() {
        AndroidGameCatalogStore.catalogUrlOverride = "https://api.game-catalog.example/v1/games/catalog"
        val served = AndroidGameCatalogStore.fetchCatalogSync(context)!!
        assertEquals(listOf("you-draw-i-guess", "emoji-guess", "gomoku", "memory-match"), served.games.map { it.gameId })

        AndroidGameCatalogStore.catalogUrlOverride = "https://api.game-catalog.example/v1/games/missing"
        assertEquals(null, AndroidGameCatalogStore.fetchCatalogSync(context))
        var fallback: AndroidGameCatalog? = null
        AndroidGameCatalogStore.refreshCatalogFromBackend(context) { fallback = it }
        assertTrue(idleUntil { fallback != null })
        assertEquals(4, fallback!!.games.count { it.entryType == AndroidGameCatalogEntry.EntryType.BUNDLED })
    }
}
